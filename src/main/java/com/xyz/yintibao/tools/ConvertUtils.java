/*
 * Converts between bytes and hex text and computes the CRC-8 and gray values that the command
 * builders use. Hex output is upper case with two digits per byte, and hex input may be in either
 * case.
 */
package com.xyz.yintibao.tools;

/**
 * Byte, hex and CRC helpers shared by the command builders.
 */
public class ConvertUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制字符串，每字节两位
     */
    public static String BinaryToHexString(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // b >> 4 sign-extends negative bytes, so the mask keeps only the high nibble; 0xA5
            // gives "A" then "5".
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * CRC-8 over data[offset .. offset + length - 1], polynomial 0x07, initial value 0.
     */
    public static byte calcCrc8(byte[] data, int offset, int length) {
        int crc = 0;
        for (int i = offset; i < offset + length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                // The CRC shifts most significant bit first: when the top bit is set, shifting it
                // out XORs in 0x07. The mask keeps crc within one byte. An empty range returns 0.
                crc = (crc & 0x80) != 0 ? ((crc << 1) ^ 0x07) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    public static String byteToHex(byte b) {
        return BinaryToHexString(new byte[]{b});
    }

    /**
     * 十六进制字符串转字节数组，大小写均可；位数为奇数时按前面补0处理（如 "fa0" 即 0x0F 0xA0）
     */
    public static byte[] hexString2Bytes(String hex) {
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // A pair that is not hex throws NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }

    /**
     * RGB转灰度，BT.601 权重
     */
    public static int RGB2Gray(int r, int g, int b) {
        // The result is truncated rather than rounded; for example, r = 200 with g = b = 0 gives
        // 59.8, which becomes 59.
        return (int) (0.299 * r + 0.587 * g + 0.114 * b);
    }
}
