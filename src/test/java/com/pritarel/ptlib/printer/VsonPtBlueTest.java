/*
 * Tests VsonPtBlue, the singleton printer link, through listener proxies that log each call as a
 * string such as "onPtElectricityChange [true, 57]". setUp connects to the printer that
 * VsonPrinterStandIn.install sets up, and each test then pumps the main looper until the expected
 * log entry appears or time runs out. The tests cover the device info read while connecting,
 * link-loss broadcasts, battery reports, and a firmware update followed by a reconnect and a
 * print.
 */
package com.pritarel.ptlib.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;

import com.pritarel.ptlib.impl.PtConnectCallBack;
import com.pritarel.ptlib.impl.PtDataTransitCallBack;
import com.pritarel.ptlib.impl.PtOtaTransitCallBack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import standin.JsRecorder;
import standin.VsonPrinterStandIn;

@RunWith(RobolectricTestRunner.class)
public class VsonPtBlueTest {
    /**
     * Listener calls may come from other threads while the test reads the list, so the list is
     * synchronized.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private VsonPrinterStandIn printer;

    /** A listener of type that records each call as "method args". */
    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Arguments are logged through Arrays.toString, so a call reads as its name, then a
            // space, then its bracketed arguments.
            events.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
            // Boolean methods answer true; every other method answers null.
            return method.getReturnType() == boolean.class ? true : null;
        });
    }

    @Before
    public void setUp() throws Exception {
        printer = VsonPrinterStandIn.install();
        VsonPtBlue.getInstance().doConnect(RuntimeEnvironment.getApplication(), VsonPrinterStandIn.ADDRESS,
                recorder(PtConnectCallBack.class));
        // Runs queued main-looper work until the condition holds or 5 s pass; the assertion below
        // reports the log if connecting failed.
        JsRecorder.runMainLooperUntil(() -> events.contains("onConnectSuccess [" + VsonPrinterStandIn.NAME + "]"), 5000);
        assertTrue(events.toString(), VsonPtBlue.getInstance().isHasConnected());
    }

    @After
    public void tearDown() {
        VsonPtBlue.getInstance().doFinishExit();
    }

    @Test
    public void theDeviceInfoSetsTheChipAndVersionBesideTheUpdateFlag() {
        // These static config values are filled from the device info the printer sends while
        // connecting, read here after setUp has connected.
        assertEquals(1, VsonPtConfig.ptChip);
        assertEquals(0x20, VsonPtConfig.ptVersion);
        assertTrue(VsonPtConfig.supportPtOta);
    }

    @Test
    public void onlyThePrintersOwnLinkLossDisconnectsIt() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice("00:11:22:33:44:55")));
        // Pumping the looper for 200 ms lets the receiver handle a broadcast about another device,
        // which must leave the link up.
        JsRecorder.runMainLooperUntil(() -> false, 200);
        assertTrue(VsonPtBlue.getInstance().isHasConnected());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(VsonPrinterStandIn.ADDRESS)));
        JsRecorder.runMainLooperUntil(() -> !VsonPtBlue.getInstance().isHasConnected(), 1000);
        assertFalse(VsonPtBlue.getInstance().isHasConnected());
    }

    @Test
    public void getElectricityReportsChargingAndBattery() throws Exception {
        printer.charging = true;
        printer.battery = 57;
        VsonPtBlue.getInstance().getElectricity();
        JsRecorder.runMainLooperUntil(() -> events.contains("onPtElectricityChange [true, 57]"), 1000);
        assertTrue(events.toString(), events.contains("onPtElectricityChange [true, 57]"));
    }

    @Test
    public void aFirmwareUpdateSendsEveryPacketAndEndsInSuccess() throws Exception {
        // The firmware is 45 bytes holding the values 1 through 45.
        byte[] firmware = new byte[45];
        for (int i = 0; i < firmware.length; i++) firmware[i] = (byte) (i + 1);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "firmware.bin");
        Files.write(file.toPath(), firmware);
        VsonPtBlue.getInstance().checkOtaOrder(1, 0, firmware.length, recorder(PtOtaTransitCallBack.class));
        JsRecorder.runMainLooperUntil(() -> events.contains("onPtOtaOrderReceived [true]"), 1000);
        byte[][] packets = VsonPtUtil.getOtaDataFromFile(file, 80);
        assertEquals(3, packets.length);
        VsonPtBlue.getInstance().sendOtaPerData(packets, recorder(PtDataTransitCallBack.class));
        JsRecorder.runMainLooperUntil(() -> events.contains("onPtOtaSuccess"), 3000);
        assertTrue(events.toString(), events.contains("onPtOtaSuccess"));
        // The order frame ends with 45, the firmware length passed to checkOtaOrder.
        assertArrayEquals(new byte[]{(byte) 0x80, 1, 0, 0, 0, 0, 0, 0, 0, 45}, printer.frames(0x80).get(0));
        List<byte[]> sent = printer.frames(0x81);
        assertEquals(3, sent.size());
        assertArrayEquals(packets[0], sent.get(0));
        // The last packet goes out cut to 6 + 5 + 1 = 12 bytes, shorter than its array.
        assertArrayEquals(Arrays.copyOf(packets[2], 6 + 5 + 1), sent.get(2));

        // the printer restarts on its new firmware; the app connects again and prints
        VsonPtBlue.getInstance().disConnectBle();
        // Clearing Robolectric's device state lets install set the printer up again from scratch.
        ShadowBluetoothDevice.reset();
        printer = VsonPrinterStandIn.install();
        events.clear();
        VsonPtBlue.getInstance().doConnect(RuntimeEnvironment.getApplication(), VsonPrinterStandIn.ADDRESS,
                recorder(PtConnectCallBack.class));
        JsRecorder.runMainLooperUntil(() -> events.contains("onConnectSuccess [" + VsonPrinterStandIn.NAME + "]"), 5000);
        // A fully black 384x8 bitmap already matches the head width.
        Bitmap label = Bitmap.createBitmap(384, 8, Bitmap.Config.ARGB_8888);
        label.eraseColor(0xFF000000);
        VsonPtBlue.getInstance().printFinalPicture(1, 1, 0, 0, VsonPtUtil.getPPicDataLarge(label, 0),
                recorder(PtDataTransitCallBack.class));
        JsRecorder.runMainLooperUntil(() -> events.contains("onFinish"), 10000);
        assertTrue(events.toString(), events.contains("onFinish"));
        // One row frame is sent per bitmap row, with no rows added.
        assertEquals(8, printer.frames(0x03).size());
    }
}
