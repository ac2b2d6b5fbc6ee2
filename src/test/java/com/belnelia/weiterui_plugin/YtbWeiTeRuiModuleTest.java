/*
 * Robolectric tests of YtbWeiTeRuiModule, whose answers reach JavaScript as JSON payloads that a
 * JsRecorder collects. Phone sets up the Bluetooth side with one paired printer, and CPrinterSdk's
 * static fields keep the address, paper type, density and power-down time last given to it, so
 * tests can check what the module passed on. Most tests call init first, because before it the
 * module's calls answer false or 1; asynchronous results are then picked out by their numeric
 * event code.
 */
package com.belnelia.weiterui_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXSDKInstance;
import com.zhifujiwen.jiaziisdk.CPrinterSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.JsRecorder;
import standin.Phone;

/**
 * Robolectric gives the module Android classes, a cache directory and Bluetooth on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class YtbWeiTeRuiModuleTest {
    private YtbWeiTeRuiModule module;
    private JsRecorder events;
    private String image;

    @Before
    public void setUp() throws Exception {
        Phone.setUp();
        // CPrinterSdk's values live in static fields and would carry over from an earlier test, so
        // they are cleared first.
        CPrinterSdk.address = CPrinterSdk.paperType = null;
        CPrinterSdk.density = CPrinterSdk.powerDownTime = 0;
        module = new YtbWeiTeRuiModule();
        module.mUniSDKInstance = module.mWXSDKInstance = new WXSDKInstance(RuntimeEnvironment.getApplication());
        events = new JsRecorder();
        // OpenCV is loaded before imwrite, which needs it; the file holds a 100x40, three-channel,
        // mid-gray image.
        OpenCVLoader.initDebug();
        image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "ticket.png").getPath();
        Imgcodecs.imwrite(image, new Mat(40, 100, CvType.CV_8UC3, new Scalar(90, 90, 90)));
    }

    /**
     * Waits up to three seconds for a payload whose numeric code matches; it also matches payloads
     * recorded earlier.
     */
    private JSONObject event(int code) throws InterruptedException {
        return events.await(p -> p.getIntValue("code") == code, 3000);
    }

    private void connect() throws InterruptedException {
        // Only after init do calls reach the SDK; the connect result then arrives as event 200
        // with result "success".
        module.init(new JSONObject(), events);
        module.connect(Phone.WEITERUI_ADDRESS);
        assertEquals("success", event(200).getString("result"));
    }

    @Test
    public void initAnswersCode0WithTheVersion() {
        module.init(new JSONObject(), events);
        // The code comes back as the string "0", and the version is sent in the same payload.
        assertEquals("0", events.last().getString("code"));
        assertNotNull(events.last().getString("version"));
    }

    @Test
    public void getDevicesListsThePairedPrinters() {
        module.init(new JSONObject(), events);
        JSONArray devices = module.getDevices();
        assertEquals(1, devices.size());
        assertEquals(Phone.WEITERUI_ADDRESS, devices.getJSONObject(0).getString("device_mac"));
        assertEquals(Phone.WEITERUI_NAME, devices.getJSONObject(0).getString("device_name"));
    }

    @Test
    public void everyCallAnswersFalseOr1BeforeInitAndBluetoothStateAfter() {
        // Before init, the boolean calls answer false and the settings calls answer 1 without
        // touching the SDK; after init, the Bluetooth checks answer true.
        assertFalse(module.isSupportBluetooth());
        assertFalse(module.isBluetoothOpened());
        assertFalse(module.disconnect());
        assertEquals(1, module.setFeedGap());
        assertEquals(1, module.labelLearn(1));
        assertEquals(1, module.feedLine(5));
        assertEquals(1, module.goToBack());
        assertEquals(1, module.goToHeat());
        assertEquals(1, module.setPowrDownTime(10));
        assertEquals(1, module.cancalPrint());
        module.init(new JSONObject(), events);
        assertTrue(module.isSupportBluetooth());
        assertTrue(module.isBluetoothOpened());
    }

    @Test
    public void connectReportsSuccessForAPairedPrinterAndDisconnectReports400() throws Exception {
        connect();
        assertTrue(module.disconnect());
        assertNotNull(event(400));
        // An address that is not paired ends in a payload whose result is "fail".
        module.connect("00:11:22:99:99:99");
        assertNotNull(events.await(p -> "fail".equals(p.getString("result")), 3000));
    }

    @Test
    public void settingsAnswerTheSdkResult() throws Exception {
        connect();
        assertEquals(0, module.setFeedGap());
        assertEquals(0, module.labelLearn(1));
        assertEquals(0, module.feedLine(5));
        assertEquals(0, module.goToBack());
        assertEquals(0, module.goToHeat());
        assertEquals(0, module.setPowrDownTime(15));
    }

    @Test
    public void queriesAnswerThroughTheirEventCodes() throws Exception {
        connect();
        // Each query answers later under its own event code: 502 print status, 501 battery, 503
        // device status, 300 device info and 504 power-down time. The 25 set just before comes
        // back on 504.
        module.setPowrDownTime(25);
        module.getPrintStatus();
        module.getBatteryStatus();
        module.getDeviceStatus();
        module.getDeviceInfo();
        module.getPowrDownTime();
        assertEquals(0, event(502).getIntValue("value"));
        assertEquals(100, event(501).getIntValue("value"));
        assertNotNull(event(503).getString("value"));
        assertTrue(event(300).getString("deviceInfo").contains(Phone.WEITERUI_ADDRESS));
        assertEquals(25, event(504).getIntValue("value"));
    }

    @Test
    public void printSendsTheImageWithItsPaperTypeAndDensityOnEachPath() throws Exception {
        connect();
        // Each useMethod path is given its own paper type and density, so matching values prove
        // they came from that pass.
        String[] methods = {"printRawBitmap", "setBitmap", "setRawBitmap"};
        for (int i = 0; i < methods.length; i++) {
            JSONObject params = JSON.parseObject("{paperType:'paper" + i + "',density:" + (i + 2)
                    + ",printImgWidth:100,useGoToBack:true,useGoToHeat:true,useSetFeedGap:true}");
            params.put("imgPath", "file://" + image);
            params.put("useMethod", methods[i]);
            assertEquals("已发送打印请求", module.print(params));
            JSONObject done = event(600);
            assertEquals(methods[i], "打印成功", done.getString("result"));
            // Clearing the recorder keeps the next event(600) from matching the previous pass's
            // payload.
            events.payloads.clear();
            assertEquals("paper" + i, CPrinterSdk.paperType);
            assertEquals(i + 2, CPrinterSdk.density);
        }
    }

    @Test
    public void printReportsFailureForARefusedPrintAndAnUnreadableImage() throws Exception {
        // Without a connection, a readable image still yields "打印失败" on event 600. A missing file
        // fails at once, with the text returned from print instead of an event.
        module.init(new JSONObject(), events);
        JSONObject params = new JSONObject();
        params.put("imgPath", image);
        module.print(params);
        assertEquals("打印失败", event(600).getString("result"));
        params.put("imgPath", image + ".missing");
        assertEquals("图片转bitmap失败", module.print(params));
    }

    @Test
    public void cancalPrintAnswers0AndThenTheSdkResult() throws Exception {
        connect();
        // The call answers 0 at once; event 602 and the SDK's result on 506 follow.
        assertEquals(0, module.cancalPrint());
        assertNotNull(event(602));
        assertEquals(0, event(506).getIntValue("value"));
    }

    @Test
    public void printerEventsArePassedOnWithTheirCodes() throws Exception {
        module.init(new JSONObject(), events);
        // Calls the SDK's callback object directly with a distinct value each time, so each event
        // code is tied to its callback: print done is 601, cancel done 602, firmware cancel 603
        // and data received 604. The cancel notice goes to 505 with its value under "type".
        CPrinterSdk.oCallback.Vtr_OnPrintDone(1);
        CPrinterSdk.oCallback.Vtr_OnCancelDone(2);
        CPrinterSdk.oCallback.Vtr_OnFirmwareCancelPrint(3);
        CPrinterSdk.oCallback.Vtr_OnDataReceived(4);
        CPrinterSdk.oCallback.Vtr_CancelNotify(5);
        assertEquals(1, event(601).getIntValue("value"));
        assertEquals(2, event(602).getIntValue("value"));
        assertEquals(3, event(603).getIntValue("value"));
        assertEquals(4, event(604).getIntValue("value"));
        assertEquals(5, event(505).getIntValue("type"));
    }

    @Test
    public void destroyDisconnects() throws Exception {
        connect();
        // Destroy reports the disconnect on event 400 and leaves the SDK with no address.
        module.destroy();
        assertNotNull(event(400));
        assertEquals(null, CPrinterSdk.address);
    }
}
