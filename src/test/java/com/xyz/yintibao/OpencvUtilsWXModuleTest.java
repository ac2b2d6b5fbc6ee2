/*
 * Runs the Weex OpenCV module end to end under Robolectric. setUp draws two PNGs into the app
 * cache directory. Each test calls one module method with a JSON parameter object and a recording
 * callback, then reads the last payload or the image file it names. Image tests check sizes,
 * placements and the share of mid-tone pixels rather than exact pixels, because outputs are
 * thresholded or dithered. Hex tests compare printer command strings built from the half-black
 * strip, where each 384-pixel row packs into 24 set bytes followed by 24 clear bytes, which keeps
 * the expected strings readable.
 */
package com.xyz.yintibao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.xyz.yintibao.tools.ConvertUtils;

import org.anarres.lzo.LzoAlgorithm;
import org.anarres.lzo.LzoLibrary;
import org.anarres.lzo.lzo_uintp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.zip.Inflater;

import standin.JsRecorder;

@RunWith(RobolectricTestRunner.class)
public class OpencvUtilsWXModuleTest {
    /**
     * Built fresh in setUp, so no state carries between tests.
     */
    private OpencvUtilsWXModule module;
    /** 200x120 colour page: gray ramp on the left; black bar, red and blue blocks on white. */
    private String photo;
    /** 384x50 PNG: left half black, right half white. */
    private String halves;

