/*
 * Gray-image steps for printing, built on OpenCV: blur, gamma chosen by brightness, a percentile
 * linear stretch, CLAHE and sharpening. Two steps come as a measuring method and an applying one:
 * the gamma picked from the mean feeds gammaTransformation, and the histogram bounds feed
 * enhancedImage. Each method allocates its result Mat, and temporary Mats it creates itself are
 * released before returning.
 */
package com.xyz.yintibao.library;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.util.Collections;

/**
 * Steps of the gray-image pipeline. Each takes an 8-bit one-channel Mat and gives a new Mat of
 * the same size and type.
 */
public class ProcessPictures {

    /**
     * 高斯模糊
     */
    public static Mat blurWithGauss(Mat src) {
        Mat dst = new Mat();
        Imgproc.GaussianBlur(src, dst, new Size(3, 3), 0);
        return dst;
    }

    /**
     * 根据平均亮度选择gamma值，与模块中 getDitherBitmap 的对照表一致
     */
    public static float getGammaForBrightness(Mat src) {
        double mean = Core.mean(src).val[0];
        // Bright images get a gamma below 1, which darkens them because the exponent 1/g is then
        // above 1; dark images get a gamma above 1, which lightens them. A mean of 185 gives 0.9
        // and a mean of 115 gives 1.8.
        if (mean >= 180) {
            if (mean < 190) return 0.9f;
            if (mean < 200) return 0.8f;
            if (mean < 210) return 0.7f;
            if (mean < 220) return 0.6f;
            if (mean < 230) return 0.5f;
            if (mean < 240) return 0.4f;
            if (mean >= 250) return 0.2f;
        } else {
            if (mean < 120) return 1.8f;
            if (mean < 130) return 1.7f;
            if (mean < 140) return 1.5f;
            if (mean < 150) return 1.4f;
            if (mean < 160) return 1.3f;
            // Means from 170 up to but not including 180 match none of these branches and keep
            // 1.0, which leaves the image unchanged.
            if (mean < 170) return 1.2f;
        }
        return 1.0f;
    }

    /**
     * gamma变换: (v/255)^(1/g) * 255
     */
    public static Mat gammaTransformation(Mat src, float g) {
        Mat gMat = new Mat();
        // The transform is done in doubles scaled to 0..1, so pow works on fractions instead of
        // 8-bit integers.
        src.convertTo(gMat, CvType.CV_64F, 1.0 / 255, 0);
        Core.pow(gMat, 1.0 / g, gMat);
        Mat dst = new Mat();
        // convertTo rounds and saturates on the way back. For example, v = 64 and g = 2 give
        // 0.251, whose square root is 0.501, and times 255 that becomes 128.
        gMat.convertTo(dst, src.type(), 255.0, 0);
        gMat.release();
        return dst;
    }

    /**
     * 线性拉伸的上下界：直方图两端各舍去1%像素后的最暗与最亮灰度
     */
    public static int[] getEnhancedParam(Mat src) {
        Mat hist = new Mat();
        Imgproc.calcHist(Collections.singletonList(src), new MatOfInt(0), new Mat(), hist,
                new MatOfInt(256), new MatOfFloat(0, 256));
        float[] counts = new float[256];
        hist.get(0, 0, counts);
        hist.release();
        // This is 1% of the pixel count; 10,000 pixels give a cut of 100.
        double cut = src.total() * 0.01;
        int low = 0;
        // low advances while the count from the dark end stays at or below cut. For example, with
        // a cut of 100, counts 50 and 60 at levels 0 and 1 stop at low = 1, since the sum there is
        // 110.
        for (double sum = counts[0]; low < 255 && sum <= cut; sum += counts[++low]) ;
        int high = 255;
        // This mirrors the loop above from the bright end. The bounds checks stop both loops at
        // the opposite end of the range, even for an image that is all one level.
        for (double sum = counts[255]; high > 0 && sum <= cut; sum += counts[--high]) ;
        return new int[]{low, high};
    }

    /**
     * 线性拉伸：param[0] 变为 0，param[1] 变为 255，超出部分截断
     */
    public static Mat enhancedImage(Mat src, int[] param) {
        Mat dst = new Mat();
        // Equal or inverted bounds would divide by zero or reverse the tones, so a plain copy is
        // returned instead.
        if (param[1] <= param[0]) {
            src.copyTo(dst);
            return dst;
        }
        double alpha = 255.0 / (param[1] - param[0]);
        // Computes dst = (src - low) * alpha. Bounds 20 and 220 give alpha 1.275, so 20 maps to 0
        // and 220 to 255, and values outside that range saturate.
        src.convertTo(dst, -1, alpha, -param[0] * alpha);
        return dst;
    }

    /**
     * 限制对比度的自适应直方图均衡化（CLAHE）
     */
    public static Mat equalizeHistogram(Mat src, double clipLimit) {
        Mat dst = new Mat();
        // The image is split into an 8x8 grid of tiles, and clipLimit caps each tile's histogram
        // before equalizing.
        Imgproc.createCLAHE(clipLimit, new Size(8, 8)).apply(src, dst);
        return dst;
    }

    /**
     * 锐化，与 reduceBackGroundAlgorithm 的卷积核相同
     */
    public static Mat sharpImage(Mat src) {
        // A cross-shaped kernel with 5 at the centre and -1 at the four neighbours sums to 1, so
        // flat areas keep their level while edges are steepened.
        Mat kernel = new Mat(3, 3, CvType.CV_32FC1, new Scalar(0));
        kernel.put(0, 1, -1);
        kernel.put(1, 0, -1);
        kernel.put(1, 2, -1);
        kernel.put(2, 1, -1);
        kernel.put(1, 1, 5);
        Mat dst = new Mat();
        // A depth of -1 keeps the 8-bit source depth, so results outside 0..255 saturate.
        Imgproc.filter2D(src, dst, -1, kernel);
        kernel.release();
        return dst;
    }
}
