/*
 * Static helpers that finish command frames by writing a CRC8 and the 0xFF end byte, then
 * hex-encode and log the result. getFeedPage falls back to a built-in 200 or 300 dpi feed command
 * when the caller's array is not a 10-byte frame.
 */
package com.xyz.yintibao.library;

import android.util.Log;

import com.xyz.yintibao.tools.ConvertUtils;

public class V5gCMD {

    private static String TAG = "V5gCMD";
    private static byte[] paper = {0x51, 0x78, (byte) 0xA1, 0x00, 0x02, 0x00, 0x30, 0x00, (byte) 0xF9, (byte) 0xFF};//走纸
    private static byte[] paper_300dpi = {0x51, 0x78, (byte) 0xA1, 0x00, 0x02, 0x00, 0x48, 0x00, (byte) 0xF3, (byte) 0xFF};//走纸

    /**
     * 计算CRC8，写入倒数第二个字节，最后一个字节写入结束标识0xFF
     *
     * @param bytes  指令数据
     * @param offset 指令偏移位
     * @param length 取计算长度
     * @return 带CRC8的指令
     */
    public static String getCrc8CMD(byte[] bytes, int offset, int length) {
        int total_length = bytes.length;
        // Writes into the caller's array, which is changed in place and must be at least 2 bytes
        // long.
        bytes[total_length - 2] = ConvertUtils.calcCrc8(bytes, offset, length);
        bytes[total_length - 1] = (byte) 0xFF;
        String printCMD = ConvertUtils.BinaryToHexString(bytes);
        Log.i(TAG, "getCrc8CMD: " + printCMD);
        return printCMD;
    }

    /**
     * 组装流控指令
     */
    public static String flowControl() {
        byte[] flowControl = {0x51, 0x78, (byte) 0xAE, 0x00, 0x01, 0X00, 0, 0, (byte) 0xff};
        // The CRC covers the single payload byte at index 6 and lands at index 7.
        flowControl[flowControl.length - 2] = ConvertUtils.calcCrc8(flowControl, 6, 1);
        flowControl[flowControl.length - 1] = (byte) 0xFF;
        String printCMD = ConvertUtils.BinaryToHexString(flowControl);
        Log.i(TAG, "flowControl: " + printCMD);
        return printCMD;
    }

    /**
     * 走纸
     *
     * @param dpi 打印机的DPI值，指令无效时用于选择默认走纸指令
     * @return 走纸的完整命令
     */
    public static String getFeedPage(int dpi, byte[] paper200_300dpi) {
        boolean isRightPaper = true;
        // A null or non-10-byte array is replaced by the built-in command for dpi (300, else 200),
        // which is sent without recomputing its CRC.
        if (paper200_300dpi == null || paper200_300dpi.length != 10) {
            isRightPaper = false;
            if (dpi == 300) {
                paper200_300dpi = paper_300dpi;
            } else {
                paper200_300dpi = paper;
            }
        }
        if (isRightPaper) {
            // A valid caller array gets its CRC over indexes 6-7, and its end byte, rewritten in
            // place.
            paper200_300dpi[paper200_300dpi.length - 2] = ConvertUtils.calcCrc8(paper200_300dpi, 6, 2);
            paper200_300dpi[paper200_300dpi.length - 1] = (byte) 0xFF;
        }
        String printCMD = ConvertUtils.BinaryToHexString(paper200_300dpi);
        Log.i(TAG, "getFeedPage: " + printCMD);
        return printCMD;
    }
}
