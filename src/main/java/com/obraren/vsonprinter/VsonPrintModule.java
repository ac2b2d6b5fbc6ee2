/*
 * Exposes a Bluetooth label printer to uni-app JavaScript through module methods for setup,
 * scanning, connecting, querying resolution and state, and printing an image file. init stores its
 * callback in status_changed_callback. The scan, connect and print listeners push every later
 * event through that one kept-alive callback as a JSON object whose numeric type field, 0 to 13,
 * tells the events apart. Most methods also answer their own callback at once, and that answer
 * only acknowledges the request. queryConnectStatus is the exception: it answers both times on its
 * own callback. init has to run before the other methods, because until then the listeners have no
 * callback to report to.
 */
package com.obraren.vsonprinter;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.pritarel.ptlib.impl.PtBleScanCallBack;
import com.pritarel.ptlib.impl.PtConnectCallBack;
import com.pritarel.ptlib.impl.PtDataTransitCallBack;
import com.pritarel.ptlib.impl.PtStateCheckCallBack;
import com.pritarel.ptlib.printer.VsonPtBlue;
import com.pritarel.ptlib.printer.VsonPtConfig;
import com.pritarel.ptlib.printer.VsonPtUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.List;

public class VsonPrintModule extends UniModule {
    /**
     * Echoed under the version key in most replies and events, so the JavaScript side can see
     * which build sent them.
     */
    private String version = "2021051901";
    private String TAG = "YinTiBao";
    /**
     * Shared by every listener in this module and assigned only in init. It stays null until init
     * has run.
     */
    private UniJSCallback status_changed_callback;
    /**
     * Does no hardware work itself. It only registers the caller's callback as the event channel
     * and reports success on it. Calling it again replaces the channel, so events from listeners
     * that are already running go to the new callback.
     */
    @UniJSMethod(uiThread = false) public void init(JSONObject options, UniJSCallback callback) {
        Log.i(TAG, "init: ");
        status_changed_callback = callback;
        JSONObject data = new JSONObject();
        Log.i(TAG, "初始化 完毕!!");
        // Here code and flag are sent as strings, while the other replies put numbers in these
        // keys. A JavaScript check that compares strictly has to allow for both.
        data.put("code", "0");
        data.put("flag", "0");
        data.put("status", "1");
        data.put("type", 0);
        data.put("msg", "权限检查正常");
        data.put("version", version);
        Log.i(TAG, "init: "+"开始返回");
        // invokeAndKeepAlive leaves the callback usable, so the later events with types 1 to 13
        // can be delivered through it. A plain invoke would allow only this one call.
        status_changed_callback.invokeAndKeepAlive(data);
    }

