/*
 * Robolectric tests of VsonPrintModule, driven against the printer object that
 * VsonPrinterStandIn.install sets up. That object records each frame it receives by command byte
 * and has switches for paper out, high temperature, the status acknowledgment, charging and
 * battery. Each module call answers on its own reply recorder, while lasting events go to the
 * status recorder given to init in setUp and are told apart by their numeric type.
 */
package com.obraren.vsonprinter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pritarel.ptlib.printer.VsonPtBlue;
import com.taobao.weex.WXSDKInstance;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import standin.JsRecorder;
import standin.VsonPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class VsonPrintModuleTest {
    private VsonPrinterStandIn printer;
    private VsonPrintModule module;
    private JsRecorder status;
    /** 200x30 PNG, scaled by the module to 384x57. */
    private String image;

    /**
     * init runs here, so every later event, including those caused by other calls, lands in
     * status; the image is all black, which prints as filled bytes.
     */
    @Before
    public void setUp() throws Exception {
        printer = VsonPrinterStandIn.install();
        module = new VsonPrintModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        status = new JsRecorder();
        module.init(new JSONObject(), status);
        org.opencv.android.OpenCVLoader.initDebug();
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "label.png").getPath();
        Imgcodecs.imwrite(image, new Mat(30, 200, CvType.CV_8UC3, new Scalar(0, 0, 0)));
    }

    /**
     * VsonPtBlue is reached through getInstance, so the link is closed after each test to keep its
     * state from carrying over into the next.
     */
    @After
    public void tearDown() {
        VsonPtBlue.getInstance().doFinishExit();
    }

    /**
     * Waits up to ms for an event of that type; with 0 it only finds one already recorded.
     */
    private JSONObject type(int type, int ms) throws InterruptedException {
        return status.await(p -> p.containsKey("type") && p.getIntValue("type") == type, ms);
    }

    /**
     * The direct reply answers code 0 at once; the link itself is reported later as status type
     * 10.
     */
    private void connect() throws InterruptedException {
        JsRecorder reply = new JsRecorder();
        module.connectPrinter(JSON.parseObject("{ble_address:'" + VsonPrinterStandIn.ADDRESS + "'}"), reply);
        assertEquals(0, reply.last().getIntValue("code"));
        assertNotNull(type(10, 5000));
    }

    /**
     * The reply recorder is returned so the caller can check the immediate answer apart from the
     * status events.
     */
    private JsRecorder print(int density) throws InterruptedException {
        JsRecorder reply = new JsRecorder();
        module.printImageFromPath(JSON.parseObject("{image_path:'file://" + image + "',nong_du_index:" + density + "}"), reply);
        return reply;
    }

    @Test
    public void initAnswersCode0OnTheCallbackThatGetsTheEvents() {
        assertEquals("0", status.last().getString("code"));
        assertEquals(0, status.last().getIntValue("type"));
    }

    @Test
    public void searchBlePrinterReportsOnlyPrintersThatPassTheNameRule() throws Exception {
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(other).setName("95-not-a-label-printer");
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(other, null, -40, 0));
        JsRecorder reply = new JsRecorder();
        module.searchBlePrinter(new JSONObject(), reply);
        assertEquals(0, reply.last().getIntValue("code"));
        assertNotNull(type(3, 8000));
        assertEquals(Arrays.asList(0, 1, 4, 2, 3), status.types());
        assertEquals(VsonPrinterStandIn.ADDRESS, type(4, 0).getString("ble_address"));
    }

    @Test
    public void connectPrinterConnectsAndRefusesANameThatFailsTheRule() throws Exception {
        connect();
        // init gives 0, and connecting gives 5 and then 10. A name that fails the rule is refused
        // at once with code -1 on the reply.
        assertEquals(Arrays.asList(0, 5, 10), status.types());
        assertEquals(VsonPrinterStandIn.NAME, type(10, 0).getString("ble_name"));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setName("Headphones");
        JsRecorder refused = new JsRecorder();
        module.connectPrinter(JSON.parseObject("{ble_address:'00:11:22:33:44:55'}"), refused);
        assertEquals(-1, refused.last().getIntValue("code"));
    }

    @Test
    public void getPrinterResolutionAnswersTheDotsOnlyWhenConnected() throws Exception {
        JsRecorder before = new JsRecorder();
        module.getPrinterResolution(new JSONObject(), before);
        assertEquals(-1, before.last().getIntValue("code"));
        connect();
        JsRecorder after = new JsRecorder();
        module.getPrinterResolution(new JSONObject(), after);
        // 384 dots is the print head width that ImageUtils gives a 200 dpi model.
        assertEquals(384, after.last().getIntValue("resolution"));
    }

    @Test
    public void printImageFromPathSendsTheImageAndReportsItsStages() throws Exception {
        connect();
        JsRecorder reply = print(1);
        assertEquals(0, reply.payloads.get(0).getIntValue("code"));
        assertNotNull(type(13, 20000));
        List<Integer> types = status.types();
        // Requiring index 0 < indexOf(11) also proves that type 11 was sent at all, after init's
        // type 0.
        assertTrue(types.toString(), 0 < types.indexOf(11) && types.indexOf(11) < types.indexOf(12)
                && types.indexOf(12) < types.indexOf(13));
    }

    @Test
    public void printImageFromPathRefusesAnEmptyPathAPrinterNotReadyAndAnUnreadableImage() throws Exception {
        JsRecorder empty = new JsRecorder();
        module.printImageFromPath(JSON.parseObject("{image_path:''}"), empty);
        assertEquals(-1, empty.last().getIntValue("code"));
        // Before connecting, the refusal comes on the status recorder. An unreadable image after
        // connecting comes back on the reply as the payload with flag 1.
        print(1);
        assertEquals(-1, status.last().getIntValue("code"));
        connect();
        JsRecorder unreadable = new JsRecorder();
        module.printImageFromPath(JSON.parseObject("{image_path:'" + image + ".missing'}"), unreadable);
        assertEquals(-1, unreadable.await(p -> p.getIntValue("flag") == 1, 2000).getIntValue("code"));
    }

    @Test
    public void printSendsTheParametersAndOneAddressedRowPerDotLine() throws Exception {
        connect();
        print(0);
        assertNotNull(type(13, 20000));
        // 30 * 384 / 200 is 57 in integer math, giving 57 scaled image rows plus 80 more, 137 in
        // all; the parameter frame holds the count in one byte.
        int rows = 30 * 384 / 200 + 80;
        byte[] params = printer.frames(0x02).get(0);
        assertArrayEquals(new byte[]{0x02, (byte) rows, 0, 0, 0, 0, 1, 24}, params);
        List<byte[]> sent = printer.frames(0x03);
        assertEquals(rows, sent.size());
        for (int i = 0; i < rows; i++) {
            byte[] row = sent.get(i);
            // 52 bytes is 4 header bytes plus 48 data bytes, since 384 dots at 8 per byte make 48.
            assertEquals(52, row.length);
            // The row number is sent low byte first in bytes 1 and 2.
            assertEquals(i, (row[1] & 0xff) | (row[2] & 0xff) << 8);
            assertEquals(1, row[3]);
            // Rows of the black image print as 0xFF, while the 80 added rows are blank.
            assertEquals(i < 57 ? (byte) 0xFF : 0, row[4]);
        }
    }

    @Test
    public void aPaperOutOrOverheatedPrinterStopsThePrint() throws Exception {
        connect();
        printer.paperOut = true;
        print(1);
        // A wait that never matches is simply a four-second pause, long enough for a print to
        // start if it were going to.
        status.await(p -> false, 4000);
        printer.paperOut = false;
        printer.highTemp = true;
        print(1);
        status.await(p -> false, 4000);
        // Neither print got past the printer's state check: no stage 11 was reported and no row
        // frame was sent.
        assertFalse(status.types().contains(11));
        assertTrue(printer.frames(0x03).isEmpty());
    }

    @Test
    public void queryConnectStatusAnswersStatus1WhenThePrinterAcknowledges() throws Exception {
        JsRecorder before = new JsRecorder();
        module.queryConnectStatus(new JSONObject(), before);
        // Before connecting, the status -1 is already recorded by the time the call returns, so
        // find needs no wait.
        assertEquals(-1, before.find(p -> p.containsKey("status")).getIntValue("status"));
        connect();
        JsRecorder after = new JsRecorder();
        module.queryConnectStatus(new JSONObject(), after);
        assertEquals(1, after.await(p -> p.containsKey("status"), 1000).getIntValue("status"));
    }

    @Test
    public void aPrinterThatDoesNotAcknowledgeIsNotReadyAfterFiveSeconds() throws Exception {
        connect();
        printer.answerAc = false;
        JsRecorder reply = new JsRecorder();
        module.queryConnectStatus(new JSONObject(), reply);
        // With acknowledgment off, no answer comes within 4.8 s; -1 arrives shortly after,
        // together with status type 9, so the limit lies near five seconds.
        assertNull(reply.await(p -> p.containsKey("status"), 4800));
        assertEquals(-1, reply.await(p -> p.containsKey("status"), 400).getIntValue("status"));
        assertNotNull(type(9, 500));
    }
}
