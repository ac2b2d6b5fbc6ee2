/*
 * Checks library rules directly, with no module or callback involved. It covers CRC8 bytes inside
 * fixed V5g commands, gray row packets, hex and gray conversions, model lookup with its fallback,
 * fitting bitmaps to the print head and the formulas in ProcessPictures. Every input is built in
 * memory.
 */
package com.xyz.yintibao.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.xyz.yintibao.tools.ConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /** The CRC byte already written before each command's FF comes out of calcCrc8. */
    @Test
    public void crc8MatchesTheFixedCommands() {
        // Fixed commands carry data from byte 6. The CRC over that data sits right after it: byte
        // 7 for 1 data byte, byte 8 for 2 and byte 17 for 11.
        V5g v5g = new V5g("GT02");
        for (byte[] cmd : new byte[][]{v5g.quality1, v5g.quality2, v5g.quality3, v5g.quality4, v5g.quality5,
                v5g.print_text, v5g.print_img}) {
            assertEquals(cmd[7], ConvertUtils.calcCrc8(cmd, 6, 1));
        }
        for (byte[] cmd : new byte[][]{v5g.paper, v5g.paper_300dpi}) {
            assertEquals(cmd[8], ConvertUtils.calcCrc8(cmd, 6, 2));
        }
        for (byte[] cmd : new byte[][]{v5g.printLattice, v5g.finishLattice}) {
            assertEquals(cmd[17], ConvertUtils.calcCrc8(cmd, 6, 11));
        }
        assertEquals("5178AE0001000000FF", V5gCMD.flowControl());
    }

    @Test
    public void getGrayPrintDataSendsTheEnergyAndOneGrayBytePerPixelUnderTheRowLength() {
        Bitmap bitmap = Bitmap.createBitmap(300, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        // The job must contain the energy command with 200 (0xC8) and its CRC.
        String job = new V5g("GT02").getGrayPrintData(bitmap, 80, 3, 200);
        byte[] energy = {0x51, 0x78, (byte) 0xAF, 0, 2, 0, (byte) 0xC8, 0, 0, (byte) 0xFF};
        energy[8] = ConvertUtils.calcCrc8(energy, 6, 2);
        assertTrue(job.contains(ConvertUtils.BinaryToHexString(energy)));
        byte[] pixels = new byte[300];
        Arrays.fill(pixels, (byte) ConvertUtils.RGB2Gray(0x80, 0x80, 0x80));
        // Each row packet gives the row length 300 little-endian (2C01), 300 gray bytes, their CRC
        // and FF.
        String row = "5178A2002C01" + ConvertUtils.BinaryToHexString(pixels)
                + ConvertUtils.byteToHex(ConvertUtils.calcCrc8(pixels, 0, 300)) + "FF";
        // Three pieces means the row packet appears exactly twice, once per bitmap row.
        assertEquals(3, job.split(row, -1).length);
    }

    @Test
    public void hexConvertsBothWaysAndReadsOddDigitsAsIfA0Led() {
        // Integer.toHexString(4000) is "fa0". Its odd digit count is read as "0fa0", giving 0x0F,
        // 0xA0.
        assertArrayEquals(new byte[]{0x0F, (byte) 0xA0}, ConvertUtils.hexString2Bytes(Integer.toHexString(4000)));
        assertArrayEquals(new byte[]{(byte) 0xAB, 0x0c}, ConvertUtils.hexString2Bytes("ab0C"));
        // Output is upper case, and −1 prints as FF.
        assertEquals("0A2EFF", ConvertUtils.BinaryToHexString(new byte[]{10, 0x2E, -1}));
        // Pure red weighs 0.299*255 ≈ 76.
        assertEquals(76, ConvertUtils.RGB2Gray(255, 0, 0));
    }

    @Test
    public void getModelFindsThePrefixAndDefaultsToTheFirstEntry() {
        PrinterModel.DataBean gt02 = PrinterModel.getModel("GT02-1234");
        assertEquals(200, gt02.getDevdpi());
        assertEquals(2, gt02.getPaperNum());
        // An unknown name falls back to the same first entry, as does a null mode.
        assertSame(gt02, PrinterModel.getModel("nothing like it"));
        assertSame(gt02, getPrintMode.getPrintMode(null));
    }

    @Test
    public void fitBitmapScalesToTheHeadWidthKeepingTheAspect() {
        Bitmap wide = Bitmap.createBitmap(768, 100, Bitmap.Config.ARGB_8888);
        Bitmap fitted = ImageUtils.fitBitmap(wide, "GT02");
        // 768x100 halves to 384x50, keeping the aspect ratio.
        assertEquals(384, fitted.getWidth());
        assertEquals(50, fitted.getHeight());
        Bitmap exact = Bitmap.createBitmap(384, 10, Bitmap.Config.ARGB_8888);
        // A bitmap already at head width is returned as the same object.
        assertSame(exact, ImageUtils.fitBitmap(exact, "GT02"));
    }

    @Test
    public void processPicturesKeepsSizeAndTypeAndFollowsItsFormulas() {
        OpenCVLoader.initDebug();
        Mat flat = new Mat(40, 60, CvType.CV_8UC1, new Scalar(128));
        Mat gamma = ProcessPictures.gammaTransformation(flat, 2.0f);
        assertEquals(CvType.CV_8UC1, gamma.type());
        // Gamma 2 raises to 1/2: 255*(128/255)^0.5 ≈ 180.7, so 181 within 1.
        assertEquals(181, gamma.get(0, 0)[0], 1);
        assertEquals(1.4f, ProcessPictures.getGammaForBrightness(new Mat(4, 4, CvType.CV_8UC1, new Scalar(145))), 0);
        assertEquals(0.9f, ProcessPictures.getGammaForBrightness(new Mat(4, 4, CvType.CV_8UC1, new Scalar(185))), 0);
        Mat ramp = new Mat(1, 51, CvType.CV_8UC1);
        for (int x = 0; x <= 50; x++) ramp.put(0, x, 100 + x);
        // The 100–150 ramp must stretch to the full 0–255 range.
        Mat stretched = ProcessPictures.enhancedImage(ramp, ProcessPictures.getEnhancedParam(ramp));
        Core.MinMaxLocResult range = Core.minMaxLoc(stretched);
        assertEquals(0, range.minVal, 0);
        assertEquals(255, range.maxVal, 0);
        for (Mat out : new Mat[]{ProcessPictures.blurWithGauss(flat), ProcessPictures.equalizeHistogram(flat, 2.0),
                ProcessPictures.sharpImage(flat)}) {
            assertEquals(flat.size(), out.size());
            assertEquals(CvType.CV_8UC1, out.type());
        }
        // A flat image has no edges, so blur and sharpen leave its centre at 128.
        assertEquals(128, ProcessPictures.blurWithGauss(flat).get(20, 30)[0], 0);
        assertEquals(128, ProcessPictures.sharpImage(flat).get(20, 30)[0], 0);
    }
}