    //查找并连接蓝牙打印机
    @UniJSMethod(uiThread = false) public void searchBlePrinter(JSONObject options, UniJSCallback callback) {

        JSONObject data = new JSONObject();
        Log.i(TAG, "searchBlePrinter: "+"开始执行了");
        // VsonPtBlue is a shared singleton. The listener below turns each scan event into a status
        // event: type 1 while scanning, 2 on cancel, 3 on finish and 4 for each device found.
        VsonPtBlue.getInstance().startScanDevice(new PtBleScanCallBack() {
            @Override
            public boolean isTargetBtPt(String name) {
                Log.i(TAG, "isTargetBtPt: deviceName:"+ name);
                // A null or empty name is rejected here first, because isNeedTargetBtPt calls
                // contains on the name and would throw on null.
                if (TextUtils.isEmpty(name)) return false;
                else{
                    return isNeedTargetBtPt(name);
                }
            }
            @Override
            public void onLeScanning() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 1);
                data.put("msg", "扫描设备中，请勿操作");
                data.put("version", version);
                Log.i(TAG, "onLeScanning: "+"扫描设备中，请勿操作...");
                status_changed_callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onScanFinish(List<String> deviceList) {

                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 3);
                data.put("msg", "扫描结束");
                data.put("version", version);
                Log.i(TAG, "onScanFinish: "+"扫描结束");
                status_changed_callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onFindNewDevice(BluetoothDevice device) {
                Log.i(TAG, "onFindNewDevice发现设备:"+device.getAddress()+";name:"+device.getName());
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 4);
                // The name and address sent here are what the JavaScript side later passes back to
                // connectPrinter as ble_address.
                data.put("ble_name", device.getName());
                data.put("ble_address", device.getAddress());
                data.put("msg", "发现新设备");
                data.put("version", version);
                Log.i(TAG, "onFindNewDevice: "+"发现新设备");
                status_changed_callback.invokeAndKeepAlive(data);
            }

            @Override
            public void onScanCancel() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 2);
                data.put("msg", "扫描取消");
                data.put("version", version);
                Log.i(TAG, "onScanCancel: "+"扫描取消");
                status_changed_callback.invokeAndKeepAlive(data);
            }
        });
        Log.i(TAG, "searchBlePrinter: ");
        data.put("code", 0);
        data.put("flag", "0");
        data.put("msg", "扫描被点击了");
        data.put("version", version);
        // The reply is sent right after the scan is started, so it confirms only that scanning was
        // requested. Scan results arrive later on the status callback.
        callback.invoke(data);
    }

    //链接蓝牙打印机
    @UniJSMethod(uiThread = false) public void connectPrinter(JSONObject options, UniJSCallback callback) {
        JSONObject data = new JSONObject();
        // getString gives null when ble_address is absent, and checkBluetoothAddress returns false
        // for null, so a missing address is refused by the check below.
        String address = options.getString("ble_address");
        // getRemoteDevice throws IllegalArgumentException unless address is a valid upper-case MAC
        // string such as "00:11:22:AA:BB:CC", so any other address is refused here.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            data.put("code", -1);
            data.put("msg", "蓝牙地址不正确");
            data.put("version", version);
            callback.invoke(data);
            return;
        }
        // getRemoteDevice only creates a device object from the address. The name comes from what
        // the adapter already knows and can be null or empty.
        String sname = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).getName();
        // Only a known name that fails the name rule is refused. A null or empty name passes, and
        // the connection is tried anyway.
        if (!TextUtils.isEmpty(sname) && !isNeedTargetBtPt(sname)) {
            data.put("code", -1);
            data.put("msg", "获取蓝牙名字失败");
            data.put("version", version);
            callback.invoke(data);
            return ;
        }
        // The application context is passed rather than the page context. The listener reports
        // type 5 for connecting, 6 for bonding start, 7 for bonding failure, 8 for connection
        // failure, 9 for disconnect and 10 for success, each with the address that was requested.
        VsonPtBlue.getInstance().doConnect(mWXSDKInstance.getContext().getApplicationContext(), address, new PtConnectCallBack() {
            @Override
            public void onConnecting() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 5);
                data.put("msg", "链接中");
                data.put("ble_address", address);
                Log.i(TAG, "onConnecting: "+"连接中...");
                status_changed_callback.invokeAndKeepAlive(data);
            }
            
            @Override
            public void onStartBoundDevice() {
                
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 6);
                data.put("msg", "开始绑定");
                data.put("ble_address", address);
                Log.i(TAG, "onStartBoundDevice: "+"开始绑定...");
                status_changed_callback.invokeAndKeepAlive(data);
            }
            
            @Override
            public void onBoundStateChange(int boundState) {
                // Bonding progress is only logged and never reaches JavaScript. A failed bond is
                // reported separately through onBoundFail.
                switch (boundState) {
                    case BluetoothDevice.BOND_BONDING:
                        Log.i(TAG, "配对开始，提示用户");
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        Log.i(TAG, "完成配对");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.i(TAG, "取消配对");
                        break;
                }
            }
            
            @Override
            public void onBoundFail() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 7);
                data.put("msg", "绑定失败");
                data.put("ble_address", address);
                Log.i(TAG, "onBoundFail: "+"绑定失败...");
                status_changed_callback.invokeAndKeepAlive(data);
            }
            
            @Override
            public void onConnectFail() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 8);
                data.put("msg", "连接失败");
                data.put("ble_address", address);
                Log.i(TAG, "onConnectFail: "+"连接失败...");
                status_changed_callback.invokeAndKeepAlive(data);
            }
            
            @Override
            public void onDisconnected() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("type", 9);
                data.put("msg", "断开连接");
                data.put("ble_address", address);
                status_changed_callback.invokeAndKeepAlive(data);
                Log.i(TAG, "onDisconnected: "+"断开连接...");
            }
            
            @Override
            public void onPrintingStateCheckError(int result, int currentBattery) {
                // These print-time state errors, like the battery, paper, temperature and power
                // changes below, are only logged. No event is sent for them.
                switch (result) {
                case VsonPtConfig.PT_PRINTING_SEND_ERROR:
                    Log.i(TAG, "onPrintingStateCheckError 打印中，安卓不支持查询");
                    break;
                case VsonPtConfig.PT_PRINTING_GET_ELECTRICITY_ERROR:
                    Log.i(TAG, "onPrintingStateCheckError打印中，非准确电量：" + currentBattery);
                    break;
                case VsonPtConfig.PT_PRINTING_START_NEW_ERROR:
                    Log.i(TAG, "onPrintingStateCheckError:打印中，不能启动新任务 ");
                    break;
                }
            }
            
            @Override
            public void onPtElectricityChange(boolean charging, int battery) {
                Log.i(TAG, "onPtElectricityChange: "+"充电中:" + charging + "，电量：" + battery + "%");
            }
            
            @Override
            public void onPaperStateChange(boolean lackPaper) {
                Log.i(TAG, "onPaperStateChange: " + (lackPaper ? "缺纸" : "有纸"));
            }
            
            @Override
            public void onHighTempStateChange(boolean highTemp) {
                Log.i(TAG, "onHighTempStateChange: " + (highTemp ? "过热" : "过热解除"));
            }
            
            @Override
            public void onLowPowerStateChange(boolean lowPower) {
                if (lowPower) {
                    Log.i(TAG, "onLowPowerStateChange: " + (lowPower ? "电量低" : "电量恢复"));
                }
            }
            
            @Override
            public void onConnectSuccess(String name) {
                Log.i("Vson->", "onConnectSuccess--->-->" + name);
                // Whether or not the connected name passes the name rule, the type 10 connected
                // event is still sent. The check only changes the log line.
                if (isNeedTargetBtPt(name)) {
                    Log.i("Vson->", "已连接");
                } else {
                    Log.i("Vson->", "连接-->失败");
                }
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("ble_address", address);
                data.put("ble_name", name);
                
                data.put("type", 10);
                data.put("msg", "已连接");
                status_changed_callback.invokeAndKeepAlive(data);

            }
        });
        data.put("code",0);
        data.put("msg", "蓝牙连接已请求");
        data.put("version", version);
        // Like the scan reply, this confirms only that the connection was requested. Whether it
        // worked shows up later as type 8 or 10.
        callback.invoke(data);
    }
    /**
     * Matches names that start with "95", are exactly 18 characters long and contain a "#". For
     * example, "950000000#00000000" passes, while the same name with one character more or less
     * fails. The name must not be null.
     */
    private boolean isNeedTargetBtPt(String name) {
        return name.contains("#") && (name.length() == 18) && name.startsWith("95");
    }

    //查询打印机的dpi
    @UniJSMethod(uiThread = false) public void getPrinterResolution(JSONObject options, UniJSCallback callback) {
        JSONObject data = new JSONObject();
        data.put("flag", 1);
        // A resolution is returned only when the singleton reports a connection and ptDot is
        // positive. A ptDot of zero is reported as disconnected even while a link exists.
        if (VsonPtBlue.getInstance().isHasConnected() && VsonPtConfig.ptDot > 0) {
            data.put("code", 0);
            // ptDot is the same value printImageFromPath uses as the target image width.
            data.put("resolution", VsonPtConfig.ptDot);
        }else{
            
            data.put("code", -1);

            data.put("msg", "打印机已断开");
        }
        callback.invoke(data);
    }

    //打印图片
    @UniJSMethod(uiThread = false) public void printImageFromPath(JSONObject options, UniJSCallback jsCallback) {
        String img_path = options.getString("image_path");
        JSONObject data = new JSONObject();
        // getString gives null when image_path is absent, and isEmpty treats that like an empty
        // string.
        if (TextUtils.isEmpty(img_path)) {
            data.put("code", -1);
            data.put("flag", 0);
            data.put("msg", "图片地址不能为空");
            data.put("version", version);
            jsCallback.invoke(data);
            return;
        }
        //去掉 file:// 前缀，得到本地文件路径
        if (img_path.startsWith("file://")) {
            img_path = img_path.substring(7);
        }
        int nong_du_index;

        // When the key is absent, the value 1 is used.
        if (options.containsKey("nong_du_index"))
            nong_du_index = options.getIntValue("nong_du_index");
        else{
            nong_du_index = 1;
        }
        Log.i(TAG, "printImageFromPath: "+"img_path:"+img_path);
        Log.i(TAG, "printImageFromPath: "+"nong_du_index:"+nong_du_index);

        // The anonymous classes below can capture only effectively final locals. img_path and
        // nong_du_index are reassigned above, so they are copied into these variables first.
        String finalImg_path = img_path;
        int finalNong_du_index = nong_du_index;
        VsonPtBlue.getInstance().doPrinterCheck(new PtStateCheckCallBack() {
            @Override
            public void onStateOk() {
                // decodeFile returns null when the file is missing or cannot be decoded. That case
                // is answered on jsCallback, which is why that callback was kept alive.
                Bitmap bitmap = BitmapFactory.decodeFile(finalImg_path);
                if (bitmap == null) {
                    JSONObject data = new JSONObject();
                    data.put("code", -1);
                    data.put("flag", 1);
                    data.put("msg", "图片读取失败");
                    data.put("version", version);
                    jsCallback.invoke(data);
                    return;
                }
                //按打印机点数等比缩放图片宽度
                Bitmap mBinaryPrintBitmap = VsonPtConfig.ptDot != bitmap.getWidth()
                        ? Bitmap.createScaledBitmap(bitmap, VsonPtConfig.ptDot,
                        bitmap.getHeight() * VsonPtConfig.ptDot / bitmap.getWidth(), true) : bitmap;
                // Conversion and sending run on a new thread, so onStateOk returns without waiting
                // for them. By then the bitmap is ptDot pixels wide with its height kept in
                // proportion: a 768 by 1000 image with ptDot 384 becomes 384 by 500, and an image
                // that is already ptDot wide is used as is.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        byte[][] mPrintData = VsonPtUtil.getPPicDataLarge(mBinaryPrintBitmap, 0);
                        // Logs the row count and the length of the first row of the converted
                        // data.
                        Log.i("ytb","height:" + mPrintData.length + "; width:" + mPrintData[0].length);

                        // Progress is reported as types 11, 12 and 13 on the shared status
                        // callback, not on jsCallback.
                        VsonPtBlue.getInstance().printFinalPicture(1, finalNong_du_index, 0, VsonPtConfig.calculationSkipNumAtPrintEnd(10f), mPrintData, new PtDataTransitCallBack() {
                            @Override
                            public void onPrepare() {
                                JSONObject data = new JSONObject();
                                // 11准备开始
                                // 12传输中
                                // 13打印结束
                                data.put("code", 0);
                                data.put("flag", 1);
                                data.put("type", 11);
                                data.put("msg", "准备开始");
                                data.put("version", version);
                                status_changed_callback.invokeAndKeepAlive(data);
                            }

                            @Override
                            public void onTransiting() {
                                JSONObject data = new JSONObject();
                                // 11准备开始
                                // 12传输中
                                // 13打印结束
                                data.put("code", 0);
                                data.put("flag", 1);
                                data.put("type", 12);
                                data.put("msg", "传输中");
                                data.put("version", version);
                                status_changed_callback.invokeAndKeepAlive(data);
                            }

                            @Override
                            public void onFinish() {
                                JSONObject data = new JSONObject();
                                // 11准备开始
                                // 12传输中
                                // 13打印结束
                                data.put("code", 0);
                                data.put("flag", 1);
                                data.put("type", 13);
                                data.put("msg", "打印结束");
                                data.put("version", version);
                                status_changed_callback.invokeAndKeepAlive(data);
                                Log.e("Test-->>", "打印结束--->>>");
                            }
                        });
                    }
                }).start();
                // This second reply on jsCallback is sent as soon as the print thread has been
                // started, before any data is sent to the printer.
                JSONObject data = new JSONObject();

                data.put("code", 0);
                data.put("flag", 1);
                data.put("msg", ":");
                data.put("version", version);
                jsCallback.invoke(data);
            }
            @Override
            public void onStateNg() {
                JSONObject data = new JSONObject();

                data.put("code", -1);
                data.put("flag", 1);
                data.put("msg", "打印失败, 打印机状态不对");
                data.put("version", version);
                // A failed state check is reported on the status callback with no type key. It
                // does not go to jsCallback.
                status_changed_callback.invokeAndKeepAlive(data);
            }
        });
        // This reply only confirms the request; results arrive later as types 11, 12 and 13 on the
        // status callback. Kept alive so that onStateOk can still answer the same callback.
        data.put("code", 0);
        data.put("flag", 0);
        data.put("msg", "将要开始打印");
        data.put("version", version);
        jsCallback.invokeAndKeepAlive(data);
    }

    //查询打印机状态
    @JSMethod(uiThread = false) public void queryConnectStatus(JSONObject options, JSCallback jsCallback) {
        JSONObject data = new JSONObject();
        VsonPtBlue.getInstance().doPrinterCheck(new PtStateCheckCallBack() {
            @Override
            public void onStateOk() {
                JSONObject data = new JSONObject();
                data.put("code", 0);
                data.put("flag", 1);
                data.put("status", 1);
                data.put("msg", "OK");
                data.put("version", version);
                // Answers the same callback a second time. The first reply was kept alive below,
                // which allows this.
                jsCallback.invoke(data);
            }

            @Override
            public void onStateNg() {
                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("flag", 1);
                data.put("status", -1);
                data.put("msg", "非正常状态");
                data.put("version", version);
                jsCallback.invoke(data);
            }
        });
        data.put("code", 0);
        data.put("flag", 0);
        data.put("msg", "开始状态查询");
        data.put("version", version);
        // The acknowledgement can be sent before the check result. It is kept alive so that
        // onStateOk or onStateNg can still answer on jsCallback.
        jsCallback.invokeAndKeepAlive(data);
    }
}
