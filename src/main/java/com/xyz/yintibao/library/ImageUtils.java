package com.xyz.yintibao.library;

import android.graphics.Bitmap;

/**
 * Fits images to the print head of a printer model.
 */
public class ImageUtils {

    /**
     * 按机型dpi缩放到打印头宽度（200dpi 384点，300dpi 576点），保持宽高比
     */
    public static Bitmap fitBitmap(Bitmap bitmap, String bleName) {
        int width = PrinterModel.getModel(bleName).getDevdpi() == 300 ? 576 : 384;
        if (bitmap.getWidth() == width) return bitmap;
        // No filtering: only pure white stays blank in V5g, so blended edge pixels would print.
        return Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), false);
    }
}