    @Before
    public void setUp() {
        module = new OpencvUtilsWXModule();
        // The page instance is attached before initOpenCV runs. Its context is the Robolectric
        // application, whose display metrics later set the expected screen width.
        module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        // A null callback here lets initialisation run without recording anything.
        module.initOpenCV(null);
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        Mat page = new Mat(120, 200, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // Each of the first 100 columns gets gray x*255/99, so column 0 is 0, column 99 is 255 and
        // column 50 is about 129.
        for (int x = 0; x < 100; x++) {
            Imgproc.line(page, new Point(x, 0), new Point(x, 119), Scalar.all(x * 255 / 99.0));
        }
        // Filled (-1 thickness) black bar over x 110–189, y 10–21. darkShare and the pixel checks
        // later probe this region.
        Imgproc.rectangle(page, new Rect(110, 10, 80, 12), new Scalar(0, 0, 0), -1);
        // OpenCV scalars are BGR, so (0,0,230) is the red block at y 40–69 and (230,0,0) below it
        // is the blue block at y 80–109.
        Imgproc.rectangle(page, new Rect(110, 40, 80, 30), new Scalar(0, 0, 230), -1);
        Imgproc.rectangle(page, new Rect(110, 80, 80, 30), new Scalar(230, 0, 0), -1);
        photo = new File(dir, "photo.png").getPath();
        Imgcodecs.imwrite(photo, page);
        Mat split = new Mat(50, 384, CvType.CV_8UC3, new Scalar(255, 255, 255));
        // Only columns 0–191 turn black, leaving 192 white columns on the right of every row.
        Imgproc.rectangle(split, new Rect(0, 0, 192, 50), new Scalar(0, 0, 0), -1);
        halves = new File(dir, "halves.png").getPath();
        Imgcodecs.imwrite(halves, split);
    }

    /**
     * Adapts any module::method reference to one call and returns the last non-debug payload, or
     * null if the method answered nothing.
     */
    private static JSONObject call(BiConsumer<JSONObject, JSCallback> method, String json) {
        JsRecorder callback = new JsRecorder();
        method.accept(JSON.parseObject(json), callback);
        return callback.last();
    }

    private JSONObject hex(String json) {
        // Defaults for every hex test: raw mode, no scaling, offset or rotation, on the split
        // strip. putAll runs after them, so the JSON passed in overrides any default with the same
        // key.
        JSONObject params = JSON.parseObject("{print_mode:'raw',scale:1.0,left:0,top:0,rotate:0}");
        params.put("image_path", halves);
        params.putAll(JSON.parseObject(json));
        JsRecorder callback = new JsRecorder();
        module.hex(params, callback);
        // A failing encoder stops the test here instead of producing a null hex string later.
        assertEquals(0, callback.last().getIntValue("code"));
        return callback.last();
    }

    /**
     * Checks code 0 before reading. IMREAD_UNCHANGED keeps the file's channel count, which
     * midTones and pixel rely on.
     */
    private static Mat saved(JSONObject result, String key) {
        assertEquals(0, result.getIntValue("code"));
        return Imgcodecs.imread(result.getString(key), Imgcodecs.IMREAD_UNCHANGED);
    }

    /** Share of pixels that are neither near black nor near white (JPEG keeps edges soft). */
    private static double midTones(Mat image) {
        Mat gray = new Mat();
        // Single-channel images are used as they are. Three-channel ones go through the BGR
        // weights first.
        if (image.channels() == 3) Imgproc.cvtColor(image, gray, Imgproc.COLOR_BGR2GRAY);
        else gray = image;
        Mat mid = new Mat();
        // Values 64–191 inclusive count as mid. A share under 0.1 means fewer than one pixel in
        // ten is left between the two tones.
        Core.inRange(gray, new Scalar(64), new Scalar(191), mid);
        return Core.countNonZero(mid) / (double) gray.total();
    }

    private static double[] pixel(Mat image, int x, int y) {
        // Mat.get takes row then column, so the x,y order used by the tests is swapped here.
        return image.get(y, x);
    }

    private static String repeat(String s, int n) {
        return String.join("", java.util.Collections.nCopies(n, s));
    }

    @Test
    public void initOpenCVAnswersCode0() {
        // initOpenCV takes only the callback, so the lambda drops the parsed parameters.
        assertEquals(0, call((p, c) -> module.initOpenCV(c), "{}").getIntValue("code"));
    }

    @Test
    public void indexTurnsEachPrintModeIntoTwoTonesAtTheRotatedSize() {
        for (String mode : new String[]{"image", "text", "original", "label_text"}) {
            // deg 90 with width 60 and height 100 must yield exactly that size in every mode,
            // mostly in two tones.
            Mat out = saved(call(module::index, "{image_path:'" + photo + "',print_mode:'" + mode
                    + "',deg:90,width:60,height:100}"), "image");
            assertEquals(mode, 60, out.cols());
            assertEquals(mode, 100, out.rows());
            assertTrue(mode + " " + midTones(out), midTones(out) < 0.1);
        }
        // With textModelPrehandle and no target size, the output keeps the page's 200-pixel width.
        Mat prehandled = saved(call(module::index, "{image_path:'" + photo
                + "',print_mode:'text',textModelPrehandle:true}"), "image");
        assertEquals(200, prehandled.cols());
        assertTrue(midTones(prehandled) < 0.1);
    }

    @Test
    public void indexDownloadsAnHttpImageFirstAndAnswersCodeMinus1WhenItFails() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress when
        // building URLs.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] body = Files.readAllBytes(new File(photo).toPath());
        // The root context answers any other path with the photo's PNG bytes, so /photo.png
        // downloads the same page.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/gone", exchange -> {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/photo.png";
            // The downloaded image keeps its 200x120 size in image mode.
            Mat out = saved(call(module::index, "{image_path:'" + url + "',print_mode:'image'}"), "image");
            assertEquals(200, out.cols());
            assertEquals(120, out.rows());
            String gone = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.png";
            // A failed download must surface as code -1 rather than an exception.
            assertEquals(-1, call(module::index, "{image_path:'" + gone + "',print_mode:'image'}").getIntValue("code"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void grayFilterGivesAGrayCopy() {
        Mat out = saved(call(module::grayFilter, "{image_path:'" + photo + "'}"), "image");
        // (150,55) is inside the red block. All three channels must agree within 3, which is what
        // makes the copy gray.
        double[] red = pixel(out, 150, 55);
        assertEquals(red[0], red[2], 3);
        assertEquals(red[1], red[2], 3);
        // BT.601 weights give red 230 about 0.299*230 ≈ 68.8 and blue 230 about 0.114*230 ≈ 26.2,
        // each allowed 4 either way.
        assertEquals(0.299 * 230, red[0], 4);
        assertEquals(0.114 * 230, pixel(out, 150, 95)[0], 4);
        // The ramp must stay ordered: column 5 darker than column 95.
        assertTrue(pixel(out, 5, 60)[0] < pixel(out, 95, 60)[0]);
    }

    @Test
    public void v8sIndexRotatesResizesAndDithersToPng() {
        // deg 270 with a 96x160 target must give a .png file of exactly that size.
        JSONObject result = call(module::v8sIndex, "{image_path:'" + photo + "',deg:270,width:96,height:160}");
        assertTrue(result.getString("image").endsWith(".png"));
        Mat out = saved(result, "image");
        assertEquals(96, out.cols());
        assertEquals(160, out.rows());
        // A delta of 0 means no pixel at all may fall in 64–191, so the output is fully two-tone.
        assertEquals(0, midTones(out), 0);
    }

    @Test
    public void v8sPrintImageShrinksAndPlacesOnTheHeadWidth() {
        // The page is first fitted to the 384-pixel head (384x230), then halved to 192x115 and
        // placed at left 40, top 10.
        Mat out = saved(call(module::v8sPrintImage, "{image_path:'" + photo
                + "',scale:0.5,left:40,top:10,rotate:0,modified_px:384}"), "image");
        assertEquals(384, out.cols());
        // Integer steps: 120*384=46080, /200 → 230, /2 → 115, +10 → 125 rows.
        assertEquals(120 * 384 / 200 / 2 + 10, out.rows());
        // x 20 lies left of the placed image and x 300 right of its end at 232, so both must be
        // pure white.
        assertEquals(255, pixel(out, 20, 50)[0], 0);
        assertEquals(255, pixel(out, 300, 50)[0], 0);
        // Output (160,25) maps back to page (125,15.6), inside the black bar.
        assertEquals(0, pixel(out, 40 + 120, 10 + 15)[0], 0);
    }

    @Test
    public void mergeStacksTheImages() {
        // Paths go in as one comma-separated string, and the result file comes back under
        // save_path.
        Mat out = saved(call(module::merge, "{image_path:'" + photo + "," + halves + "'}"), "save_path");
        assertEquals(200, out.cols());
        // The 170 rows are the photo's 120 plus the strip's 50.
        assertEquals(170, out.rows());
        // (150,15) lies in the photo's black bar. (10,150) and (195,150) fall in the strip's black
        // and white sides.
        assertTrue(pixel(out, 150, 15)[0] < 40);
        assertTrue(pixel(out, 10, 150)[0] < 40);
        assertTrue(pixel(out, 195, 150)[0] > 215);
    }

    @Test
    public void ditherResizesAndDithers() {
        Mat out = saved(call(module::dither, "{image_path:'" + photo + "',width:100,height:60}"), "image");
        assertEquals(100, out.cols());
        assertEquals(60, out.rows());
        // The threshold is looser than elsewhere: up to 20% mid tones is accepted here.
        assertTrue(midTones(out) < 0.2);
    }

    @Test
    public void enhancePictureScalesToTheScreenWidthWithEitherThreshold() {
        // Expected width comes from the Robolectric display metrics, not a fixed number.
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        for (boolean adapter : new boolean[]{true, false}) {
            Mat out = saved(call(module::enhancePicture, "{image_path:'" + photo + "',is_adapter:" + adapter + "}"), "image");
            assertEquals(screen, out.cols());
            // Height keeps the 200:120 aspect, allowing 1 pixel for rounding.
            assertEquals(120 * screen / 200, out.rows(), 1);
            assertTrue(midTones(out) < 0.1);
        }
    }

    /** Share of dark pixels in a region of the 200x120 page, scaled to the output's width. */
    private static double darkShare(Mat image, int x, int y, int w, int h) {
        // k maps page coordinates to the output's width and is reused for y, which assumes the
        // height was scaled by the same factor. For a 400-wide output, k=2 and the bar becomes
        // (220,20,160,24).
        double k = image.cols() / 200.0;
        Mat region = image.submat(new Rect((int) (x * k), (int) (y * k), (int) (w * k), (int) (h * k)));
        Mat dark = new Mat();
        // On a grayscale image, values 0–127 count as dark.
        Core.inRange(region, Scalar.all(0), Scalar.all(127), dark);
        return Core.countNonZero(dark) / (double) region.total();
    }

    @Test
    public void enhanceTextRemovesRedAndBlueInkAndKeepsBlack() {
        // Read directly as grayscale without saved(), so the payload code is not checked here.
        Mat out = Imgcodecs.imread(call(module::enhanceText, "{image_path:'" + photo
                + "',cut_red:true,cut_blue:true}").getString("image"), Imgcodecs.IMREAD_GRAYSCALE);
        // The black bar must stay mostly dark while both coloured blocks come out nearly white.
        assertTrue(darkShare(out, 110, 10, 80, 12) > 0.5);
        assertTrue(darkShare(out, 110, 40, 80, 30) < 0.1);
        assertTrue(darkShare(out, 110, 80, 80, 30) < 0.1);
        // With only cut_red, the red block must vanish while the blue block keeps more than 10%
        // dark pixels.
        Mat redOnly = Imgcodecs.imread(call(module::enhanceText, "{image_path:'" + photo
                + "',cut_red:true}").getString("image"), Imgcodecs.IMREAD_GRAYSCALE);
        assertTrue(darkShare(redOnly, 110, 40, 80, 30) < 0.1);
        assertTrue(darkShare(redOnly, 110, 80, 80, 30) > 0.1);
    }

    @Test
    public void enhanceTextV2RemovesBlueInkThroughThePipeline() {
        int screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels;
        Mat out = Imgcodecs.imread(call(module::enhanceTextV2, "{image_path:'" + photo
                + "',cut_blue:true}").getString("image"), Imgcodecs.IMREAD_GRAYSCALE);
        // The output is screen-wide, which darkShare's scaling factor accounts for.
        assertEquals(screen, out.cols());
        assertTrue(darkShare(out, 110, 10, 80, 12) > 0.5);
        assertTrue(darkShare(out, 110, 80, 80, 30) < 0.1);
    }

    @Test
    public void rotateTurnsTheImageAndKeepsItsColours() {
        // need_convert_color false keeps BGR, so the red channel can be checked after turning.
        Mat out = saved(call(module::rotate, "{image_path:'" + photo + "',rotate_deg:90,need_convert_color:false}"), "image");
        assertEquals(120, out.cols());
        assertEquals(200, out.rows());
        // A clockwise quarter turn sends (x,y) to (119−y, x), so the red block's (150,55) lands at
        // (64,150).
        double[] red = pixel(out, 119 - 55, 150);
        assertTrue(Arrays.toString(red), red[2] > 180 && red[0] < 60);
    }

    @Test
    public void handleImageWithoutModelPlacesTheImageOnAWhiteBackground() {
        // The 100x20 image sits at left 50, top 5 on a 384-wide white canvas, with 7 rows below
        // it.
        Mat out = saved(call(module::handleImageWithoutModel, "{image_path:'" + halves
                + "',bg_width:384,dst_width:100,dst_height:20,top:5,left:50,bottom:7}"), "image");
        assertEquals(384, out.cols());
        // Height is 5+20+7 = 32.
        assertEquals(32, out.rows());
        // (60,15) is inside the placed image's black side. (60,2) is in the top margin and (20,15)
        // in the left margin, both white.
        assertTrue(pixel(out, 60, 15)[0] < 40);
        assertTrue(pixel(out, 60, 2)[0] > 215);
        assertTrue(pixel(out, 20, 15)[0] > 215);
    }

    @Test
    public void handleImageScalesToTheModelWidthAndCentres() {
        // Model case does not matter ('V5G'). The 384x50 strip scaled by 0.5 becomes 192x25, plus
        // 4+6 rows of margin.
        Mat out = saved(call(module::handleImage, "{image_path:'" + halves
                + "',model:'V5G',print_mode:'image',scale:0.5,top:4,bottom:6,needDither:true}"), "image");
        assertEquals(384, out.cols());
        assertEquals(25 + 10, out.rows());
        // Centring gives x offset (384−192)/2 = 96, so black covers 96–191 and x 50 stays white.
        assertTrue(pixel(out, 96 + 10, 15)[0] < 40);
        assertTrue(pixel(out, 50, 15)[0] > 215);
        // The pro model widens the canvas to 576.
        assertEquals(576, saved(call(module::handleImage, "{image_path:'" + halves + "',model:'v5gpro'}"), "image").cols());
    }

    @Test
    public void hexFramesTheFixedWidthEncoders() {
        // One strip row as packed dots: a set bit is a black pixel, so 192 black then 192 white
        // pixels give 24 FF bytes and 24 00 bytes.
        String row = repeat("ff", 24) + repeat("00", 24);
        // Only the 16-character header and the first row are compared. v10 rows are 216 bytes, so
        // 168 zero bytes pad each one.
        assertEquals("1D823000D8003200" + row + repeat("00", 216 - 48),
                hex("{model:'v10',modified_px:384}").getString("hex").substring(0, 16 + 432));
        // v8 rows are 104 bytes, leaving 56 bytes of padding.
        assertEquals("1D82300068003200" + row + repeat("00", 104 - 48),
                hex("{model:'v8',modified_px:384}").getString("hex").substring(0, 16 + 208));
        // 16 header characters plus 50 rows of 320 hex characters (160 bytes each).
        assertEquals(16 + 50 * 320, hex("{model:'v8pro',modified_px:384}").getString("hex").length());
        // v7s rows carry the 48 image bytes with no padding.
        assertEquals("1D76300030003200" + row, hex("{model:'v7s',modified_px:384}").getString("hex").substring(0, 16 + 96));
        JSONObject bands = hex("{model:'v5'}");
        String band = bands.getString("hex");
        // Three bands of 384 columns at 6 hex characters each, framed by 10 characters before and
        // 8 after, plus 6 at the very end.
        assertEquals(3 * (10 + 384 * 6 + 8) + 6, band.length());
        assertTrue(band.startsWith("1B2A218001ffffff"));
        assertTrue(band.endsWith("1B33000A1B6404"));
    }

    @Test
    public void hexBuildsTheV5gDotJob() {
        // The whole v5g job is compared: fixed head commands, 50 row packets each closed by a
        // check byte and FF, then the feed and end commands.
        String job = hex("{model:'v5g'}").getString("hex");
        String head = "5178A40001003399FF" + "5178A6000B00AA551738445F5F5F44382CA1FF" + "5178AF000200E02E89FF"
                + "5178BE0001000000FF" + "5178BD0001005" + "0B7FF";
        String row = "5178A2003000" + repeat("FF", 24) + repeat("00", 24) + "BBFF";
        String tail = "5178BD00010050B7FF" + repeat("5178A10002003000F9FF", 2)
                + "5178A6000B00AA5517000000000000001711FF" + "5178A30001000000FF";
        assertEquals(head + repeat(row, 50) + tail, job);
        String fitted = hex("{model:'v5gpro'}").getString("hex");
        // Split count minus one counts row packets. The tail follows the last one, so no trailing
        // empty piece is dropped.
        assertEquals(50, fitted.split("5178A2003000").length - 1);
        assertEquals(head.length() + 50 * row.length() + tail.length(), fitted.length());
    }

    @Test
    public void hexWrapsGrayPrintsForV5g() {
        String jpeg = hex("{model:'v5g',is_gray_print:true}").getString("hex");
        // Gray v5g output is a JPEG (FFD8 … FFD9 markers) wrapped by a 6-character prefix and
        // suffix.
        assertTrue(jpeg.startsWith("5178A2ffd8"));
        assertTrue(jpeg.endsWith("ffd95178A1"));
        String small = hex("{model:'v5g',is_gray_print:true,maxDataLength:7500}").getString("hex");
        // The 12 wrapper characters are removed and the rest halved to bytes, which must fit the
        // 7500-byte maxDataLength.
        assertTrue((small.length() - 12) / 2 <= 7500);
        String rows = hex("{model:'v5g',is_gray_print:true,originBleName:'MXW010'}").getString("hex");
        // With this device name, gray rows go out one pixel per byte: black 00, white FF, each row
        // in its own packet.
        String row = "5178C0008001" + repeat("00", 192) + repeat("FF", 192) + "30FF";
        assertEquals(repeat(row, 50), rows);
    }

    /** Reads the BQ gray packets back: lengths, LZO data, check byte and end of each. */
    private static String unpackBq(String hex, String prefix, boolean crc) {
        StringBuilder rows = new StringBuilder();
        int pos = 0;
        while (pos < hex.length()) {
            assertEquals(prefix, hex.substring(pos, pos + 8));
            // Low byte first: hex "2C01" reads as 0x012C = 300.
            int frameLen = Integer.parseInt(hex.substring(pos + 10, pos + 12) + hex.substring(pos + 8, pos + 10), 16);
            String content = hex.substring(pos + 12, pos + 12 + frameLen * 2);
            int rawLen = Integer.parseInt(content.substring(2, 4) + content.substring(0, 2), 16);
            int compLen = Integer.parseInt(content.substring(6, 8) + content.substring(4, 6), 16);
            byte[] comp = ConvertUtils.hexString2Bytes(content.substring(8));
            assertEquals(compLen, comp.length);
            byte[] raw = new byte[rawLen];
            lzo_uintp rawOut = new lzo_uintp(rawLen);
            // Decompression must fill exactly rawLen bytes, confirming the declared raw length.
            LzoLibrary.getInstance().newDecompressor(LzoAlgorithm.LZO1X, null).decompress(comp, 0, comp.length, raw, 0, rawOut);
            assertEquals(rawLen, rawOut.value);
            rows.append(ConvertUtils.BinaryToHexString(raw));
            pos += 12 + frameLen * 2;
            // The CRC covers the whole frame content, both length fields included.
            if (crc) {
                byte[] bytes = ConvertUtils.hexString2Bytes(content);
                assertEquals(ConvertUtils.byteToHex(ConvertUtils.calcCrc8(bytes, 0, bytes.length)), hex.substring(pos, pos + 2));
                pos += 2;
            }
            assertEquals("FF", hex.substring(pos, pos + 2));
            pos += 2;
        }
        return rows.toString();
    }

    @Test
    public void hexPacksBqGrayRowsInLzoPacketsThatDecompressBack() {
        // The default conversion packs one hex digit per pixel and inverts the tones: black F,
        // white 0.
        String sixteen = hex("{model:'v5g',is_gray_print:true,isBQReceiveAndPrintDevice:true,bqFrom:'chongcheng'}").getString("hex");
        assertEquals(repeat(repeat("F", 192) + repeat("0", 192), 50), unpackBq(sixteen, "5178CF00", true));
        // convertTo16 false keeps one byte per pixel (black 00, white FF), and these packets carry
        // no CRC.
        String full = hex("{model:'v5g',is_gray_print:true,isBQReceiveAndPrintDevice:true,convertTo16:false}").getString("hex");
        assertEquals(repeat(repeat("00", 192) + repeat("FF", 192), 50), unpackBq(full, "5178CF00", false));
        String split = hex("{model:'v5g',is_gray_print:true,isBQReceiveAndPrintDevice:true,neddAddSplitSymbol:true}").getString("hex");
        // The split marker between packets must cut the job into exactly 3 pieces.
        assertEquals(3, split.split("#@").length);
        String dots = hex("{model:'v5g',isBQReceiveAndPrintDevice:true,bqFrom:'chongcheng'}").getString("hex");
        // Without gray printing this device sends plain v5g dot rows.
        assertEquals(repeat("5178A2003000" + repeat("FF", 24) + repeat("00", 24) + "BBFF", 50), dots);
        String summed = hex("{model:'v5g',isBQReceiveAndPrintDevice:true,bqFrom:'chengong',rotate:180}").getString("hex");
        // rotate 180 mirrors each row, so white bytes come first and the check byte changes.
        assertEquals(repeat("5178A2003000" + repeat("00", 24) + repeat("FF", 24) + "E8FF", 50), summed);
    }

    @Test
    public void hexCountsV5xDotsAndFramesItsVariants() {
        JSONObject dot = hex("{model:'v5x'}");
        String header = "2221A9000200" + "3200" + "D3FF";
        // v5x sends the header and then the bare rows with no framing.
        assertEquals(header + repeat(repeat("FF", 24) + repeat("00", 24), 50), dot.getString("hex"));
        // black_dot and white_dot each count 192 pixels per row over 50 rows, which is 9600.
        assertEquals(50 * 192, dot.getIntValue("black_dot"));
        assertEquals(50 * 192, dot.getIntValue("white_dot"));
        // Serial-port framing adds a prefix and 0000 after every row.
        assertEquals(header + repeat("2221A8003000" + repeat("FF", 24) + repeat("00", 24) + "0000", 50),
                hex("{model:'v5x',v5x_serial_port:true}").getString("hex"));
        assertEquals(header + repeat(repeat("F", 192) + repeat("0", 192), 50),
                hex("{model:'v5x',is_gray_print:true}").getString("hex"));
        assertEquals(header + repeat(repeat("00", 192) + repeat("FF", 192), 50),
                hex("{model:'v5x',is_gray_print:true,convertTo16:false}").getString("hex"));
        // Gray rows go in the same serial framing, with a longer length field for the 384 digits.
        assertEquals(header + repeat("2221A800C000" + repeat("F", 192) + repeat("0", 192) + "0000", 50),
                hex("{model:'v5x',is_gray_print:true,v5x_serial_port:true}").getString("hex"));
    }

    @Test
    public void hexPacksV5mRowsInPairs() {
        String job = hex("{model:'v5m',modified_px:384}").getString("hex");
        // Two 48-byte rows plus a trailing 00 make one packet, so 50 rows become 25 packets.
        String packet = repeat(repeat("FF", 24) + repeat("00", 24), 2) + "00";
        StringBuilder expected = new StringBuilder("5A04001900");
        // Packets are numbered from 0000 to 0018 in 4-digit hex after 55, between start and end
        // markers.
        for (int i = 0; i < 25; i++) expected.append(String.format("55%04X", i)).append(packet);
        assertEquals(expected + "5A04001901", job);
    }

    @Test
    public void hexCutsV5cLabelsToTheirHeight() {
        // mixHeight 30 is below the strip's 50 rows, so only 30 row packets are sent and the cut
        // is reported.
        JSONObject cut = hex("{model:'v5c',modified_px:384,mixHeight:30}");
        assertEquals(30, cut.getIntValue("dstHeight"));
        assertTrue(cut.getBooleanValue("heigthIsCuted"));
        assertEquals(repeat("5688A4003000" + repeat("FF", 24) + repeat("00", 24) + "BBFF", 30), cut.getString("hex"));
        // mixHeight 80 exceeds 50, so nothing is cut, and gray rows use the LZO packets with CRC.
        JSONObject whole = hex("{model:'v5c',modified_px:384,mixHeight:80,is_gray_print:true}");
        assertFalse(whole.getBooleanValue("heigthIsCuted"));
        assertEquals(repeat(repeat("F", 192) + repeat("0", 192), 50), unpackBq(whole.getString("hex"), "5688A500", true));
    }

    @Test
    public void hexCompressesV10gRowsWithZlib() throws Exception {
        String job = hex("{model:'v10g',modified_px:384}").getString("hex");
        assertEquals("1B2321" + "0030" + "0032", job.substring(0, 14));
        // The 8 hex characters after the 14-character header give the compressed stream's byte
        // length.
        int length = Integer.parseInt(job.substring(14, 22), 16);
        byte[] stream = ConvertUtils.hexString2Bytes(job.substring(22));
        assertEquals(length, stream.length);
        Inflater inflater = new Inflater();
        inflater.setInput(stream);
        byte[] rows = new byte[48 * 50];
        // The zlib stream must inflate to exactly 48*50 bytes and end there.
        assertEquals(rows.length, inflater.inflate(rows));
        assertTrue(inflater.finished());
        assertEquals(repeat(repeat("FF", 24) + repeat("00", 24), 50), ConvertUtils.BinaryToHexString(rows));
        JSONObject centred = hex("{model:'v10g',modified_px:384,mixHeight:80,paperType:'hbz'}");
        assertEquals(65, centred.getIntValue("dstHeight"));
    }

    @Test
    public void hexForV10GHBPrintsEndsEachImageWith1D0C() {
        JSONObject params = JSON.parseObject("{model:'v10g',print_mode:'raw',scale:1.0,left:0,top:0,rotate:0,modified_px:384}");
        // images_path is a JSON array string of two paths.
        params.put("images_path", JSON.toJSONString(Arrays.asList(halves, halves)));
        JsRecorder callback = new JsRecorder();
        module.hexForV10GHBPrints(params, callback);
        // The single job is built with the same parameters, so each image's part must equal it.
        String single = hex("{model:'v10g',modified_px:384}").getString("hex");
        assertEquals(single + "1D0C" + single + "1D0C", callback.last().getString("hex"));
    }

    @Test
    public void getV5GSpeedPageCmdFinishesTheFeedWithCrcAndFF() {
        // Text values are signed bytes: −95 is 0xA1, 81 is 0x51, 120 is 0x78. The trailing zeros
        // are replaced by the CRC byte and FF.
        assertEquals("5178A10002004800F3FF", call(module::getV5GSpeedPageCmd,
                "{cmd_text:'81, 120, -95, 0, 2, 0, 72, 0, 0, 0'}").getString("hex_cmd"));
        // A two-value text still yields the full default feed command, the same one the v5g tail
        // ends with.
        assertEquals("5178A10002003000F9FF", call(module::getV5GSpeedPageCmd, "{cmd_text:'81,120'}").getString("hex_cmd"));
    }

    @Test
    public void getV5gCRC8CMDChecksPartOfACommandAndRefusesAnEmptyOne() {
        // offset 6 and len 1 take the CRC of the single byte 0x33 and place it before the final
        // FF. −92 becomes 0xA4.
        assertEquals("5178A40001003399FF", call(module::getV5gCRC8CMD,
                "{cmd_text:'81, 120, -92, 0, 1, 0, 51, 0, 0',offset:6,len:1}").getString("hex_cmd"));
        JsRecorder callback = new JsRecorder();
        module.getV5gCRC8CMD(JSON.parseObject("{cmd_text:' '}"), callback);
        // A blank text produces exactly one payload, with code −1 and no hex_cmd.
        assertEquals(1, callback.payloads.size());
        assertEquals(-1, callback.last().getIntValue("code"));
        assertNull(callback.last().get("hex_cmd"));
    }
}
