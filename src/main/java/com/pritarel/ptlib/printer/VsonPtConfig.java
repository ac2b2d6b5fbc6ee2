/*
 * Keeps process-wide static state for the printer in use: its dot count, version, chip, type and
 * address, the label paper settings, the image to print and the print-mode flags. Two reset
 * methods clear the printer identity and the label settings separately. The calculation methods
 * turn millimetre sizes into row counts, using the current ptDot to pick rows per millimetre, so
 * ptDot must be set before they give printer-specific results.
 */
package com.pritarel.ptlib.printer;

import android.graphics.Bitmap;

public class VsonPtConfig {
    public static final String DO_CONNECT_QR_MAC = "DO_CONNECT_QR_MAC";
    public static final long SCAN_BT_TIME = 6 * 1000;

    /**
     * Only the exact value 576 makes calculation1MmHeightNum return 12; any other value, including
     * 0 after reSetCurrentPtInfo, gives 8.
     */
    public static int ptDot;
    public static int ptVersion;
    public static int ptChip;
    public static String ptType;
    public static String ptAddress;

    public static final int PT_DEFAULT_TAG_WITH = 48;
    public static final int PT_DEFAULT_TAG_HEIGHT = 25;
    public static final float PT_DEFAULT_TAG_INTERVAL_HEIGHT = 8.5F;

    public static int PT_TAG_WITH = PT_DEFAULT_TAG_WITH;//标签宽度
    /**
     * Not restored by reSetPtLabelPrintFinishOrExitEdit, unlike the other label settings.
     */
    public static int PT_TAG_TOLERANCE = 2;//标签的缝隙公差
    public static int PT_TAG_HEIGHT = PT_DEFAULT_TAG_HEIGHT;//标签高度
    public static LabelPaperType PT_LABEL_TYPE = LabelPaperType.continuous;//标签类型【默认是连续纸】
    public static float PT_TAG_INTERVAL = PT_DEFAULT_TAG_INTERVAL_HEIGHT;//标签的间隔

    public static Bitmap printBitmap;
    public static boolean doPrintPic;
    public static boolean doPrintLabelPic;
    public static boolean doPrintSavedLabelPic;
    public static boolean supportPrintLabel = false;
    public static boolean supportPtOta = false;

    public static final String BOUND_DEVICE_INFO_SEPARATOR = "@";

    public static final int PT_PRINTING_START_NEW_ERROR = 1;
    public static final int PT_PRINTING_GET_ELECTRICITY_ERROR = 2;
    public static final int PT_PRINTING_SEND_ERROR = 345;

    public static void reSetCurrentPtInfo() {
        ptDot = 0;
        ptType = null;
        ptAddress = null;
        ptVersion = 0;
        ptChip = 0;
    }

    /**
     * Leaves printBitmap, doPrintPic and the printer identity untouched.
     */
    public static void reSetPtLabelPrintFinishOrExitEdit() {
        doPrintSavedLabelPic = false;
        doPrintLabelPic = false;
        //还原默认值
        PT_TAG_WITH = PT_DEFAULT_TAG_WITH;
        PT_TAG_HEIGHT = PT_DEFAULT_TAG_HEIGHT;
        PT_LABEL_TYPE = LabelPaperType.continuous;
        PT_TAG_INTERVAL = PT_DEFAULT_TAG_INTERVAL_HEIGHT;
    }

    public enum LabelPaperType {
        gap,//间隔纸
        continuous//连续纸
    }

    /**
     * Pictures at index 0 or 1 get no skip. Later ones skip PT_TAG_INTERVAL mm when a label
     * picture is printed on gap paper, otherwise size mm, converted to rows and truncated:
     * interval 8.5 with ptDot 576 gives 102, size 5 with any other ptDot gives 40.
     */
    public static int calculationSkipLengthBetweenPics(int index, float size) {
        int skipLength;
        int beginLabelNum = calculation1MmHeightNum();
        if (doPrintLabelPic && VsonPtConfig.PT_LABEL_TYPE == VsonPtConfig.LabelPaperType.gap) {//标签纸
            skipLength = index > 1 ? (int) (VsonPtConfig.PT_TAG_INTERVAL * beginLabelNum) : 0;
        } else {//连续纸【感热】
            skipLength = index > 1 ? (int) (beginLabelNum * size) : 0;
        }

        return skipLength;
    }

    /**
     * A size of 2.5 with 8 rows per mm gives 20; a fractional row count is truncated.
     */
    public static int calculationSkipNumAtPrintEnd(float size) {
        int beginLabelNum = calculation1MmHeightNum();
        return (int) (size * beginLabelNum);
    }


    /**
     * 根据点数适配1mm的条数
     */
    public static int calculation1MmHeightNum() {
        int beginLabelNum;
        if (ptDot == 576) {
            beginLabelNum = 12;
        } else {
            beginLabelNum = 8;
        }

        return beginLabelNum;
    }


}
