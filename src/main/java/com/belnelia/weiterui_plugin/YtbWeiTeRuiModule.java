/*
 * Connects a uni-app JavaScript layer to a Bluetooth label printer through CPrinterSdk: JS calls
 * arrive as the @UniJSMethod methods, and printer events come back through the
 * CPrinterSdk.Interface overrides. init must run first, because it creates the SDK, registers this
 * object as the SDK's static callback and stores the one JS callback; until then each JS method
 * returns a fallback (empty array, false, 1, a failure string or nothing). Every asynchronous
 * answer, whether a print result, a status query or an SDK event, is sent back through backToUni
 * as a JSON object tagged with a numeric code. print decodes and packs the image on the caller's
 * thread and queues the printer work on one shared single-thread executor; destroy disconnects and
 * shuts that executor down.
 */
package com.belnelia.weiterui_plugin;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.belnelia.weiterui_plugin.utils.OpencvManager;
import com.zhifujiwen.jiaziisdk.CPrinterSdk;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class YtbWeiTeRuiModule extends UniDestroyableModule implements CPrinterSdk.Interface {
    private CPrinterSdk sdk;
    /**
     * Set by init and used for every asynchronous reply; while it is null, backToUni drops all
     * messages.
     */
    private UniJSCallback uniJSCallback;
    private Context mContext;
    // 打印线程池
    private volatile ExecutorService printService = null;
    private static String TAG = "WeiTeRui";
    /**
     * Returned to JS in the init result.
     */
    private static String version = "2026072801";

    /**
     * Calling init again replaces both the SDK and the JS callback. Because oCallback is static,
     * SDK events go only to the instance that called init last.
     */
    @UniJSMethod(uiThread = true)
    public void init(JSONObject options, UniJSCallback uniJSCallback) {
        Log.i(TAG, "init: ");
        sdk = new CPrinterSdk();
        CPrinterSdk.oCallback = this;
        this.uniJSCallback = uniJSCallback;
        sdk.Init();

        // mContext stays null when the module has no SDK instance.
        if (null != this.mUniSDKInstance) {
            mContext = this.mUniSDKInstance.getContext();
        }

        JSONObject result = new JSONObject();
        // The code here is the string "0", while the other replies use integer codes.
        result.put("code", "0");
        result.put("msg", "WTR SDK 初始化成功");
        result.put("version", version);
        backToUni(result);
    }

    /**
     * Each paired device becomes an object with device_mac and device_name. The result is an empty
     * array before init or when the SDK lists no devices.
     */
    @UniJSMethod(uiThread = false)
    public JSONArray getDevices() {
        JSONArray mJsonArray = new JSONArray();
        if (null == sdk) {
            return mJsonArray;
        }
        ArrayList<BluetoothDevice> mlist = sdk.GetDevices();
        if (mlist.size() > 0) {
            for (BluetoothDevice mDevice :
                    mlist) {
                JSONObject mObject = new JSONObject();
                mObject.put("device_mac", mDevice.getAddress());
                mObject.put("device_name", mDevice.getName());
                mJsonArray.add(mObject);
            }
        }
        return mJsonArray;
    }

    @UniJSMethod(uiThread = false)
    public boolean isSupportBluetooth() {
        if (null == sdk) {
            return false;
        }
        return sdk.IsBluetoothSupported();
    }

    @UniJSMethod(uiThread = false)
    public boolean isBluetoothOpened() {
        if (null == sdk) {
            return false;
        }
        return sdk.IsBluetoothOpened();
    }

    /**
     * Runs on a new thread so the JS call returns at once; the result arrives later through
     * ConnectStatus_String as code 200.
     */
    @UniJSMethod(uiThread = false)
    public void connect(String address) {
        if (null == sdk) {
            return;
        }

        new Thread(() -> {
            sdk.Connect(address);
        }
        ).start();
    }

    /**
     * Returns 1 before init, otherwise the SDK's return value unchanged; print also calls it after
     * a job when useSetFeedGap is set.
     */
    @UniJSMethod(uiThread = false)
    public int setFeedGap() {
        if (null == sdk) {
            return 1;
        }

        return sdk.Vtr_SetFeedGap();
    }

    @UniJSMethod(uiThread = false)
    public int labelLearn(int learn) {
        if (null == sdk) {
            return 1;
        }

        return sdk.Vtr_SetLabelLearn(learn);
    }

    /**
     * The returned string only says whether the job was queued; the real outcome comes later as
     * code 600. Missing keys take defaults: continuous paper, density 1, empty path, 400 ms, width
     * 384, method printRawBitmap, and all three extra steps off.
     */
    @UniJSMethod(uiThread = false)
    public String print(JSONObject params) {
        if (null == sdk) {
            return "打印失败";
        }
        // 纸张类型
        final String paperType = params.containsKey("paperType") ? params.getString("paperType") : "连续纸";
        // 打印浓度
        final int density = params.containsKey("density") ? params.getIntValue("density") : 1;
        final String imgPath = params.containsKey("imgPath") ? params.getString("imgPath") : "";
        // Only the printRawBitmap path uses this value, as the last argument of
        // Vtr_PrintRawBitmap.
        final int printTimeout = params.containsKey("packetDelayMs") ? params.getIntValue("packetDelayMs") : 400;
        // Target width handed to OpencvManager when the bitmap is built; 384 pixels packs into 48
        // bytes per row in getRawData.
        final int printImgWidth = params.containsKey("printImgWidth") ? params.getIntValue("printImgWidth") : 384;

        final String useMethod = params.containsKey("useMethod") ? params.getString("useMethod") : "printRawBitmap";

        final boolean useGoToBack = params.containsKey("useGoToBack") ? params.getBoolean("useGoToBack") : false;
        final boolean useGoToHeat = params.containsKey("useGoToHeat") ? params.getBoolean("useGoToHeat") : false;
        final boolean useSetFeedGap = params.containsKey("useSetFeedGap") ? params.getBoolean("useSetFeedGap") : false;


        // 图片路径去除file://前缀
        String filePath = imgPath.startsWith("file://") ? imgPath.substring(7) : imgPath;
        // 根据路径获取Bitmap
        final Bitmap bitmap = OpencvManager.getOpencvUtil().getP7Bitmap(filePath, "image", printImgWidth, true);

        // When no bitmap can be built, nothing is queued and the failure is returned synchronously
        // instead of as code 600.
        if (bitmap == null) {
            return "图片转bitmap失败";
        }



        // The single-thread executor runs jobs one at a time in submission order, so two prints
        // never interleave their SDK calls. The return values of the goToBack, goToHeat and
        // setFeedGap steps are ignored.
        getPrintService().execute(() -> {

            if (useGoToBack) {
                Log.i(TAG, "print >> useGoToBack");
                goToBack();
            }

            int res;
            // 打印
            if ("setBitmap".equals(useMethod)) {
                Log.i(TAG, "print >> setBitmap");
                res = setBitmap(bitmap,density,paperType);
            }
            else if ("setRawBitmap".equals(useMethod)) {

                Log.i(TAG, "print >> setRawBitmap");
                res = setRawBitmap(bitmap,density,paperType);
            }
            else {
                Log.i(TAG, "print >> printRawBitmap");
                res = printRawBitmap(bitmap,paperType,density,printTimeout);
            }

            if (useGoToHeat) {
                Log.i(TAG, "print >> useGoToHeat");
                goToHeat();
            }

            if (useSetFeedGap) {
                Log.i(TAG, "print >> useSetFeedGap");
                setFeedGap();
            }
            JSONObject result = new JSONObject();
            result.put("code", 600);
            // Only an SDK result of 0 counts as success.
            result.put("result", res == 0 ? "打印成功" : "打印失败");
            backToUni(result);
        });


        return "已发送打印请求";
    }

    /**
     * 将bitmap转为二值化数据后直接打印
     */
    private int printRawBitmap(Bitmap bitmap, String paperType,int density,int printTimeout) {
        Log.i(TAG, "printRawBitmap: "+paperType);

        byte[] rawData = getRawData(bitmap);
        // 清空缓存
        sdk.Tspl_Cls();
        int res = sdk.Vtr_PrintRawBitmap(paperType, density
                , 0, 0, rawData
                , bitmap.getWidth(), bitmap.getHeight()
                , 0, 0, false, false, true, printTimeout);
        return res;
    }

    /**
     * Sets paper type and density, clears the buffer, sends the bitmap, then prints one copy. Only
     * Vtr_SetBitmap's result is returned; Tspl_Print's result is discarded.
     */
    private int setBitmap(Bitmap bitmap,int density,String paperType) {
        Log.i(TAG, "setBitmap: "+paperType);

        sdk.Vtr_SetPaperType_String(paperType);
        sdk.Tspl_SetDensity(density);
        // 清空缓存
        sdk.Tspl_Cls();
        // 设置bitmap
        int res = sdk.Vtr_SetBitmap(bitmap, 0, 0, false, true);
        // 打印
        sdk.Tspl_Print(1, 1);
        return res;
    }

    private int setRawBitmap(Bitmap bitmap,int density,String paperType){

        Log.i(TAG, "setRawBitmap: "+paperType);

        byte[] rawData = getRawData(bitmap);
        sdk.Vtr_SetPaperType_String(paperType);
        sdk.Tspl_SetDensity(density);
        // 清空缓存
        sdk.Tspl_Cls();
        // Unlike setBitmap, this sends the 1-bit packed array from getRawData, with the bitmap's
        // own width and height describing its layout.
        int res = sdk.Vtr_SetRawBitmap(rawData,bitmap.getWidth(),bitmap.getHeight(),0,0,false,true);
        // 打印
        sdk.Tspl_Print(1, 1);
        return res;
    }

    /**
     * Creates the executor lazily with double-checked locking, so concurrent first calls to print
     * share one executor.
     */
    private ExecutorService getPrintService() {
        if (printService == null) {
            synchronized (this) {
                if (printService == null) {
                    printService = Executors.newSingleThreadExecutor();
                }
            }
        }
        return printService;
    }

    /**
     * Packs the bitmap into one bit per pixel, most significant bit first, with each row padded to
     * whole bytes, where 1 means dark. For example, width 10 gives 2 bytes per row; the second
     * byte holds pixels 8 and 9 in its top two bits, and the other six bits are 0.
     */
    private byte[] getRawData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int[] pixels = new int[width * height];

        Log.i(TAG, "getRawData: width:" + width);
        Log.i(TAG, "getRawData: height:" + height);

        StringBuffer buffer = new StringBuffer();

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Rounds up so that a partial byte still holds the last pixels of a row: 384 gives 48, and
        // 385 gives 49.
        int byte_width = (int) Math.ceil(width / 8f);
        //首先创建height：高度数据  byte_width：每行像素所需要占用的字节数 来存储图片一维像素数组转化成的二值化流文件
        byte[] datapixels = new byte[height * byte_width];

        for (int i = 0; i < height; ++i) {

            for (int j = 0; j < byte_width; ++j) {

                //每行的第j个，向StringBuffer中追加8个数，判断j*8+k是否超过了图片宽度
                //在不够的宽度的时候补0填白
                for (int k = 0; k <= 7; ++k) {
                    int pixelIndex = j * 8;
                    if (pixelIndex + k < width) {
                        //目标像素灰度小于156，则表示黑点，使用数字1进行填充
                        //目标像素灰度不小于156，区分为白点，使用数字0进行填充
                        buffer.append((pixels[i * width + j * 8 + k] & 0xff) < 0x9C ? "1" : "0");
                    } else {
                        buffer.append("0");
                    }
                }

                //填补完一个字节之后，将其使用Integer.parseInt按二进制转化成数，然后添加到datapixels数组当中
                int byteValue = Integer.parseInt(buffer.toString(), 2);

                datapixels[i * byte_width + j] = (byte) byteValue;

                //使用完StringBuffer后立即将其清空掉,再追加数的时候，不至于继续在上次的数上面添加数字
                buffer.delete(0, buffer.length());
            }
        }
        return datapixels;
    }

    /**
     * true only means Disconnect was called while an SDK existed, not that the link is already
     * down; the SDK's DeviceDisconnected callback sends code 400.
     */
    @UniJSMethod(uiThread = false)
    public boolean disconnect() {
        if (null == sdk) {
            return false;
        }
        sdk.Disconnect();
        return true;
    }

    /**
     * The query methods return nothing. Their answers arrive through the matching callbacks: print
     * status as 502, battery as 501, device status as 503, device info as 300 and power-down time
     * as 504.
     */
    @UniJSMethod(uiThread = false)
    public void getPrintStatus() {
        if (null == sdk) {
            return;
        }
        sdk.Vtr_GetPrintStatus();
    }

    @UniJSMethod(uiThread = false)
    public void getBatteryStatus() {
        if (null == sdk) {
            return;
        }
        sdk.Vtr_GetBatteryStatus();
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceStatus() {
        if (null == sdk) {
            return;
        }

        sdk.Vtr_GetStatus_String();
    }

    @UniJSMethod(uiThread = false)
    public void getDeviceInfo() {
        if (null == sdk) {
            return;
        }
        sdk.Vtr_GetInformation_String();
    }

    /**
     * Returns 1 before init, otherwise the SDK's result for the new time; getPowrDownTime reads
     * the value back as code 504.
     */
    @UniJSMethod(uiThread = false)
    public int setPowrDownTime(int powrDownTime) {
        if (null == sdk) {
            return 1;
        }

        return sdk.Vtr_SetPowerDownTime(powrDownTime);
    }

    @UniJSMethod(uiThread = false)
    public void getPowrDownTime() {
        if (null == sdk) {
            return;
        }

        sdk.Vtr_GetPowerDownTime();
    }


    /**
     * Returns 0 as soon as the worker thread starts. The SDK's cancel result is sent as code 506,
     * and any Vtr_OnCancelDone event arrives separately as code 602.
     */
    @UniJSMethod(uiThread = false)
    public int cancalPrint() {
        if (null == sdk) {
            return 1;
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                int res = sdk.Vtr_CancelPrint();

                JSONObject message = new JSONObject();
                message.put("code", 506);
                message.put("value", res);
                message.put("msg", "APP请求SDK取消打印结果");
                Log.i(TAG, "cancalPrint: " + res);
                backToUni(message);
            }
        }).start();

        return 0;

    }

    @UniJSMethod(uiThread = false)
    public int feedLine(int feedLine) {
        if (null == sdk) {
            return 1;
        }
        return sdk.Vtr_SetFeedLine(feedLine);
    }

    @UniJSMethod(uiThread = false)
    public int goToBack() {
        if (null == sdk) {
            return 1;
        }
        return sdk.Vtr_GoToBack();
    }

    @UniJSMethod(uiThread = false)
    public int goToHeat() {
        if (null == sdk) {
            return 1;
        }
        return sdk.Vtr_GoToHeat();
    }

    @Override
	public void ConnectStatus_String(String status) {
        Log.i(TAG, "ConnectStatus_String: " + status);

        JSONObject result = new JSONObject();
        result.put("code", 200);
        // Any status other than exactly "success", including null, is reported as "fail".
        if("success".equals(status)){
            result.put("result", "success");
        }
        else{
            result.put("result", "fail");
        }
        backToUni(result);

	}

	@Override
	public void Vtr_GetInformation_String(String value) {

        Log.i(TAG, "Vtr_GetInformation_String: " + value);

        JSONObject result = new JSONObject();
        result.put("code", 300);
        result.put("deviceInfo", value);
        backToUni(result);
	}

	@Override
	public void DeviceDisconnected() {
        Log.i(TAG, "DeviceDisconnected: ");

        JSONObject result = new JSONObject();
        result.put("code", 400);
        result.put("msg", "设备已断开");
        backToUni(result);
    }

	/**
	 * This callback and the other log-only overrides below keep their values on the Android side;
	 * nothing is sent to JS.
	 */
	@Override
	public void Vtr_GetVersion(String version) {
		Log.i(TAG, "Vtr_GetVersion: " + version);
	}

	@Override
	public void Vtr_GetModel(String model) {
		Log.i(TAG, "Vtr_GetModel: " + model);

	}

	@Override
	public void Vtr_GetDpi(int dpi) {
		Log.i(TAG, "Vtr_GetDpi: " + dpi);
	}


	@Override
	public void Vtr_GetBluetoothMac(String value) {
		Log.i(TAG, "Vtr_GetBluetoothMac: " + value);
	}

	@Override
	public void Vtr_GetBluetoothName(String value) {
		Log.i(TAG, "Vtr_GetBluetoothName: " + value);
	}

	@Override
	public void Vtr_GetSn(String value) {
		Log.i(TAG, "Vtr_GetSn: " + value);
	}

	@Override
	public void Vtr_GetStatus_String(String status) {

        Log.i(TAG, "Vtr_GetStatus_String: " + status);


        JSONObject result = new JSONObject();
        result.put("code", 503);
        result.put("value", status);
        backToUni(result);
	}

	@Override
	public void Vtr_GetBatteryStatus(int value) {
        JSONObject result = new JSONObject();
        result.put("code", 501);
        result.put("value", value);
        backToUni(result);


        Log.i(TAG, "Vtr_GetBatteryStatus: " + value);
	}

	@Override
	public void Vtr_GetPowerDownTime(int value) {

        JSONObject result = new JSONObject();
        result.put("code", 504);
        result.put("value", value);
        result.put("msg", "自动关机时间");
        backToUni(result);


        Log.i(TAG, "Vtr_GetPowerDownTime: " + value);
	}

	@Override
	public void Vtr_GetDensity(int value) {
		Log.i(TAG, "Vtr_GetDensity: " + value);
	}

	@Override
	public void Vtr_GetPaperType_String(String value) {
		Log.i(TAG, "Vtr_GetPaperType_String: " + value);
	}

	@Override
	public void Vtr_GetCache(int value) {
		Log.i(TAG, "Vtr_GetCache: " + value);
	}

	@Override
	public void Vtr_FirmwareOverTheAir_String(String value) {
		Log.i(TAG, "Vtr_FirmwareOverTheAir_String: " + value);
	}

	@Override
	public void Vtr_FirmwareOverTheAir_Int(int value) {
		Log.i(TAG, "Vtr_FirmwareOverTheAir_Int: " + value);
	}

	@Override
	public void Vtr_GetPrintMileage(int value) {
		Log.i(TAG, "Vtr_GetPrintMileage: " + value);
	}

	@Override
	public void Vtr_GetPrintStatus(int value) {
		Log.i(TAG, "Vtr_GetPrintStatus: " + value);


        JSONObject result = new JSONObject();
        result.put("code", 502);
        result.put("value", value);
        backToUni(result);
	}

	@Override
	public void Vtr_SetWifiConfig_String(String value) {
		Log.i(TAG, "Vtr_SetWifiConfig_String: " + value);
	}

	@Override
	public void Vtr_GetWifiConfig_String(String value) {
		Log.i(TAG, "Vtr_GetWifiConfig_String: " + value);

	}

	@Override
	public void Vtr_GetBuzzer_String(String value) {
		Log.i(TAG, "Vtr_GetBuzzer_String: " + value);
	}

	@Override
	public void Vtr_GetNfcLabel_String(String value) {
		Log.i(TAG, "Vtr_GetNfcLabel_String: " + value);

	}

	/**
	 * The print-progress events share one shape, value plus msg, and differ by code: 604 for data
	 * received, 601 for print done, 602 for cancel done and 603 for a cancel raised by the
	 * firmware.
	 */
	@Override
	public void Vtr_OnDataReceived(int remainder) {
        Log.i(TAG, "Vtr_OnDataReceived: " );

        JSONObject result = new JSONObject();
        result.put("code", 604);
        result.put("value", remainder);
        result.put("msg", "Vtr_OnDataReceived");
        backToUni(result);
	}

	@Override
	public void Vtr_OnPrintDone(int remainder) {
        Log.i(TAG, "Vtr_OnPrintDone: " );

        JSONObject result = new JSONObject();
        result.put("code", 601);
        result.put("value", remainder);
        result.put("msg", "Vtr_OnPrintDone");
        backToUni(result);
	}

	@Override
	public void Vtr_OnCancelDone(int value) {
        Log.i(TAG, "Vtr_OnCancelDone: "+value);

        JSONObject result = new JSONObject();
        result.put("code", 602);
        result.put("value", value);
        result.put("msg", "Vtr_OnCancelDone");
        backToUni(result);
	}

	@Override
	public void Vtr_OnFirmwareCancelPrint(int value) {
        Log.i(TAG, "Vtr_OnFirmwareCancelPrint: " );

        JSONObject result = new JSONObject();
        result.put("code", 603);
        result.put("value", value);
        result.put("msg", "Vtr_OnFirmwareCancelPrint");
        backToUni(result);
	}

	/**
	 * Reports the cancel reason under "type" rather than "value", with code 505.
	 */
	@Override
	public void Vtr_CancelNotify(int value) {
		Log.i(TAG, "Vtr_CancelNotify: " + value);

        JSONObject result = new JSONObject();
        result.put("code", 505);
        result.put("type", value);
        backToUni(result);
	}

	/**
	 * invokeAndKeepAlive leaves the JS callback usable, so the single callback from init can
	 * receive every later event.
	 */
	private void backToUni(JSONObject msg){
        if(null == uniJSCallback){
            return;
        }
        uniJSCallback.invokeAndKeepAlive(msg);
    }

    /**
     * disconnect is called only while an SDK exists.
     */
    @Override
    public void destroy() {
        // Destroy disconnects and lets the print executor end after its queued jobs. The SDK
        // callback is left as it is.
        if(null != sdk){
            // 销毁释放资源
            disconnect();
        }
        if(null != printService){
            printService.shutdown();
        }
    }
}
