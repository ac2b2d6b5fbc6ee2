package com.zhifujiwen.jiaziisdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Stand-in for the printer vendor's SDK and its printer, which can't be had here: only the
 * members that YtbWeiTeRuiModule calls. The printer is any paired device of the phone; it keeps
 * the settings it was sent and answers through oCallback.
 */
public class CPrinterSdk {

    /** Every event of the SDK goes here. */
    public static Interface oCallback;

    /** The connected printer's address, or null; the printer's settings follow. */
    public static String address;
    public static String paperType;
    public static int density;
    public static int powerDownTime;
    public static int battery = 100;

    public interface Interface {
        void ConnectStatus_String(String status);

        void Vtr_GetInformation_String(String value);

        void DeviceDisconnected();

        void Vtr_GetVersion(String version);

        void Vtr_GetModel(String model);

        void Vtr_GetDpi(int dpi);

        void Vtr_GetBluetoothMac(String value);

        void Vtr_GetBluetoothName(String value);

        void Vtr_GetSn(String value);

        void Vtr_GetStatus_String(String status);

        void Vtr_GetBatteryStatus(int value);

        void Vtr_GetPowerDownTime(int value);

        void Vtr_GetDensity(int value);

        void Vtr_GetPaperType_String(String value);

        void Vtr_GetCache(int value);

        void Vtr_FirmwareOverTheAir_String(String value);

        void Vtr_FirmwareOverTheAir_Int(int value);

        void Vtr_GetPrintMileage(int value);

        void Vtr_GetPrintStatus(int value);

        void Vtr_SetWifiConfig_String(String value);

        void Vtr_GetWifiConfig_String(String value);

        void Vtr_GetBuzzer_String(String value);

        void Vtr_GetNfcLabel_String(String value);

        void Vtr_OnDataReceived(int remainder);

        void Vtr_OnPrintDone(int remainder);

        void Vtr_OnCancelDone(int value);

        void Vtr_OnFirmwareCancelPrint(int value);

        void Vtr_CancelNotify(int value);
    }

    private BluetoothAdapter adapter;

    public void Init() {
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    public ArrayList<BluetoothDevice> GetDevices() {
        return IsBluetoothOpened() ? new ArrayList<>(adapter.getBondedDevices()) : new ArrayList<>();
    }

    public boolean IsBluetoothSupported() {
        return adapter != null;
    }

    public boolean IsBluetoothOpened() {
        return adapter != null && adapter.isEnabled();
    }

    public void Connect(String mac) {
        address = null;
        for (BluetoothDevice device : GetDevices()) {
            if (device.getAddress().equals(mac)) address = mac;
        }
        oCallback.ConnectStatus_String(address != null ? "success" : "fail");
    }

    public void Disconnect() {
        address = null;
        oCallback.DeviceDisconnected();
    }

    private int result(boolean ok) {
        return address != null && ok ? 0 : -1;
    }

    public int Tspl_Cls() {
        return result(true);
    }

    public int Tspl_SetDensity(int value) {
        if (address != null) density = value;
        return result(true);
    }

    public int Vtr_SetPaperType_String(String value) {
        if (address != null) paperType = value;
        return result(value != null);
    }

    public int Vtr_SetBitmap(Bitmap bitmap, int x, int y, boolean a, boolean b) {
        return result(bitmap != null);
    }

    public int Vtr_SetRawBitmap(byte[] data, int width, int height, int x, int y, boolean a, boolean b) {
        return result(data.length == (width + 7) / 8 * height);
    }

    public int Tspl_Print(int sets, int copies) {
        int res = result(true);
        if (res == 0) oCallback.Vtr_OnPrintDone(0);
        return res;
    }

    public int Vtr_PrintRawBitmap(String paper, int dens, int x, int y, byte[] data, int width, int height,
                                  int a, int b, boolean c, boolean d, boolean e, int timeout) {
        int res = result(data.length == (width + 7) / 8 * height);
        if (res == 0) {
            paperType = paper;
            density = dens;
            oCallback.Vtr_OnPrintDone(0);
        }
        return res;
    }

    public int Vtr_SetFeedGap() {
        return result(true);
    }

    public int Vtr_SetLabelLearn(int learn) {
        return result(true);
    }

    public int Vtr_SetFeedLine(int lines) {
        return result(true);
    }

    public int Vtr_GoToBack() {
        return result(true);
    }

    public int Vtr_GoToHeat() {
        return result(true);
    }

    public int Vtr_SetPowerDownTime(int minutes) {
        if (address != null) powerDownTime = minutes;
        return result(true);
    }

    public void Vtr_GetPrintStatus() {
        if (address != null) oCallback.Vtr_GetPrintStatus(0);
    }

    public void Vtr_GetBatteryStatus() {
        if (address != null) oCallback.Vtr_GetBatteryStatus(battery);
    }

    public void Vtr_GetStatus_String() {
        if (address != null) oCallback.Vtr_GetStatus_String("ready");
    }

    public void Vtr_GetInformation_String() {
        if (address != null) {
            oCallback.Vtr_GetInformation_String(adapter.getRemoteDevice(address).getName() + "," + address);
        }
    }

    public void Vtr_GetPowerDownTime() {
        if (address != null) oCallback.Vtr_GetPowerDownTime(powerDownTime);
    }

    public int Vtr_CancelPrint() {
        oCallback.Vtr_OnCancelDone(0);
        return 0;
    }
}
