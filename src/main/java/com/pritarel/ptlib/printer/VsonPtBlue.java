/*
 * Drives a thermal printer over a Bluetooth Classic RFCOMM socket. It finds devices with an LE
 * scan, opens the socket and retries it, then runs a writer thread that frames queued commands and
 * a reader thread that passes each reply with an AA AA header to the main-thread handler. The
 * handler decodes each reply into hex strings for handleFrame, which updates the shared state
 * (sendOffset, ackOffset, waiting, transiting, busy and the printer flags) and calls the
 * registered listeners. Printing and firmware upload use one paging engine: pageData holds the
 * frames, sendNextPage sends row sendOffset / linesPerPage, and each written data frame posts
 * doPrinterErrorCheck to send the next frame unless a reply has paused sending. A print starts
 * with query 0x04 and status query 0x01. The 01 reply leads to the 0x02 parameter frame, and the
 * print ends on a status reply seen while waiting or on a 04 00 frame.
 */
package com.pritarel.ptlib.printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.pritarel.ptlib.impl.PtBleScanCallBack;
import com.pritarel.ptlib.impl.PtConnectCallBack;
import com.pritarel.ptlib.impl.PtDataTransitCallBack;
import com.pritarel.ptlib.impl.PtOtaTransitCallBack;
import com.pritarel.ptlib.impl.PtStateCheckCallBack;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * SDK主控制文件
 *
 */

public class VsonPtBlue {

    /**
     * VsonPtBlue实例
     */
    public static volatile VsonPtBlue instance;

    /**
     * State of the socket link. It becomes CONNECTED only once socket.connect() returns in
     * connectSocket, and closeSocket resets it to FREE. enqueueWrite drops every frame unless the
     * state is CONNECTED.
     */
    public enum ConnectState {
        CONNECTED, //连接
        FREE
    }

