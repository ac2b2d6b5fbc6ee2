/*
 * Byte-level helpers for printer transfers. readFile loads a whole file and closes it through
 * closeQuietly, and getOtaDataFromFile splits those bytes into numbered packets, each with a
 * one-byte sum. getPPicDataLarge turns a bitmap into one raster command per pixel row, building
 * each data byte as an 8-character bit string that parseBinaryString converts.
 */
package com.pritarel.ptlib.printer;

import android.graphics.Bitmap;

import java.io.Closeable;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.math.BigInteger;

public class VsonPtUtil {

    /**
     * Reads the digits as base 2, then reparses the decimal text as an int, so "10110000" gives
     * 176; non-binary text or a value above Integer.MAX_VALUE throws NumberFormatException.
     */
    public static int parseBinaryString(String str) {
        BigInteger bigInteger = new BigInteger(str, 2);
        return Integer.parseInt(bigInteger.toString());
    }


    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gives null when the file cannot be opened or read; closeQuietly in the finally block closes
     * the file on both paths.
     */
    public static byte[] readFile(File file) {
        byte[] buffer = null;
        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(file, "r");
            buffer = new byte[(int) raf.length()];
            raf.readFully(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(raf);
        }

        return buffer;
    }

    /**
     * Splits the file into packets of blockSize / 4 data bytes. With blockSize 80, rows are 27
     * bytes and a 45-byte file gives 3 packets, the last holding 5. blockSize must be at least 4,
     * and the data length must fit in one byte. A file that cannot be read gives null.
     */
    public static byte[][] getOtaDataFromFile(File file, int blockSize) {
        byte writeBuffer[] = readFile(file);
        if (writeBuffer == null)
            return null;
        int len = blockSize / 4;
        // 每包：1字节标识 + 4字节包序号 + 1字节数据长度 + 数据 + 1字节校验
        byte[][] otaData = (byte[][]) Array.newInstance(byte.class,
                (writeBuffer.length / len) + (writeBuffer.length % len == 0 ? 0 : 1), 6 + len + 1);

        String hex;
        int index = 0;
        for (int i = 0; i < otaData.length; ++i) {
            otaData[i][0] = (byte) 0x81;
            // The packet number as 8 hex digits, split into four bytes with the high byte first:
            // packet 300 becomes 00 00 01 2c.
            hex = String.format("%08x", i);
            // 包序号，高位在前
            otaData[i][1] = (byte) (Integer.parseInt(hex.substring(0, 2), 16) & 0xFF);
            otaData[i][2] = (byte) (Integer.parseInt(hex.substring(2, 4), 16) & 0xFF);
            otaData[i][3] = (byte) (Integer.parseInt(hex.substring(4, 6), 16) & 0xFF);
            otaData[i][4] = (byte) (Integer.parseInt(hex.substring(6, 8), 16) & 0xFF);

            int crc = 0;
            // Only the last packet can be short; its checksum sits right after its data, and the
            // rest of that row stays zero.
            int dataLen = Math.min(writeBuffer.length - index, len);
            otaData[i][5] = (byte) (dataLen & 0xFF);//data len
            for (int j = 0; j < dataLen; ++j) {
                byte data = writeBuffer[index];
                // Sums signed byte values; the cast when storing keeps the low 8 bits, so 0x7F
                // plus 0x02 gives 129, stored as 0x81.
                crc += data;
                otaData[i][j + 6] = data;
                ++index;
            }
            // 校验字节紧跟在数据之后
            otaData[i][dataLen + 6] = (byte) crc;//crc
        }
        return otaData;
    }

    /**
     * Returns height + blankLines rows, each holding 0x03, the row number as low and high byte, a
     * flag byte, then width / 8 pixel bytes. With a width that is a multiple of 8, every row fills
     * bytes 4 to maxLen - 1 exactly once; otherwise bits and the write position carry over into
     * the next row.
     */
    public static byte[][] getPPicDataLarge(Bitmap targetBitmap, int blankLines) {
        Bitmap bitmapSrc = targetBitmap;
        if (!bitmapSrc.isMutable()) bitmapSrc = bitmapSrc.copy(bitmapSrc.getConfig(), true);
        int width = bitmapSrc.getWidth();
        int height2 = bitmapSrc.getHeight() + blankLines;
        int maxLen = width / 8 + 4;
        int height = height2 - blankLines;
        int[] mIntArray = new int[height * width];
        bitmapSrc.getPixels(mIntArray, 0, width, 0, 0, width, height);
        StringBuilder chartsData = new StringBuilder();
        byte[][] commands = (byte[][]) Array.newInstance(byte.class, height2, maxLen);
        int index = 4; //当前数组下标，前4个字节为命令头

        //打印原理，将bit数据[0,1]翻译为白色和黑色，8个像素在命令里占1个字节,如果都是白色即为'00000000'-> '00', 如果都是黑色即为'11111111'-> 'FF', 以此类推。

        String hex;
        for (int i = 0; i < height2; i++) {
            for (int j = 0; j < width; j++) {
                // 超出图片高度的行按白色处理
                int bit = i < height ? (mIntArray[i * width + j]) : -1;
                // Only an int of -1, the opaque white 0xFFFFFFFF, becomes a 0 bit; every other
                // colour, transparent included, becomes 1.
                if (bit == -1) {
                    chartsData.append(0);
                } else {
                    chartsData.append(1);
                }

                if (chartsData.length() == 8) {//每8个像素点用一个字节
                    // Row 300 gives "012c", so the low byte is 0x2c and the high byte is 0x01.
                    hex = String.format("%04x", i);
                    byte addr_l = (byte) (Integer.parseInt(hex.substring(2, 4), 16) & 0xFF);//addr l
                    byte addr_h = (byte) (Integer.parseInt(hex.substring(0, 2), 16) & 0xFF);//addr h

                    byte[] command = commands[i];
                    command[0] = 0x03;
                    command[1] = addr_l;
                    command[2] = addr_h;
                    // The last row has height2 - i equal to 1, so this byte is 1 for every row.
                    command[3] = height2 - i > 1 ? (byte) 0x01 : (byte) (height2 - i);
                    command[index] = (byte) (parseBinaryString(chartsData.substring(0, chartsData.length())) & 0xff);

                    ++index;
                    if (index == maxLen) index = 4;
                    chartsData.setLength(0);
                }
            }
        }
        System.gc();

        return commands;
    }


}
