/*
 * Exposes image preparation and printer data encoding as a Weex module whose @JSMethod entry
 * points are called from JavaScript. Each entry point loads an image from a local path, or
 * downloads it first when the path starts with "http". It then rotates, resizes, pads and
 * binarises or dithers the image with OpenCV and Android canvas helpers. The result is either
 * saved as a file in the app's external cache, with its path answered, or encoded by a
 * model-specific encoder into a hex string of printer commands. Every entry stores its callback in
 * jsCallback, so the helpers can stream debug messages through it before the final invoke.
 * initOpenCV has to succeed first, because every helper relies on the OpenCV native library.
 */
package com.xyz.yintibao;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.obraren.minilzohelper.MinilzoTool;
import com.xyz.yintibao.library.HexInfo;
import com.xyz.yintibao.library.ProcessPictures;
import com.xyz.yintibao.library.V5g;
import com.xyz.yintibao.library.V5gCMD;
import com.xyz.yintibao.tools.ConvertUtils;
import com.xyz.yintibao.tools.OperationEnum;
import com.belnelia.zlibhelper.ZlibTool;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class OpencvUtilsWXModule extends WXSDKEngine.DestroyableModule implements OperationEnum {
    /**
     * Returned under "version" by grayFilter, v8sIndex, v8sPrintImage, the two V5g command methods
     * and answerNoImage.
     */
    private String version = "2026080301";
    public static String TAG = "YINTIBAO";
    /**
     * Nothing in this class assigns it after this line, so every branch it gates runs. If it were
     * false, gamma and the dither methods would return their input, bitmapToMat would return an
     * empty Mat, and both threshold overloads would return null.
     */
    private boolean processingEnabled = true; // 是否启用图像处理
    /**
     * Becomes true only after a successful load. A failed load leaves it false, so the next
     * initOpenCV call tries to load again.
     */
    private boolean opencvInit = false;

    /**
     * Appended after every compressed frame in bq95V2GrayHexWithCompress when the caller asks for
     * split symbols, so the receiver can cut the string back into frames.
     */
    private String hexSplitSymbol = "#@"; // 分包发送时各包之间的分隔符

    /**
     * Loads the OpenCV native library at most once per module instance and answers code 0 when it
     * is available and -1 when it is not. A null callback is allowed, and the load still happens.
     */
    @JSMethod(uiThread = false)
    public void initOpenCV(JSCallback callback) {
        if(!opencvInit) {
            opencvInit = OpenCVLoader.initDebug();
        }
        if(callback != null) {
            JSONObject object = new JSONObject();
            object.put("code", opencvInit ? 0 : -1);
            callback.invoke(object);
        }
    }

    /**
     * Each entry method overwrites this field. debug() sends keep-alive messages through whichever
     * callback was stored last, so output from helpers belongs to the most recent call.
     */
    private JSCallback jsCallback ;

    /**
     * 打印 - 主交互接口
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void index(JSONObject options, JSCallback callback) {
        // 图片处理
        jsCallback = callback;
        // Loads the image as gray and applies the optional rotation and the exact resize. It then
        // binarises according to print_mode: "image" is dithered, "text" gets adaptive
        // thresholding, "original" gets a mean/std threshold and "label_text" gets a fixed
        // threshold. Any other mode leaves the image as it is. The result is saved as JPEG and its
        // path is answered as "image".
        String printMode; int deg, dstWidth, dstHeight;


        String imagePath = options.getString("image_path");
        printMode = options.getString("print_mode");
        // Optional keys are checked with containsKey because unboxing a missing Integer into an
        // int would throw.
        deg = options.containsKey("deg") ? options.getInteger("deg") : 0;
        dstWidth = options.containsKey("width") ? options.getInteger("width") : 0;
        dstHeight = options.containsKey("height") ? options.getInteger("height") : 0;
        boolean textModelPrehandle = options.containsKey("textModelPrehandle") ? options.getBoolean("textModelPrehandle") : false;
        // -1 is the sentinel that makes adaptiveThresholdNew compute the gamma from the image's
        // brightness instead of using a caller value.
        float gammaValue = options.containsKey("gammaValue") ? options.getFloatValue("gammaValue") : -1;
        // Passed to fixedThreshBinary as the threshold. With the default 127, a pixel of 128 turns
        // white and a pixel of 127 turns black.
        int binaryValue =  options.containsKey("binaryValue") ? options.getInteger("binaryValue") : 127;
        Bitmap bm = null;
        debug("jsondata", options.toString());
        // true loads the image as one gray channel, so every later step works on gray data.
        bm = imagePathToBitmap(imagePath,true);
        // When loading failed, the caller has already been answered with code -1, so nothing below
        // runs.
        if(answerNoImage(bm, callback)) return;
        // rotateBitmap only acts on multiples of 90 (negative values are shifted by 360 once), so
        // a value such as 45 leaves the image unrotated.
        if(deg != 0) bm = rotateBitmap(bm, deg);
        // Both sizes must be positive, and the image is stretched to exactly that size without
        // keeping its aspect ratio. Otherwise it keeps its loaded size.
        if(dstWidth > 0 && dstHeight > 0) {
            bm = resize(bm, dstWidth, dstHeight);
        }

        // print_mode is required here. It is dereferenced without a null check.
        if (printMode.equals("image")) {
            bm = getDitherBitmap(bm);
        } else if (printMode.equals("text")) {
            if(textModelPrehandle) {
                bm = adaptiveThresholdNew(bm, gammaValue);
            } else {
                bm = adaptiveThreshold(bm);
            }
        }
        else if (printMode.equals("original")){
            // Threshold at mean minus standard deviation plus 15, capped at 240. See
            // threshold(Mat).
            bm = threshold(bm);
        } else if("label_text".equals(printMode)) {
            // gamma -1 lets fixedThreshBinary derive the gamma from the blurred image's
            // brightness.
            bm = fixedThreshBinary(bm, binaryValue, -1);
        }

        // Writes a JPEG named after the current millisecond and returns its absolute path, or null
        // on failure.
        String image_path = save_image(bm);

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        jsCallback.invoke(json);
    }

    /**
     * 灰度化
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void grayFilter(JSONObject options, JSCallback callback) {
        // Turns the image into a single-channel gray bitmap and saves it. Any exception is
        // answered as code -1 with its text in "msg". A failed load leaves bm null, and the
        // resulting exception takes that same path.
        jsCallback = callback;
        JSONObject json = new JSONObject();
        String image_path = options.getString("image_path");
        Mat src = new Mat();
        Mat dst = new Mat();
        try {
            Bitmap bm = imagePathToBitmap(image_path, true);
            // Utils.bitmapToMat fills src as a four-channel RGBA mat, whatever type it was created
            // with.
            src = new Mat(bm.getHeight(), bm.getWidth(), CvType.CV_8UC3);
            Utils.bitmapToMat(bm, src);
            // The gray result has one channel, so the ARGB_8888 branch below is the one taken.
            Imgproc.cvtColor(src, dst, Imgproc.COLOR_BGRA2GRAY);

            // The output bitmap takes the source size, which matches dst because cvtColor keeps
            // rows and columns.
            int w = bm.getWidth();
            int h = bm.getHeight();
            Bitmap b = null;
            if(dst.channels() == 3) {
                b = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
            } else {
                b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
            // Utils.matToBitmap needs the bitmap size to equal the mat size. It expands one gray
            // channel into equal R, G and B values.
            Utils.matToBitmap(dst, b);

            String img_path = save_image(b);
            // Both bitmaps are recycled only after the JPEG has been written.
            b.recycle();
            bm.recycle();

            if(img_path == null || img_path.isEmpty()) {
                json.put("code", -1);
            } else {
                json.put("code", 0);
                json.put("image", img_path);
            }
        } catch (Exception e) {
            json.put("code", -1);
            json.put("msg", e.toString());
        }
        // These releases run after the try/catch, so the native memory is freed on both the
        // success path and the failure path.
        src.release();
        dst.release();
        json.put("version", version);
        callback.invoke(json);
    }

    @JSMethod(uiThread = false)
    public void v8sIndex(JSONObject options, JSCallback callback) {
        // The v8s variant of index: rotation, an exact resize and dithering always run, and the
        // result is saved as a gray PNG through save_image(Bitmap, String).
        jsCallback = callback;

        String imagePath = options.getString("image_path");
        // deg, width and height are required, because getInteger returns null for a missing key
        // and unboxing it throws.
        int deg = options.getInteger("deg");
        int dstWidth = options.getInteger("width");
        int dstHeight = options.getInteger("height");

        debug("jsondata", options.toString());

        Bitmap bm = imagePathToBitmap(imagePath, true);
        if(answerNoImage(bm, callback)) return;
        if(deg != 0) bm = rotateBitmap(bm, deg);
        // The aspect ratio is not kept. The caller supplies both target dimensions.
        bm = resize(bm, dstWidth, dstHeight);
        // getDitherBitmap picks a gamma from the mean brightness and then applies Sierra error
        // diffusion, leaving only black and white pixels.
        bm = getDitherBitmap(bm);

        // The "png" overload writes a single gray channel. The no-suffix overload writes a
        // three-channel JPEG.
        String image_path = save_image(bm, "png");

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        json.put("version", version);
        jsCallback.invoke(json);
    }

    /**
     * 图片打印,支持v8s平台
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void v8sPrintImage(JSONObject options, JSCallback callback) {
        // Rotates the image and fits it to the modified_px width times scale. When scale is below
        // 1, it places the image on a white canvas modified_px wide at (left, top). Finally it
        // dithers the image and saves it as a gray PNG.
        jsCallback = callback;
        debug("hex", "start");
        String image_path; double scale; int left, top, rotate_deg, mod_px;
        image_path = options.getString("image_path");
        // scale, left, top, rotate and modified_px are all required. A missing key fails on
        // unboxing.
        scale = options.getDouble("scale");
        left = options.getInteger("left");
        top = options.getInteger("top");
        rotate_deg = options.getInteger("rotate");
        mod_px = options.getInteger("modified_px");
        Bitmap bm = imagePathToBitmap(image_path, true);
        if(answerNoImage(bm, callback)) return;
        // Only multiples of 90 rotate. See rotateBitmap.
        if(rotate_deg != 0) bm = rotateBitmap(bm, rotate_deg);
        // 宽度不等于目标宽度或需要缩小时重新调整大小
        if(bm.getWidth() != mod_px || scale < 1.0) {
            // The height part runs in int arithmetic first and is multiplied by scale afterwards.
            // With an 800x600 image, mod_px 384 and scale 0.5, the target is 192 wide, and
            // 600*384/800 = 288 becomes 144 rows.
            bm = resize(bm, (int)(mod_px * scale), (int)(bm.getHeight() * mod_px / bm.getWidth() * scale));
        }
        // 缩小时先缩放，再放到目标宽度的背景上并按偏移量绘制
        if(scale < 1.0) bm = getScaleBitmap(bm, mod_px, left, top );
        // Dithering runs after padding, so the white margins stay white and the whole canvas is
        // binarised together.
        bm = getDitherBitmap(bm);

        // The bitmap is recycled right after saving because only the file path is answered.
        String image_path_final = save_image(bm, "png");
        bm.recycle();

        JSONObject json = new JSONObject();
        if (image_path_final==null || image_path_final.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path_final);
        }

        json.put("version", version);
        jsCallback.invoke(json);
    }

    /**
     * 将逗号分隔的所有图片纵向拼接在一起
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void merge(JSONObject options, JSCallback callback) {
        // Stacks every listed image vertically, in list order, into one image, saves it as JPEG
        // and answers the path under "save_path". If any image fails to load, the whole call
        // answers code -1.
        jsCallback = callback;
        String img_path_arr_str = options.getString("image_path");
        debug("img_path_arr_str", img_path_arr_str);
        // Paths are split on commas without trimming, so a space after a comma stays part of the
        // next path.
        String[] img_path_arr = img_path_arr_str.split(","); // 得到文件名数组

        Bitmap resultBitmap = null;
        for(int i = 0; i < img_path_arr.length; i++) {
            debug("path", img_path_arr[i]);

            // This existence check only produces log and debug output. The decision to continue is
            // made by answerNoImage below.
            if(new File(img_path_arr[i]).exists()) {
                debug("file exists", img_path_arr[i]);
                Log.i(TAG, "merge: 文件存在:" + img_path_arr[i]);
            } else {
                debug("file not exists", img_path_arr[i]);
                Log.i(TAG, "merge: 文件不存在:" + img_path_arr[i]);
            }

            // A missing file is only logged above, and loading is still attempted; an image that
            // cannot be read answers code -1.
            Bitmap bm = imagePathToBitmap(img_path_arr[i], true);
            if(answerNoImage(bm, callback)) return;
            debug("imagePathToBitmap", "OK");
            // The first image becomes the base. Each further image is appended below the running
            // result, so n images need n-1 merges.
            if(i == 0) resultBitmap = bm;
            else {
                resultBitmap = mergeBitmap(resultBitmap, bm);
            }
        }

        // The merged bitmap is as wide as the first image. See mergeBitmap.
        String save_path = save_image(resultBitmap);
        debug("save_path", save_path);
        JSONObject json = new JSONObject();
        if (save_path==null || save_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("save_path", save_path);
        }

        jsCallback.invoke(json);
    }

    /**
     * 传入两张图片，合并两张图片
     * @param firstBitmap 第一张图片
     * @param secondBitmap 第二张拼接到第一张
     * @return
     */
    public Bitmap mergeBitmap(Bitmap firstBitmap, Bitmap secondBitmap) {
        // The width comes from the first bitmap only. A wider second bitmap is clipped at the
        // right edge. A narrower one leaves the rest of its rows with the new bitmap's initial
        // pixels.
        int width = firstBitmap.getWidth();//获取宽度
        int height = firstBitmap.getHeight()+secondBitmap.getHeight();//获取高度
        debug("height:","height_1:" + firstBitmap.getHeight() + ",height_2:" + secondBitmap.getHeight());
        // RGB_565 has no alpha, so any transparency in the inputs is lost.
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);//创建一个空的bitmap
        Canvas cv = new Canvas(result);//将空的bitmap放在新的画布里面
        // A null Paint draws the bitmap without filtering or blending options.
        cv.drawBitmap(firstBitmap, 0, 0, null)  ;//在坐标画第一个图
        // The second bitmap starts at y equal to the first bitmap's height, directly under it with
        // no gap.
        cv.drawBitmap(secondBitmap, 0, firstBitmap.getHeight(), null)  ;
        debug("合并完成", "OK");
        return result;
    }

    /**
     * 发散打印
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void dither(JSONObject options, JSCallback callback) {
        // Resizes the image exactly to width x height, dithers it with the enhanced pipeline and
        // automatic gamma, and saves it as JPEG.
        jsCallback = callback;

        Bitmap bm;
        int dstWidth, dstHeight;
        String imagePath = options.getString("image_path");
        // width and height are required. A missing key fails on unboxing.
        dstWidth = options.getInteger("width");
        dstHeight = options.getInteger("height");

        bm = imagePathToBitmap(imagePath, true);
        if(answerNoImage(bm, callback)) return;
        // The aspect ratio is not kept.
        bm = resize(bm, dstWidth, dstHeight);
        // -1 makes getDitherBitmapNew derive the gamma from the blurred gray image.
        bm = getDitherBitmapNew(bm, -1);

        String image_path = save_image(bm);

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        jsCallback.invoke(json);
    }

    /**
     * 图片增强
     * @param options 参数, is_adapter 为是否自适应阈值计算
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void enhancePicture(JSONObject options, JSCallback callback) {
        // Scales the image to the screen width, keeping the aspect ratio, then binarises it with
        // adaptiveThreshold when is_adapter is true and with threshold(Bitmap) otherwise. The
        // result is saved as JPEG.
        jsCallback = callback;
        debug("enhancePicture", "start");
        debug("jsondata", options.toString());
        String imagePath = options.getString("image_path");
        // is_adapter is required, because getBoolean returns null for a missing key and unboxing
        // it throws.
        boolean isAdapter = options.getBoolean("is_adapter");

        Bitmap bm = imagePathToBitmap(imagePath, true);
        if(answerNoImage(bm, callback)) return;
        // mWXSDKInstance is the Weex instance the module belongs to. Its display width in pixels
        // becomes the target width.
        int dstWidth = mWXSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;

        // Scale example: a 1080-pixel screen and a 2160x1440 image give a scale of 0.5 and a
        // target of 1080x720.
        float scale = 1.0f * dstWidth / bm.getWidth();
        bm = resize(bm, dstWidth, (int)(bm.getHeight() * scale));
        // adaptiveThreshold compares each pixel with its neighbourhood. threshold uses one global
        // value for the whole image.
        if(isAdapter) bm = adaptiveThreshold(bm);
        else bm = threshold(bm);
        String image_path = save_image(bm);

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        callback.invoke(json);
    }


    /**
     * 纯文字图片增强
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void enhanceText(JSONObject options, JSCallback callback) {
        // Loads the image in colour, so red and blue ink can be detected. It scales the image to
        // the screen width, removes the grey background with an optional colour cut, thresholds it
        // and saves it as JPEG.
        jsCallback = callback;
        debug("enhanceText", "start");
        debug("jsondata", options.toString());
        String imagePath = options.getString("image_path");
        // getBooleanValue returns false for a missing key, so both cuts are off by default.
        boolean cutRed = options.getBooleanValue("cut_red");
        boolean cutBlue = options.getBooleanValue("cut_blue");
        // slide_value is added to 9 to form the adaptive threshold constant in getBinaryBitmap.
        // Larger values turn more pixels white.
        int slide_value = options.containsKey("slide_value") ? options.getInteger("slide_value") : 39;

        // false keeps the R,G,B channels, which cutRed and cutBlue need to find hues.
        Bitmap bitmap = imagePathToBitmap(imagePath, false);
        if(answerNoImage(bitmap, callback)) return;
        int dstWidth = mWXSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;

        float scale = 1.0f * dstWidth / bitmap.getWidth();
        bitmap = resize(bitmap, dstWidth, (int)(bitmap.getHeight() * scale));

        // The 4-argument overload picks its own gamma from the background-reduced image's mean
        // brightness.
        bitmap = getBinaryBitmap(bitmap, cutRed, cutBlue, slide_value);
        String image_path = save_image(bitmap);

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        callback.invoke(json);
    }

    @JSMethod(uiThread = false)
    public void enhanceTextV2(JSONObject options, JSCallback callback){
        // Like enhanceText, but the cuts run before an enhancement chain: gray conversion,
        // Gaussian blur, gamma, contrast enhancement, histogram equalisation with 2.0 and
        // sharpening. getBinaryBitmap then only removes the background and thresholds.
        jsCallback = callback;
        debug("enhanceText", "start");
        debug("jsondata", options.toString());
        String imagePath = options.getString("image_path");
        boolean cutRed = options.getBooleanValue("cut_red");
        boolean cutBlue = options.getBooleanValue("cut_blue");
        // -1 means the gamma is computed from the blurred image by
        // ProcessPictures.getGammaForBrightness.
        float gammaValue = options.containsKey("gammaValue") ? options.getFloatValue("gammaValue") : -1;
        int slide_value = options.containsKey("slide_value") ? options.getInteger("slide_value") : 39;

        Bitmap bitmap = imagePathToBitmap(imagePath, false);
        if(answerNoImage(bitmap, callback)) return;
        int dstWidth = mWXSDKInstance.getContext().getResources().getDisplayMetrics().widthPixels;

        float scale = 1.0f * dstWidth / bitmap.getWidth();
        bitmap = resize(bitmap, dstWidth, (int)(bitmap.getHeight() * scale));

        //代码将bitmap转换成mat，经过处理后再返回bitmap
        Mat mat = bitmapToMat(bitmap);
        // Only one of the three cut helpers runs, chosen by the flags. With both flags false the
        // mat goes on unchanged.
        if (cutRed && !cutBlue) {//cutRed=true cutBlue=false
            mat = cutRed(mat);
        } else if (!cutRed && cutBlue) {//cutRed=false cutBlue=true
            mat = cutBlue(mat);
        } else if (cutRed && cutBlue) {//cutRed=true cutBlue=true
            mat = cutRedAndBlue(mat);
        }
        // The gray mat replaces the colour data for the rest of the chain, so the colour cuts must
        // already have run.
        Mat gray_mat = new Mat();

        //灰度化
        Imgproc.cvtColor(mat, gray_mat, Imgproc.COLOR_BGRA2GRAY);

        //高斯模糊
        gray_mat = ProcessPictures.blurWithGauss(gray_mat);
        // From here on the ProcessPictures helpers each return a new Mat, and the variable is
        // reassigned to each result in turn.
        Mat blur_mat = gray_mat;

        //计算gama值
        if (gammaValue == -1) gammaValue = ProcessPictures.getGammaForBrightness(blur_mat);

        //伽马变换
        Mat gamma_mat = ProcessPictures.gammaTransformation(blur_mat, gammaValue);
        // The enhancement parameter is computed from the gamma-corrected image itself before
        // enhancedImage uses it.
        Mat gamma_result = gamma_mat;

        //增强图片
        gamma_result = ProcessPictures.enhancedImage(gamma_result, ProcessPictures.getEnhancedParam(gamma_result));

        //直方图均衡化
        gamma_result = ProcessPictures.equalizeHistogram(gamma_result, 2.0);

        //锐化
        gamma_result = ProcessPictures.sharpImage(gamma_result);

        // A one-channel mat becomes an ARGB_8888 bitmap with equal R, G and B values.
        bitmap = matToBitmap(gamma_result);

        //去灰度底
        bitmap = getBinaryBitmap(bitmap, false, false, slide_value);
        // The gray mat is released only after matToBitmap has copied its pixels into the bitmap.
        gamma_result.release();

        // The thresholded bitmap is saved as a three-channel JPEG.
        String image_path = save_image(bitmap);

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        callback.invoke(json);
    }

    /**
     * 旋转图片
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void rotate(JSONObject options, JSCallback callback) {
        // Rotates the image by rotate_deg and saves it as JPEG. Angles that are not multiples of
        // 90 leave the image unchanged but still save a copy.
        jsCallback = callback;
        debug("rotate", "start");
        debug("jsondata", options.toString());
        String imagePath = options.getString("image_path");
        // Defaults to true, a gray load. false loads the image in R,G,B order.
        boolean need_convert_color = options.containsKey("need_convert_color") ? options.getBoolean("need_convert_color") : true;
        // rotate_deg is required. A missing key fails on unboxing.
        int rotate_deg = options.getInteger("rotate_deg");
        Bitmap bm = imagePathToBitmap(imagePath, need_convert_color);
        if(answerNoImage(bm, callback)) return;
        bm = rotateBitmap(bm, rotate_deg);

        String image_path = save_image(bm);

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        callback.invoke(json);
    }


    /**
     * 不区分机型处理图片: 缩放后按偏移量绘制到白色背景上
     * @param options
     * @param callback
     */
    @JSMethod(uiThread = false)
    public void handleImageWithoutModel(JSONObject options, JSCallback callback) {
        // Resizes the image to dst_width x dst_height and draws it onto a white canvas bg_width
        // wide and dst_height + top + bottom tall, at (left, top). With the defaults, a 384x50
        // image fills a 384x50 canvas. With top 10 and bottom 5, the canvas is 65 rows and the
        // image covers rows 10 to 59.
        jsCallback = callback;

        String image_path; int dstWidth,dstHeight;
        int top, left, bottom, bg_width;
        image_path = options.getString("image_path");

        // Every option here has a default, so an empty options object still works except for
        // image_path.
        bg_width = options.containsKey("bg_width") ? options.getInteger("bg_width") : 384; // 背景的宽度

        dstWidth = options.containsKey("dst_width") ? options.getInteger("dst_width") : 384;
        dstHeight = options.containsKey("dst_height") ? options.getInteger("dst_height") : 50;

        top = options.containsKey("top") ? options.getInteger("top") : 0;
        left = options.containsKey("left") ? options.getInteger("left") : 0;
        bottom = options.containsKey("bottom") ? options.getInteger("bottom") : 0;

        // Gray load. The canvas is colour but only receives gray pixels.
        Bitmap bm = imagePathToBitmap(image_path, true);
        if(answerNoImage(bm, callback)) return;

        int w,h;
        w = bm.getWidth(); h = bm.getHeight();
        // The resize is skipped when the size already matches, so the loaded bitmap is drawn as it
        // is.
        if(w != dstWidth || h != dstHeight) bm = resize(bm, dstWidth, dstHeight);


        // 拼接
        Mat bg_mat = new Mat(dstHeight + top + bottom, bg_width, CvType.CV_8UC4,new Scalar(255,255,255,255));
        // A four-channel mat gives an ARGB_8888 bitmap, and 255 in all four channels is opaque
        // white.
        Bitmap bg_bitmap = matToBitmap(bg_mat);

        // The empty bitmap copies the background's size and config, then the canvas paints the
        // white background into it before the image.
        Bitmap dstmap = Bitmap.createBitmap(bg_bitmap.getWidth(), bg_bitmap.getHeight(), bg_bitmap.getConfig());
        Canvas canvas = new Canvas(dstmap);
        canvas.drawBitmap(bg_bitmap, new Matrix(), null);
        // Drawing is clipped to the canvas, so an image with left + dst_width > bg_width loses its
        // right part.
        canvas.drawBitmap(bm, left, top, null);
        bg_mat.release();

        String image_path_final = save_image(dstmap);
        // All three bitmaps are recycled after the file is written, so only the path survives.
        bg_bitmap.recycle(); dstmap.recycle(); bm.recycle();

        JSONObject json = new JSONObject();
        if(image_path_final == null || image_path_final.isEmpty()) json.put("code", -1);
        else {
            json.put("code", 0);
            json.put("image", image_path_final);
        }

        callback.invoke(json);
    }

    @JSMethod(uiThread = false)
    public void handleImage(JSONObject options, JSCallback callback) {
        // Picks a print width from the model, resizes the image to that width keeping its aspect
        // ratio, and shrinks it by scale. It centres the result on a white canvas with top and
        // bottom padding and, when needDither is set, binarises it by print_mode. The result is
        // saved as JPEG.
        jsCallback = callback;
        // 图片处理
        Bitmap bm; String model, printMode;
        String imagePath = options.getString("image_path");

        // Lower-casing lets the model comparisons below use plain equals.
        model = options.containsKey("model") ? options.getString("model").toLowerCase() : "v5";
        // Default "text". Binarisation only happens when needDither is true.
        printMode = options.containsKey("print_mode") ? options.getString("print_mode") : "text";
        double scale = options.containsKey("scale") ? options.getDouble("scale") : 1.0;
        int bottom =  options.containsKey("bottom") ? options.getInteger("bottom") : 0;
        int top = options.containsKey("top") ? options.getInteger("top") : 0;
        // Boxed Boolean. It is unboxed in the if below and is false when the key is absent.
        Boolean needDither = options.containsKey("needDither") ? options.getBoolean("needDither") : false;

        // 如果自定义宽度存在，直接取
        int px = options.containsKey("modified_px") ? options.getInteger("modified_px") : 0;

        // Models that appear in neither list nor the custom-width list keep 0 here.
        int dpi_px = 0;
        // The first group prints 384 dots per line and the second group 576.
        if("v5x".equals(model) || "v5g".equals(model) || model.equals("v6") || model.equals("v5") || model.equals("v5n")) dpi_px = 384;
        else if("v5gpro".equals(model) || model.equals("v6pro") || model.equals("v5pro") || model.equals("v5npro")) dpi_px = 576;
        // These models take their width from the caller's modified_px, which defaults to 0.
        if(model.equals("v8s") ||
                model.equals("v8spro") ||
                model.equals("v7") ||
                model.equals("v7pro") ||
                model.equals("v8") ||
                model.equals("v8pro") ||
                model.equals("v10") ||
                model.equals("v10g") ||
                model.equals("v7s") ||
                model.equals("v7spro")) {
            // A v5g model starts at 384 and is overridden below only when modified_px is non-zero.
            dpi_px = px;
        }
        // 特殊处理, 如果是v5g有传入px，则使用px
        if("v5g".equals(model) && px != 0) dpi_px = px;

        // Gray load.
        bm = imagePathToBitmap(imagePath,true);
        if(answerNoImage(bm, callback)) return;
        int bm_width = bm.getWidth(); int bm_height = bm.getHeight();
        // The height keeps the aspect ratio in int arithmetic. 1000x500 resized to 384 wide gives
        // 500*384/1000 = 192 rows.
        if(bm_width != dpi_px) bm = resize(bm, dpi_px, bm_height * dpi_px / bm_width);

        // The image is shrunk by scale, centred, and padded with top and bottom white rows.
        bm = getScaleBitmap(bm, scale, dpi_px, top, bottom);
        // 发散打印
        if(needDither) {
            // image mode uses the brightness-table dither and text mode the adaptive threshold.
            // Other modes pass the padded image through.
            if (printMode.equals("image")) {
                bm = getDitherBitmap(bm);
            } else if (printMode.equals("text")) bm = adaptiveThreshold(bm);
        }

        // The bitmap is recycled right after saving since only the path is answered.
        String image_path = save_image(bm);

        bm.recycle();

        JSONObject json = new JSONObject();
        if (image_path==null || image_path.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("image", image_path);
        }

        callback.invoke(json);
    }


    @JSMethod(uiThread = false)
    public void hex(JSONObject options, JSCallback callback) {
        // Turns an image into a printer hex string for one model. In dot mode the image is
        // rotated, fitted to the model's dot width, padded, given label borders or height limits
        // and binarised by print_mode. In gray mode only some models are resized, and the encoder
        // outputs gray levels. The answer holds the hex, the final size, the white and black dot
        // counts (v5x only) and whether a v5c image was cut.
        jsCallback = callback;
        debug("hex", "start");
        // 图片处理
        Bitmap bm;
        String image_path, model, print_mode; double scale; int left, top, rotate_deg;
        int print_quality; int machine_speed; String blePrefixName, originBleName;
        int machine_energy;
        boolean isGrayPrint;
        // 获取图片路径,设备型号,打印形式,缩放比例,水平偏移,上下偏移,旋转角度
        image_path = options.getString("image_path");
        // model, print_mode, scale, left, top and rotate are required. The model is lower-cased,
        // so the equals checks below compare lowercase names.
        model = options.getString("model").toLowerCase();
        print_mode = options.getString("print_mode");
        scale = options.getDouble("scale");
        left = options.getInteger("left");
        top = options.getInteger("top");
        rotate_deg = options.getInteger("rotate");

        // Option keys are matched exactly as spelled here, including "print_quelity",
        // "blePrexName", "mixHeight" and "neddAddSplitSymbol". Renaming one breaks the contract
        // with the JavaScript caller.
        print_quality = options.containsKey("print_quelity") ? options.getInteger("print_quelity") : 3;
        machine_speed = options.containsKey("print_speed") ? options.getInteger("print_speed") : 80;

        // Passed to the V5g constructor in the non-BQ v5g branch.
        blePrefixName = options.containsKey("blePrexName") ? options.getString("blePrexName") : "GT02";
        // Passed with speed and quality to V5g.getPrintData for v5g dot printing.
        machine_energy = options.containsKey("energy") ? options.getInteger("energy") : 12000;
        isGrayPrint = options.containsKey("is_gray_print") ? options.getBoolean("is_gray_print") : false;

        // In image mode, true selects getDitherBitmapNew (enhancement chain) and false selects
        // getDitherBitmap (brightness table).
        boolean new_dither_flag = options.containsKey("new_dither_flag") ? options.getBoolean("new_dither_flag") : true; // 默认值为true

        // Becomes the print width for every model outside the two fixed-width lists below, and for
        // v5g when non-zero.
        int mod_px = options.containsKey("modified_px") ? options.getInteger("modified_px") : 0;

        // Turns on the blur, gamma, enhance, equalise and sharpen chain in the v5x, v5c and BQ
        // gray encoders.
        boolean gammaHandle = options.containsKey("gammaHandle") ? options.getBoolean("gammaHandle") : false;
        // true emits one inverted 16-level hex digit per pixel in the gray encoders. false emits
        // two digits carrying the full 0-255 value.
        boolean convertTo16 = options.containsKey("convertTo16") ? options.getBoolean("convertTo16") : true;
        // Selects the v5x encoders that wrap every row in its own packet.
        boolean v5xSerialPort = options.containsKey("v5x_serial_port") ? options.getBoolean("v5x_serial_port") : false;

        // Adds top white rows and a right border after fitting in dot mode. See addTopRightBorder.
        boolean BQ02LabelPrint = options.containsKey("BQ02LablePrint") ? options.getBoolean("BQ02LablePrint") : false;

        // Places the image on a 384-wide label canvas at labelWidth, offset by topBorder and
        // rightBorder. See handlerForBQ02LabelPrint.
        boolean serialPortForV5xLabelPrint = options.containsKey("isV2LablePrintfromBQ02") ? options.getBoolean("isV2LablePrintfromBQ02") : false;
        int labelWidth = options.containsKey("v2LabelWidth") ? options.getInteger("v2LabelWidth") : 0;
        int topBorder = options.containsKey("topBorder") ? options.getInteger("topBorder") : 0;

        originBleName = options.containsKey("originBleName") ? options.getString("originBleName") : "";


        int rightBorder = options.containsKey("rightBorder") ? options.getInteger("rightBorder") : 0;

        // Starting JPEG quality for the v5g gray path. scaleImageForGrayPrint lowers it in steps
        // of 5.
        int compressQuality = options.containsKey("compressQuality") ? options.getInteger("compressQuality") : 80; // 灰度打印图片压缩品质
        // If the short side of the scaled gray image is below this, white space is added to reach
        // it.
        int shortSideMinSize = options.containsKey("shortSideMinSize") ? options.getInteger("shortSideMinSize") : 720; // 灰度打印图片的短边最小宽度，短边小于它则需要填充
        // Upper bound in bytes for the JPEG in the v5g gray path. The quality stops dropping at 10
        // even if the bound is not met.
        int maxDataLength = options.containsKey("maxDataLength") ?  options.getInteger("maxDataLength") : 107428; // 灰度打印压缩后数据的最大长度
        float gammaValue = options.containsKey("gammaValue") ? options.getFloatValue("gammaValue") : -1;
        // Selects the frame header and check method in the bq95V2 encoders. Only "chongcheng",
        // "chengong" and "V5C" produce a check byte.
        String bqFrom  = options.containsKey("bqFrom") ?  options.getString("bqFrom") : "";

        // Routes v5g and v5gpro to the bq95V2 encoders and also enables the gray-mode width
        // fitting below.
        boolean isBQReceiveAndPrintDevice = options.containsKey("isBQReceiveAndPrintDevice") ? options.getBooleanValue("isBQReceiveAndPrintDevice"):false ;
        // Read from "mixHeight". It limits v10g height and crops v5c labels. 0 disables both.
        int maxHeight = options.containsKey("mixHeight") ? options.getInteger("mixHeight") : 0;
        String paperType = options.containsKey("paperType") ? options.getString("paperType") : "";

        // Adds hexSplitSymbol between compressed gray frames.
        boolean needAddSplitSymbol = options.containsKey("neddAddSplitSymbol") ? options.getBoolean("neddAddSplitSymbol") : false;
        boolean textModelPrehandle = options.containsKey("textModelPrehandle") ? options.getBoolean("textModelPrehandle") : false;
        // Lets a v5g label device take the gray-mode branch that fits and places the label.
        boolean v5gLabelDeviceGrayPrint = options.containsKey("v5gLabelDeviceGrayPrint") ? options.getBoolean("v5gLabelDeviceGrayPrint") : false;

        // Threshold for label_text mode. Pixels above it after enhancement turn white.
        int binaryValue =  options.containsKey("binaryValue") ? options.getInteger("binaryValue") : 127;
        debug("jsondata", options.toString());

        // 384 for the first group and 576 for the pro group. Every other model uses modified_px.
        int dpi_px;
        if("v5x".equals(model) || "v5g".equals(model) || model.equals("v6") || model.equals("v5") || model.equals("v5n")) dpi_px = 384;
        else if("v5gpro".equals(model) || model.equals("v6pro") || model.equals("v5pro") || model.equals("v5npro")) dpi_px = 576;
        else dpi_px = mod_px;
        // 特殊处理, 如果是v5g有传入px，则使用px
        if("v5g".equals(model) && mod_px != 0) dpi_px = mod_px;
        debug("dpi_px", "" + dpi_px);

        // The gray-print flag doubles as the load flag: dot printing loads colour (R,G,B) and gray
        // printing loads one gray channel.
        bm = imagePathToBitmap(image_path,isGrayPrint);
        if(answerNoImage(bm, callback)) return;

        // Stays false unless the v5c crop below actually removes rows.
        boolean heightIsCut = false;// 图片高度是否被裁剪
        // Dot mode: every step from rotation to binarisation runs here.
        if(!isGrayPrint) {
            // 旋转
            if(rotate_deg != 0) bm = rotateBitmap(bm, rotate_deg);
            // 更改宽度
            int bm_width_tmp = bm.getWidth(); int bm_height_tmp = bm.getHeight();
            // 宽度不等于目标宽度或需要缩小时重新调整大小
            if(bm_width_tmp != dpi_px || scale < 1.0) {
                // Example: a 1000x1500 image with dpi_px 384 and scale 1.0 becomes 384 x
                // (1500*384/1000) = 384x576.
                bm = resize(bm, (int)(dpi_px * scale),(int)(bm_height_tmp * dpi_px / bm_width_tmp * scale));
            }
            // 缩小时先缩放，再放到目标宽度的背景上并按偏移量绘制
            if(scale < 1.0) bm = getScaleBitmap(bm, dpi_px, left, top);

            // top is applied again here. With scale below 1, the image has already received top
            // rows from getScaleBitmap and gets top more rows here.
            if(BQ02LabelPrint){
                bm = addTopRightBorder(bm, top, rightBorder);
            }
            // The result is always 384 wide, whatever dpi_px was.
            if(serialPortForV5xLabelPrint){
                // The label canvas is filled white before the scaled image is drawn.
                bm = handlerForBQ02LabelPrint(bm, labelWidth, topBorder, rightBorder);
            }
            //处理v10g高度
            if("v10g".equalsIgnoreCase(model)){
                // v10g images are first shrunk to at most maxHeight rows. For these two paper
                // types, shorter results are centred vertically: 500 rows in 600 get 50 white rows
                // on top.
                if(maxHeight > 0){
                    // Images taller than maxHeight shrink proportionally. Shorter ones are kept.
                    bm = handlerForV10GMaxHeight(bm, maxHeight);
                }
                // Other paper types keep the image top-aligned at its own height.
                if("hbz".equalsIgnoreCase(paperType) || "wsz".equalsIgnoreCase(paperType)){
                    // Example: maxHeight 600 and a 500-row image give topB 50, so the bitmap grows
                    // to 550 rows with 50 white rows above.
                    int imgHeight = bm.getHeight();
                    int topB = 0;
                    if(imgHeight < maxHeight) {
                        // Integer division puts the odd extra row below the image when the
                        // difference is odd.
                        topB = (maxHeight - imgHeight) / 2;
                    }
                    bm = addTopRightBorder(bm, topB,  0);
                }
            }

            //处理v5c标签超出最大高度
            if(maxHeight > 0 && "v5c".equalsIgnoreCase(model)){
                // The flag is computed before cropping, because afterwards the height can no
                // longer exceed maxHeight.
                heightIsCut = bm.getHeight() > maxHeight;
                // Keeps only the top maxHeight rows. The rows below are dropped, not scaled.
                bm = cropImageOutMaxHeight(bm, maxHeight);
            }

            // 根据模式调整
            if (print_mode.equals("image")) {
                // Both dithers produce pure black and white pixels, which the dot encoders then
                // read as dark below gray 128.
                if (new_dither_flag)  bm = getDitherBitmapNew(bm, gammaValue);
                else bm = getDitherBitmap(bm);
            } else if (print_mode.equals("text")) {
                // textModelPrehandle adds the enhancement chain and a fixed 45-pixel block.
                // Without it the block size depends on the width.
                if(textModelPrehandle) {
                    bm = adaptiveThresholdNew(bm, gammaValue);
                } else {
                    bm = adaptiveThreshold(bm);
                }

            } else if("label_text".equals(print_mode)) {
                // Unlike index, the caller's gammaValue is passed, so -1 still means automatic.
                bm = fixedThreshBinary(bm, binaryValue, gammaValue);
            }
            else if ("original".equals(print_mode)) bm = threshold(bm);
        } else {
            //原图打印
            if("v5x".equals(model) || "MXW010".equals(originBleName) || isBQReceiveAndPrintDevice || "v5c".equals(model) || v5gLabelDeviceGrayPrint) {
                // Gray-mode label printing fits and places the image like dot mode. label_text and
                // original are still binarised, even though the encoder receives gray data.
                if (v5gLabelDeviceGrayPrint && serialPortForV5xLabelPrint) {
                    // The same width fitting as in dot mode, so the label handler receives a
                    // dpi_px-wide image.
                    int bm_width_tmp = bm.getWidth();
                    int bm_height_tmp = bm.getHeight();
                    // 宽度不等于目标宽度或需要缩小时重新调整大小
                    if (bm_width_tmp != dpi_px || scale < 1.0) {
                        // Same arithmetic as the dot path: int height first, then multiplied by
                        // scale.
                        bm = resize(bm, (int) (dpi_px * scale), (int) (bm_height_tmp * dpi_px / bm_width_tmp * scale));
                    }
                    // 缩小时先缩放，再放到目标宽度的背景上并按偏移量绘制
                    if (scale < 1.0) bm = getScaleBitmap(bm, dpi_px, left, top);
                    // Always yields a 384-wide canvas with labelWidth used for the image.
                    bm = handlerForBQ02LabelPrint(bm, labelWidth, topBorder, rightBorder);
                    // image and text modes leave the gray pixels untouched here.
                    if ("label_text".equals(print_mode)) {
                        bm = fixedThreshBinary(bm, binaryValue, gammaValue);
                    } else if ("original".equals(print_mode)) {
                        bm = threshold(bm);
                    }
                } else {
                    // 只调整宽度
                    if ((bm.getWidth() != dpi_px)) {
                        // Only the width is fitted. 768x1024 becomes 384x512. Gray-print models
                        // outside this branch's condition get no resize at all.
                        bm = resize(bm, dpi_px, bm.getHeight() * dpi_px / bm.getWidth());
                    }
                }

                //处理v5c标签超出最大高度
                if(maxHeight > 0 && "v5c".equalsIgnoreCase(model)){
                    // Same v5c crop as in dot mode, recorded in heightIsCut.
                    heightIsCut = bm.getHeight() > maxHeight;
                    bm = cropImageOutMaxHeight(bm, maxHeight);
                }
            }
        }
        // The answered dstWidth and dstHeight are the sizes after every step above, which can
        // differ from the requested width.
        int w = bm.getWidth(); int h = bm.getHeight();
        debug("final width_height", w + "_" + h);

        // 计算hex
        String return_hex="";
        // Only the v5x branch fills the dot counters. Every other model answers 0 for both.
        int blackDot = 0;
        int whiteDot = 0;
        // The branch is chosen by exact model name. Names not matched by any case fall through to
        // the 24-row band encoder getBitMapHex.
        if(model.equals("v10")) {
            return_hex = getBitMapHex_v10(bm);
        } else if(model.equals("v8") || model.equals("v8pro")) {
            return_hex = getBitMapHex_v8(bm,model);
        } else if(model.equals("v7s") || model.equals("v7spro")){
            return_hex = getBitMapHex_v7s(bm, model);
        } else if("v5g".equals(model) || "v5gpro".equals(model)){
            // BQ receive devices use the bq95V2 encoders with bqFrom. Other v5g devices use the
            // V5g library or the MXW010 and JPEG gray paths.
            if(isBQReceiveAndPrintDevice) {
                // Both gray and dot output go through bq95V2 encoders. Compressed gray frames can
                // carry split symbols.
                return_hex = getBitMapHex_v5g(bm, bqFrom, isGrayPrint,gammaHandle, gammaValue,convertTo16, needAddSplitSymbol);
            } else {
                // image_path is passed along but the encoding works from the processed bitmap.
                return_hex = getBitMapHex_v5g(bm, blePrefixName, machine_speed, print_quality, machine_energy, isGrayPrint, image_path, originBleName
                        ,compressQuality, shortSideMinSize, maxDataLength);
            }

        } else if("v5x".equals(model)) {
            // HexInfo carries the hex plus the white and black dot counts, which only the dot
            // encoders compute.
            HexInfo hexInfo = getBitMapHex_v5x(bm, isGrayPrint, gammaHandle,convertTo16,v5xSerialPort,gammaValue);
            whiteDot = hexInfo.getWhiteDot();
            blackDot = hexInfo.getBlackDot();
            return_hex = hexInfo.getHex();
        } else if("v5m".equals(model)) {
            return_hex = getBitMapHex_v5m(bm);
        } else if("v5c".equals(model)) {
            return_hex = getBitmapHex_v5c(bm, isGrayPrint,gammaHandle,gammaValue,convertTo16);
        } else if("v10g".equalsIgnoreCase(model)){
            // dpi_px and model are passed, but the output depends only on the bitmap's pixels and
            // size.
            return_hex = getBitMapHexV10g(bm, dpi_px, model);
        } else {
            // Used for v5, v5n, v6, v7, v8s and any other name not handled above.
            return_hex = getBitMapHex(bm, dpi_px, model);
        }
        // Recycled before answering. The hex string and the saved sizes are all the answer needs.
        bm.recycle();
        JSONObject json = new JSONObject();
        // An empty string, for example from a compression length mismatch in
        // bq95V2GrayHexWithCompress, is answered as code -1 without a hex.
        if(return_hex == null || return_hex.isEmpty()) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("hex", return_hex);
            json.put("hex_file", "");
            json.put("white_dot", whiteDot);
            json.put("black_dot", blackDot);
            json.put("dstWidth", w);
            json.put("dstHeight", h);
            json.put("heigthIsCuted", heightIsCut);
        }
        debug("return_hex length", "" + return_hex.length());
        callback.invoke(json);
    }

    /**
     * 获取p7的打印的图像
     * @param image_path
     * @param print_mode
     * @return
     */
    public Bitmap getP7Bitmap(String image_path, String print_mode) {
        // Shortcut for a 384-wide image with the enhanced dither in image mode.
        return getP7Bitmap(image_path, print_mode, 384, true);
    }
    /**
     * Loads in colour, scales to dstWidth keeping the aspect ratio, then dithers in image mode or
     * thresholds in text mode. Other modes return the scaled image. needDither picks
     * getDitherBitmapNew when true and getDitherBitmap when false.
     */
    public Bitmap getP7Bitmap(String image_path, String print_mode, int dstWidth, boolean needDither) {
        // Unlike the entry methods, a failed load is reported as null to the caller and no
        // callback is invoked.
        Bitmap bm = imagePathToBitmap(image_path, false);
        if(bm == null) return null;
        // Example: 1000x800 to 384 wide gives 800*384/1000 = 307 rows.
        bm = resize(bm, dstWidth, bm.getHeight() * dstWidth / bm.getWidth());

        if(print_mode.equals("image")) {
            if(needDither) bm = getDitherBitmapNew(bm, -1);
            else bm = getDitherBitmap(bm);
        } else if(print_mode.equals("text")) {
            bm = adaptiveThreshold(bm);
        }

        return bm;
    }

    /**
     * Crops to the top maxHeight rows, or returns the input when it is not taller. 384x1200 with
     * maxHeight 1000 becomes 384x1000 and loses the bottom 200 rows. A null input gives null.
     */
    private Bitmap cropImageOutMaxHeight(Bitmap bitmap, int maxHeight){
        if(bitmap == null){
            return null;
        }
        int width = bitmap.getWidth();
        if (bitmap.getHeight() <= maxHeight) {//当前高度大于最大高度才裁剪
            return bitmap;
        }
        // Bitmap.createBitmap with a sub-rectangle copies only those rows into a new bitmap.
        Bitmap cutBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, maxHeight);
        // createBitmap can hand back the source itself, so the source is recycled only when a
        // separate bitmap was produced.
        if (!bitmap.equals(cutBitmap) && !bitmap.isRecycled()) {
            //释放之前的图片
            bitmap.recycle();
        }
        return cutBitmap;
    }

    @JSMethod(uiThread = false)
    public void hexForV10GHBPrints(JSONObject options, JSCallback callback){
        // Encodes a JSON array of images into one hex string for v10g. Each image is rotated,
        // fitted to the print width, padded or shrunk to maxHeight and centred vertically, then
        // binarised and encoded. Each image's block is followed by "1D0C". One failed image
        // answers code -1 and discards the blocks built so far.
        jsCallback = callback;
        // images_path holds a JSON array in string form, so it is parsed here instead of read as
        // an array.
        JSONArray imgPathList = JSON.parseArray(options.getString("images_path"));
        String model = options.getString("model").toLowerCase();
        String print_mode = options.getString("print_mode");
        double scale = options.getDouble("scale");
        int left = options.getInteger("left");
        int top = options.getInteger("top");
        int rotate_deg = options.getInteger("rotate");
        // model, print_mode, scale, left, top and rotate are required. modified_px and mixHeight
        // default to 0.
        int dpi_px = options.containsKey("modified_px") ? options.getInteger("modified_px") : 0;
        int maxHeight = options.containsKey("mixHeight") ? options.getInteger("mixHeight") : 0;

        // A missing or non-positive width falls back to 384.
        int modified_px_temp = dpi_px;
        if(modified_px_temp <= 0){
            modified_px_temp = 384;
        }

        // Collects each image's block in order. Its length is checked below to decide between code
        // 0 and -1.
        StringBuilder hex_temp = new StringBuilder();


        //将每张图片的打印hex数据进行拼接
        for(int i = 0; i < imgPathList.size(); i++){
            String img_path_temp = imgPathList.getString(i);
            // Colour load, as in dot mode of hex.
            Bitmap bm_temp = imagePathToBitmap(img_path_temp,false);
            // Answers -1 and returns from the whole method on the first unreadable path.
            if(answerNoImage(bm_temp, callback)) return;
            //旋转图片
            if(rotate_deg != 0) bm_temp = rotateBitmap(bm_temp, rotate_deg);

            int bm_width_tmp = bm_temp.getWidth();
            int bm_height_tmp = bm_temp.getHeight();

            // The same width-times-scale fitting as hex. The height uses int arithmetic before
            // scale.
            if(bm_width_tmp != modified_px_temp || scale < 1.0){
                bm_temp = resize(bm_temp, (int)(modified_px_temp * scale), (int)(bm_height_tmp * modified_px_temp / bm_width_tmp * scale));
            }
            // 缩小时先缩放，再放到目标宽度的背景上并按偏移量绘制
            if(scale < 1.0) bm_temp = getScaleBitmap(bm_temp, modified_px_temp, left, top);
            // Without maxHeight the image keeps its fitted height and is not centred.
            if(maxHeight > 0){
                //压缩成定高
                bm_temp = handlerForV10GMaxHeight(bm_temp, maxHeight);
                // After shrinking, the height can still be below maxHeight. The missing rows are
                // split so half go above the image.
                if(bm_temp.getHeight() < maxHeight){
                    // Example: maxHeight 600 and 450 rows give 75 white rows on top. The rows
                    // below are not added.
                    int topBorder = (maxHeight - bm_temp.getHeight())/2;
                    if(topBorder > 0){
                        bm_temp = addTopRightBorder(bm_temp, topBorder,0);
                    }
                }
            }
            //按打印模式处理
            if (print_mode.equals("image")) {
                // Image mode always uses the enhanced dither with automatic gamma. Text mode uses
                // adaptiveThreshold.
                bm_temp = getDitherBitmapNew(bm_temp, -1);
            } else if (print_mode.equals("text")) {
                bm_temp = adaptiveThreshold(bm_temp);
            }
            // Each block carries its own width, height and compressed length, so the blocks can be
            // concatenated.
            hex_temp.append(getBitMapHexV10g(bm_temp, modified_px_temp, model));
            // Appended after every image, including the last one.
            hex_temp.append("1D0C");
            bm_temp.recycle();
        }

        JSONObject json = new JSONObject();
        // An empty array gives an empty builder, which is answered as code -1.
        if(hex_temp.length() == 0) {
            json.put("code", -1);
        } else {
            json.put("code", 0);
            json.put("hex", hex_temp);
        }

        callback.invoke(json);
    }

    /**
     * Scales the image to labelWidth keeping its aspect ratio, then draws it right-aligned on a
     * 384-wide white canvas with rightBorder columns to its right and topBorder rows above.
     * Example: 384x200 with labelWidth 300, topBorder 10 and rightBorder 20 gives a 384x166 canvas
     * with the image in x 64..364 and y 10..166. A null input gives null.
     */
    private Bitmap handlerForBQ02LabelPrint(Bitmap bm, int labelWidth, int topBorder, int rightBorder){
        if(bm == null){
            return null;
        }
        int bm_width_tmp = bm.getWidth();
        int bm_height_tmp = bm.getHeight();


        int dstWidth = labelWidth;
        // Int arithmetic: 200*300/384 = 156 image rows plus 10 border rows.
        int dstHeight = bm_height_tmp * labelWidth / bm_width_tmp + topBorder;

        Rect src = new Rect(0, 0, bm_width_tmp, bm_height_tmp);
        // The destination right edge is 384 - rightBorder, and the left edge is that minus
        // labelWidth. A labelWidth above 384 - rightBorder puts the left edge below 0 and clips
        // the image.
        Rect dst = new Rect(384 - rightBorder - dstWidth, topBorder, 384 - rightBorder, dstHeight);

        // The canvas width is fixed at 384, whatever width the image had.
        Bitmap retBmp = Bitmap.createBitmap(384, dstHeight, Bitmap.Config.ARGB_8888);
        // Erasing to opaque white makes the borders and any uncovered columns print as blank.
        retBmp.eraseColor(0xFFFFFFFF);
        Canvas canvas = new Canvas(retBmp);
        // drawBitmap with source and destination rectangles scales the whole image into the
        // destination rectangle.
        canvas.drawBitmap(bm, src, dst, null);
        return retBmp;
    }

    /**
     * Adds top white rows and shifts the image left by right pixels while keeping its width. The
     * leftmost right columns are cut off and the same number of white columns appears on the
     * right. With right 20 on a 384-wide image, columns 0..19 are lost and columns 364..383 are
     * white.
     */
    private Bitmap addTopRightBorder(Bitmap bm, int top, int right){
        // Only the height grows. The width stays the same, so the right border comes from the
        // shift, not from extra columns.
        Bitmap retBmp = Bitmap.createBitmap(bm.getWidth(), bm.getHeight() + top, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(retBmp);
        canvas.drawColor(0xFFFFFFFF);
        // A negative x offset draws part of the image outside the canvas, where it is clipped.
        canvas.drawBitmap(bm, -1 * right, top, null);
        return retBmp;
    }

    public Bitmap handlerForV10GMaxHeight(Bitmap bm, int maxHeight){
        // Only images taller than maxHeight are shrunk, keeping the aspect ratio; others are
        // returned as they are. 384x1000 with maxHeight 600 becomes 230x600.
        if(bm.getHeight() > maxHeight){
            int bm_width_tmp = bm.getWidth();
            int bm_height_tmp = bm.getHeight();

            // Int arithmetic truncates. 384*600/1000 = 230.
            int dstWidth = bm_width_tmp * maxHeight / bm_height_tmp;
            int dstHeight = maxHeight;

            Rect src = new Rect(0, 0, bm_width_tmp, bm_height_tmp);
            Rect dst = new Rect(0, 0, dstWidth, dstHeight);

            Bitmap retBm = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            retBm.eraseColor(0xFFFFFFFF);
            Canvas canvas = new Canvas(retBm);
            // A null source rectangle means the whole bitmap is scaled into dst.
            canvas.drawBitmap(bm, null, dst, null);
            return retBm;
        }
        return bm;
    }


    @JSMethod(uiThread = false)
    public void getV5GSpeedPageCmd(JSONObject options, JSCallback callback) {
        // cmd_text is a comma-separated list of signed decimal byte values. A default list is used
        // when the key is absent.
        String cmd_arr_str = options.containsKey("cmd_text") ? options.getString("cmd_text") : "81, 120, -95, 0, 2, 0, 48, 0, 0, 0";
        String[] cmd_arr = cmd_arr_str.split(",");
        byte[] cmd_bytes = new byte[cmd_arr.length];
        // byteValue keeps the low 8 bits, so -95 and 161 give the same byte. A non-numeric item
        // throws NumberFormatException out of the method.
        for (int i = 0; i < cmd_arr.length; i++) cmd_bytes[i] = Integer.valueOf(cmd_arr[i].trim()).byteValue();

        // The speed is fixed, whatever the caller wants.
        int speed = 200;
        // V5gCMD builds the command from the speed and the parsed bytes. Its hex string is
        // answered as hex_cmd.
        String hex_cmd = V5gCMD.getFeedPage(speed, cmd_bytes);
        JSONObject resp = new JSONObject();
        resp.put("code", 0);
        resp.put("version", version);
        resp.put("hex_cmd", hex_cmd);
        callback.invoke(resp);
    }

    @JSMethod(uiThread = false)
    public void getV5gCRC8CMD(JSONObject options, final JSCallback callback) {
        // Parses cmd_text into bytes and answers V5gCMD.getCrc8CMD's result for those bytes, using
        // offset and len (defaults 6 and 2), as hex_cmd.
        JSONObject resp = new JSONObject();
        String cmd_text = options.containsKey("cmd_text") ? options.getString("cmd_text") : "81, 120, -95, 0, 2, 0, 48, 0, 0, 0";
        int offset = options.containsKey("offset") ? options.getInteger("offset") : 6;
        int len = options.containsKey("len") ? options.getInteger("len") : 2;

        // Trimming makes a whitespace-only string count as empty and be answered with code -1.
        cmd_text = cmd_text.trim();
        if(cmd_text.length() == 0) {
            resp.put("code", -1);
            callback.invoke(resp);
            return;
        }

        String[] cmd_arr_str = cmd_text.split(",");
        byte[] tmp_arr = new byte[cmd_arr_str.length];
        for(int i = 0; i < cmd_arr_str.length; i++) {
            tmp_arr[i] = Integer.valueOf(cmd_arr_str[i].trim()).byteValue();
        }

        // offset and len are passed unchanged. They must fit the parsed array for getCrc8CMD.
        String cmd = V5gCMD.getCrc8CMD(tmp_arr, offset, len);

        resp.put("code", 0);
        resp.put("version", version);
        resp.put("hex_cmd", cmd);

        callback.invoke(resp);
    }

    /**
     * Logs tag and desc and sends them to the JavaScript side as {"debug": "tag:desc"}. Nothing is
     * logged or sent while no entry method has stored a callback.
     */
    private void debug(String tag, String desc) {
        if(jsCallback != null) {
            Log.i(TAG, tag + ":" + desc);
            JSONObject json = new JSONObject();
            json.put("debug", tag + ":" + desc);
            // invokeAndKeepAlive keeps the callback usable, so the entry method's final invoke
            // still reaches JavaScript after any number of debug messages.
            jsCallback.invokeAndKeepAlive(json);
        }
    }

    /**
     * Answers code -1 when the image could not be read or downloaded; true when it did.
     */
    private boolean answerNoImage(Bitmap bm, JSCallback callback) {
        if(bm != null) return false;
        JSONObject json = new JSONObject();
        json.put("code", -1);
        json.put("version", version);
        callback.invoke(json);
        return true;
    }

    /**
     * Writes the hex text to a .bin file named after the current millisecond in the cache's bin
     * folder and returns its path. The path is built before the try, so it is returned even when
     * writing throws.
     */
    private String save_hex(String img_hex) {

        // getExternalCacheDir is app-private external storage. The bin folder is created on demand
        // below.
        String dirPath = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/bin"; // App 私有缓存目录
        String fileName = System.currentTimeMillis() + ".bin";

        try {
            File file = new File(dirPath);
            if(!file.exists()) file.mkdirs();
            File img_file = new File(dirPath, fileName);
            if(!img_file.exists()) img_file.createNewFile();

            FileWriter fw = new FileWriter(img_file);
            BufferedWriter bfw = new BufferedWriter(fw);

            bfw.write(img_hex);

            bfw.close(); fw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // A second call within the same millisecond writes to the same file name and replaces its
        // content.
        return dirPath + "/" + fileName;
    }

    /**
     * Shrinks the image by scale keeping its aspect ratio and draws it horizontally centred on a
     * white canvas dstWidth wide, with top white rows above and bottom white rows below. Example:
     * 384x200, scale 0.5, dstWidth 384, top 10 and bottom 10 give a 384x120 canvas with a 192x100
     * image at (96, 10).
     */
    public Bitmap getScaleBitmap(Bitmap bitmap, double scale, int dstWidth, int top, int bottom) {
        int bm_width = bitmap.getWidth(); int bm_height = bitmap.getHeight();
        // The cast truncates toward zero. A scale above 1 enlarges the image, and drawing then
        // clips it at the canvas edges.
        int width = (int)(bm_width * scale); // 图片需要压缩的宽度
        // Int arithmetic keeps the aspect ratio. 200*192/384 = 100.
        int height = bm_height * width / bm_width; // 图片需要压缩的高度
        // Centring is measured against the input width, not dstWidth. handleImage resizes the
        // image to dstWidth first, so the two match there.
        int left = (bm_width - width) / 2;
        Bitmap scaled_bitmap = resize(bitmap, width, height); // 缩放图片到指定大小

        // Four channels of 255 make an opaque white background that matToBitmap turns into
        // ARGB_8888.
        Mat bg_mat = new Mat(height + top + bottom, dstWidth, CvType.CV_8UC4,new Scalar(255,255,255,255)); // 创建一个白色背景
        Bitmap bg_bitmap = matToBitmap(bg_mat);

        // The background is painted into a new bitmap of the same size and config, and the image
        // is drawn on top of it.
        Bitmap mut_bitmap = Bitmap.createBitmap(bg_bitmap.getWidth(), bg_bitmap.getHeight(), bg_bitmap.getConfig());
        Canvas canvas = new Canvas(mut_bitmap);
        canvas.drawBitmap(bg_bitmap, new Matrix(), null);
        // The image lands at (left, top). Any part beyond the canvas is clipped.
        canvas.drawBitmap(scaled_bitmap, left, top, null);

        bg_mat.release(); // 释放
        return mut_bitmap;
    }

    /**
     * 将图片按偏移量绘制到指定宽度的白色背景上
     * @param bitmap 源图片
     * @param dstWidth 背景宽度
     * @param left 水平偏移
     * @param top 上下偏移
     * @return Bitmap
     */
    public Bitmap getScaleBitmap(Bitmap bitmap, int dstWidth, int left, int top) {
        // Places the image unscaled at (left, top) on a white canvas dstWidth wide and height +
        // top tall. Example: a 192x144 image with dstWidth 384, left 40 and top 20 gives a 384x164
        // canvas.
        int bm_width = bitmap.getWidth(); int bm_height = bitmap.getHeight();

        int width = bm_width;
        int height = bm_height;


        // No rows are added below the image, unlike the five-argument overload.
        Mat bg_mat = new Mat(height + top, dstWidth, CvType.CV_8UC4,new Scalar(255,255,255,255)); // 创建一个白色背景
        Bitmap bg_bitmap = matToBitmap(bg_mat);
        Log.i(TAG, "getConfig" + bg_bitmap.getConfig());
        // The background is painted into a new bitmap of the same size and config, and the image
        // is drawn on top of it.
        Bitmap mut_bitmap = Bitmap.createBitmap(bg_bitmap.getWidth(), bg_bitmap.getHeight(), bg_bitmap.getConfig());
        // A resize to the same size returns a copy of the image through OpenCV as an RGB_565
        // bitmap.
        Bitmap scaled_bitmap = resize(bitmap, width, height);
        Canvas canvas = new Canvas(mut_bitmap);
        canvas.drawBitmap(bg_bitmap, new Matrix(), null);
        // Any part to the right of dstWidth is clipped.
        canvas.drawBitmap(scaled_bitmap, left, top, null);

        bg_mat.release(); // 释放
        return mut_bitmap;
    }


    /**
     * Rotates clockwise by 90, 180 or 270 degrees into a new RGB_565 bitmap, with width and height
     * swapped for 90 and 270. Any other angle, including 0 and 360, returns the same bitmap object
     * unchanged.
     */
    public Bitmap rotateBitmap(Bitmap origin, int degrees) {
        // Only one 360 is added, so -90 becomes 270 while -450 becomes -90 and falls to the
        // unchanged case.
        if (degrees < 0) degrees = degrees + 360;
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        // Rotating about the centre leaves the content offset from the origin. The offset is
        // corrected below.
        matrix.setRotate(degrees, (float) width / 2, (float) height / 2);
        float translateX = 0, translateY = 0;

        // These translations are where the rotated corner (0, 0) must land so the content fills
        // [0, width) x [0, height). For 90 degrees, x runs from -height to 0 after a pure rotation
        // about the origin, so it is shifted by height.
        if (degrees == 90) { translateX = height;  translateY = 0; int tmp = width;  width = height;  height = tmp; }
        else if (degrees == 180) { translateX = width; translateY = height; }
        else if (degrees == 270) { translateX = 0; translateY = width; int tmp = width; width = height; height = tmp; }
        else return origin;

        final float[] values = new float[9];
        matrix.getValues(values);

        float x1 = values[Matrix.MTRANS_X];
        float y1 = values[Matrix.MTRANS_Y];

        // Subtracting the matrix's current translation and adding the target one replaces the
        // centre-rotation offset with the exact origin-based offset.
        matrix.postTranslate(translateX - x1, translateY - y1);

        // The output is RGB_565, so any alpha in the source is dropped.
        Bitmap dstbmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(dstbmp);
        canvas.drawBitmap(origin, matrix, paint);
        return dstbmp;
    }

    /**
     * Decodes src, redraws it into a mutable ARGB_8888 copy and writes that copy to dst as a JPEG
     * at quality 100. IOExceptions are only printed.
     */
    private void convertToJpg(String src, String dst) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        // copy with true returns a mutable bitmap, which the canvas needs.
        Bitmap newBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(newBitmap);

        canvas.drawBitmap(bitmap, 0, 0, null);

        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(dst));
            // The stream is flushed only when compression reports success.
            if(newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream))
                outputStream.flush();
            if(outputStream != null) outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            bitmap.recycle();
        }
    }
    /**
     * Returns the first four bytes of the file as uppercase hex, or null when the file cannot be
     * opened. A shorter file leaves the remaining bytes 0, so they appear as "00".
     */
    private String getFileHeader(String fileName) {
        FileInputStream inputStream = null;
        String header = null;
        try {
            inputStream = new FileInputStream(fileName);
            byte[] buffer = new byte[4];
            // One read call. The buffer starts zeroed, so bytes that were not read stay 0.
            inputStream.read(buffer, 0, 4);
            header = bytesToHexString(buffer);
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return header;
    }
    /**
     * Uppercase hex, two digits per byte, with no separator. {0x0A, (byte) 0xFF} gives "0AFF".
     * Null or empty input gives "".
     */
    private String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder();
        if (src == null || src.length <= 0) {
            return "";
        }
        for (int i = 0; i < src.length; i++) {
            // The mask turns negative bytes into 0..255, so -1 prints as "FF" instead of a
            // sign-extended value.
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v).toUpperCase();
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Saves the bitmap as a one-channel gray file of the given type in the cache's images folder
     * and returns its absolute path. Any exception is printed and null is returned.
     */
    public String save_image(Bitmap bitmap,String suffix) {

        String dirPath = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images"; // App 私有路径的图片目录


        try {
            File file = new File(dirPath);
            if(!file.exists()) file.mkdirs();

            // The suffix decides the file name extension, and imwrite picks the encoder from it.
            String fileName = System.currentTimeMillis() + "." + suffix;

            File img_file = new File(dirPath, fileName);
            Mat tempMat = bitmapToMat(bitmap);
            // This overload always writes a single-channel gray image in the given format.
            Imgproc.cvtColor(tempMat,tempMat, Imgproc.COLOR_RGB2GRAY);
            Imgcodecs.imwrite(img_file.getAbsolutePath(),tempMat);
            tempMat.release();
            // The path is returned once imwrite runs without throwing.
            return img_file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 将 0/1 二维数组按像素绘制并保存为图片
     *
     * @param data
     * @return
     */
    public String save_image(int[][] data) {

        // Draws a 0/1 matrix as white (0) and black (any other value) pixels and writes it to the
        // images folder as a JPEG at quality 100. The written path is only logged.
        String dirPath = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images"; // App 私有路径的图片目录

        try {
            File file = new File(dirPath);
            if(!file.exists()) file.mkdirs();

            // Every row must be at least as long as row 0. The width is taken from row 0 alone.
            int width = data[0].length;
            int height = data.length;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            // 按像素绘制
            for( int y = 0; y < height; y++)
                for( int x = 0; x < width; x++) {
                    // The smoothing options are switched off so each point colours exactly one
                    // pixel.
                    paint.setColor(data[y][x] == 0 ? Color.WHITE : Color.BLACK);
                    paint.setAntiAlias(false);
                    paint.setFilterBitmap(false);
                    paint.setDither(false);
                    canvas.drawPoint(x, y, paint);
                }

            // The file is named after the current millisecond, like the other save methods.
            String fileName = System.currentTimeMillis() + ".jpg";
            File img_file = new File(dirPath, fileName);
            try (FileOutputStream fos = new FileOutputStream(img_file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                Log.i(TAG, "save_image: " + img_file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Saves the bitmap as a three-channel JPEG in the cache's images folder and returns its path,
     * or null on any exception. A null bitmap, as save_url passes after a failed download, throws
     * inside the try and so yields null.
     */
    public String save_image(Bitmap bitmap) {

        String dirPath = mWXSDKInstance.getContext().getExternalCacheDir().toString() + "/images"; // App 私有路径的图片目录

        try {
            File file = new File(dirPath);
            if(!file.exists()) file.mkdirs();

            // Every call shares the images folder. Only the millisecond in the name tells files
            // apart.
            String fileName = System.currentTimeMillis() + ".jpg";
            File img_file = new File(dirPath, fileName);
            Mat tempMat = bitmapToMat(bitmap);
            // bitmapToMat returns R,G,B order; the swap gives the B,G,R order imwrite expects.
            // Files are named by the current millisecond, so two saves in the same millisecond
            // share a name.
            Imgproc.cvtColor(tempMat,tempMat, Imgproc.COLOR_RGB2BGR);
            Imgcodecs.imwrite(img_file.getAbsolutePath(),tempMat);
            tempMat.release();
            return img_file.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a local file, or downloads an "http"/"https" URL into the cache first, into an RGB_565
     * bitmap: one gray channel when isGray, colour otherwise. It returns null when the file is
     * missing, unreadable or not an image. image_path must have at least four characters, because
     * substring(0, 4) throws on shorter strings.
     */
    public Bitmap imagePathToBitmap(String image_path, boolean isGray) {
        // "https" also starts with "http", so both schemes download.
        if(image_path.substring(0, 4).equals("http")) {
            image_path = save_url(image_path);
            // A failed download gives no path, which imread must not be handed.
            if(image_path == null) return null;
        }

        debug("image_path:", image_path);
        Mat imsrc = null;
        try {
            // imread returns an empty Mat instead of throwing for a missing or undecodable file.
            // The catches only report native errors through debug().
            imsrc = Imgcodecs.imread(image_path, Imgcodecs.IMREAD_COLOR);
            debug("opencv init success","");
        } catch (ArithmeticException e) {
            String str = getException(e);
            debug("exception:", str);
        } catch (Exception e) {
            String str = getException(e);
            debug("exception:", str);
            Log.i(TAG, "exception: " + str);
        }
        // Both a failed read and an exception end here. Callers turn null into a code -1 answer.
        if(imsrc == null || imsrc.empty()) return null;
        // imread returns B,G,R. The gray load gives one gray channel; the colour load gives the
        // R,G,B order Utils.matToBitmap expects. The bitmap is RGB_565
        // either way, so there is no alpha.
        if(isGray) Imgproc.cvtColor(imsrc, imsrc, Imgproc.COLOR_BGR2GRAY);
        else Imgproc.cvtColor(imsrc, imsrc, Imgproc.COLOR_BGR2RGB);
        Bitmap bitmap = Bitmap.createBitmap(imsrc.cols(), imsrc.rows(), Bitmap.Config.RGB_565);
        Utils.matToBitmap(imsrc, bitmap);
        // The native Mat is released once its pixels have been copied into the bitmap.
        imsrc.release();
        return bitmap;
    }

    /**
     * Downloads the URL, decodes it with BitmapFactory and saves it as a JPEG through save_image.
     * A network error or non-image content leaves the bitmap null, so the result is null.
     */
    public String save_url(String url) {

        Bitmap bitmap = null;
        try {
            URL thumb_u = new URL(url);
            HttpURLConnection conn = (HttpURLConnection)thumb_u.openConnection();
            conn.setDoInput(true);
            conn.connect();
            InputStream is = conn.getInputStream();
            // decodeStream returns null when the data is not a decodable image.
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
            conn.disconnect();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The image is always re-encoded as JPEG, so an original PNG loses its alpha and format.
        String image_path = save_image(bitmap);
        return image_path;
    }
    /**
     * Returns the full stack trace of e as text, for debug messages.
     */
    public String getException(Exception e) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream writer = new PrintStream(buf);
        e.printStackTrace(writer);
        String error = new String(buf.toByteArray());
        writer.close();
        try {
            buf.close();
        } catch (Exception e1) {

        }
        return error;
    }
    /**
     * Loads the file with its own channel count and depth into an ARGB_8888 bitmap. A missing file
     * gives an empty Mat, and createBitmap then throws for the zero size.
     */
    public Bitmap imagePathToBitmap(String image_path) {
        // IMREAD_UNCHANGED keeps the alpha channel if the file has one.
        Mat imsrc = Imgcodecs.imread(image_path, Imgcodecs.IMREAD_UNCHANGED);
        // Utils.matToBitmap accepts 8-bit one-, three- and four-channel mats for this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(imsrc.cols(), imsrc.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(imsrc, bitmap);
        imsrc.release();
        return bitmap;
    }

    /**
     * Compresses data with java.util.zip.Deflater at the given level and returns the compressed
     * bytes.
     */
    private byte[] compressDataZlib(byte[] data, int level) {
        Deflater compresser = new Deflater();
        // level为用户指定的压缩级别
        compresser.setLevel(level);
        byte[] dictionary = new byte[]{(byte) 0x80000};
        compresser.setDictionary(dictionary);
        compresser.setInput(data);
        // 使得没有压缩的数据也写入到outputStream中
        compresser.finish();
        // The initial capacity is only a size hint. The stream grows if the output is larger.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
                data.length);
        byte[] buffer = new byte[1024];
        // deflate produces output in 1 KB pieces until the finished input is fully compressed.
        while (!compresser.finished()) {
            int count = compresser.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        compresser.end();
        return outputStream.toByteArray();
    }

    /**
     * Packs the image into one bit per pixel (1 = gray below 128), row by row and leftmost pixel
     * in the highest bit, then compresses it with ZlibTool. The output is "1B2321", the bytes per
     * row and the height as 4 hex digits each, the compressed length as 8 digits, then the
     * compressed data. A 384x600 image gives "0030" and "0258".
     */
    public String getBitMapHexV10g(Bitmap bitmap, int dpi_px, String model) {
        StringBuilder return_hex = new StringBuilder();

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        //存储每一行转换出来的内容
        StringBuilder string8 = new StringBuilder();
        //每行的字节数
        int bytes = (int) Math.ceil(width / 8f);
        // Each row produces ceil(width/8) bytes. Bits past the width in the last byte are 0.
        for(int y = 0; y < height; y++) {
            int start_index_of_width = y * width;
            for(int i = 0; i < bytes; i++) {
                int st = i * 8;
                byte r = 0;
                for( int j = 0; j <= 7; j++) {
                    // r = 2r + bit shifts the earlier pixels left, so after 8 steps the first
                    // pixel is in the top bit. Pixels 1,0,1,1,0,0,0,0 give 0xB0. Byte overflow
                    // wraps, which byteToHex undoes by masking.
                    r += px2Byte( start_index_of_width + st + j, start_index_of_width + width, pixels) + r;
                }
                String hex2 = byteToHex(r);
                string8.append(hex2);
            }
        }
        // The hex text is turned back into raw bytes because the compressor works on bytes.
        byte[] tmpSrc = ConvertUtils.hexString2Bytes(string8.toString());
        // Compression level 10 as the ZlibTool call expects it.
        byte[] destCmp = ZlibTool.compressData(tmpSrc, 10);
        byte[] _data = destCmp != null ? destCmp : ZlibTool.compressData(tmpSrc, 10);
        String compressString = bytesToHex(_data);

        // The fields below are written big-endian, with the high digits first.
        return_hex.append("1B2321"); // 指令
        String x_width_bytes = Integer.toHexString(bytes);
        StringBuilder widthBuilder = new StringBuilder();
        // Left-pads to 4 digits. A value above 0xFFFF keeps all its digits, and the field grows.
        for(int i = widthBuilder.length() + x_width_bytes.length(); i < 4; i++) {
            widthBuilder.append("0");
        }
        return_hex.append(widthBuilder).append(x_width_bytes);
        // 高度
        String heightHex = Integer.toHexString(height);
        StringBuilder heightBuilder = new StringBuilder();
        for(int i = heightBuilder.length() + heightHex.length(); i < 4; i++) {
            heightBuilder.append("0");
        }
        return_hex.append(heightBuilder).append(heightHex);

        // 数据长度
        String dataLenHex = Integer.toHexString(compressString.length() / 2);
        // The length is the compressed byte count, half the hex string length, padded to 8 digits.
        StringBuilder dataLenBuilder = new StringBuilder();
        for(int i = dataLenBuilder.length() + dataLenHex.length(); i < 8; i++) {
            dataLenBuilder.append("0");
        }
        // The compressed data is uppercase from bytesToHex, while the header fields are lowercase
        // from Integer.toHexString.
        return_hex.append(dataLenBuilder).append(dataLenHex).append(compressString);
        return return_hex.toString();
    }


    /**
     * Uppercase hex, two digits per byte, from a nibble table. 0x3C gives "3C".
     */
    public String bytesToHex(byte[] bytes) {

        char[] hexArray = "0123456789ABCDEF".toCharArray();
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking makes negative bytes index the table correctly. -1 gives "FF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Encodes the image in bands of 24 rows. Each band starts with "1B2A21" and the width as low
     * byte then high byte, followed by three bytes per column covering the band's 24 rows top to
     * bottom, with the top row in the highest bit. Some models get a line command after each band
     * and a feed command after the last. The output stays lowercase.
     */
    public String getBitMapHex(Bitmap bitmap, int dpi_px, String model) {
        StringBuilder return_hex = new StringBuilder();
        System.out.println("width:" + bitmap.getWidth() + ", height:" + bitmap.getHeight());
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // 获取所有像素
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The band count is ceil(height/24). A 50-row image gives bands for y = 0, 1 and 2, and
        // rows past the height read as 0.
        for (int y = 0; y < bitmap.getHeight() / 24.0F; y++) { // 每次处理24行
            return_hex.append("1B2A21");
            // Example: width 384 gives 384 % 256 = 128, "80", then 384 / 256 = 1, "01".
            return_hex.append(String.format("%02x", bitmap.getWidth() % 256));
            // Padded to two digits. Widths of 65536 and more would overflow this field.
            String bitmap_width_hex = Integer.toHexString(bitmap.getWidth() / 256);
            if (bitmap_width_hex.length() == 1) bitmap_width_hex = "0" + bitmap_width_hex;
            return_hex.append(bitmap_width_hex);

            // The first image row of the current band.
            int start_index_of_bottom = (int) (y * 24);

            for (int x = 0; x < bitmap.getWidth(); x++) {
                // 每列24个点, 分3个字节
                for (int bottom = 0; bottom < 3; bottom++) {
                    // Each of the three bytes covers 8 consecutive rows of the column.
                    int start = bottom * 8;
                    int block = start_index_of_bottom + start;
                    byte r = 0;
                    for (int j = 0; j < 8; j++) {
                        int skip = block + j;
                        // The 4-argument px2Byte returns 0 once the row index reaches the height,
                        // so the last band is padded with white rows.
                        r += px2Byte(skip, height, skip * width + x, pixels) + r;
                    }
                    String hex = byteToHex(r);
                    return_hex.append(hex);
                }
            }
            // Only these models get the line command after each band.
            if(model.equals("v5") || model.equals("v5pro") || model.equals("v7") || model.equals("v7pro") || model.equals("v5n") || model.equals("v5npro") || model.equals("v10g")) {
                return_hex.append("1B33000A");
                // True only for the last band, so the feed command is added once.
                if (y + 1 >= bitmap.getHeight() / 24.0F) { // 最后一段走纸
                    if( model.equals("v5") || model.equals("v5n") || model.equals("v7") || model.equals("v10g")) {
                        return_hex.append("1B6404");
                    }
                    else return_hex.append("1B6406");
                }
            }
        }
        return return_hex.toString();
    }

    /**
     * Picks the compressed gray frames when isGrayPrint and one frame per dot row otherwise.
     * bqFrom decides the header and check byte in both.
     */
    public String getBitMapHex_v5g(Bitmap bitmap, String bqFrom, boolean isGrayPrint, boolean gammaHandle, float gammaValue , boolean convertTo16, boolean needAddSplitSymbol) {
        if(isGrayPrint){
            return bq95V2GrayHexWithCompress(bitmap, bqFrom, gammaHandle, gammaValue,convertTo16, needAddSplitSymbol);
        } else {
            return bq95V2DotHex(bitmap, bqFrom);
        }
    }


    /**
     * The v5c variant: always "V5C" headers and CRC-8 checks, and never split symbols.
     */
    public String getBitmapHex_v5c(Bitmap bitmap, boolean isGrayPrint, boolean gammaHandle, float gammaValue , boolean convertTo16) {
        if(isGrayPrint){
            return bq95V2GrayHexWithCompress(bitmap, "V5C", gammaHandle, gammaValue,convertTo16,false);
        } else {
            return bq95V2DotHex(bitmap, "V5C");
        }
    }

    /**
     * 灰度压缩打印
     * @param bitmap
     * @param bqFrom
     * @param gammaHandle
     * @param gammaValue
     * @param convertTo16
     * @return
     */
    public String bq95V2GrayHexWithCompress(Bitmap bitmap, String bqFrom, boolean gammaHandle, float gammaValue, boolean convertTo16, boolean needAddSplitSymbol) {
        // Converts the bitmap to gray, optionally enhances it, then cuts it into packets of 20
        // rows. Each packet is compressed with MinilzoTool and framed as a header, length,
        // content, check and "FF". The result is upper-cased, or "" when the compressor returns a
        // different number of packets.
        Mat rgb = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, rgb);
        Mat sdst = new Mat();
        // BGRA2GRAY reads the four-channel mat from Utils.bitmapToMat.
        Imgproc.cvtColor(rgb, sdst, Imgproc.COLOR_BGRA2GRAY);

        // With gammaHandle, -1 again means automatic gamma from the blurred image.
        if(gammaHandle  ){
            sdst = ProcessPictures.blurWithGauss(sdst);
            Mat gammaTransformMat = ProcessPictures.gammaTransformation(sdst, gammaValue == -1 ? ProcessPictures.getGammaForBrightness(sdst) : gammaValue);
            Mat equalMat = ProcessPictures.equalizeHistogram(ProcessPictures.enhancedImage(gammaTransformMat, ProcessPictures.getEnhancedParam(gammaTransformMat)), 2.0);
            equalMat = ProcessPictures.sharpImage(equalMat);
            bitmap = matToBitmap(equalMat);
            equalMat.release();
        } else {
            // A one-channel mat becomes ARGB_8888 with R = G = B, so Color.blue below reads the
            // gray value.
            bitmap = matToBitmap(sdst);
        }

        // The size is re-read after the optional enhancement, which keeps the dimensions.
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        StringBuilder return_hex = new StringBuilder();

        MinilzoTool minilzoTool = new MinilzoTool();

        List<String> grayHexList = new ArrayList<>();
        // 每20行为一包
        for(int start = 0; start < h; start += 20) {
            // The last packet is shorter. A 45-row image gives packets of 20, 20 and 5 rows.
            int end = Math.min(start + 20, h);
            StringBuilder hexBuilder = new StringBuilder();
            for (int j = start; j < end ; j++) {
                for (int k = 0; k < w; k++) {
                    int p = j * w + k;  //当前位置像素点
                    String hex = "00";
                    // Without convertTo16, each pixel becomes two hex digits holding its gray
                    // value 0..255.
                    if(!convertTo16){
                        hex = Integer.toHexString(Color.blue(dst[p]));
                        if (hex.length() == 1)
                            hexBuilder.append(0);
                        hexBuilder.append(hex);
                    } else {
                        // With convertTo16, each pixel becomes one digit, 15 - min(15, v/16),
                        // using integer division. White 255 gives 0, gray 200 gives 3 and black 0
                        // gives 15, so the digit grows with darkness.
                        hexBuilder.append(Integer.toHexString(15 - (int)(Math.ceil(Color.blue(dst[p]) / 16) > 15 ? 15: Math.ceil(Color.blue(dst[p]) / 16))));
                    }
                }
            }
            // One uncompressed hex string per 20-row packet, kept in order so it can be paired
            // with its compressed form.
            grayHexList.add(hexBuilder.toString());
        }

        String[] grayHexArray = grayHexList.toArray(new String[0]);
        // MinilzoTool compresses each string separately. The output is expected to line up
        // one-to-one with the input.
        String compressedStrings [] = minilzoTool.compressStrings(grayHexArray);

        // Frames need the raw and the compressed length of the same packet, so any mismatch gives
        // an empty result.
        if(compressedStrings.length != grayHexArray.length){
            Log.i(TAG, "bq95V2GrayHexWithCompress: 处理错误, 压缩数组与被压缩数组长度不一致");
            return "";
        }

        for (int i = 0; i < compressedStrings.length; i++) {
            String compressedString = compressedStrings[i];
            // Content is the raw length, then the compressed length (both little-endian byte
            // counts from getFrameLengthOfHex), then the compressed data. frameLen then counts the
            // bytes of that whole content.
            String  content = getFrameLengthOfHex(grayHexArray[i].length()) +
                    getFrameLengthOfHex(compressedString.length()) +
                    compressedString;
            // The frame length counts the bytes of the content built above.
            String frameLen = getFrameLengthOfHex(content.length());
            // bqFrom "V5C" selects one frame header and every other value the other.
            return_hex.append("V5C".equals(bqFrom) ? "5688A500" : "5178CF00");
            return_hex.append(frameLen).append(content)
            .append(getCheckValue(bqFrom, content)).append("FF");
            // The split symbol goes after each frame, including the last.
            if(needAddSplitSymbol) return_hex.append(hexSplitSymbol);
        }

        rgb.release();
        sdst.release();
        // Upper-casing also affects hexSplitSymbol, which contains no letters.
        return return_hex.toString().toUpperCase();
    }

    /**
     * Converts a hex character count into a byte count as 4 hex digits, low byte first. 1000
     * characters give 500 = 0x01F4, written "f401". This holds up to 0xFFFF bytes. Longer values
     * keep only their last two and first two digits.
     */
    public String getFrameLengthOfHex(int length){
        String lenHexReverse = Integer.toHexString(length / 2);
        for (int i = lenHexReverse.length(); i < 4; i++)
            lenHexReverse = "0" + lenHexReverse;
        // Swaps the two bytes so the low byte comes first.
        lenHexReverse = lenHexReverse.substring(lenHexReverse.length() - 2) + lenHexReverse.substring(0, 2);
        return lenHexReverse;
    }

    /**
     * One frame per pixel row: a fixed header chosen by model, ceil(width/8) data bytes, the check
     * from getCheckValue and "FF". Within each byte the leftmost pixel is the lowest bit, so
     * pixels 1,0,0,0,0,0,0,0 give 0x01.
     */
    public String bq95V2DotHex(Bitmap bitmap, String model) {
        StringBuilder return_hex = new StringBuilder();

        int width = bitmap.getWidth(); int height = bitmap.getHeight();

        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        for(int y = 0; y < height; y++) {
            int w0 = y * width;
            StringBuilder hexStr = new StringBuilder();
            // A 384-pixel row gives 48 bytes. Bits past the width are 0.
            int bytes = (int) Math.ceil(width / 8.0f);
            for(int i = 0; i < bytes; i++) {
                byte b = 0;
                for( int k = 7; k >= 0; k--) {
                    // k runs from 7 down to 0 and b = 2b + bit, so pixel 7 of the group ends in
                    // the top bit and pixel 0 in the bottom bit.
                    b += px2Byte( i * 8 + w0 + k, w0 + width, pixels) + b;
                }
                hexStr.append(byteToHex(b));
            }

            // model "V5C" selects one header and any other value the other.
            return_hex.append("V5C".equals(model) ? "5688A4003000" : "5178A2003000");
            return_hex.append(hexStr);

            // The check covers only the row's data bytes, not the header.
            String check_code = getCheckValue(model, hexStr.toString());
            return_hex.append(check_code);
            return_hex.append("FF");
        }

        return return_hex.toString().toUpperCase();
    }

    /**
     * Gray variant without compression: one frame per row with a fixed header, two hex digits of
     * gray value per pixel, a check byte chosen by model and "FF".
     */
    public String bq95V2GrayHex(Bitmap bitmap, String model) {
        StringBuilder return_hex = new StringBuilder();


        Mat rgb = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, rgb);
        Mat sdst = new Mat();
        Imgproc.cvtColor(rgb, sdst, Imgproc.COLOR_BGRA2GRAY);
        bitmap = matToBitmap(sdst);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        for(int i = 0; i < h; i ++) {
            StringBuilder tempstr = new StringBuilder();
            // 对每一个像素点转换成十六进制
            int w0 = i * w;
            for (int j = 0; j < w; j++) {

                // The mask keeps the gray value in 0..255 before byteToHex.
                String hex = byteToHex((byte) (Color.blue(dst[w0+j]) & 0xFF));
                tempstr.append(hex);

            }

            // The header is the same for every row and does not depend on model.
            return_hex.append("5178CF0080" + "01");

            return_hex.append(tempstr);
            String code = getCheckValue(model,tempstr.toString());
            return_hex.append( code);
            return_hex.append("FF");
        }

        rgb.release();
        sdst.release();

        return return_hex.toString().toUpperCase();


    }


    /**
     * Computes the frame check for hexStr by name. "chongcheng" and "V5C" get a CRC-8 over the
     * bytes, "chengong" gets the low byte of the byte sum, and any other name, which is
     * case-sensitive, gets "" so no check byte is written.
     */
    public String getCheckValue(String model, String hexStr){
        // ConvertUtils computes the CRC-8 over the whole byte array.
        if("chongcheng".equals(model) || "V5C".equals(model) ){
            byte bytes[] = ConvertUtils.hexString2Bytes(hexStr);
            byte code = ConvertUtils.calcCrc8(bytes, 0, bytes.length);
            return ConvertUtils.BinaryToHexString(new byte[]{code});
        } else if("chengong".equals(model)){
            int sum = 0;
            int length = hexStr.length();
            // Steps two characters at a time. An odd trailing character is parsed as a single
            // digit.
            for (int i = 0; i < length; i += 2) {
                int ed = Math.min(i + 2, hexStr.length());
                String temp = hexStr.substring(i, ed);
                sum +=Integer.parseInt(temp, 16);
            }
            String hex = Integer.toHexString(sum);
            if(hex.length() % 2 != 0){
                hex = "0" + hex;
            }
            // Keeps the last two hex digits, the sum modulo 256.
            return hex.substring(hex.length() - 2);
        }
        return "";
    }

    /**
     * 生成打印数据
     *
     * @param bitmap 图片
     * @param blePrefixName 蓝牙名前缀
     * @param machine_speed 打印速度
     * @param print_quality 打印质量
     * @param machine_energy 能量
     * @param isGrayPrint 是否灰度打印
     * @return
     */
    public String getBitMapHex_v5g(Bitmap bitmap, String blePrefixName, int machine_speed, int print_quality, int machine_energy, boolean isGrayPrint, String image_path,
                                   String originBleName, int compressQuality, int shortSideMinSize, int maxDataLength) {

        // blePrefixName is handed to V5g, which builds the dot-print data.
        V5g v5g = new V5g(blePrefixName);

        // Dot printing goes entirely through V5g.getPrintData with speed, quality and energy.
        if(!isGrayPrint){
            return v5g.getPrintData(bitmap, machine_speed, print_quality, machine_energy);
        } else {
            // The MXW010 device gets raw gray rows. Every other gray device gets a JPEG wrapped in
            // start and end markers.
            if("MXW010".equals(originBleName)){
                return getMXW010GrayHex(bitmap);
            } else {
                // Writes the scaled JPEG to a temporary file in the cache. Its bytes become the
                // payload.
                String tmpImage = scaleImageForGrayPrint(bitmap, originBleName, compressQuality, shortSideMinSize, maxDataLength);

                StringBuilder hexBuilder = new StringBuilder();
                // The hex between the two markers is the exact JPEG file content in lowercase.
                String header = "5178A2";
                hexBuilder.append(header);
                String imgHex = imageToHex(tmpImage);
                hexBuilder.append(imgHex);

                String transmitFinish = "5178A1";
                hexBuilder.append(transmitFinish);

                // The temporary JPEG is deleted once its hex has been read.
                new File(tmpImage).delete();
                return hexBuilder.toString();
            }
        }
    }

    /**
     * Converts the bitmap to gray and emits one frame per row: a fixed header, two hex digits per
     * pixel, a CRC-8 over the row bytes and "FF". The result is upper-cased.
     */
    public String getMXW010GrayHex(Bitmap bitmap) {

        Mat rgb = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, rgb);
        Mat sdst = new Mat();
        Imgproc.cvtColor(rgb, sdst, Imgproc.COLOR_BGRA2GRAY);
        bitmap = matToBitmap(sdst);

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        StringBuilder return_hex = new StringBuilder();

        for(int i = 0; i < h; i ++) {
            StringBuilder tempstr = new StringBuilder();
            // 对每一个像素点转换成十六进制
            int w0 = i * w;
            for (int j = 0; j < w; j++) {

                String hex = byteToHex((byte) (Color.blue(dst[w0+j]) & 0xFF));
                tempstr.append(hex);

            }

            // The same header for every row. Only the data and the check byte change.
            return_hex.append("5178C0008001");

            return_hex.append(tempstr.toString());
            // The CRC covers only the row's pixel bytes.
            byte bytes[] = ConvertUtils.hexString2Bytes(tempstr.toString());
            byte crc8 = ConvertUtils.calcCrc8(bytes, 0, bytes.length);
            return_hex.append(ConvertUtils.BinaryToHexString(new byte[]{crc8}));
            return_hex.append("FF");
        }

        rgb.release();
        sdst.release();
        return return_hex.toString().toUpperCase();
    }

    /**
     * Scales the image so its longer side is 1280, pads the short side up to shortSideMinSize, and
     * JPEG-encodes it from compressQuality downward until it fits maxDataLength. It returns the
     * path of the written temporary file. Example: 3000x2000 becomes 1280x853, which needs no
     * padding with the default 720.
     */
    private String scaleImageForGrayPrint(Bitmap bitmap, String originBleName, int compressQuality, int shortSideMinSize, int maxDataLength){
        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();

        // Small images are scaled up to this size as well, since the long side is always set to
        // 1280.
        int maxSide = 1280;
        int width = 0;
        int height = 0;
        // Square images take the else branch, so their height is fixed at 1280.
        if(bmWidth  > bmHeight){
            width = maxSide;
            height = bmHeight * width / bmWidth;
        } else {
            height = maxSide;
            width = bmWidth * maxSide /bmHeight;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        // 对短边进行处理。
        String tmpImage = "";
        // Scaling and padding happen in one draw. See scaleAndAddSpaceForBQ95.
        Bitmap retBitmap = scaleAndAddSpaceForBQ95(bitmap, width, height, shortSideMinSize);
        float q = compressQuality;
        int dataLength = 0;
        // 逐步降低质量直到数据不超过最大长度
        do {
            // The buffer is reset so each attempt measures only its own JPEG.
            byteArrayOutputStream.reset();
            retBitmap.compress(Bitmap.CompressFormat.JPEG, (int) q, byteArrayOutputStream);
            // Quality drops by 5 per attempt. From 80 the attempts are 80, 75, ..., 10.
            q -= 5;
            // The loop stops once the size fits. If quality 10 is still too large, it stops anyway
            // and that last JPEG is used.
            dataLength = byteArrayOutputStream.toByteArray().length;
        } while (dataLength > maxDataLength && q >= 10);

        // These are the bytes of the final attempt, the one measured last.
        byte[] imageBytes = byteArrayOutputStream.toByteArray();
        // The chosen JPEG is written as it is, so its length stays within maxDataLength. The
        // temporary file is deleted by the caller after it is read.
        tmpImage = new File(mWXSDKInstance.getContext().getExternalCacheDir(), System.currentTimeMillis() + ".jpg").getAbsolutePath();
        try (FileOutputStream fos = new FileOutputStream(tmpImage)) {
            fos.write(imageBytes);
        } catch (IOException e) {
            e.printStackTrace();
        }
        retBitmap.recycle();
        return tmpImage;
    }

    /**
     * 放大小于最小边的尺寸
     *
     * @param bitmap
     * @param width
     * @param height
     * @param reserveWidth 目标余留宽度
     * @return
     */
    private Bitmap scaleAndAddSpaceForBQ95(Bitmap bitmap, int width, int height, int reserveWidth) {
        // Draws the bitmap scaled to width x height, centred on a white RGB_565 canvas whose short
        // side is raised to reserveWidth when it is smaller. Example: 1280x384 with reserveWidth
        // 720 gives a 1280x720 canvas with the image at top 168.
        int left = 0, top = 0, newwidth = width, newheight = height;
        // Only the short side is padded. The long side stays at the given size.
        if (width > height) {//如果图片的宽大于高的话，高小于reserveWidth进行填充空白区域
            if (height < reserveWidth)
                newheight = reserveWidth;
        } else {//如果图片的高大于宽的话，宽小于reserveWidth进行填充空白区域
            if (width < reserveWidth)
                newwidth = reserveWidth;
        }
        // Integer halves put any odd extra pixel on the right or bottom.
        left = (newwidth - width) / 2;
        top = (newheight - height) / 2;
        // The source rectangle is the whole input, so the image is scaled into destRect here.
        Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect destRect = new Rect(left, top, left + width, top + height);

        // RGB_565 has no alpha, so the JPEG encoder gets opaque pixels.
        Bitmap retBitmap = Bitmap.createBitmap(newwidth, newheight, Bitmap.Config.RGB_565);
        retBitmap.eraseColor(0xffffffff);
        Canvas canvas = new Canvas(retBitmap);
        canvas.drawBitmap(bitmap, srcRect, destRect, null);
        return retBitmap;

    }


    /**
     * Returns the file's bytes as lowercase hex, two digits per byte. FF D8 gives "ffd8". A
     * missing file gives "". A read error gives what was built so far.
     */
    private String imageToHex(String imagePath) {
        StringBuilder result = new StringBuilder();
        FileInputStream inputStream = null;
        try {
            File file = new File(imagePath);
            inputStream = new FileInputStream(file);
            int length = (int) (file.length());
            byte[] buffer = new byte[length];
            // A single read call is used to fill the buffer.
            inputStream.read(buffer);
            inputStream.close();

            for(int i = 0; i < length; i ++) {
                // Masking stops negative bytes from turning into eight-digit hex.
                String hexStr = Integer.toHexString(buffer[i] & 0xFF);
                if(hexStr.length() == 1) result.append("0");
                result.append(hexStr);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result.toString();
    }

    /**
     * Sends the image in packets of two rows. Each packet is "55", a 4-digit packet index, the two
     * rows' bytes padded with '0' to 192 hex digits, and "00". A trailer with the packet count and
     * "01" follows. A header with the count and "00" is inserted at the front, and everything is
     * upper-cased.
     */
    public String getBitMapHex_v5m(Bitmap bitmap) {
        StringBuilder return_hex = new StringBuilder();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 获取所有像素
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Log.i(TAG, "getBitMapHex_v5m bitmap_height: " + height);
        // Counts packets so the header and trailer can carry the total. A 5-row image gives 3.
        int total_package = 0;
        String head = "5A04";
        // 每两行为一包
        for(int y = 0; y < height; y = y + 2) {
            StringBuilder temp_hex = new StringBuilder();
            // The second row of the last packet is skipped when the height is odd.
            for(int i = 0; i < 2; i ++) {
                if(y + i >= height) break;//超过图片高度则结束转换
                int w0 = (y + i) * width;
                // A 384-pixel row gives 48 bytes, so two rows give 96 bytes, exactly 192 hex
                // digits.
                int bytes = (int) Math.ceil(width / 8.0f);
                for (int j = 0; j < bytes ; j++) {//以8位（1byte）为一组
                    StringBuilder temp_binary = new StringBuilder();
                    // Bits are collected from pixel 7 down to pixel 0.
                    for (int k = 7; k >= 0; k--) {
                        temp_binary.append(String.valueOf(px2Byte( w0 + j * 8 + k, w0 + width, pixels)));
                    }
                    // Reversing puts pixel 0 first, so it becomes the top bit once parsed. Pixels
                    // 1,0,0,0,0,0,0,0 give 0x80.
                    String binaryString = temp_binary.reverse().toString();
                    // Parsing the 8-character binary string always gives 0..255.
                    int num = Integer.parseInt(binaryString, 2);
                    String hex = Integer.toHexString(num);
                    int hexLength = hex.length();
                    for (int l = hexLength; l < 2; l++) {
                        hex = "0" + hex;
                    }
                    temp_hex.append(hex);
                }
            }
            // Pads with '0' characters to 192 digits. A lone last row of a 384-wide image gets 96
            // zeros. Wider images exceed 192 and are not padded.
            int length = temp_hex.length();
            for (int i = length; i < 192; i++) {
                temp_hex.append("0");
            }
            // The packet index is written big-endian with 4 digits, starting at 0.
            String indexString = Integer.toHexString(total_package);
            for (int i = indexString.length(); i < 4; i++) {
                indexString = "0" + indexString;
            }
            total_package++;

            // Each packet carries its index, so packets can be matched to their order.
            return_hex.append("55").append(indexString).append(temp_hex).append("00");
        }

        // The trailer repeats the total packet count.
        return_hex.append("5A04");
        String totalPackage = Integer.toHexString(total_package);
        for (int i = totalPackage.length(); i < 4; i++) {
            totalPackage = "0" + totalPackage;
        }
        return_hex.append(totalPackage).append("01");

        Log.i(TAG, "getBitMapHex_v5m: height" +height);

        Log.i(TAG, "getBitMapHex_v5m: total_package" + totalPackage);

        // insert(0, …) puts the header before all packets now that the count is known.
        return_hex.insert(0, head + totalPackage + "00");
        return return_hex.toString().toUpperCase();
    }

    /**
     * Builds a 384x384 test pattern, black where x ≤ y, saves it as a JPEG for inspection, and
     * encodes it like getBitMapHexForV5xDotPrint. The output is a header with the height and a
     * CRC-8, then the rows packed leftmost pixel in the lowest bit.
     */
    public String getBitMapHexForV5xDotPrintTest(){
        // 创建测试数据: 三角形
        int[][] data = new int[384][384];
        for(int y = 0; y < 384; y++) {
            for( int x = 0; x < 384; x++) {
                // Row 0 has only pixel 0 black, so its first byte is 0x01 and the rest are 0.
                if(x > y) data[y][x] = 0;
                else data[y][x] = 1;
            }
        }
        // The copy shares the row arrays with data, so both names see the same cells.
        int[][] ndata = new int[384][384];
        for(int h = 0; h < ndata.length; h++ ) {
            ndata[h] = data[h];
        }
        // Only writes the pattern image. Its return value is not used.
        save_image(ndata);
        int w = ndata[0].length; int h = ndata.length;
        int[] dst = new int[w*h];

        StringBuilder hex = new StringBuilder();
        // 头部
        hex.append("2221A9000200");
        // The height goes into 4 hex digits with the low byte first.
        String h_len = Integer.toHexString(h);
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        // Swaps the two bytes. 384 = 0x0180 becomes "8001".
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2);
        hex.append(h_len);
        // crc 校验
        byte[] tmp = ConvertUtils.hexString2Bytes(h_len.toString());
        // append CRC-8
        hex.append(ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(tmp, 0, tmp.length)}));
        hex.append("FF");

        // 展开为一维数组
        for(int y = 0; y < h; y++) {
            for(int x = 0; x < w; x++) {
                dst[y * w + x] = ndata[y][x];
            }
        }

        StringBuilder data_hex = new StringBuilder();
        int w0;
        for(int y = 0; y < h; y ++) {
            w0 = y * w;
            StringBuilder hexStr = new StringBuilder();
            for(int i = 0; i < Math.ceil(w / 8.0f); i++) {
                byte b = 0;
                for( int k = 7; k >= 0; k--) {
                    // Reads the 0/1 cells directly, with no gray threshold.
                    byte bb = (byte) ((dst[w0 + i * 8 + k]) == 1 ? 1 : 0);
                    // b = 2b + bit with k going down, so cell 7 of the group lands in the top bit
                    // and cell 0 in the bottom bit.
                    b += bb + b;
                }
                hexStr.append(byteToHex(b));
            }
            data_hex.append(hexStr);
        }
        hex.append(data_hex.toString());

        return hex.toString().toUpperCase();
    }

    /**
     * Serial-port dot variant: the same height header as getBitMapHexForV5xDotPrint, then each row
     * in its own packet of a fixed prefix, ceil(width/8) bytes and "0000". Returns the hex with
     * the counts of white and black bits.
     */
    public HexInfo getBitMapHexForV5xDotPrintOfSerialPort(Bitmap bitmap){
        StringBuilder hex = new StringBuilder();
        // 头部
        hex.append("2221A9000200");
        // The same little-endian 4-digit height with CRC-8 as the other v5x encoders.
        String h_len = Integer.toHexString(bitmap.getHeight());
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        // Swaps the two bytes so the low byte comes first.
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2);
        hex.append(h_len);
        // crc 校验
        byte[] tmp = ConvertUtils.hexString2Bytes(h_len.toString());
        // append CRC-8
        hex.append(ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(tmp, 0, tmp.length)}));
        hex.append("FF");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // 获取所有像素
        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        int whiteDot = 0;
        int blackDot = 0;
        for(int y = 0; y < h; y ++) {
            int w0 = y * w;
            // Every row gets the same prefix.
            StringBuilder dataStr = new StringBuilder("2221A8003000");
            int bytes = (int) Math.ceil(w / 8.0f);
            for(int i = 0; i < bytes; i++) {
                byte b = 0;
                for( int k = 7; k >= 0; k--) {
                    byte bb = px2Byte(w0 + i * 8 + k, w0 + w, dst);
                    // Same bit order as bq95V2DotHex: the leftmost pixel of each group is the
                    // lowest bit.
                    b += b + bb;
                    // Padding bits past the width come back as 0, so they are counted as white
                    // dots.
                    if(bb == 0) whiteDot++;
                    else blackDot++;
                }
                dataStr.append(byteToHex(b));
            }
            // The packet ends with "0000".
            dataStr.append("0000");
            hex.append(dataStr);
        }

        return new HexInfo(whiteDot, blackDot, hex.toString().toUpperCase());
    }
    /** 通用型返回hex
     * @param bitmap 通过灰度图来获取图形hex
     * @return HexInfo
     */
    public HexInfo getBitMapHexForV5xDotPrint(Bitmap bitmap){
        // Header with the little-endian height, a CRC-8 and "FF", then every row's ceil(width/8)
        // bytes back to back, with the leftmost pixel in the lowest bit. Returns the hex with
        // counts of white and black bits, where padding bits count as white.
        StringBuilder hex = new StringBuilder();
        // 头部
        hex.append("2221A9000200");
        String h_len = Integer.toHexString(bitmap.getHeight());
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2);
        hex.append(h_len);
        // crc 校验
        byte[] tmp = ConvertUtils.hexString2Bytes(h_len.toString());
        // append CRC-8
        hex.append(ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(tmp, 0, tmp.length)}));
        hex.append("FF");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        // 获取所有像素
        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        int whiteDot = 0;
        int blackDot = 0;
        for(int y = 0; y < h; y ++) {
            int w0 = y * w;
            // No per-row framing here, unlike the serial-port variant.
            StringBuilder dataStr = new StringBuilder();
            int bytes = (int) Math.ceil(w / 8.0f);
            for(int i = 0; i < bytes; i++) {
                byte b = 0;
                for( int k = 7; k >= 0; k--) {
                    byte bb = px2Byte(w0 + i * 8 + k, w0 + w, dst);
                    b += b + bb;
                    if(bb == 0) whiteDot++;
                    else blackDot++;
                }
                dataStr.append(byteToHex(b));
            }
            hex.append(dataStr);
        }

        return new HexInfo(whiteDot, blackDot, hex.toString().toUpperCase());
    }

    /**
     * Converts the image to gray integers and quantises each pixel to a multiple of 16, spreading
     * the rounding error to up to ten later neighbours with weights in 32nds. It returns the gray
     * values, not ARGB colours.
     */
    public int[] errorDiffusion(Bitmap bm){
        // 获取图像中像素的高和宽
        int width = bm.getWidth();
        int height = bm.getHeight();
        int[] inPixels = new int[width * height];
        bm.getPixels(inPixels, 0, width, 0, 0, width, height);
        // 转为灰度值
        for (int i = 0; i < inPixels.length; i++) {
            int p = inPixels[i];
            int r = (p & 0xff0000) >> 16;
            int g = (p & 0xff00) >> 8;
            int b = p & 0xff;
            int gray = RGB2Gray(r, g, b);
            inPixels[i] = gray;
        }
        // Row-major scan. Every neighbour that receives error lies to the right or below, so no
        // finished pixel is touched again.
        for(int j = 0; j < height; j++){
            for(int i = 0; i < width; i++){
                int p1 = i + j * width;
                int old = inPixels[p1];
                // old/16 is integer division, so a = 16 * floor(old/16). 200 gives 192 with an
                // error of 8, and the right neighbour gains 5*8/32 = 1.
                int a = Math.round(old/16)*16;
                if (a > 255)
                    a=255;
                inPixels[p1] = a;
                // Positive error (original brighter than the kept level) makes later pixels
                // brighter, and negative error makes them darker.
                int error = old - a;
                // These branches only drop neighbours that do not exist. With both column and row
                // away from the edges, all ten weights apply, and 5+3+5+4+2+4+2+3+2+2 = 32, so the
                // whole error is passed on.
                if(i > 1){
                    if(i < width - 2){
                        if(j < height - 2){
                            inPixels[p1 + 1] += (5 * error) / 32;
                            inPixels[p1 + 2] += (3 * error) / 32;

                            // 下一行
                            inPixels[p1 + width] += (5 * error) / 32;
                            inPixels[p1 + width + 1] += (4 * error) / 32;
                            inPixels[p1 + width + 2] += (2 * error) / 32;

                            inPixels[p1 + width - 1] += (4 * error) / 32;
                            inPixels[p1 + width - 2] += (2 * error) / 32;

                            // 下两行
                            inPixels[p1 + width * 2] += (3 * error) / 32;
                            inPixels[p1 + width * 2 + 1] += (2 * error) / 32;
                            inPixels[p1 + width * 2 - 1] += (2 * error) / 32;
                        } else if(j < height - 1){
                            inPixels[p1 + 1] += (5 * error) / 32;
                            inPixels[p1 + 2] += (3 * error) / 32;

                            // 下一行
                            inPixels[p1 + width] += (5 * error) / 32;
                            inPixels[p1 + width + 1] += (4 * error) / 32;
                            inPixels[p1 + width + 2] += (2 * error) / 32;

                            inPixels[p1 + width - 1] += (4 * error) / 32;
                            inPixels[p1 + width - 2] += (2 * error) / 32;
                        } else {
                            inPixels[p1 + 1] += (5 * error) / 32;
                            inPixels[p1 + 2] += (3 * error) / 32;
                        }
                    } else if(i < width - 1) {
                        if(j < height - 2){
                            inPixels[p1 + 1] += (5 * error) / 32;
                            // 下一行
                            inPixels[p1 + width] += (5 * error) / 32;
                            inPixels[p1 + width + 1] += (4 * error) / 32;
                            inPixels[p1 + width - 1] += (4 * error) / 32;
                            inPixels[p1 + width - 2] += (2 * error) / 32;
                            // 下两行
                            inPixels[p1 + width * 2] += (3 * error) / 32;
                            inPixels[p1 + width * 2 + 1] += (2 * error) / 32;
                            inPixels[p1 + width * 2 - 1] += (2 * error) / 32;
                        } else if(j < height - 1) {
                            inPixels[p1 + 1] += (5 * error) / 32;
                            // 下一行
                            inPixels[p1 + width] += (5 * error) / 32;
                            inPixels[p1 + width + 1] += (4 * error) / 32;

                            inPixels[p1 + width - 1] += (4 * error) / 32;
                            inPixels[p1 + width - 2] += (2 * error) / 32;

                        } else {
                            inPixels[p1 + 1] += (5 * error) / 32;
                        }
                    } else {
                        // 最右一列
                        if(j < height - 2){
                            inPixels[p1 + width] += (5 * error) / 32;
                            inPixels[p1 + width - 1] += (4 * error) / 32;
                            inPixels[p1 + width - 2] += (2 * error) / 32;
                            inPixels[p1 + width * 2] += (3 * error) / 32;
                            inPixels[p1 + width * 2 - 1] += (2 * error) / 32;
                        } else if(j < height - 1){
                            inPixels[p1 + width] += (5 * error) / 32;
                            inPixels[p1 + width - 1] += (4 * error) / 32;
                            inPixels[p1 + width - 2] += (2 * error) / 32;
                        }
                    }
                } else if(i > 0 ){
                    if(j < height - 2){
                        inPixels[p1 + 1] += (5 * error) / 32;
                        inPixels[p1 + 2] += (3 * error) / 32;

                        // 下一行
                        inPixels[p1 + width] += (5 * error) / 32;
                        inPixels[p1 + width + 1] += (4 * error) / 32;
                        inPixels[p1 + width + 2] += (2 * error) / 32;

                        inPixels[p1 + width - 1] += (4 * error) / 32;
                        // 下两行
                        inPixels[p1 + width * 2] += (3 * error) / 32;
                        inPixels[p1 + width * 2 + 1] += (2 * error) / 32;
                        inPixels[p1 + width * 2 - 1] += (2 * error) / 32;
                    } else if(j < height - 1){
                        inPixels[p1 + 1] += (5 * error) / 32;
                        inPixels[p1 + 2] += (3 * error) / 32;

                        // 下一行
                        inPixels[p1 + width] += (5 * error) / 32;
                        inPixels[p1 + width + 1] += (4 * error) / 32;

                        inPixels[p1 + width + 2] += (2 * error) / 32;
                        inPixels[p1 + width - 1] += (4 * error) / 32;

                    } else {
                        inPixels[p1 + 1] += (5 * error) / 32;
                        inPixels[p1 + 2] += (3 * error) / 32;
                    }
                } else {

                    // Column 0: no left-hand neighbours receive error.
                    if(j < height - 2){
                        inPixels[p1 + 1] += (5 * error) / 32;
                        inPixels[p1 + 2] += (3 * error) / 32;

                        // 下一行
                        inPixels[p1 + width] += (5 * error) / 32;
                        inPixels[p1 + width + 1] += (4 * error) / 32;
                        inPixels[p1 + width + 2] += (2 * error) / 32;

                        // 下两行
                        inPixels[p1 + width * 2] += (3 * error) / 32;
                        inPixels[p1 + width * 2 + 1] += (2 * error) / 32;

                    } else if(j < height - 1){
                        inPixels[p1 + 1] += (5 * error) / 32;
                        inPixels[p1 + 2] += (3 * error) / 32;

                        // 下一行
                        inPixels[p1 + width] += (5 * error) / 32;
                        inPixels[p1 + width + 1] += (4 * error) / 32;
                        inPixels[p1 + width + 2] += (2 * error) / 32;
                    } else {
                        inPixels[p1 + 1] += (5 * error) / 32;
                        inPixels[p1 + 2] += (3 * error) / 32;
                    }
                }

            }
        }
        // The array holds quantised gray values, not colours.
        return inPixels;
    }

    /**
     * Converts the bitmap to gray, optionally runs the enhancement chain, and writes the v5x
     * header with the height, then every pixel row by row with no packet framing. Each pixel is
     * two hex digits of gray value, or one inverted 16-level digit when convertTo16. The dot
     * counts are 0.
     */
    public HexInfo getBitMapHexForV5xGrayPrint(Bitmap bitmap, boolean isDitherModel, boolean convertTo16, float gammaValue){
        Mat rgb = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, rgb);
        Mat sdst = new Mat();
        Imgproc.cvtColor(rgb, sdst, Imgproc.COLOR_BGRA2GRAY);

        //对bitmap进行增强
        if(isDitherModel) {
            // gammaValue -1 again means automatic gamma.
            sdst = ProcessPictures.blurWithGauss(sdst);
            Mat gammaTransformMat = ProcessPictures.gammaTransformation(sdst, gammaValue == -1 ? ProcessPictures.getGammaForBrightness(sdst) : gammaValue);
            Mat equalMat = ProcessPictures.equalizeHistogram(ProcessPictures.enhancedImage(gammaTransformMat, ProcessPictures.getEnhancedParam(gammaTransformMat)), 2.0);
            equalMat = ProcessPictures.sharpImage(equalMat);
            bitmap = matToBitmap(equalMat);
            equalMat.release();
        } else {
            bitmap = matToBitmap(sdst);
        }

        // The height written into the header is re-read from the enhanced bitmap, which keeps the
        // original size.
        StringBuilder return_hex = new StringBuilder();
        // 头部
        return_hex.append("2221A9000200");
        String h_len = Integer.toHexString(bitmap.getHeight());
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2);
        return_hex.append(h_len);
        // crc 校验
        byte[] tmp = ConvertUtils.hexString2Bytes(h_len.toString());
        // append CRC-8
        return_hex.append(ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(tmp, 0, tmp.length)}));
        return_hex.append("FF");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        //原图打印
        for(int i = 0; i < h; i ++) {
            int w0 = i * w;
            for (int j = 0; j < w; j++) {
                // Color.blue reads the gray value because the gray bitmap stores it in all three
                // colour channels.
                if(!convertTo16){
                    return_hex.append(byteToHex((byte) (Color.blue(dst[w0+j]) & 0xFF)));
                } else {
                    // 转为16级灰度
                    return_hex.append(Integer.toHexString(15 - (int)(Math.ceil(Color.blue(dst[w0+j]) / 16) > 15 ? 15: Math.ceil(Color.blue(dst[w0+j]) / 16))));
                }
            }
        }

        rgb.release();
        sdst.release();
        // Gray output has no dot counts, so HexInfo gets 0 and 0.
        return new HexInfo(0, 0, return_hex.toString().toUpperCase());
    }

    /**
     * Serial-port gray variant: the same header, then one packet per row with a fixed prefix, one
     * inverted 16-level digit per pixel and "0000". Every pixel is a single digit, whatever
     * convertTo16 says.
     */
    public HexInfo getBitMapHexForV5xGrayPrintOfSerialPort(Bitmap bitmap, boolean isDitherModel, boolean convertTo16){
        Mat rgb = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, rgb);
        Mat sdst = new Mat();
        Imgproc.cvtColor(rgb, sdst, Imgproc.COLOR_BGRA2GRAY);

        //对bitmap进行增强
        if(isDitherModel) {
            sdst = ProcessPictures.blurWithGauss(sdst);
            // Always uses the automatic gamma. There is no caller gamma here.
            Mat gammaTransformMat = ProcessPictures.gammaTransformation(sdst, ProcessPictures.getGammaForBrightness(sdst));
            Mat equalMat = ProcessPictures.equalizeHistogram(ProcessPictures.enhancedImage(gammaTransformMat, ProcessPictures.getEnhancedParam(gammaTransformMat)), 2.0);
            equalMat = ProcessPictures.sharpImage(equalMat);
            bitmap = matToBitmap(equalMat);
            equalMat.release();
        } else {
            bitmap = matToBitmap(sdst);
        }

        StringBuilder return_hex = new StringBuilder();
        // 头部
        return_hex.append("2221A9000200");
        String h_len = Integer.toHexString(bitmap.getHeight());
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2);
        return_hex.append(h_len);
        // crc 校验
        byte[] tmp = ConvertUtils.hexString2Bytes(h_len.toString());
        // append CRC-8
        return_hex.append(ConvertUtils.BinaryToHexString(new byte[]{ConvertUtils.calcCrc8(tmp, 0, tmp.length)}));
        return_hex.append("FF");

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        int[] dst = new int[w * h];
        bitmap.getPixels(dst, 0, w, 0, 0, w, h);

        //原图打印, 每行单独一包
        for(int i = 0; i < h; i ++) {
            int w0 = i * w;
            // Each row gets its own packet prefix.
            StringBuilder dataStr = new StringBuilder("2221A800C000");
            for (int j = 0; j < w; j++) {
                // Digit = 15 - min(15, v/16). 255 gives 0 and 0 gives 15.
                dataStr.append(Integer.toHexString(15 - (int)(Math.ceil(Color.blue(dst[w0+j]) / 16) > 15 ? 15: Math.ceil(Color.blue(dst[w0+j]) / 16))));
            }
            dataStr.append("0000");
            return_hex.append(dataStr);
        }

        rgb.release();
        sdst.release();
        // No dot counts for gray output.
        return new HexInfo(0, 0, return_hex.toString().toUpperCase());
    }

    /**
     * Picks one of four v5x encoders from the serial-port and gray-print flags. Only the dot
     * encoders return real dot counts.
     */
    public HexInfo getBitMapHex_v5x(Bitmap bitmap, boolean isGrayPrint, boolean isDitherModel, boolean convertTo16, boolean isSerialPort, float gammaValue) {
        if(isSerialPort){
            if(isGrayPrint){
                return getBitMapHexForV5xGrayPrintOfSerialPort(bitmap, isDitherModel, convertTo16);
            } else {
                return getBitMapHexForV5xDotPrintOfSerialPort(bitmap);
            }
        } else {
            if(isGrayPrint){
                return getBitMapHexForV5xGrayPrint(bitmap, isDitherModel, convertTo16, gammaValue);
            } else {
                return getBitMapHexForV5xDotPrint(bitmap);
            }
        }
    }
    /**
     * Writes "1D763000", the bytes per row as hex followed by "00", and the height low byte first.
     * Rows follow packed with the leftmost pixel in the highest bit. The output is lowercase, and
     * the hex is not upper-cased here.
     */
    public String getBitMapHex_v7s(Bitmap bitmap, String mode_version) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
        StringBuilder return_hex = new StringBuilder();

        // 指令 + 宽度(字节数)
        return_hex.append("1D763000");
        // Example: width 384 gives 48 = "30", followed by "00".
        return_hex.append(Integer.toHexString(bitmap.getWidth() / 8) + "00");
        String h_len = Integer.toHexString(bitmap.getHeight());
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        // Swaps the two bytes so the low byte comes first.
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2); // 高度, 低字节在前
        return_hex.append(h_len);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + (width * height) + "," + bitmap.getConfig());
        // 获取所有像素
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for(int y = 0; y < bitmap.getHeight(); y ++) {
            int i = y * width;
            int bytes = (int) Math.ceil(bitmap.getWidth() / 8.0f);
            for(int j = 0; j < bytes; j ++) {
                byte r = 0;
                for(int k = 0; k < 8; k++ ){
                    // r = 2r + bit with k going up puts pixel 0 of the group in the top bit.
                    r += px2Byte(i + j * 8 + k, i + width, pixels) + r;
                }
                String hex = byteToHex(r);
                return_hex.append(hex);
            }
        }

        return return_hex.toString();
    }

    /**
     * 返回图片打印的hex
     *
     * @param bitmap
     * @param mode_version
     * @return
     */
    public String getBitMapHex_v8(Bitmap bitmap, String mode_version) {
        // Writes a fixed command header with a fixed width field for "v8" and another for every
        // other mode_version, then the height low byte first. Each row is packed with the leftmost
        // pixel in the highest bit and padded with zero bytes to 104 bytes ("v8") or 160 bytes
        // (others). The whole hex is also printed to standard output.
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
        StringBuilder return_hex;
        // Only the exact string "v8" takes this branch. v8pro and anything else take the other.
        if (mode_version.equals("v8")) {
            return_hex = new StringBuilder();
            // Unlike v7s, the width field here does not depend on the bitmap width.
            return_hex.append("1D823000"); // 指令
            return_hex.append("6800"); // 宽度
            String h_len = Integer.toHexString(bitmap.getHeight());
            for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
            h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2); // 高度, 低字节在前
            return_hex.append(h_len);
        } else {
            return_hex = new StringBuilder();
            // Header and width field for every non-"v8" model in one constant.
            return_hex.append("1D823000A000");
            String h_len = Integer.toHexString(bitmap.getHeight());
            for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
            h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2); // 高度, 低字节在前

            return_hex.append(h_len);
        }

        System.out.println("return_hex:" + return_hex);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + (width * height) + "," + bitmap.getConfig());
        // 获取所有像素
        int[] pixels = new int[width * height];
        Log.i(TAG, "bitmap_pixel success");
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Log.i(TAG, "bitmap_pixel success 2");
        for(int y = 0; y < bitmap.getHeight(); y ++) {
            int i = y * width;
            int bytes = (int) Math.ceil(bitmap.getWidth() / 8.0f);
            for(int j = 0; j < bytes; j ++) {
                byte r = 0;
                for(int k = 0; k < 8; k++ ){
                    // r = 2r + bit, so pixel 0 of the group ends in the top bit.
                    r += px2Byte(i + j * 8 + k, i + width, pixels) + r;
                }
                String hex = byteToHex(r);
                return_hex.append(hex);
            }

            // 每行右侧补白到固定字节数
            int r = 0;
            // Each row is padded to this many bytes. A 384-pixel row has 48 data bytes plus 56
            // zero bytes for "v8".
            int padTarget = mode_version.equals("v8")? 104: 160;
            // Rows already wider than the target get no padding.
            while (r < padTarget - Math.ceil(bitmap.getWidth() / 8.0f)) {
                return_hex.append(byteToHex(((byte)0x00)));
                r++;
            }
        }

        // The flag is always true, so the whole hex is printed in the blocks below.
        Boolean isDebug = true;
        if(isDebug) {
            String print_hex = return_hex.toString();
            // The hex is printed in 4000-character pieces. 9000 characters give pieces 0-4000,
            // 4000-8000 and 8000-9000.
            int n = (int) Math.ceil(print_hex.length() / 4000.0f); // 分段输出
            for(int i = 0; i < n; i++) {
                if(i < n - 1) System.out.println("n:" + i + ", hex:" + print_hex.substring(4000 * i, 4000 * (i + 1 )));
                else System.out.println("n:" + i + ", hex:" + print_hex.substring(4000 * i, print_hex.length() ));
            }
        }

        return return_hex.toString();
    }

    /**
     * Like the v8 encoder with a fixed v10 header and width field: the height low byte first, rows
     * packed with the leftmost pixel in the highest bit, each padded with zero bytes to 216 bytes,
     * and the whole hex printed to standard output.
     */
    public String getBitMapHex_v10(Bitmap bitmap) {
        System.out.println("w:" + bitmap.getWidth() + ", h:" + bitmap.getHeight());
        StringBuilder return_hex;
        return_hex = new StringBuilder();


        return_hex.append("1D8230"); // 1D8230
        return_hex.append("00"); //
        // A fixed width field, whatever the bitmap width.
        return_hex.append("D800"); // V10
        String h_len = Integer.toHexString(bitmap.getHeight());
        for(int i = h_len.length(); i < 4; i++) h_len = "0" + h_len;
        h_len = h_len.substring(h_len.length() - 2, h_len.length()) + h_len.substring(0, 2); // 高度, 低字节在前
        return_hex.append(h_len);


        System.out.println("return_hex:" + return_hex);

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Log.i(TAG, "width:" + width + ", height:" + height + "; size=" + (width * height) + "," + bitmap.getConfig());
        // 获取所有像素
        int[] pixels = new int[width * height];
        Log.i(TAG, "bitmap_pixel success");
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        Log.i(TAG, "bitmap_pixel success 2");
        for(int y = 0; y < bitmap.getHeight(); y ++) {
            int i = y * width;
            int bytes = (int) Math.ceil(bitmap.getWidth() / 8.0f);
            for(int j = 0; j < bytes; j ++) {
                byte r = 0;
                for(int k = 0; k < 8; k++ ){
                    r += px2Byte(i + j * 8 + k, i + width, pixels) + r;
                }
                String hex = byteToHex(r);
                return_hex.append(hex);
            }

            // 每行右侧补白到216字节
            for(int r = 0; r < 216 - Math.ceil(bitmap.getWidth() / 8.0f); r++) {
                // Zero bytes fill the row to 216 bytes. A 384-pixel row gets 48 data bytes and 168
                // padding bytes.
                return_hex.append(byteToHex(((byte)0x00)));
            }
        }

        Boolean isDebug = true;
        if(isDebug) {
            String print_hex = return_hex.toString();
            int n = (int) Math.ceil(print_hex.length() / 4000.0f); // 分段输出
            for(int i = 0; i < n; i++) {
                if(i < n - 1) System.out.println("n:" + i + ", hex:" + print_hex.substring(4000 * i, 4000 * (i + 1 )));
                else System.out.println("n:" + i + ", hex:" + print_hex.substring(4000 * i, print_hex.length() ));
            }
        }

        return return_hex.toString();
    }


    /**
     * Two lowercase hex digits for any byte. (byte) -80 gives "b0".
     */
    private String byteToHex(byte b) { // 获得字节
        // Masking with 0xFF turns the signed byte into 0..255 before formatting.
        String h = Integer.toHexString(b & 0xFF);
        if (h.length() < 2)
            h = "0" + h;
        return h;
    }

    /**
     * RGB转Gray
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    private int RGB2Gray(int r, int g, int b) {
        // Weighted sum of the channels, truncated. Pure red (255, 0, 0) gives 76.
        int gray = (int) (0.299 * r + 0.587 * g + 0.114 * b);
        return gray;
    }

    /**
     * 将像素转换为字节0,1
     *
     * @param begin_x
     * @param end_x
     * @param y 像素下标
     * @param pixels
     * @return
     */
    private byte px2Byte(int begin_x, int end_x, int y, int pixels[]) {
        // Returns 1 for a dark pixel at array index y (gray below 128) and 0 for a light one. It
        // returns 0 without reading the array when begin_x is not below end_x. getBitMapHex passes
        // a row number and the height here, so rows past the image read as white.
        byte re;
        if (begin_x < end_x) {
            // The channels are taken from an ARGB int. Alpha is ignored.
            if (RGB2Gray((pixels[y] & 0xff0000) >> 16, (pixels[y] & 0xff00) >> 8, (pixels[y] & 0xff)) < 128) {
                re = 1;
            } else {
                re = 0;
            }
        } else {
            re = 0;
        }
        return re;
    }

    /**
     * 将像素转换为字节0,1
     * @param k 像素下标
     * @return
     */
    private byte px2Byte(int k, int width, int[] pixels) {
        // Returns 1 when pixel k is dark (gray below 128) and 0 otherwise. width is an exclusive
        // end index, not a width: callers pass row start + width, so indexes past the row read as
        // white.
        byte re;
        // For row 1 of a 384-wide image, valid k run from 384 to 767 and the bound is 768.
        if (k < width) {
            if (RGB2Gray((pixels[k] & 0xff0000) >> 16, (pixels[k] & 0xff00) >> 8, (pixels[k] & 0xff)) < 128)
                re = 1;
            else
                re = 0;
        } else {
            re = 0;
        }
        return re;
    }


    /**
     * 将像素转换为字节0,1
     * @return
     */
    private byte px2Byte(int x,int y, Bitmap bitmap) {
        // Reads pixel (x, y) with getPixel and returns 1 when its gray value is below 128.
        // Coordinates beyond the bitmap give 0.
        byte re;
        if (x < bitmap.getWidth() && y < bitmap.getHeight()) {
            int pixel = bitmap.getPixel(x, y);
            if (RGB2Gray((pixel & 0xff0000) >> 16, (pixel & 0xff00) >> 8, (pixel & 0xff)) < 128)
                re = 1;
            else
                re = 0;
        } else {
            re = 0;
        }
        return re;
    }

    /**
     * Resizes through OpenCV with its default bilinear interpolation and returns a new RGB_565
     * bitmap, because bitmapToMat drops alpha. Null or recycled input comes back as it is. Both
     * sizes must be positive, because OpenCV rejects a zero size with no scale factors.
     */
    public Bitmap resize(Bitmap originalImage, int dstWidth, int dstHeight) {


        // A recycled bitmap cannot be read, so it is passed through instead of converted.
        if (originalImage == null || originalImage.isRecycled()) return originalImage;

        // Three-channel R,G,B data. See bitmapToMat.
        Mat src = bitmapToMat(originalImage);

        Mat dst = new Mat();
        // Size takes width first, then height, unlike Mat constructors, which take rows first.
        Imgproc.resize(src, dst, new Size(dstWidth, dstHeight));
        // A three-channel mat gives an RGB_565 bitmap.
        Bitmap change = matToBitmap(dst);

        src.release();
        dst.release();

        return change;
    }

    /**
     * Creates a bitmap sized to the mat and copies its pixels in. Three-channel mats give RGB_565
     * and others ARGB_8888. The mat is not released here, so the caller still owns it.
     */
    public Bitmap matToBitmap(Mat m) {

        Bitmap bitmap = null;
        Log.i(TAG, "matToBitmap channels" + m.channels() + ";type:" + m.type());

        // Utils.matToBitmap accepts 8-bit one-, three- and four-channel mats. One channel fills R,
        // G and B with the same value.
        if(m.channels() == 3) {
            bitmap = Bitmap.createBitmap(m.cols(),m.rows(), Bitmap.Config.RGB_565);
        } else {
            bitmap = Bitmap.createBitmap(m.cols(),m.rows(), Bitmap.Config.ARGB_8888);
        }

        Utils.matToBitmap(m,bitmap);
        return bitmap;
    }

    /**
     * Turns blue ink white: pixels with hue 100..140 on OpenCV's 0..180 scale and saturation and
     * value of at least 50 are raised to 255 in every channel. Other pixels are unchanged. Pure
     * blue (0, 0, 255) has hue 120 and is whitened.
     */
    public Mat cutBlue(Mat originMat) {


        double H_MIN_RANGE = 100, H_MAX_RANGE = 140;
        double S_MIN_RANGE = 50, S_MAX_RANGE = 255;
        double V_MIN_RANGE = 50, V_MAX_RANGE = 255;
        Mat targetMat = new Mat();
        Mat originHsvMat = new Mat();
        // Converts the caller's mat in place to three channels, so the input mat is modified.
        Imgproc.cvtColor(originMat,originMat,Imgproc.COLOR_BGRA2BGR);
        // The input is in R,G,B order from bitmapToMat, so RGB2HSV gives correct hues.
        Imgproc.cvtColor(originMat, originHsvMat, Imgproc.COLOR_RGB2HSV);

        //将蓝色部分分离出来
        Mat blueMask = new Mat();
        // The mask is 255 where all three HSV values lie inside the bounds.
        Core.inRange(originHsvMat, new Scalar(H_MIN_RANGE, S_MIN_RANGE, V_MIN_RANGE), new Scalar(H_MAX_RANGE, S_MAX_RANGE, V_MAX_RANGE), blueMask);

        //生成替换用的纯色图片
        Mat blueReplaceMat = new Mat(originHsvMat.size(), originHsvMat.type(), new Scalar(0, 0, 255));

        //把需要覆盖的地方进行替换
        blueReplaceMat.copyTo(targetMat, blueMask);
        //转换回RGB后与原图叠加
        Imgproc.cvtColor(targetMat,targetMat,Imgproc.COLOR_HSV2RGB);
        // targetMat is zero outside the mask and white inside. Saturating addition leaves unmasked
        // pixels unchanged and turns masked pixels 255.
        Core.add(originMat,targetMat,targetMat);

        originHsvMat.release();blueMask.release();blueReplaceMat.release();
        // The returned mat is new. The caller must also release the input it passed.
        return targetMat;
    }

    /**
     * Turns red ink white. Red hue wraps around 0 on OpenCV's 0..180 scale, so two bands (0..10
     * and 170..180) are masked with saturation and value of at least 50, and those pixels are
     * raised to 255.
     */
    public Mat cutRed(Mat originMat){

        double H_MIN_RANGE1 = 0, H_MAX_RANGE1 = 10;
        double H_MIN_RANGE2 = 170, H_MAX_RANGE2 = 180;
        double S_MIN_RANGE = 50, S_MAX_RANGE = 255;
        double V_MIN_RANGE = 50, V_MAX_RANGE = 255;
        Mat targetMat = new Mat();

        Imgproc.cvtColor(originMat,originMat,Imgproc.COLOR_BGRA2BGR);
        Mat originHsvMat = new Mat();
        Imgproc.cvtColor(originMat, originHsvMat, Imgproc.COLOR_RGB2HSV);

        //将红色部分分离出来
        Mat redMask1 = new Mat();
        Mat redMask2 = new Mat();
        Mat redMask = new Mat();
        Core.inRange(originHsvMat, new Scalar(H_MIN_RANGE1, S_MIN_RANGE, V_MIN_RANGE), new Scalar(H_MAX_RANGE1, S_MAX_RANGE, V_MAX_RANGE), redMask1);
        Core.inRange(originHsvMat, new Scalar(H_MIN_RANGE2, S_MIN_RANGE, V_MIN_RANGE), new Scalar(H_MAX_RANGE2, S_MAX_RANGE, V_MAX_RANGE), redMask2);
        // The two hue bands do not overlap, so XOR of their masks equals their union.
        Core.bitwise_xor(redMask1,redMask2,redMask);

        //生成替换用的纯色图片
        Mat redReplaceMat = new Mat(originHsvMat.size(), originHsvMat.type(), new Scalar(0, 0, 255));

        //把需要覆盖的地方进行替换
        redReplaceMat.copyTo(targetMat, redMask);
        //转换回RGB后与原图叠加
        Imgproc.cvtColor(targetMat,targetMat,Imgproc.COLOR_HSV2RGB);
        // Saturating addition makes masked pixels white and leaves the rest unchanged.
        Core.add(originMat,targetMat,targetMat);

        originHsvMat.release();redMask1.release();redMask2.release();redMask.release();redReplaceMat.release();

        return targetMat;
    }


    /**
     * Turns both red and blue ink white in one pass, with the same hue bands as cutRed and
     * cutBlue.
     */
    public Mat cutRedAndBlue(Mat originMat){
        double H_MIN_RANGE1 = 0, H_MAX_RANGE1 = 10;
        double H_MIN_RANGE2 = 170, H_MAX_RANGE2 = 180;
        double H_MIN_RANGE3 = 100, H_MAX_RANGE3 = 140;

        double S_MIN_RANGE = 50, S_MAX_RANGE = 255;
        double V_MIN_RANGE = 50, V_MAX_RANGE = 255;
        Mat targetMat = new Mat();
        Imgproc.cvtColor(originMat,originMat,Imgproc.COLOR_BGRA2BGR);
        Mat originHsvMat = new Mat();
        Imgproc.cvtColor(originMat, originHsvMat, Imgproc.COLOR_RGB2HSV);
        //将红色和蓝色部分分离出来

        Mat redMask1 = new Mat();
        Mat redMask2 = new Mat();
        Mat blueMask = new Mat();
        Mat redMask = new Mat();

        Core.inRange(originHsvMat, new Scalar(H_MIN_RANGE1, S_MIN_RANGE, V_MIN_RANGE), new Scalar(H_MAX_RANGE1, S_MAX_RANGE, V_MAX_RANGE), redMask1);
        Core.inRange(originHsvMat, new Scalar(H_MIN_RANGE2, S_MIN_RANGE, V_MIN_RANGE), new Scalar(H_MAX_RANGE2, S_MAX_RANGE, V_MAX_RANGE), redMask2);
        Core.inRange(originHsvMat, new Scalar(H_MIN_RANGE3, S_MIN_RANGE, V_MIN_RANGE), new Scalar(H_MAX_RANGE3, S_MAX_RANGE, V_MAX_RANGE), blueMask);

        Core.bitwise_xor(redMask1,redMask2,redMask);
        // The three bands are disjoint, so XOR here is the union of all three masks.
        Core.bitwise_xor(redMask,blueMask,redMask);

        //生成替换用的纯色图片
        Mat redReplaceMat = new Mat(originHsvMat.size(), originHsvMat.type(), new Scalar(0, 0, 255));
        //把需要覆盖的地方进行替换
        redReplaceMat.copyTo(targetMat, redMask);
        //转换回RGB后与原图叠加
        Imgproc.cvtColor(targetMat,targetMat,Imgproc.COLOR_HSV2RGB);
        // Masked pixels saturate to 255. Others keep their original values.
        Core.add(originMat,targetMat,targetMat);

        originHsvMat.release();redMask1.release();redMask2.release();blueMask.release();redMask.release();redReplaceMat.release();
        return targetMat;
    }


    /**
     * Reduces the background, applies the given gamma (1 leaves the image as it is), optionally
     * removes red or blue, then applies a Gaussian adaptive threshold with a 45-pixel block and
     * constant 9 + slideValue. The result is a black and white bitmap.
     */
    public Bitmap getBinaryBitmap(Bitmap bitmap, float gammaValue, boolean cutRed, boolean cutBlue, int slideValue) {
        Log.i(TAG, "gammaValue:"+gammaValue+"_cutRed:"+cutRed+"_cutBlue:"+cutBlue+"_slideValue:"+slideValue);
        Mat mat = bitmapToMat(bitmap);

        // Returns a new three-channel mat in which the background is pushed toward 255.
        Mat dstMat = reduceBackGroundAlgorithm(mat);

        Mat grayMat = new Mat();
        // gamma returns its input mat itself when g is 1, so gammaMat and dstMat can be the same
        // object.
        Mat gammaMat = gamma(dstMat, gammaValue);

        if (cutRed && !cutBlue) {//cutRed=true cutBlue=false
            gammaMat = cutRed(gammaMat);
        } else if (!cutRed && cutBlue) {//cutRed=false cutBlue=true
            gammaMat = cutBlue(gammaMat);
        } else if (cutRed && cutBlue) {//cutRed=true cutBlue=true
            gammaMat = cutRedAndBlue(gammaMat);
        }

        // The input is R,G,B from bitmapToMat, which matches RGB2GRAY.
        Imgproc.cvtColor(gammaMat, grayMat, Imgproc.COLOR_RGB2GRAY);
        Mat dst1Mat = new Mat();
        // The block is 45x45. Pixels brighter than the local mean minus (9 + slideValue) become
        // 255, so a larger slideValue keeps more of the page white.
        Imgproc.adaptiveThreshold(grayMat, dst1Mat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, 9.0D+slideValue);
        // A 1x1 rectangular structuring element.
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.erode(dst1Mat, dst1Mat, kernel);

        Bitmap bitmap3 = matToBitmap(dst1Mat);


        mat.release();dstMat.release();grayMat.release();gammaMat.release();
        dst1Mat.release();

        return bitmap3;
    }

    /**
     * 去除灰度底
     * @param bitmap
     * @param cutRed：是否去红色
     * @param cutBlue：是否去蓝色
     * @param slideValue
     * @return
     */
    public Bitmap getBinaryBitmap(Bitmap bitmap, boolean cutRed, boolean cutBlue, int slideValue) {
        // Same steps as the five-argument overload, but the gamma comes from a table on the mean
        // of the background-reduced image: brighter images get values below 1 (darkening) and
        // darker ones values above 1 (brightening).
        Mat mat = bitmapToMat(bitmap);
        Mat dstMat = reduceBackGroundAlgorithm(mat);

        Mat grayMat = new Mat();
        // val[0] is the mean of the first channel only.
        double mean = Core.mean(dstMat).val[0];
        float f = 1.0f;
        // Mean 205 selects 0.7, which maps 128 to about 95. Means from 240 to 249 and from 170 to
        // 179 keep 1, so no gamma is applied.
        if (mean >= 180) { // 图片过亮，则减弱亮度
            if (mean < 190) f = 0.9f;
            else if (mean < 200) f = 0.8f;
            else if (mean < 210) f = 0.7f;
            else if (mean < 220) f = 0.6f;
            else if (mean < 230) f = 0.5f;
            else if (mean < 240) f = 0.4f;
            else if (mean >= 250) f = 0.2f;
        } else {
            // Mean 125 selects 1.7, which maps 128 to about 170.
            if (mean < 120) f = 1.8f;
            else if (mean < 130) f = 1.7f;
            else if (mean < 140) f = 1.5f;
            else if (mean < 150) f = 1.4f;
            else if (mean < 160) f = 1.3f;
            else if (mean < 170) f = 1.2f;
        }

        // With f 1, gamma returns dstMat itself.
        Mat gammaMat = gamma(dstMat, f);

        if (cutRed && !cutBlue) {//cutRed=true cutBlue=false
            gammaMat = cutRed(gammaMat);
        } else if (!cutRed && cutBlue) {//cutRed=false cutBlue=true
            gammaMat = cutBlue(gammaMat);
        } else if (cutRed && cutBlue) {//cutRed=true cutBlue=true
            gammaMat = cutRedAndBlue(gammaMat);
        }

        // The gamma mat holds R,G,B data, so RGB2GRAY is the matching conversion.
        Imgproc.cvtColor(gammaMat, grayMat, Imgproc.COLOR_RGB2GRAY);
        Mat dst1Mat = new Mat();
        // Same threshold as above with C = 9 + slideValue. The default slide_value of 39 gives C = 48.
        Imgproc.adaptiveThreshold(grayMat, dst1Mat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45, 9.0D+slideValue);
        Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));
        Imgproc.erode(dst1Mat, dst1Mat, kernel);

        Bitmap bitmap3 = matToBitmap(dst1Mat);



        mat.release();dstMat.release();grayMat.release();gammaMat.release();
        dst1Mat.release();

        return bitmap3;
    }


    /**
     * 反光灰度底的去除
     * @param source
     * @return
     */
    public Mat reduceBackGroundAlgorithm(Mat source) {
        // Evens out uneven lighting by dividing each pixel by a smoothed estimate of its local
        // background. The result is a CV_8UC3 mat (or the input's channel count) in which plain
        // paper comes out near 255. A background pixel of 200 over a local mean of 200 gives
        // 200/200 = 1, which becomes 255. The input mat is only read, and the caller still owns
        // it.
        Mat destMat = new Mat();
        //先高斯模糊
        Imgproc.GaussianBlur(source, destMat, new Size(3,3), 0);
        //转成灰度图
        Mat mat1 = new Mat(); //定义灰度图mat1
        // RGBA2GRAY also accepts three-channel input. The gray copy is only used to find edges.
        Imgproc.cvtColor(destMat,mat1, Imgproc.COLOR_RGBA2GRAY);
        destMat.release();
        //锐化
        Mat sharpmat = new Mat();
        // 锐化卷积核
        Mat kernel = new Mat(3, 3, CvType.CV_32FC1, new Scalar(0));
        // The kernel has 5 in the centre and -1 above, below, left and right, so the weights sum
        // to 1 and flat areas keep their level while edges get stronger.
        kernel.put(0, 1, -1);
        kernel.put(1, 0, -1);
        kernel.put(1, 2, -1);
        kernel.put(2, 1, -1);
        kernel.put(1, 1, 5);
        // Depth -1 keeps the output at the input's 8-bit depth, which clamps overshoot to 0..255.
        Imgproc.filter2D(mat1, sharpmat, -1, kernel);
        mat1.release();
        kernel.release();

        //Canny算子找轮廓
        Mat edges = new Mat();
        // Canny with thresholds 85 and 255 marks strong edges, mostly text strokes, as 255.
        Imgproc.Canny(sharpmat, edges, 85, 255);
        sharpmat.release();
        Mat ele = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(3,3));
        Mat dilategate = new Mat();
        // Dilate, erode and dilate again close small gaps and widen the edges into a mask around
        // the text.
        Imgproc.dilate(edges, dilategate, ele, new Point(-1,-1),1);
        Imgproc.erode(dilategate, dilategate, ele, new Point(-1, -1), 1);
        Imgproc.dilate(dilategate, dilategate, ele, new Point(-1,-1),1);
        edges.release();ele.release();

        Mat blurMat = new Mat();
        Mat blurMat2 = new Mat();
        Mat source32 = new Mat();
        Mat blurMat2f = new Mat();
        Mat doMat = new Mat();
        Mat brightMat = new Mat();
        //均值模糊 及 结合原图对背光进行降低
        Imgproc.blur(source, blurMat, new Size(101, 101));
        // Away from text, the background estimate is a half-and-half mix of the 101x101 box blur
        // and the pixel itself. A dark pixel of 50 over a mean of 200 gives 50/125 = 0.4, which
        // becomes 102.
        Core.addWeighted(blurMat, 0.5, source, 0.5, 0, blurMat2);
        // On the text mask the pure blur is used instead, so a stroke pixel of 50 over 200 gives
        // 0.25, which becomes 64 and is darker than it would be without the mask.
        blurMat.copyTo(blurMat2, dilategate);
        dilategate.release();
        blurMat.release();
        //高斯模糊
        Imgproc.GaussianBlur(blurMat2, blurMat2, new Size(3, 3), 0);
        //转为32位
        blurMat2.convertTo(blurMat2f, CvType.CV_32FC3, 0.003921568859368563);
        blurMat2.release();
        // Both mats are scaled by the same factor, so their ratio below does not depend on it.
        source.convertTo(source32, CvType.CV_32FC3, 0.003921568859368563);
        //像素点间相除
        Core.divide(source32,blurMat2f,doMat);
        source32.release();
        blurMat2f.release();
        // Multiplying by 255 and converting to 8 bits saturates, so pixels brighter than their
        // background clamp at 255.
        doMat.convertTo(brightMat, CvType.CV_8UC3, 255.0D);
        doMat.release();
        // The caller owns the returned mat and must release it.
        return brightMat;
    }

    /**
     * Base64转换成Bitmap
     * @param base64String
     * @return
     */
    public static Bitmap base64ToBitmap(String base64String) {
        // Base64.DEFAULT accepts standard Base64 with line breaks.
        byte[] decodedBytes = Base64.decode(base64String, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        return decodedBitmap;
    }
    /**
     * Bitmap转换成Base64
     * @param bitmap
     * @return
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        // JPEG-encodes the bitmap at quality 100 and returns it as Base64 with DEFAULT flags, or
        // null for a null bitmap or a write error.
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                // JPEG has no alpha, so transparent areas do not survive the round trip.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                baos.flush();
                baos.close();
                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    // Closing a ByteArrayOutputStream has no effect, so closing it a second time
                    // here is harmless.
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Converts to gray, runs the ProcessPictures chain (blur, gamma, enhancement, equalisation
     * with 2.0, sharpening), and dithers the result into black and white with SierraDithering. Any
     * exception returns the input bitmap unchanged.
     */
    public Bitmap getDitherBitmapNew(Bitmap bitmap, float gammaValue) {
        // When disabled, the input comes back as it is.
        if(processingEnabled) {
            try {
                // 彩色转为灰度图
                Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap, mat);
                Mat sdst = new Mat();
                Imgproc.cvtColor(mat, sdst, Imgproc.COLOR_BGRA2GRAY);

                // The blur result is a new mat, and it is released below with the others.
                Mat blurMat = ProcessPictures.blurWithGauss(sdst);

                // -1 means the gamma is computed from the blurred image's brightness.
                Mat gammaTransformMat = ProcessPictures.gammaTransformation(blurMat, gammaValue == -1 ? ProcessPictures.getGammaForBrightness(blurMat) : gammaValue);
                Mat equalMat = ProcessPictures.equalizeHistogram(ProcessPictures.enhancedImage(gammaTransformMat, ProcessPictures.getEnhancedParam(gammaTransformMat)), 2.0);
                equalMat = ProcessPictures.sharpImage(equalMat);

                // SierraDithering converts and releases equalMat itself. The later release call
                // has nothing left to free.
                Bitmap fmap = SierraDithering(equalMat);
                mat.release(); blurMat.release(); equalMat.release();
                return fmap;
            } catch (Exception e) {
                return bitmap;
            }

        }
        return bitmap;
    }

    /**
     * Converts to gray, picks a gamma from the mean brightness with the same table as
     * getBinaryBitmap, and dithers with SierraDithering. Any exception is printed and returns the
     * input bitmap.
     */
    public Bitmap getDitherBitmap(Bitmap bitmap) {
        if(processingEnabled) {
            try {
                // 彩色转为灰度图
                Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap, mat);

                Mat sdst = new Mat();
                Imgproc.cvtColor(mat, sdst, Imgproc.COLOR_BGRA2GRAY);

                // 根据平均亮度选择gamma值
                Scalar s = Core.mean(sdst); double mean = s.val[0];
                // f starts at 1, which leaves the image unchanged for means 170..179 and 240..249.
                float f = 1;

                 // Bright images (mean 180 and above) get f below 1 and come out darker. Mean 185
                 // gives 0.9.
                 if (mean >= 180) {
                        if (mean < 190) f = 0.9f;
                        else if (mean < 200) f = 0.8f;
                        else if (mean < 210) f = 0.7f;
                        else if (mean < 220) f = 0.6f;
                        else if (mean < 230) f = 0.5f;
                        else if (mean < 240) f = 0.4f;
                        else if (mean >= 250) f = 0.2f;
                 }
                 else {
                        if (mean < 120) f = 1.8f;
                        else if (mean < 130) f = 1.7f;
                        else if (mean < 140) f = 1.5f;
                        else if (mean < 150) f = 1.4f;
                        else if (mean < 160) f = 1.3f;
                        else if (mean < 170) f = 1.2f;
                 }


                // With f 1, gamma returns sdst itself. Release is safe to call on the same mat
                // more than once.
                Mat gammaMat = gamma(sdst, f);

                // SierraDithering converts gammaMat in place and releases it.
                Bitmap fmap = SierraDithering(gammaMat);
                mat.release(); sdst.release(); gammaMat.release();
                return fmap;
            } catch (Exception e) {
                e.printStackTrace();
                return  bitmap;
            }
        }
        return bitmap;
    }
    // gamma变换: (img/255)^(1/g) * 255
    public Mat gamma(Mat img, float g) {
        // g 1 returns the input mat itself instead of a copy. Callers that release the result also
        // release the input.
        if(processingEnabled && g != 1) {
            // The full type is kept so the output returns to the input's depth and channel count.
            int depth = img.type();
            Mat gMat = new Mat();
            double rValue =  1.0 / 255;
            // Values are scaled to 0..1 in 64-bit floats so pow works on fractions.
            img.convertTo(gMat, CvType.CV_64F, rValue, 0);

            // The exponent is 1/g. g 0.5 gives exponent 2, mapping 128 to about 64, while g 2
            // gives 0.5, mapping 128 to about 181.
            Core.pow(gMat, 1.0f / g, gMat);
            Mat destMat = new Mat();
            double k = 255.0;
            // Scales back by 255. Converting to 8-bit depth rounds and clamps to 0..255.
            gMat.convertTo(destMat, depth, k, 0);
            gMat.release();
            return destMat;
        }
        // Disabled processing also returns the input unchanged.
        return img;
    }

    /**
     * Dithers a one-channel 8-bit mat into opaque black and white ARGB pixels. Pixels above 127
     * become white and the rest black, with the quantisation error spread to later pixels in
     * 32nds. The input mat is converted in place and released, so the caller must not use it
     * afterwards.
     */
    public Bitmap SierraDithering(Mat image) {
        int i = image.cols();
        int j = image.rows();
        // When disabled, the mat is copied to a bitmap unchanged and not released.
        if(!processingEnabled) {
            Bitmap bitmap = Bitmap.createBitmap(i, j, Bitmap.Config.RGB_565);
            Utils.matToBitmap(image, bitmap);
            return bitmap;
        }
        // 32-bit ints leave room for values pushed below 0 or above 255 by the error added from
        // neighbours.
        image.convertTo(image, CvType.CV_32S);
        Log.i(TAG, "SierraDithering paramMat channels " + image.channels() + "type:" + image.type());
        Log.i(TAG, "j=" + j +", i=" + i);
        int[] temp_image = new int[j * i];

        // Copies all pixels row-major into the array, which is sized for one channel only.
        image.get(0,0,temp_image);
        // The input mat is released here, inside the method, even though the caller created it.
        image.release();

        // Row-major scan. All error targets lie to the right or below, so pixels already turned
        // into colours are never changed again.
        for(int y = 0; y < j; y++) {
            for(int x = 0; x < i; x++) {
                int q = y * i + x; // 计算出当前点位置
                int oldpixel = temp_image[q];
                int newpixel = 0;
                // The comparison uses the value after earlier error was added, so it can be
                // outside 0..255.
                if(oldpixel > 127) {
                    newpixel = 255;
                    // -1 is the same int as Color.WHITE, an opaque white ARGB pixel, so the array
                    // can go straight to setPixels.
                    temp_image[q] = -1;
                } else {
                    newpixel = 0;
                    // The same int as Color.BLACK, an opaque black ARGB pixel.
                    temp_image[q] = -16777216;
                }
                // Example: an accumulated value of 100 becomes black with an error of 100. The
                // right neighbour gains 5*100/32 = 15 and the one after it 3*100/32 = 9, with
                // integer division.
                int quant_error = oldpixel - newpixel;
                // These branches only drop neighbours past the image edge. In the interior the
                // weights 5+3+5+4+2+4+2+3+2+2 sum to 32, so the whole error is passed on.
                if (x > 1) {
                    if(x < i - 2) {
                        if (y < j - 2) {
                            temp_image[q + 1] += 5 * quant_error / 32;
                            temp_image[q + 2] += 3 * quant_error / 32;

                            // 下一行
                            temp_image[q + i] += 5 * quant_error / 32;
                            temp_image[q + i + 1] += 4 * quant_error / 32;
                            temp_image[q + i + 2] += 2 * quant_error / 32;

                            temp_image[q + i - 1] += 4 * quant_error / 32;
                            temp_image[q + i - 2] += 2 * quant_error / 32;

                            // 下两行
                            temp_image[q + i * 2] += 3 * quant_error / 32;
                            temp_image[q + i * 2 + 1] += 2 * quant_error / 32;
                            temp_image[q + i * 2 - 1] += 2 * quant_error / 32;
                        } else if (y < j - 1) {
                            temp_image[q + 1] += 5 * quant_error / 32;
                            temp_image[q + 2] += 3 * quant_error / 32;

                            temp_image[q + i] += 5 * quant_error / 32;
                            temp_image[q + i + 1] += 4 * quant_error / 32;
                            temp_image[q + i + 2] += 2 * quant_error / 32;

                            temp_image[q + i - 1] += 4 * quant_error / 32;
                            temp_image[q + i - 2] += 2 * quant_error / 32;
                        } else {
                            temp_image[q + 1] += 5 * quant_error / 32;
                            temp_image[q + 2] += 3 * quant_error / 32;
                        }
                    } else if (x < i - 1) {
                        if (y < j - 2) {
                            temp_image[q + 1] += 5 * quant_error / 32;

                            temp_image[q + i] += 5 * quant_error / 32;
                            temp_image[q + i + 1] += 4 * quant_error / 32;

                            temp_image[q + i - 1] += 4 * quant_error / 32;
                            temp_image[q + i - 2] += 2 * quant_error / 32;

                            temp_image[q + i * 2] += 3 * quant_error / 32;
                            temp_image[q + i * 2 + 1] += 2 * quant_error / 32;
                            temp_image[q + i * 2 - 1] += 2 * quant_error / 32;
                        } else if (y < j - 1) {
                            temp_image[q + 1] += 5 * quant_error / 32;

                            temp_image[q + i] += 5 * quant_error / 32;
                            temp_image[q + i + 1] += 4 * quant_error / 32;

                            temp_image[q + i - 1] += 4 * quant_error / 32;
                            temp_image[q + i - 2] += 2 * quant_error / 32;
                        } else {
                            temp_image[q + 1] += 5 * quant_error / 32;
                        }
                    } else {
                        // 最右一列
                        if (y < j - 2) {
                            temp_image[q + i] += 5 * quant_error / 32;
                            temp_image[q + i - 1] += 4 * quant_error / 32;
                            temp_image[q + i - 2] += 2 * quant_error / 32;

                            temp_image[q + i * 2] += 3 * quant_error / 32;
                            temp_image[q + i * 2 - 1] += 2 * quant_error / 32;
                        } else if (y < j - 1) {
                            temp_image[q + i] += 5 * quant_error / 32;
                            temp_image[q + i - 1] += 4 * quant_error / 32;
                            temp_image[q + i - 2] += 2 * quant_error / 32;
                        }
                    }
                } else if(x > 0) {
                    if (y < j - 2) {
                        temp_image[q + 1] += 5 * quant_error / 32;
                        temp_image[q + 2] += 3 * quant_error / 32;

                        temp_image[q + i] += 5 * quant_error / 32;
                        temp_image[q + i + 1] += 4 * quant_error / 32;
                        temp_image[q + i + 2] += 2 * quant_error / 32;

                        temp_image[q + i - 1] += 4 * quant_error / 32;

                        temp_image[q + i * 2] += 3 * quant_error / 32;
                        temp_image[q + i * 2 + 1] += 2 * quant_error / 32;
                        temp_image[q + i * 2 - 1] += 2 * quant_error / 32;
                    } else if (y < j - 1) {
                        temp_image[q + 1] += 5 * quant_error / 32;
                        temp_image[q + 2] += 3 * quant_error / 32;

                        temp_image[q + i] += 5 * quant_error / 32;
                        temp_image[q + i + 1] += 4 * quant_error / 32;
                        temp_image[q + i + 2] += 2 * quant_error / 32;

                        temp_image[q + i - 1] += 4 * quant_error / 32;
                    } else {
                        temp_image[q + 1] += 5 * quant_error / 32;
                        temp_image[q + 2] += 3 * quant_error / 32;
                    }

                } else {
                    // Column 0: no left-hand neighbours receive error.
                    if (y < j - 2) {
                        temp_image[q + 1] += 5 * quant_error / 32;
                        temp_image[q + 2] += 3 * quant_error / 32;

                        temp_image[q + i] += 5 * quant_error / 32;
                        temp_image[q + i + 1] += 4 * quant_error / 32;
                        temp_image[q + i + 2] += 2 * quant_error / 32;

                        temp_image[q + i * 2] += 3 * quant_error / 32;
                        temp_image[q + i * 2 + 1] += 2 * quant_error / 32;
                    } else if (y < j - 1) {
                        temp_image[q + 1] += 5 * quant_error / 32;
                        temp_image[q + 2] += 3 * quant_error / 32;

                        temp_image[q + i] += 5 * quant_error / 32;
                        temp_image[q + i + 1] += 4 * quant_error / 32;
                        temp_image[q + i + 2] += 2 * quant_error / 32;

                    } else {
                        temp_image[q + 1] += 5 * quant_error / 32;
                        temp_image[q + 2] += 3 * quant_error / 32;
                    }
                }
            }
        }
        // ARGB_8888, because the array holds full ARGB ints.
        Bitmap bitmap = Bitmap.createBitmap(i, j, Bitmap.Config.ARGB_8888);
        // The row stride is the image width, because the array is packed without gaps.
        bitmap.setPixels(temp_image, 0, i,0,0, i, j);
        return bitmap;
    }

    /**
     * Runs the ProcessPictures enhancement chain, reduces the background, and applies a Gaussian
     * adaptive threshold with a 45-pixel block and constant 9. A null, recycled or failing input
     * comes back unchanged.
     */
    public Bitmap adaptiveThresholdNew(Bitmap bitmap, float gammaValue){

        // A null or recycled bitmap skips all processing and is returned as it is.
        if(processingEnabled && (bitmap !=  null && !bitmap.isRecycled())) {

            try {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                // Utils.bitmapToMat reallocates the mat to the bitmap's size as four-channel RGBA,
                // so the constructor arguments do not decide the final shape.
                Mat destMat = new Mat(w, h, CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap, destMat);
                Imgproc.cvtColor(destMat, destMat, Imgproc.COLOR_BGRA2GRAY);

                // The blur result is a new mat, and it is released at the end.
                Mat blurred = ProcessPictures.blurWithGauss(destMat);

                // -1 means automatic gamma from the blurred image.
                if(gammaValue == -1){
                    gammaValue = ProcessPictures.getGammaForBrightness(blurred);
                }
                Log.i(TAG, "adaptiveThresholdNew: f=" + gammaValue);

                // The gamma is applied to the blurred image, not the raw gray one.
                Mat gammaTransformMat = ProcessPictures.gammaTransformation(blurred, gammaValue);


                Mat equalMat = ProcessPictures.equalizeHistogram(ProcessPictures.enhancedImage(gammaTransformMat, ProcessPictures.getEnhancedParam(gammaTransformMat)), 2.0);
                equalMat = ProcessPictures.sharpImage(equalMat);
                Log.i(TAG, "adaptiveThresholdNew: 进行了预处理");

                // GRAY2BGRA gives reduceBackGroundAlgorithm the multi-channel input it converts.
                // BGRA2GRAY below brings the result back to gray.
                Imgproc.cvtColor(equalMat, equalMat, Imgproc.COLOR_GRAY2BGRA);

                // 背景分离
                Mat dstMat = reduceBackGroundAlgorithm(equalMat);
                Imgproc.cvtColor(dstMat, dstMat, Imgproc.COLOR_BGRA2GRAY);


                Mat resultMat = new Mat();
                int c = 9; // 从加权平均值中扣除的常量
                // A pixel turns white when it is brighter than its Gaussian-weighted 45x45
                // neighbourhood mean minus 9, and black otherwise.
                Imgproc.adaptiveThreshold(dstMat, resultMat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, 45,  c);

                // 形态学操作, 腐蚀
                Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));

                // A 1x1 rectangular structuring element.
                Imgproc.erode(resultMat, resultMat, kernel);

                Bitmap bitmap1 = null;
                // The thresholded mat has one channel, so the ARGB_8888 branch is the one taken.
                if(resultMat.channels() == 3) bitmap1 = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
                else bitmap1 = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);

                Utils.matToBitmap(resultMat, bitmap1);

                blurred.release();
                dstMat.release();
                equalMat.release();
                resultMat.release();
                return bitmap1;
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the caller gets the unprocessed bitmap back, not a binarised one.
                return bitmap;
            }

        }
        System.out.println("fail to deal with bitmap.");
        return bitmap;
    }

    /**
     * Reduces the background and thresholds adaptively, with a block size and constant that grow
     * with the image width. A null, recycled or failing input comes back unchanged.
     */
    public Bitmap adaptiveThreshold(Bitmap bitmap){
        if(processingEnabled && (bitmap !=  null && !bitmap.isRecycled())) {
            try {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();

                Mat destMat = new Mat(w, h, CvType.CV_8UC3);
                Utils.bitmapToMat(bitmap, destMat);
                // Drops alpha so reduceBackGroundAlgorithm works on three channels.
                Imgproc.cvtColor(destMat, destMat, Imgproc.COLOR_BGRA2BGR);

                // Background pixels come out near 255, so the threshold below separates ink from
                // paper.
                Mat dstMat = reduceBackGroundAlgorithm(destMat);
                Mat grayMat = new Mat();
                // One gray channel, as adaptiveThreshold requires.
                Imgproc.cvtColor(dstMat, grayMat, Imgproc.COLOR_BGR2GRAY);


                Mat resultMat = new Mat();
                int c = 7; // 从加权平均值中扣除的常量
                // 邻域大小随宽度变化, 且须为奇数
                int val = (int) (w / 20.0);
                // The block is w/20, made odd and at least 15. Width 384 gives 19, width 1080
                // gives 55 and width 200 gives 15.
                val = Math.max(15, val % 2 == 0 ?  val + 1 : val);

                // Wide images, above 1200 pixels, use 12 and need a stronger darkness difference
                // before a pixel turns black.
                c = w > 1200 ? 12 : 7;

                // A pixel becomes 255 when it is brighter than its Gaussian-weighted neighbourhood
                // mean minus c.
                Imgproc.adaptiveThreshold(grayMat, resultMat, 255, Imgproc.ADAPTIVE_THRESH_GAUSSIAN_C, Imgproc.THRESH_BINARY, val,   c);

                // 形态学操作, 腐蚀
                Mat kernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(1, 1));

                // A 1x1 rectangular structuring element.
                Imgproc.erode(resultMat, resultMat, kernel);

                Bitmap bitmap1 = null;
                // The thresholded mat has one channel, so ARGB_8888 is used.
                if(resultMat.channels() == 3) bitmap1 = Bitmap.createBitmap(w,h, Bitmap.Config.RGB_565);
                else bitmap1 = Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);

                Utils.matToBitmap(resultMat, bitmap1);

                destMat.release();dstMat.release();grayMat.release();resultMat.release();
                return bitmap1;
            } catch (Exception e) {
                e.printStackTrace();
                return bitmap;
            }

        }
        System.out.println("fail to deal with bitmap.");
        return bitmap;
    }

    /**
     * Global threshold on the whole image. See threshold(Mat). When disabled it returns the input.
     */
    public Bitmap threshold(Bitmap bitmap) {
        if(!processingEnabled) return bitmap;
        // The temporary mat from bitmapToMat is released inside threshold(Mat).
        return threshold(bitmapToMat(bitmap));
    }

    //固定阈值二值化
    private Bitmap fixedThreshBinary(Bitmap bitmap, int thresh, float gammaValue){
        // Utils.bitmapToMat reallocates this mat as four-channel RGBA at the bitmap's size.
        Mat mat = new Mat(bitmap.getHeight(), bitmap.getWidth(), CvType.CV_8UC3);
        Utils.bitmapToMat(bitmap, mat);

        Mat grayMat = new Mat();
        // One gray channel for the blur, gamma and threshold below.
        Imgproc.cvtColor(mat, grayMat, Imgproc.COLOR_BGRA2GRAY);

        // Blurring first smooths noise before the gamma is estimated.
        Mat blurMat = ProcessPictures.blurWithGauss(grayMat);
        if(gammaValue == -1){
            gammaValue = ProcessPictures.getGammaForBrightness(blurMat);
        }
        Log.i(TAG, "fixedThreshBinary: f:" + gammaValue);
        Mat gammaTransformMat = ProcessPictures.gammaTransformation(blurMat, gammaValue);

        // Enhancement and equalisation run without the sharpening step that the dither and
        // adaptive paths use.
        Mat equalMat = ProcessPictures.equalizeHistogram(ProcessPictures.enhancedImage(gammaTransformMat, ProcessPictures.getEnhancedParam(gammaTransformMat)), 2.0);

        Mat destMat = new Mat();

        // THRESH_BINARY turns only pixels strictly above thresh white. With 127, a pixel of 128
        // becomes 255 and a pixel of 127 becomes 0.
        Imgproc.threshold(equalMat, destMat, thresh, 255, Imgproc.THRESH_BINARY);

        Bitmap bitmap1 = null;
        // mat has four channels, so the bitmap is ARGB_8888. Its size matches destMat because
        // every step kept the size.
        if(mat.channels() == 3) bitmap1 = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.RGB_565);
        else bitmap1 = Bitmap.createBitmap(mat.cols(), mat.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destMat, bitmap1);
        Log.i(TAG, "fixedThreshBinary: 111");
        mat.release();blurMat.release();equalMat.release();destMat.release();
        // The input bitmap is recycled here, so callers must use only the returned bitmap.
        bitmap.recycle();
        return bitmap1;
    }

    /**
     * Converts the image to gray and applies a plain fixed threshold without enhancement. The
     * input bitmap is recycled, and null is returned when processing is disabled.
     */
    private Bitmap fixedThreshBinary1(Bitmap bitmap, int thresh){
        // Returns null, not the input, when disabled.
        if(!processingEnabled) return null;

        Mat src = bitmapToMat(bitmap);
        Mat graySrc = new Mat();
        Imgproc.cvtColor(src, graySrc, Imgproc.COLOR_BGR2GRAY);

        Mat destSrc = new Mat();

        Imgproc.threshold(graySrc, destSrc, thresh, 255, Imgproc.THRESH_BINARY);

        Bitmap bitmap1 = null;
        if(destSrc.channels() == 3) bitmap1 = Bitmap.createBitmap(destSrc.cols(), destSrc.rows(), Bitmap.Config.RGB_565);
        else bitmap1 = Bitmap.createBitmap(destSrc.cols(), destSrc.rows(), Bitmap.Config.ARGB_8888);
        Utils.matToBitmap(destSrc, bitmap1);
        Log.i(TAG, "fixedThreshBinary: 111");
        graySrc.release();
        destSrc.release();
        // The caller's bitmap is unusable after this call.
        bitmap.recycle();
        return bitmap1;
    }

    /**
     * Thresholds at mean minus standard deviation plus 15, capped at 240, or at the mean alone
     * when mean minus standard deviation is not positive. A mean of 180 with a standard deviation
     * of 40 gives 155. A mean of 30 with 50 gives 30. The input mat is released here.
     */
    public Bitmap threshold(Mat originMat) {
        Log.i(TAG, "threshold Mat");
        // Returns null when disabled, unlike most helpers, which return their input.
        if(!processingEnabled) return null;
        Mat destMat = new Mat();
        Imgproc.cvtColor(originMat, destMat, Imgproc.COLOR_BGR2GRAY);

        MatOfDouble destMeanMat = new MatOfDouble();
        MatOfDouble destStdMat = new MatOfDouble();
        // Both outputs are 1x1 for a one-channel input. The value is read at (0, 0) below.
        Core.meanStdDev(destMat, destMeanMat, destStdMat);

        // 求均值、标准差, 以 均值-标准差+15 作为阈值
        double d1 = destMeanMat.get(0,0)[0];
        // The mean minus one standard deviation.
        double d2 = d1 - destStdMat.get(0,0)[0];
        Log.i(TAG, "d1:" + d1 + ";d2:" + d2);
        // Only a positive d2 changes the threshold. Otherwise d1 keeps the mean.
        if(d2 > 0) d1  =d2 + 15;
        Log.i(TAG, "d1:" + d1 + ";d2:" + d2);

        // The cap keeps very bright images from becoming entirely black.
        d1 = Math.min(d1, 240);
        Bitmap bitmap;
        // Only a mean of exactly 0 leads here. The original image is returned unthresholded.
        if(d1 == 0) {
            if(originMat.channels() == 3) bitmap = Bitmap.createBitmap(originMat.cols(), originMat.rows(), Bitmap.Config.RGB_565);
            else bitmap = Bitmap.createBitmap(originMat.cols(), originMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(originMat, bitmap);
        } else {
            Mat resMat = new Mat();
            Imgproc.threshold(destMat, resMat, d1, 255, Imgproc.THRESH_BINARY);
            if(resMat.channels() == 3) bitmap = Bitmap.createBitmap(resMat.cols(), resMat.rows(), Bitmap.Config.RGB_565);
            else bitmap = Bitmap.createBitmap(resMat.cols(), resMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(resMat, bitmap);
            resMat.release();
        }

        destMeanMat.release();
        destStdMat.release();
        destMat.release();
        // The caller's mat is released here, so it must not be used after the call.
        originMat.release();
        return bitmap;
    }

    /**
     * Converts a bitmap into a three-channel 8-bit mat in R,G,B order for the OpenCV helpers. The
     * caller must release it.
     */
    public Mat bitmapToMat(Bitmap bitmap) {
        // Returns an empty mat when disabled, which every OpenCV call below would reject.
        if(!processingEnabled) return new Mat();

        Mat dst = new Mat();
        // false keeps the pixel values exactly as stored, without undoing premultiplied alpha.
        Utils.bitmapToMat(bitmap, dst, false);
        Log.i(TAG, "bitmapToMat: channels:" + dst.channels() + " , type:" + dst.type() + ", bitmap:" + bitmap.getConfig());
        // Utils.bitmapToMat yields RGBA. RGBA2RGB drops alpha without reordering, so the result
        // is 3-channel in R,G,B order.
        Imgproc.cvtColor(dst, dst, Imgproc.COLOR_RGBA2RGB);

        Log.i(TAG, "bitmapToMat: channels:" + dst.channels() + " , type:" + dst.type());
        return dst;
    }

    /**
     * The module keeps no native mats or bitmaps between calls, so there is nothing to free on
     * destroy.
     */
    @Override
    public void destroy() {

    }

    /**
     *
     * 将0-255灰度值映射到16个等级之一。
     *
     * @param v
     * @return
     */
    public int grayValueFor16(int v ){
        // Maps a gray value to the upper end of its bucket. 100 gives 112, values up to 16
        // (including negatives) give 16, and values above 246 give 255.
        if(v <= 16) return 16;
        if(v > 16 && v <= 32) return 32;
        if(v > 32 && v <= 48) return 48;
        if(v > 48 && v <= 64) return 64;
        if(v > 64 && v <= 80) return 80;
        if(v > 80 && v <= 96) return 96;
        if(v > 96 && v <= 112) return 112;
        if(v > 112 && v <= 128) return 128;
        if(v > 128 && v <= 144) return 144;
        if(v > 144 && v <= 160) return 160;
        if(v > 160 && v <= 176) return 176;
        if(v > 176 && v <= 182) return 182;
        if(v> 182 && v <= 198) return 198;
        if(v > 198 && v <= 214) return 214;
        if(v > 214 && v <= 230) return 230;
        if(v > 230 && v <= 246) return 246;
        if(v > 246) return 255;
        return 0;
    }
}