    /**
     * Scan mode applied by buildScanSettings to every LE scan.
     */
    private static final int DEFAULT_SCAN_MODE = ScanSettings.SCAN_MODE_BALANCED;
    /**
     * Connection timeout in milliseconds for a device that is already bonded. connect uses 40 s
     * for unbonded devices, and connectSocket and connectTimeoutRunnable compare connectTimeout
     * with this value to tell the two cases apart.
     */
    public static final int DEFAULT_CONNECT_TIME = 10 * 1000;
    //发送端标志位
    public final int MESSAGE_CODE_BOUND_FAIL = 1;
    /**
     * Values of Message.what handled by the main-thread handler below. Each code becomes one call
     * on a listener.
     */
    public final int MESSAGE_CODE_BOUND_SUCCESS = 2;
    public final int MESSAGE_CODE_MSG_RECEIVE = 4;
    public final int MESSAGE_CODE_START_PRINT = 5;
    public final int MESSAGE_CODE_SENDING_DATA = 6;
    public final int MESSAGE_CODE_END_TRANSFER = 8;
    public final int MESSAGE_CODE_STATE_ERROR = 9;
    public final int MESSAGE_CODE_STATE_NORMAL = 10;
    public final int MESSAGE_CODE_ELECTRICITY = 11;
    public final int MESSAGE_CODE_PAPER_FLAG = 12;
    public final int MESSAGE_CODE_HIGH_TEMP = 13;
    public final int MESSAGE_CODE_LOW_POWER = 14;
    public final int MESSAGE_CODE_CONNECTION_INTERRUPTED = 15;
    public final int MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR = 16;
    public final int MESSAGE_CODE_OTA_CHECK_ERROR = 17;
    public final int MESSAGE_CODE_OTA_SUCCESS = 18;
    /**
     * 接口监听变量
     */
    public PtBleScanCallBack scanListener;
    public PtOtaTransitCallBack otaListener;
    public PtStateCheckCallBack stateListener;
    public PtDataTransitCallBack dataListener;
    /**
     * Receives connection results, disconnects and the state reports the printer pushes at any
     * time (battery, paper, temperature, low power, print errors). doConnect sets it through
     * connectByAddress.
     */
    public PtConnectCallBack connectListener;
    /**
     * Bt&Socket变量
     */
    public BluetoothAdapter adapter;
    public BluetoothSocket socket;
    /**
     * Set by connectSocket on the executor thread and written only by writeLoop. It is volatile so
     * the writer thread sees the stream, and it is set to null when the write loop ends.
     */
    public volatile OutputStream outputStream;
    public Context appContext;
    /**
     * 打印名称、MAC
     */
    public String deviceName;
    /**
     * Address of the target printer, set by connectByAddress. An empty value makes connect and
     * updateDeviceType return at once, and doFinishExit clears it before it disconnects so no
     * reconnect logic runs.
     */
    public String macAddress;
    //标记连接
    public static boolean connected;
    //蓝牙BLE
    public BluetoothAdapter.LeScanCallback leScanCallback;
    public ScanCallback scanCallback;
    public List<ScanFilter> scanFilters;
    public ScanFilter.Builder filterBuilder;
    public ScanSettings.Builder scanSettingsBuilder;
    /**
     * Each entry is the device name, the separator and the address joined together. The list is
     * cleared at the start of every scan, and onDeviceFound keeps duplicates out of it.
     */
    public List<String> scannedDevices;
    /**
     * Frames still to be sent, one per row. printFinalPicture builds them, sendOtaPerData passes
     * them in, and the end-of-print paths set the field back to null.
     */
    public byte[][] pageData;
    /**
     * Taken from entry 5 of a status reply. A non-zero value makes applyDeviceInfo resume sending
     * or poll again instead of finishing the print.
     */
    public int remainingPages;
    /**
     * Printer conditions from a status reply or from d1, d2 and d3 frames. While the paper,
     * high-temperature or error flag is set, sendNextPage sends nothing.
     */
    public boolean lowPowerFlag, highTempFlag, errorFlag, paperFlag;
    /**
     * Handler bound to the main looper, so every listener call made here runs on the UI thread,
     * even when the reader or writer thread posted the message.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                //--------------连接
                case MESSAGE_CODE_BOUND_FAIL:
                    if (connectListener != null)
                        connectListener.onConnectFail();
                    break;
                case MESSAGE_CODE_BOUND_SUCCESS:
                    if (connectListener != null)
                        connectListener.onConnectSuccess(deviceName);
                    break;
                case MESSAGE_CODE_MSG_RECEIVE:
                    // The reader loop has already checked the AA AA header. Entry 2 holds the
                    // payload length, and a frame whose stated length is longer than the bytes
                    // that follow is dropped. Example: AA AA 03 06 01 50 55 55 gives the payload
                    // {"06","01","50"}, which handleFrame reports as a battery update with
                    // charging on and level 0x50 (80).
                    byte[] data = (byte[]) msg.obj;
                    if (data != null && data.length >= 5) {
                        int dataLength = data[2] & 0xff;
                        if (dataLength > data.length - 3)
                            break;
                        String[] receivedData = new String[dataLength];
                        for (int i = 3; i < dataLength + 3; i++) {
                            // %02x on a byte prints its unsigned two-digit form, so 0xA5 becomes
                            // "a5", which matches the lower-case codes handleFrame compares
                            // against.
                            receivedData[i - 3] = String.format("%02x", data[i]);
                        }
                        handleFrame(receivedData);
                    }
                    break;
                //--------------发送
                case MESSAGE_CODE_START_PRINT:
                    if (dataListener != null)
                        dataListener.onPrepare();
                    break;
                case MESSAGE_CODE_SENDING_DATA:
                    if (dataListener != null)
                        dataListener.onTransiting();
                    break;
                case MESSAGE_CODE_END_TRANSFER:
                    if (dataListener != null)
                        dataListener.onFinish();
                    // After a finished transfer, the bitmap held in the shared config is released.
                    VsonPtConfig.printBitmap = null;
                    System.gc();
                    break;
                //-------------状态检测
                case MESSAGE_CODE_STATE_ERROR:
                    if (stateListener != null)
                        stateListener.onStateNg();
                    break;
                case MESSAGE_CODE_STATE_NORMAL:
                    if (stateListener != null)
                        stateListener.onStateOk();
                    break;
                //-------------随时上报
                case MESSAGE_CODE_ELECTRICITY://电量：状态：充电1,:电量百分比
                    // arg1 and arg2 come from a 06 frame. An arg1 of 1 means charging, and arg2 is
                    // passed on as the battery level.
                    if (connectListener != null)
                        connectListener.onPtElectricityChange(msg.arg1 == 1, msg.arg2);
                    break;
                case MESSAGE_CODE_PAPER_FLAG:
                    if (connectListener != null)
                        connectListener.onPaperStateChange(paperFlag);
                    break;
                case MESSAGE_CODE_HIGH_TEMP:
                    if (connectListener != null)
                        connectListener.onHighTempStateChange(highTempFlag);
                    break;
                case MESSAGE_CODE_LOW_POWER:
                    if (connectListener != null)
                        connectListener.onLowPowerStateChange(lowPowerFlag);
                    break;
                case MESSAGE_CODE_CONNECTION_INTERRUPTED:
                    if (connectListener != null)
                        connectListener.onDisconnected();
                    break;
                case MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR:
                    // arg1 is either the raw byte of an ad frame or the local send-error code set
                    // when a command is refused as busy. Raw bytes 0x04 and 0x06 map to their own
                    // constants, and any other value maps to the start-new error. arg2 is the
                    // second byte of an ad frame, or -1.
                    int errorCode;
                    switch (msg.arg1) {
                        case 0x04:
                            errorCode = VsonPtConfig.PT_PRINTING_START_NEW_ERROR;
                            break;
                        case 0x06:
                            errorCode = VsonPtConfig.PT_PRINTING_GET_ELECTRICITY_ERROR;
                            break;
                        case VsonPtConfig.PT_PRINTING_SEND_ERROR:
                            errorCode = VsonPtConfig.PT_PRINTING_SEND_ERROR;
                            break;
                        default:
                            errorCode = VsonPtConfig.PT_PRINTING_START_NEW_ERROR;
                            break;
                    }
                    if (connectListener != null)
                        connectListener.onPrintingStateCheckError(errorCode, msg.arg2);
                    break;
                case MESSAGE_CODE_OTA_CHECK_ERROR:
                    // arg1 is the first byte of an 80 reply, and only the value 1 is reported as
                    // the order being accepted.
                    if (otaListener != null)
                        otaListener.onPtOtaOrderReceived(msg.arg1 == 1);
                    break;
                case MESSAGE_CODE_OTA_SUCCESS:
                    if (otaListener != null)
                        otaListener.onPtOtaSuccess();
                    break;
            }
        }
    };
    /**
     * Static, so every instance shares it. connectSocket writes it on a worker thread while the
     * timeout runnable reads it on the main thread.
     */
    public static ConnectState connectState = ConnectState.FREE;
    /**
     * Print-head width in dots, replaced by entries 3 and 4 of each status reply.
     * printFinalPicture divides by it to get linesPerPage.
     */
    public int dotsPerLine = 384;
    public boolean otaMode = false;
    /**
     * For a print, the sum of byte 3 of every row placed in pageData; for an OTA upload, the
     * number of chunks. It goes out as a two-byte little-endian field of the 0x02 frame.
     */
    public int totalPages = 0;
    /**
     * Position counted in rows times linesPerPage. sendNextPage sends pageData[sendOffset /
     * linesPerPage] and then adds linesPerPage, and a5, a4 and 81 frames overwrite it with the
     * printer's own position.
     */
    public int sendOffset = 0;
    /**
     * Last index echoed by the printer in a5, a4 or 81 frames. It is sent back as the start-index
     * byte of the 0x02 parameter frame.
     */
    public int ackOffset = 0;
    /**
     * Density used when printFinalPicture is given level 2. printDensity holds the value actually
     * sent.
     */
    public int defaultDensity = 0x27;
    public int printDensity = 0x27;
    /**
     * Number of print-head lines packed into one pageData frame. printFinalPicture derives it from
     * the frame width and dotsPerLine, and sendOtaPerData sets it to 1 so each chunk is one step.
     */
    public int linesPerPage = 4;
    //应答标志拦截SEM
    public boolean waiting = false;
    /**
     * waiting is set once every row has been sent and a final status query is pending, and
     * doPrinterErrorCheck does nothing while it is true. delayEnabled makes writeLoop sleep
     * delayMs after each data frame. applyChipVersion, a4 frames and 81 frames turn it on.
     */
    public boolean delayEnabled = false;
    /**
     * Posted 2 s after the last row is written. If every row has gone out, it sets waiting and
     * forces a status query, and the reply ends the print in applyDeviceInfo; otherwise it resumes
     * sending. It does nothing while the printer has paused the transfer.
     */
    public Runnable sendPageRunnable = new Runnable() {
        @Override
        public void run() {
            if (transiting || pageData == null)
                return;
            int totalLines = pageData.length;
            // Example: with 10 rows and linesPerPage 4, the rows run out once sendOffset reaches
            // 40.
            if (sendOffset / linesPerPage >= totalLines) {
                // 数据已发完，查询设备状态
                waiting = true;
                sendStatusQuery(true);
                return;
            }
            busy = true;
            doPrinterErrorCheck();
        }
    };
    /**
     * Repeats the status query while the end of a transfer is awaited. applyDeviceInfo reposts it
     * every second for as long as the printer still reports remaining pages.
     */
    public Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if (waiting && isHasConnected() && !transiting)
                sendStatusQuery(true);
        }
    };
    /**
     * Clears a pause set by an a5 with count 0, an a4 or an 81 frame and restarts sending. It acts
     * only if the pause is still in effect when it runs.
     */
    public Runnable resendRunnable = new Runnable() {
        @Override
        public void run() {
            if (!transiting)
                return;
            transiting = false;
            doPrinterErrorCheck();
        }
    };
    /**
     * 连接控制变量
     */
    public long connectTimeout = DEFAULT_CONNECT_TIME;
    /**
     * Set when connect starts. connectSocket measures elapsed time from it to decide whether a
     * failed socket.connect may be retried.
     */
    public long connectStartTime = 0L;
    /**
     * Fires after connectTimeout unless connectSocket removed it on success. In the 40 s unbonded
     * case it calls onBoundFail directly, which is safe because this runs on the main looper; the
     * bonded case goes through MESSAGE_CODE_BOUND_FAIL and ends in onConnectFail.
     */
    public Runnable connectTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (connectState != ConnectState.CONNECTED) {
                closeSocket(true);
                if (connectTimeout != DEFAULT_CONNECT_TIME) {
                    if (connectListener != null)
                        connectListener.onBoundFail();
                } else {
                    handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
                }
            }
        }
    };

    /**
     * True while an LE scan runs. It blocks new scans and connect, and onDeviceFound stops the
     * scanner if a result arrives after it was cleared.
     */
    public boolean scanning = false;
    /**
     * Created and registered once by doConnect and unregistered by doFinishExit.
     */
    public BroadcastReceiver bondReceiver = null;

    /**
     * getDefaultAdapter returns null on hardware without Bluetooth, and doStartScan checks for
     * that before scanning.
     */
    public VsonPtBlue() {
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
    }

    /**
     * Double-checked locking. The volatile field lets callers skip the lock once the instance
     * exists, and the second check inside the lock stops two threads from each creating one.
     * doFinishExit sets it back to null, so the next call builds a fresh instance.
     */
    public static VsonPtBlue getInstance() {
        if (instance == null) {
            synchronized (VsonPtBlue.class) {
                if (instance == null) {
                    instance = new VsonPtBlue();
                }
            }
        }
        return instance;
    }


    /**
     * Disconnects but swallows any exception, for callers that must not fail.
     */
    public void disConnectBle() {
        try {
            Log.e("Test-->>", "disConnectBle--->>>");
            disconnect();
        } catch (Exception e) {
            System.err.println("--->" + e.toString());
        }
        System.gc();
    }


    //判断设备已经连接上
    public boolean isHasConnected() {
        return connected;
    }

    public void doDisReconnect() {
        if (!TextUtils.isEmpty(macAddress)) {
            isHasConnected();
        }
    }

    /**
     * 主动调用断开设备连接
     */
    public void disconnect() {
        // Stops both loops and shuts the executor down first. The interrupted callback is sent
        // only if the 01 handshake had marked the link connected, so a failed attempt is not
        // reported as a disconnect.
        closeSocket(true);
        if (connected) {
            handler.sendEmptyMessage(MESSAGE_CODE_CONNECTION_INTERRUPTED);
        }
        // Clears the printer details held in the shared config.
        VsonPtConfig.reSetCurrentPtInfo();
        connected = false;
        waiting = false;
        busy = false;
        if (!TextUtils.isEmpty(macAddress)) {
            doDisReconnect();
        }
    }

    public static final int SPP_CONNECT_FAIL = 1;
    /**
     * Payloads waiting for writeLoop, which adds the header, length and trailer. A new print or
     * OTA upload clears it first so stale commands are not sent.
     */
    public Queue<byte[]> writeQueue = new LinkedBlockingQueue<>();
    /**
     * Runs the blocking connect-and-read work and the write loop. closeSocket(true) shuts it down
     * and sets it to null, and connect creates a new one.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Loop flags checked by writeLoop and the read loop. closeSocket clears both to end the loops,
     * and they are volatile because other threads clear them.
     */
    public volatile boolean writing = false;
    public volatile boolean reading = false;
    /**
     * Set while a transfer is under way. sendStatusQuery(false), sendNextPageOrQuery,
     * getElectricity, doPrinterCheck and checkOtaOrder then report PT_PRINTING_SEND_ERROR instead
     * of writing, and printFinalPicture returns. Only disconnect and the two end-of-print paths
     * clear it.
     */
    public boolean busy = false;
    /**
     * Pause flag: while it is true, sendNextPage and the send runnables send no data. a4, a5 with
     * count 0, a7 and 81 frames set it, and so do status replies that report a fault; a8 and a5
     * with a positive count clear it, as do resendRunnable and the start of a new job.
     */
    public boolean transiting = false;
    /**
     * Chip and firmware bytes from entries 10 and 11 of the status reply.
     */
    public int chipType = 0;
    public int firmwareVersion = 0;
    public boolean ackReceived = false;//点亮检测 业务变量
    /**
     * Posted 5 s after doPrinterCheck sends 0xAC. If no ac frame has arrived by then, it
     * disconnects and reports the state as NG.
     */
    public Runnable stateCheckRunnable = () -> {//点亮检测 处理进程
        if (!ackReceived) {
            disconnect();
            handler.sendEmptyMessage(MESSAGE_CODE_STATE_ERROR);
        }
    };
    /**
     * Set when an 80 reply arrives. otaTimeoutRunnable reports a refused order if it is still
     * false 3 s after checkOtaOrder.
     */
    public boolean otaPending = false;
    public Runnable otaTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (otaPending || otaListener == null)
                return;
            otaListener.onPtOtaOrderReceived(false);
        }
    };
    /**
     * Sleep in milliseconds after each data frame while delayEnabled is on. applyChipVersion
     * raises it to 20 or 10 depending on chip, firmware and Android version.
     */
    public int delayMs = 5;

    /**
     * Starts a connection to macAddress. It returns at once if there is no address, a socket
     * already exists or a scan is running. The blocking work runs in connectSocket on the
     * executor, and the timeout is posted to the main handler.
     */
    private void connect() {
        if (TextUtils.isEmpty(macAddress))
            return;
        if (socket != null)
            return;
        if (scanning)
            return;
        final BluetoothDevice device = adapter.getRemoteDevice(macAddress);
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();
        // Tells the listener on the main thread whether pairing comes first or a plain connect
        // starts.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (macAddress != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (connectListener != null)
                        connectListener.onStartBoundDevice();
                } else {
                    if (connectListener != null)
                        connectListener.onConnecting();
                }
            }
        });
        connectState = ConnectState.FREE;
        int bondState = device.getBondState();
        // Pairing takes longer, so an unbonded device gets 40 s. The chosen value also tells
        // connectSocket which retry window applies and tells connectTimeoutRunnable which callback
        // to use.
        connectTimeout = bondState != BluetoothDevice.BOND_BONDED ? 40 * 1000 : DEFAULT_CONNECT_TIME;
        connectStartTime = System.currentTimeMillis();
        if (executor == null)
            executor = Executors.newCachedThreadPool();
        try {
            // Creates an RFCOMM client socket for that service UUID. Nothing connects until
            // connectSocket calls connect().
            BluetoothSocket sk = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
            if (sk != null) {
                // 开始建立Socket通道
                Log.d("Vson->", "--prepare to connect: ".concat(macAddress));
                // 设置超时，超时后 通知连接失败
                handler.postDelayed(connectTimeoutRunnable, connectTimeout);
                // 建立Socket通道
                socket = sk;//强制绑定
                // socket is assigned before connectSocket runs because that method reads the
                // field. While it is set, further connect calls return early.
                executor.execute(() -> connectSocket(device));
            } else {
                closeSocket(true);
                handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
            }
        } catch (IOException e) {
            closeSocket(true);
            handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
        }
    }

    //执行带超时的连接
    private void connectSocket(BluetoothDevice device) {
        // Runs on the executor. It blocks in socket.connect and retries on failure, then opens the
        // streams, starts the writer and sends the first status query. After that it becomes the
        // read loop until the link is closed or a read fails.
        InputStream is;
        try {
            // Any running discovery is cancelled first so it does not compete with the connection
            // attempt.
            cancelDiscovery();
            socket.connect();
            // The timeout is removed only after connect() succeeds, so a failed attempt outside
            // the retry window is still reported by connectTimeoutRunnable.
            handler.removeCallbacks(connectTimeoutRunnable);
            connectState = ConnectState.CONNECTED;
        } catch (Exception e) {
            long useTime = System.currentTimeMillis() - connectStartTime;
            System.err.println(useTime + "--pair---->>" + e.toString() + "--" + connectTimeout);
            // Retry window: a failure within 30 s for an unbonded device, or within 8 s for a
            // bonded one, closes the socket but keeps the executor, opens a new socket and tries
            // again 500 ms later. Example: a bonded device that fails after 3 s is retried; one
            // that fails after 9 s stops here, and connectTimeoutRunnable reports the failure at
            // 10 s.
            if (((connectTimeout > DEFAULT_CONNECT_TIME) && useTime < 30 * 1000)
                    || ((connectTimeout == DEFAULT_CONNECT_TIME) && useTime < 8 * 1000)) {
                //配置重复机制
                closeSocket(false);
                try {
                    socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
                } catch (IOException ex) {
                    closeSocket(true);
                    handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
                    return;
                }
                if (socket != null) {
                    // The 500 ms wait is posted to the main handler and then handed back to the
                    // executor, so no worker thread sleeps.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (executor == null)
                                executor = Executors.newCachedThreadPool();
                            executor.execute(() -> connectSocket(device));
                        }
                    }, 500);
                    return;
                } else {
                    handler.removeCallbacks(connectTimeoutRunnable);
                    handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
                }
            }
            return;
        }
        //建立输入输出流
        try {
            is = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            closeSocket(true);
            handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
            return;
        }
        // reading is cleared here and set to true only when the read loop starts, so the 2 s check
        // below fails the connection only once the loop is actually running.
        reading = false;
        if (connectState != ConnectState.CONNECTED || is == null) {
            closeSocket(true);
            //通知给主界面
            handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
            return;
        }
        // Starts a writer only if none is running, so a reconnect does not create a second thread
        // draining the queue.
        if (!writing && executor != null) {
            executor.execute(() -> writeLoop());
        }
        // -> 查询信息
        sendStatusQuery(false);
        // 2s后判断 是否收到设备端数据
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 0x01 query sent above should bring back a 01 reply that sets connected in
                // handleFrame. If 2 s pass without it while the read loop runs, the connection
                // counts as failed.
                if (!isHasConnected()) {
                    if (reading) {
                        closeSocket(true);
                        handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
                    }
                }
            }
        }, 2000);
        reading = true;
        // Polls available() instead of blocking in read, so clearing reading in closeSocket ends
        // the loop. Each chunk read at once is treated as one frame.
        while (reading) {
            try {
                int available = is.available();
                if (available > 0) {
                    byte[] data = new byte[available];
                    int numbers = is.read(data);
                    // Chunks of 5 bytes or fewer, and chunks that do not start with AA AA, are
                    // dropped.
                    if (numbers <= 5)
                        continue;
                    if (data[0] != (byte) 0xAA || data[0] != data[1])
                        continue;
                    Message message = Message.obtain();
                    message.what = MESSAGE_CODE_MSG_RECEIVE;
                    message.obj = data;
                    // Parsing and all state changes that follow happen on the main thread.
                    handler.sendMessage(message);
                }
            } catch (IOException e) {
                // A read error means the link is gone. disconnect closes everything and notifies
                // the listener if the link had been marked connected.
                disconnect();
                break;
            }
        }
        // Releases the socket once the loop ends, whether it ended through closeSocket or a read
        // error.
        if (socket != null) {
            try {
                socket.close();
                // BT close
                socket = null;
            } catch (IOException e) {
                socket = null;
            }
        }
    }

    /**
     * Queues only while the state is CONNECTED. Otherwise it reports a bound failure, returns
     * false and discards the payload.
     */
    private boolean enqueueWrite(byte[] bytes) {
        if (connectState != ConnectState.CONNECTED) {
            //连接断开 通知给主界面
            handler.sendEmptyMessage(MESSAGE_CODE_BOUND_FAIL);
            return false;
        }
        writeQueue.add(bytes);
        return true;
    }

    //帧格式：AA AA 长度 数据 55 55
    private void writeLoop() {
        // Runs on the executor until writing is cleared or a write fails. It needs the output
        // stream that connectSocket opened.
        if (executor == null || outputStream == null)
            return;
        writing = true;
        while (writing) {
            if (executor == null)
                break;
            // poll() does not block, so an empty queue just loops again.
            byte[] poll = writeQueue.poll();
            if (poll == null)
                continue;
            try {
                // Frame layout is AA AA, payload length, payload, 55 55. For example, the status
                // query {0x01} goes out as AA AA 01 01 55 55.
                byte[] bytes = new byte[5 + poll.length];
                bytes[0] = (byte) 0xAA;
                bytes[1] = (byte) 0xAA;
                bytes[2] = (byte) poll.length;
                for (int i = 3; i < poll.length + 3; i++) {
                    bytes[i] = poll[i - 3];
                }
                for (int i = poll.length + 3; i < bytes.length; i++) {
                    bytes[i] = (byte) 0x55;
                }
                outputStream.write(bytes);
                outputStream.flush();
                // Short command frames stop here. A payload of exactly 16 bytes or longer than 23
                // counts as a data frame: after the optional delay, doPrinterErrorCheck is posted
                // to send the next frame, so sending is paced by completed writes. With 384 dots
                // and 4 lines per frame, each print frame is 196 bytes and keeps the chain going.
                if (poll.length <= 23 && poll.length != 16) {
                    continue;
                }
                try {
                    if (delayEnabled && delayMs > 0) {
                        Thread.sleep(delayMs);
                    }
                    handler.post(this::doPrinterErrorCheck);
                } catch (InterruptedException ignored) {

                }
            } catch (Exception e) {
                // A failed write drops the connection.
                disconnect();
                break;
            }
        }
        // Flushes and closes the stream once the loop ends. The field is cleared afterwards either
        // way.
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                outputStream = null;
            }
        }
        outputStream = null;
    }

    /**
     * Central step of the send chain, called from writeLoop, handleFrame and the runnables. It
     * does nothing while waiting. Otherwise it sends the next row unless sending is paused; once
     * every row is sent, it schedules sendPageRunnable for a print or queues the 82 82 end marker
     * for an OTA upload.
     */
    public void doPrinterErrorCheck() {
        if (!waiting) {
            waiting = false;
            // Example: with 10 rows and linesPerPage 4, sendOffset 36 points at row 9, so another
            // frame remains; at 40 none does.
            boolean hasNext = pageData != null && sendOffset / linesPerPage < pageData.length;
            if (pageData != null && hasNext) {
                if (!transiting) {
                    sendNextPage();
                }
            } else if (!transiting && pageData != null) {
                // Pending timers are removed first so only one sendPageRunnable is queued.
                handler.removeCallbacks(sendPageRunnable);
                handler.removeCallbacks(pollRunnable);
                if (!otaMode) {
                    handler.postDelayed(sendPageRunnable, 2000);
                    return;
                }
                // OTA数据发送完成
                enqueueWrite(new byte[]{(byte) 0x82, (byte) 0x82});
            }
        }
    }

    /**
     * Runs on the thread created by startScanDevice. It resets the result list, drops any current
     * connection and starts an LE scan with an empty filter, so every advertising device reaches
     * onDeviceFound.
     */
    private void doStartScan() {
        try {
            if (adapter == null || !adapter.isEnabled())
                return;
            scanning = false;
            if (scannedDevices == null) {
                scannedDevices = new ArrayList<>();
            } else {
                scannedDevices.clear();
            }
            disconnect();
            connected = false;
            if (scanCallback == null) {
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        onDeviceFound(result.getDevice());
                    }
                };
            }
            // If the LE scanner is not available yet, the adapter is fetched again and the scan is
            // retried after 500 ms.
            if (adapter.getBluetoothLeScanner() == null) {
                cancelDiscovery();
                adapter = BluetoothAdapter.getDefaultAdapter();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        doStartScan();
                    }
                }, 500);
                return;
            }
            scanning = true;
            adapter.getBluetoothLeScanner().startScan(buildScanFilters(), buildScanSettings(), scanCallback);
            if (scanListener != null)
                scanListener.onLeScanning();
            // The stop timer is set only when a listener exists. After SCAN_BT_TIME it stops the
            // scan and hands over the collected list, unless the scan already ended.
            if (scanListener != null) {
                handler.postDelayed(() -> {
                    if (scanning) {
                        stopScan();
                        if (scanListener != null)
                            scanListener.onScanFinish(scannedDevices);
                    }
                }, VsonPtConfig.SCAN_BT_TIME);
            }
        } catch (Exception e) {
            System.err.println("--->" + e.toString());
        }
    }

    /**
     * Built once and reused: a single empty ScanFilter, which matches every result.
     */
    private List<ScanFilter> buildScanFilters() {
        if (scanFilters == null) {
            scanFilters = new ArrayList<>();
            filterBuilder = new ScanFilter.Builder();
            scanFilters.add(filterBuilder.build());
        }
        return scanFilters;
    }

    /**
     * Settings built once: balanced scan mode, aggressive matching and a callback for every
     * advertisement seen.
     */
    private ScanSettings buildScanSettings() {
        if (scanSettingsBuilder == null) {
            scanSettingsBuilder = new ScanSettings.Builder();
            scanSettingsBuilder.setScanMode(DEFAULT_SCAN_MODE);
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
        }
        return scanSettingsBuilder.build();
    }

    /**
     * Acts only while the adapter is enabled. It also clears scanning and calls onScanCancel.
     */
    private void stopScan() {
        if (adapter != null && adapter.isEnabled()) {
            if (adapter != null && adapter.getBluetoothLeScanner() != null) {
                if (scanCallback != null) {
                    adapter.getBluetoothLeScanner().stopScan(scanCallback);
                }
            }
            cancelDiscovery();
            if (scanListener != null)
                scanListener.onScanCancel();
            scanning = false;
        }
    }

    private void cancelDiscovery() {
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * Called from the scan callback. A result that arrives after scanning ended stops the scanner
     * instead of being recorded.
     */
    private void onDeviceFound(BluetoothDevice device) {
        if (!scanning) {
            stopScan();
            return;
        }
        if (device == null)
            return;
        String deviceName = device.getName();
        if (TextUtils.isEmpty(deviceName) || TextUtils.isEmpty(device.getAddress()))
            return;
        if (!scanning)
            return;
        // With no listener, every named device is kept; otherwise isTargetBtPt decides. The list
        // changes on the main thread, and scanning is checked again there because the scan may
        // have stopped in between.
        if (scanListener == null || scanListener.isTargetBtPt(deviceName)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        String target = deviceName + VsonPtConfig.BOUND_DEVICE_INFO_SEPARATOR + device.getAddress();
                        if (!scannedDevices.contains(target))
                            scannedDevices.add(target);
                        if (scanListener != null)
                            scanListener.onFindNewDevice(device);
                    }
                }
            });
        }

    }

    /**
     * Dispatches a decoded reply by its first entry. Numbers spanning several bytes arrive low
     * byte first, so entries are joined high before low before parsing. Example: the a5 entries a5
     * 03 00 10 00 02 give count 3, sendOffset 16 and ackOffset 2.
     */
    public void handleFrame(String[] data) {
        if (data == null || data.length == 0) return;
        // 01 is the reply to the 0x01 status query, and only this reply marks the link connected.
        if ("01".equals(data[0]) && data.length > 9) {
            connected = true;
            applyDeviceInfo(data);
            updateDeviceType();
            return;
        }
        if (data.length == 2 && "07".equals(data[0])) {
            return;
        }
        // a5 is an acknowledgement carrying a count and a position. A positive count resumes
        // sending after 100 ms and reports that data is going out when the position is 0. A count
        // of 0 pauses sending and schedules resendRunnable to try again in 500 ms. The frame is
        // ignored while sending is already paused.
        if ("a5".equals(data[0])) {
            if (transiting || data.length < 6) return;
            int sendCount = Integer.parseInt(data[2].concat(data[1]), 16);
            sendOffset = Integer.parseInt(data[4].concat(data[3]), 16);
            ackOffset = Integer.parseInt(data[5], 16);
            handler.removeCallbacks(sendPageRunnable);
            handler.removeCallbacks(pollRunnable);
            if (sendCount > 0 && !waiting) {
                transiting = false;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (sendOffset == 0) {
                            handler.sendEmptyMessage(MESSAGE_CODE_SENDING_DATA);
                        }
                        doPrinterErrorCheck();
                    }
                }, 100);
            } else if (sendCount == 0) {
                if (!transiting) {
                    handler.removeCallbacks(resendRunnable);
                    handler.postDelayed(resendRunnable, 500);
                }
                transiting = true;
            }
            busy = true;
            waiting = false;
            return;
        }
        // a4 asks for a restart from the given position. Sending pauses, the delay between frames
        // is switched on, pending timers are removed and resendRunnable resumes in 100 ms.
        if ("a4".equals(data[0])) {
            if (transiting || data.length < 4) return;
            sendOffset = Integer.parseInt(data[2].concat(data[1]), 16);
            ackOffset = Integer.parseInt(data[3], 16);
            waiting = false;
            transiting = true;
            busy = true;
            delayEnabled = true;
            handler.removeCallbacks(resendRunnable);
            handler.removeCallbacks(sendPageRunnable);
            handler.removeCallbacks(pollRunnable);
            handler.postDelayed(resendRunnable, 100);
            return;
        }
        // a7 pauses sending. a8 below undoes the pause and resumes at once.
        if ("a7".equals(data[0])) {
            if (transiting) return;
            transiting = true;
            return;
        }
        if ("a8".equals(data[0])) {
            if (!transiting) return;
            waiting = false;
            busy = true;
            transiting = false;
            doPrinterErrorCheck();
            return;
        }
        // 04 00 marks the end of a print. The job's state is reset and the finish callback sent
        // only if transiting is set and sendOffset is non-zero; remainingPages and sendOffset are
        // reset in every case.
        if ("04".equals(data[0])) {
            if (data.length > 1 && "00".equals(data[1])) {
                if (transiting && sendOffset != 0) {
                    handler.sendEmptyMessage(MESSAGE_CODE_END_TRANSFER);
                    pageData = null;
                    sendOffset = 0;
                    busy = false;
                    transiting = false;
                    ackOffset = 0;
                    if (VsonPtConfig.doPrintSavedLabelPic) {
                        VsonPtConfig.reSetPtLabelPrintFinishOrExitEdit();
                    }
                    System.gc();
                }
                remainingPages = 0;
                sendOffset = 0;
            }
            return;
        }
        // ac answers the 0xAC check from doPrinterCheck. It cancels the 5 s failure timer and
        // reports the state as OK.
        if ("ac".equals(data[0])) {
            ackReceived = true;
            handler.removeCallbacks(stateCheckRunnable);
            VsonPtConfig.ptDot = dotsPerLine;
            handler.sendEmptyMessage(MESSAGE_CODE_STATE_NORMAL);
            return;
        }
        // ad carries a print error byte and, in a three-entry frame, a detail byte.
        if ("ad".equals(data[0])) {
            if (data.length < 2) return;
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR;
            message.arg1 = Integer.parseInt(data[1], 16);
            message.arg2 = data.length == 3 ? Integer.parseInt(data[2], 16) : -1;
            handler.sendMessage(message);
            return;
        }
        // 06 answers the 0x06 battery query from getElectricity.
        if ("06".equals(data[0])) {
            if (data.length < 3) return;
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_ELECTRICITY;
            message.arg1 = Integer.parseInt(data[1], 16);
            message.arg2 = Integer.parseInt(data[2], 16);
            handler.sendMessage(message);
            return;
        }
        // d1 reports paper and d2 temperature. When the flag becomes 1 the method returns; when it
        // clears to 0, control falls through to the end, which clears waiting and continues
        // sending. d3, low power, never continues sending.
        if ("d1".equals(data[0])) {
            if (data.length < 2) return;
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PAPER_FLAG;
            message.arg1 = Integer.parseInt(data[1], 16);
            paperFlag = message.arg1 == 1;
            handler.sendMessage(message);
            if (paperFlag) return;
        } else if ("d2".equals(data[0])) {
            if (data.length < 2) return;
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_HIGH_TEMP;
            message.arg1 = Integer.parseInt(data[1], 16);
            highTempFlag = message.arg1 == 1;
            handler.sendMessage(message);
            if (highTempFlag) return;
        } else if ("d3".equals(data[0])) {
            if (data.length < 2) return;
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_LOW_POWER;
            message.arg1 = Integer.parseInt(data[1], 16);
            lowPowerFlag = message.arg1 == 1;
            handler.sendMessage(message);
            return;
        } else if ("80".equals(data[0])) {
            if (data.length < 2) return;
            otaPending = true;
            handler.removeCallbacks(otaTimeoutRunnable);
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_OTA_CHECK_ERROR;
            message.arg1 = Integer.parseInt(data[1], 16);
            transiting = message.arg1 == 0;
            handler.sendMessage(message);
            return;
        } else if ("81".equals(data[0])) {
            if (data.length < 5) return;
            sendOffset = ackOffset = Integer.parseInt(data[4].concat(data[3]).concat(data[2]).concat(data[1]), 16);
            waiting = false;
            transiting = true;
            busy = true;
            delayEnabled = true;
            handler.removeCallbacks(resendRunnable);
            handler.removeCallbacks(sendPageRunnable);
            handler.removeCallbacks(pollRunnable);
            handler.post(resendRunnable);
            return;
        } else {
            // Only the exact 82 82 echo of the end marker counts as a finished upload. Any other
            // unknown code is ignored.
            if ("82".equals(data[0]) && data.length == 2 && "82".equals(data[1])) {
                Message message = Message.obtain();
                message.what = MESSAGE_CODE_OTA_SUCCESS;
                handler.sendMessage(message);
            }
            return;
        }
        // Reached only after d1 or d2 reported a cleared flag.
        waiting = false;
        doPrinterErrorCheck();
    }

    //发送端控制=================================================================================================
    /**
     * 开启扫描，进行过滤
     */
    public void startScanDevice(final PtBleScanCallBack listener) {
        // Ignored while a scan is running. The scan setup runs on a new thread.
        if (scanning)
            return;
        this.scanListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                doStartScan();
            }
        }).start();
    }

    //连接操作=================================================================================================

    /**
     * @param context         上下文
     * @param connectListener 连接结果监听
     *                        消息返回
     */
    public void doConnect(Context context, final String mac, PtConnectCallBack connectListener) {
        // Address check: checkBluetoothAddress accepts only upper-case hex in colon form.
        if (TextUtils.isEmpty(mac))
            throw new IllegalArgumentException("mac address is null or empty!");
        if (!BluetoothAdapter.checkBluetoothAddress(mac))
            throw new IllegalArgumentException("mac address is not correct! make sure it's upper case!");
        // Asking again for the connected address only re-sends the status query, which reports a
        // send error instead while busy. A different address drops the current link first.
        if (!TextUtils.isEmpty(macAddress)) {
            if (connected) {
                if (mac.equals(macAddress)) {
                    sendStatusQuery(false);
                    return;
                } else {
                    disconnect();
                }
            }
        }
        // The receiver is registered once, and the context is stored only at that moment for the
        // later unregister.
        if (bondReceiver == null) {
            bondReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (action == null) return;
                    switch (action) {
                        case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                            // Only an ACL drop of the current printer while connected triggers
                            // disconnect.
                            if (isHasConnected() && device != null && device.getAddress().equals(macAddress)) {
                                disconnect();
                            }
                            break;
                        case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                            if (VsonPtBlue.this.connectListener != null) {
                                VsonPtBlue.this.connectListener.onBoundStateChange(device.getBondState());
                            }
                            break;
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(bondReceiver, intentFilter);
            this.appContext = context;
        }
        connectByAddress(mac, connectListener);
    }

    /**
     * Stores the listener and address, then starts connect. Exceptions are printed, not thrown.
     */
    private void connectByAddress(String mac, PtConnectCallBack connectListener) {
        if (TextUtils.isEmpty(mac))
            return;
        this.connectListener = connectListener;
        try {
            macAddress = mac;
            connect();
        } catch (Exception e) {
            System.err.println("connect-error-->" + e.toString());
        }
    }

    /**
     * Runs after every 01 reply. The full remote name becomes deviceName, and the part before the
     * first '#' becomes the printer type: "P1#A3" gives "P1", and a name without '#' is used
     * whole.
     */
    private void updateDeviceType() {
        if (TextUtils.isEmpty(macAddress))
            return;
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(macAddress);
        String name = remoteDevice.getName();
        deviceName = name;
        if (!TextUtils.isEmpty(name) && name.contains("#")) {
            name = name.split("#")[0];
            VsonPtConfig.ptType = name;
        } else {
            VsonPtConfig.ptType = name;
        }
    }

    /**
     * Firmware 48 or later enables label printing. On Android 11 (R) and later the delay is on,
     * and chip 1 gets 20 ms; chip 1 with firmware 48 or later then switches to 10 ms there and
     * turns the delay off on older Android. Traces: chip 1, firmware 50, API 33 gives 10 ms; chip
     * 1, firmware 50, API 29 gives no delay; chip 0 on API 33 keeps the current delayMs.
     */
    private void applyChipVersion(int chip, int version) {
        this.chipType = chip;
        this.firmwareVersion = version;
        VsonPtConfig.supportPrintLabel = version >= 48;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            delayEnabled = true;
            if (chip == 1) {
                delayMs = 20;
            }
        }
        if (version >= 48 && chip == 1) {
            delayEnabled = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                delayEnabled = true;
                delayMs = 10;
            }
        }
    }

    /**
     * 连接成功
     *
     * @param data 返回数据
     */
    private void applyDeviceInfo(String[] data) {
        // Status reply layout after the 01 code: entries 3 and 4 hold the dot width low byte first
        // (80 01 gives 384), 5 the remaining pages, and 6 to 9 the low-power, high-temperature,
        // error and paper flags. Entries 10 and 11, when present, hold chip and firmware, and
        // entry 12 OTA support.
        Integer.parseInt(data[2].concat(data[1]), 16);
        dotsPerLine = Integer.parseInt(data[4].concat(data[3]), 16);
        remainingPages = Integer.parseInt(data[5], 16);
        lowPowerFlag = Integer.parseInt(data[6], 16) == 1;
        highTempFlag = Integer.parseInt(data[7], 16) == 1;
        errorFlag = Integer.parseInt(data[8], 16) == 1;
        paperFlag = Integer.parseInt(data[9], 16) == 1;
        VsonPtConfig.ptDot = dotsPerLine;
        VsonPtConfig.ptAddress = macAddress;
        if (data.length >= 12) {
            int chip = Integer.parseInt(data[10], 16);
            int version = Integer.parseInt(data[11], 16);
            applyChipVersion(chip, version);
            VsonPtConfig.ptChip = chip;
            VsonPtConfig.ptVersion = version;
        }
        if (data.length == 13) {
            VsonPtConfig.supportPtOta = Integer.parseInt(data[12], 16) == 1;
        }
        //连接成功
        if (!waiting) {
            // The success callback is sent 200 ms later, and only when the reply is not the
            // end-of-transfer check.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    VsonPtConfig.ptDot = dotsPerLine;
                    handler.sendEmptyMessage(MESSAGE_CODE_BOUND_SUCCESS);
                }
            }, 200);
        }
        // A fault pauses sending, reports the high-temperature and paper flags that are raised,
        // and skips the rest of the print logic.
        if (highTempFlag || errorFlag || paperFlag) {
            transiting = true;
            waiting = false;
            if (highTempFlag) {
                Message message = Message.obtain();
                message.what = MESSAGE_CODE_HIGH_TEMP;
                message.arg1 = Integer.parseInt(data[7], 16);
                handler.sendMessage(message);
            }
            if (paperFlag) {
                Message message = Message.obtain();
                message.what = MESSAGE_CODE_PAPER_FLAG;
                message.arg1 = Integer.parseInt(data[9], 16);
                handler.sendMessage(message);
            }
            return;
        }
        if (lowPowerFlag) {
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_LOW_POWER;
            message.arg1 = Integer.parseInt(data[6], 16);
            handler.sendMessage(message);
        }
        // The printer still has pages. With nothing to send, it is asked with 0x04. While the end
        // is awaited, the status is polled again in 1 s. Otherwise the parameter frame is sent
        // again.
        if (remainingPages != 0) {
            if (pageData == null) {
                sendNextPageOrQuery();
                return;
            }
            if (waiting) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 1000);
                return;
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (otaMode)
                        return;
                    sendPrintParams(totalPages, sendOffset, ackOffset, printDensity);
                }
            });
            return;
        }
        // No pages left while waiting means the print finished, so the finish callback fires and
        // the job's state is cleared.
        if (waiting) {
            waiting = false;
            handler.sendEmptyMessage(MESSAGE_CODE_END_TRANSFER);
            sendOffset = 0;
            busy = false;
            pageData = null;
            if (VsonPtConfig.doPrintSavedLabelPic) {
                VsonPtConfig.reSetPtLabelPrintFinishOrExitEdit();
            }
            ackOffset = 0;
            System.gc();
            return;
        }
        // A job at position 0 begins with the start callback and the parameter frame. A job
        // already under way sends 0x04 and re-sends the parameters after 500 ms.
        if (pageData != null) {
            if (sendOffset == 0) {
                handler.sendEmptyMessage(MESSAGE_CODE_START_PRINT);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (otaMode)
                            return;
                        sendPrintParams(totalPages, sendOffset, ackOffset, printDensity);
                    }
                });
                return;
            }
            sendNextPageOrQuery();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (otaMode)
                        return;
                    sendPrintParams(totalPages, sendOffset, ackOffset, printDensity);
                }
            }, 500);
        }
    }

    /**
     * Sends the 0x01 status query. With refresh false, a busy transfer reports a send error
     * instead. The end-of-transfer paths pass true to get past that guard.
     */
    private void sendStatusQuery(boolean refresh) {
        if (busy && !refresh) {
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR;
            message.arg1 = VsonPtConfig.PT_PRINTING_SEND_ERROR;
            handler.sendMessage(message);
            return;
        }
        enqueueWrite(new byte[]{0x01});
    }

    /**
     * Parameter frame: 0x02, total two bytes low first, position two bytes low first, start index,
     * gap mode (2 for gap labels with label support, otherwise 1) and density, plus label height
     * and interval in gap mode. Example: a total of 300 is "012c", which gives bytes 2c 01.
     */
    private void sendPrintParams(int totalPages, int sendOffset, int startIndex, int density) {
        if (pageData == null)
            return;
        boolean useGap = VsonPtConfig.supportPrintLabel
                && VsonPtConfig.PT_LABEL_TYPE == VsonPtConfig.LabelPaperType.gap;
        int gapMode = useGap ? 2 : 1;
        String totalPagesHex = String.format("%04x", totalPages);
        String sendOffsetHex = String.format("%04x", sendOffset);
        String startIndexHex = String.format("%02x", startIndex);
        String gapModeHex = String.format("%02x", gapMode);
        String densityHex = String.format("%02x", density);
        String paperHeightHex = String.format("%02x", VsonPtConfig.PT_TAG_HEIGHT);
        // The interval is sent in tenths, so 2.5 becomes 25.
        int paperInterval = (int) (VsonPtConfig.PT_TAG_INTERVAL * 10.0F);
        String paperIntervalHex = String.format("%02x", paperInterval);
        byte[] frame = useGap ? new byte[10] : new byte[8];
        frame[0] = 0x02;
        frame[1] = (byte) (Integer.parseInt(totalPagesHex.substring(2, 4), 16) & 0xff);
        frame[2] = (byte) (Integer.parseInt(totalPagesHex.substring(0, 2), 16) & 0xff);
        frame[3] = (byte) (Integer.parseInt(sendOffsetHex.substring(2, 4), 16) & 0xff);
        frame[4] = (byte) (Integer.parseInt(sendOffsetHex.substring(0, 2), 16) & 0xff);
        frame[5] = (byte) (Integer.parseInt(startIndexHex, 16) & 0xff);
        frame[6] = (byte) (Integer.parseInt(gapModeHex, 16) & 0xff);
        frame[7] = (byte) (Integer.parseInt(densityHex, 16) & 0xff);
        if (useGap) {
            frame[8] = (byte) (Integer.parseInt(paperHeightHex, 16) & 0xff);
            frame[9] = (byte) (Integer.parseInt(paperIntervalHex, 16) & 0xff);
        }
        enqueueWrite(frame);
    }

    /**
     * Sends the row at sendOffset / linesPerPage and moves sendOffset ahead by linesPerPage. It
     * sends nothing while a fault flag is set or sending is paused.
     */
    private void sendNextPage() {
        if (pageData == null || paperFlag || highTempFlag || errorFlag || transiting)
            return;
        busy = true;
        // In OTA mode linesPerPage is 1, so this test picks the last chunk, whose trailing zero
        // bytes are cut off before sending. Example: chunk 01 02 00 00 goes out as 01 02.
        if (!otaMode || sendOffset != pageData.length - 1) {
            enqueueWrite(pageData[sendOffset / linesPerPage]);
        } else {
            // OTA最后一帧去掉末尾的0
            byte[] lastFrame = pageData[sendOffset / linesPerPage];
            int lastFrameLength = lastFrame.length;
            for (int i = lastFrame.length - 1; i > 0; i--) {
                if (lastFrame[i] != 0) {
                    lastFrameLength = i;
                    break;
                }
            }
            enqueueWrite(Arrays.copyOf(lastFrame, lastFrameLength + 1));
        }
        sendOffset += linesPerPage;
    }

    /**
     * Writes the 0x04 query unless busy, in which case it reports a send error instead.
     */
    private void sendNextPageOrQuery() {
        if (busy) {
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR;
            message.arg1 = VsonPtConfig.PT_PRINTING_SEND_ERROR;
            handler.sendMessage(message);
            return;
        }
        enqueueWrite(new byte[]{0x04});
    }

    /**
     * Starts an OTA upload: it clears the pause and, after 100 ms, starts the chain through
     * doPrinterErrorCheck. It is skipped while waiting.
     */
    private void scheduleResend() {
        handler.removeCallbacks(sendPageRunnable);
        handler.removeCallbacks(pollRunnable);
        if (waiting)
            return;
        transiting = false;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (sendOffset == 0) {
                    handler.sendEmptyMessage(MESSAGE_CODE_SENDING_DATA);
                }
                doPrinterErrorCheck();
            }
        }, 100);
    }
    //发送端控制=================================================================================================

    /**
     * 查询电量
     */
    public void getElectricity() {
        // Sends the 0x06 battery query, which a 06 frame answers. While busy it reports a send
        // error instead.
        if (busy) {
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR;
            message.arg1 = VsonPtConfig.PT_PRINTING_SEND_ERROR;
            handler.sendMessage(message);
            return;
        }
        enqueueWrite(new byte[]{0x06});
    }

    /**
     * 方法功能：获取当前设备连接状态进行检测点亮（打印机正常）
     */
    public void doPrinterCheck(PtStateCheckCallBack stateCheckCallBack) {
        // Sends 0xAC and arms a 5 s timer that disconnects and reports NG unless an ac frame
        // answers first. Without an address or a confirmed link, it reports NG at once.
        if (busy) {
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR;
            message.arg1 = VsonPtConfig.PT_PRINTING_SEND_ERROR;
            handler.sendMessage(message);
            return;
        }
        ackReceived = false;
        this.stateListener = stateCheckCallBack;
        if (TextUtils.isEmpty(macAddress) || !isHasConnected()) {
            //状态ng
            if (stateListener != null)
                stateListener.onStateNg();
            return;
        }
        handler.removeCallbacks(stateCheckRunnable);
        enqueueWrite(new byte[]{(byte) 0xAC});
        handler.postDelayed(stateCheckRunnable, 5000);
    }

    /**
     * @param density 0、1、2 对应不同浓度档位
     */
    public void printFinalPicture(int copies, int density, int sendOffset,
                                  int startIndex, byte[][] pagePixelDatas, PtDataTransitCallBack printListener) {
        // Builds pageData from the source rows and starts a print. Density levels 0, 1 and 2 map
        // to 24, 32 and defaultDensity, less 5 when doPrintPic is set, and any other value passes
        // through unchanged. Example: level 1 with doPrintPic gives 27.
        if (busy)
            return;
        int densityCheck = VsonPtConfig.doPrintPic ? 5 : 0;
        switch (density) {
            case 0:
                density = 24 - densityCheck;
                break;
            case 1:
                density = 32 - densityCheck;
                break;
            case 2:
                density = defaultDensity - densityCheck;
                break;
        }
        printDensity = density;
        int dataWidthUnit = pagePixelDatas[0].length;
        // A 4-byte row would give linesPerPage 0, so such input is rejected before anything
        // divides by it.
        if (dataWidthUnit == 4) return;
        // Example: 196-byte rows and 384 dots give (192 * 8) / 384 = 4 lines per frame.
        linesPerPage = ((dataWidthUnit - 4) * 8) / dotsPerLine;
        if (copies <= 1) {
            sendOffset = 0;
        }
        //付加连续带
        if (VsonPtConfig.PT_LABEL_TYPE != VsonPtConfig.LabelPaperType.continuous) {
            // The start index, which adds blank trailing rows, is kept only for continuous paper.
            startIndex = 0;
        }
        int startHead = startIndex;
        // Example: 2 source rows, 3 copies, sendOffset 0 and startHead 2 give 8 rows, namely
        // source rows 0,1,0,1,0,1 and then 2 blank rows.
        int pageLines = pagePixelDatas.length * copies - sendOffset + startHead;
        pageData = new byte[pageLines][dataWidthUnit];
        int actualOffset = 0;
        for (int i = 0; i < pageData.length; i++) {
            for (int j = 0; j < dataWidthUnit; j++) {
                // Each row starts with byte 3 and then the running total of earlier rows' byte 3,
                // low byte first. Example: if every source row has byte 3 equal to 4, the rows get
                // addresses 0, 4, 8 and so on.
                if (j == 0) {
                    String addrHex = String.format("%04x", actualOffset);
                    byte addrLow = (byte) (Integer.parseInt(addrHex.substring(2, 4), 16) & 0xff);
                    byte addrHigh = (byte) (Integer.parseInt(addrHex.substring(0, 2), 16) & 0xff);
                    pageData[i][0] = 3;
                    pageData[i][1] = addrLow;
                    pageData[i][2] = addrHigh;
                    actualOffset += pagePixelDatas[i % pagePixelDatas.length][3];
                    // The trailing startHead rows get byte 3 set to 1 and zeros after it, but
                    // their source row's byte 3 still adds to the running total. All other rows
                    // copy bytes from index 3 onward of source row i % count.
                    if (i >= pageData.length - startHead) {
                        pageData[i][3] = 1;
                        j = 4;
                    } else {
                        j = 3;
                    }
                }
                if (i < pageData.length - startHead) {
                    pageData[i][j] = (byte) (pagePixelDatas[i % pagePixelDatas.length][j]);
                }
            }
        }
        this.totalPages = actualOffset;
        this.dataListener = printListener;
        transiting = false;
        otaMode = false;
        writeQueue.clear();
        // Starts with 0x04 and, 300 ms later, a status query. The 01 reply leads applyDeviceInfo
        // to send the start callback and the parameter frame.
        if (isHasConnected()) {
            sendNextPageOrQuery();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendStatusQuery(false);
                }
            }, 300);
        } else {
            disconnect();
        }
    }

    /**
     * OTA 升级指令
     */
    public void sendOtaPerData(byte[][] otaBytes, PtDataTransitCallBack printListener) {
        // Each OTA chunk is one row, sent one step at a time because linesPerPage is 1. The 82 82
        // marker follows once every chunk has been written.
        this.pageData = otaBytes;
        this.totalPages = otaBytes.length;
        linesPerPage = 1;
        this.dataListener = printListener;
        transiting = false;
        otaMode = true;
        writeQueue.clear();
        if (isHasConnected()) {
            scheduleResend();
        } else {
            disconnect();
        }
    }

    /**
     * Order frame: 0x80, type, then offset and length as four bytes each, high byte first.
     * Example: offset 0x1000 is sent as 00 00 10 00. Note that 81 replies carry their position low
     * byte first.
     */
    public void checkOtaOrder(int type, long offset, long dataLength, PtOtaTransitCallBack otaCallBack) {
        if (busy) {
            Message message = Message.obtain();
            message.what = MESSAGE_CODE_PRINTING_STATE_CHECK_ERROR;
            message.arg1 = VsonPtConfig.PT_PRINTING_SEND_ERROR;
            handler.sendMessage(message);
            return;
        }
        otaPending = false;
        this.otaListener = otaCallBack;
        String offsetHex = String.format("%08x", offset);
        String lengthHex = String.format("%08x", dataLength);
        enqueueWrite(new byte[]{
                (byte) 0x80,
                (byte) (type & 0xff),
                (byte) (Integer.parseInt(offsetHex.substring(0, 2), 16) & 0xff),
                (byte) (Integer.parseInt(offsetHex.substring(2, 4), 16) & 0xff),
                (byte) (Integer.parseInt(offsetHex.substring(4, 6), 16) & 0xff),
                (byte) (Integer.parseInt(offsetHex.substring(6, 8), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(0, 2), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(2, 4), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(4, 6), 16) & 0xff),
                (byte) (Integer.parseInt(lengthHex.substring(6, 8), 16) & 0xff)});
        handler.removeCallbacks(otaTimeoutRunnable);
        handler.postDelayed(otaTimeoutRunnable, 3000);
    }

    /**
     * Clears both loop flags so the reader and writer exit, clears the label and OTA support
     * flags, and closes the socket. Only clearExecutor true shuts down the executor and interrupts
     * its threads; connectSocket passes false between retries so the pending retry can still run.
     */
    public void closeSocket(boolean clearExecutor) {
        writing = false;
        reading = false;
        VsonPtConfig.supportPrintLabel = false;
        VsonPtConfig.supportPtOta = false;
        connectState = ConnectState.FREE;
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                socket = null;
            }
        }
        if (clearExecutor) {
            if (executor != null) {
                executor.shutdownNow();
            }
            executor = null;
        }
        System.gc();
    }

    /**
     * 退出 注销
     */
    public void doFinishExit() {
        // Clears the address before disconnecting so no reconnect runs, drops the singleton, stops
        // the executor and unregisters the receiver. Any exception is swallowed.
        try {
            macAddress = null;
            disconnect();
            instance = null;
            sendOffset = 0;
            pageData = null;
            if (executor != null && !executor.isShutdown()) {
                executor.shutdownNow();
            }
            if (bondReceiver != null && appContext != null) {
                appContext.unregisterReceiver(bondReceiver);
                bondReceiver = null;
            }
        } catch (Exception ex) {

        }
    }

}
