/*
 * Base for card-reader clients that drive a reader through a subclass channel (doInBackground) and
 * relay a card read through a remote server over a WebSocket. Local commands are framed by
 * getCommandA, and the calling thread blocks in launchLatch until a reply handler stores a result
 * and cancelLatch releases it, or the wait times out. A remote read follows the handshake in
 * onMessage (login, get server, bind), then shuttles frames: server frames arrive in
 * onReceiveFrame and go to the reader via sendCommand, and reader replies reach handleDataWithCB,
 * which sends them back with sendMsg while index and phase track the step. readFlag is the shared
 * busy flag. The latch and result fields are shared between caller and reply threads. init must
 * run first, because it creates the handler that timeouts, retries and the socket rely on.
 */
package com.cyrelio.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.cyrelio.sdk.nfc.NfcReadClient;
import com.cyrelio.sdk.otg.OtgReadClient;
import com.cyrelio.sdk.serial.SerialReadClient;
import com.cyrelio.sdk.union.BtReadClient;
import com.cyrelio.sdk.utils.AESSecurity;
import com.cyrelio.sdk.utils.Base64;
import com.cyrelio.sdk.utils.ByteUtils;
import com.cyrelio.sdk.utils.CommonUtil;
import com.cyrelio.sdk.utils.LogUtils;
import com.cyrelio.websockets.WebSocketClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有读卡的类的公共部分
 */
public abstract class KaerReadClient {

    /**
     * Started in init; its looper backs handler, which runs the select timeout and the serial
     * retry task and is also handed to WebSocketClient.
     */
    HandlerThread handlerThread;
    /**
     * Null until init succeeds, so startSelectCard, handleDataWithCB and returnData can only post
     * or remove tasks after init.
     */
    private Handler handler;

    /**
     * Replaced by every launchLatch call; cancelLatch counts down whichever latch is current, so
     * it releases only the most recent wait.
     */
    private CountDownLatch latch;
    /**
     * Payload of the last relayed frame; onReceiveFrame skips a frame whose payload equals it, so
     * a repeated delivery is not forwarded twice. startRead clears it for each attempt.
     */
    private byte[] lastData;
    public final int Disconnect = 0;
    public final int Connecting = 1;
    public final int Connected = 2;

    /**
     * searchResult and selectResult hold the first three bytes of a reply captured by
     * handleDataWithCA while commandFlag is 1 or 2; null means no reply came within the wait.
     */
    private byte[] searchResult;
    private byte[] selectResult;
    /**
     * Set to 1 (search), 2 (select) or 3 (read) just before the matching command is sent, so
     * handleDataWithCA knows where to put a reply that matches none of its command words. It is
     * reset to 0 afterwards.
     */
    private int commandFlag;
    /**
     * Step number of the relayed read; handleDataWithCB picks its action by it, and startFindCard,
     * startSelectCard and startReadPhase set it to 1, 2 and 3 or 5.
     */
    private int index;
    /**
     * Sequence byte for getCommandA5A5, incremented per frame and truncated to a byte when
     * written. A BINDSAMV reply seeds it with a random value from 0 to 22.
     */
    protected int number;
    /**
     * When true, a first attempt starts with the search step (startFindCard) and no select timeout
     * is armed; when false it goes straight to select.
     */
    private boolean readTypeFlag;
    protected Context context = null;

    protected String password;
    protected String account;
    protected int seed;
    /**
     * Set at step 4 of a read: 5 when the reply's first 16 bytes match the previous dn, 15
     * otherwise.
     */
    protected int value;
    /**
     * Payload of a successful device-info reply (status byte and trailing byte removed), or null
     * after a failure or before any reply.
     */
    protected byte[] deviceInfoData = null;
    /**
     * Reply to the dn commands: either the payload, or a single status byte when the reader
     * reports failure.
     */
    private byte[] dnCode;

    protected WebSocketClient androidClient;
    private String host;
    int port;
    /**
     * sessionToken comes from RESP_LOGIN, deviceToken and deviceMac from RESP_GETSAMVSERVER, and
     * samvId from the BINDSAMV message. notifyResult and the UNBINDSAMV message clear them again.
     */
    private String sessionToken;
    private String deviceToken;
    private String deviceMac;
    private long samvId;
    private long startTime;
    /**
     * Bytes counted toward the progress estimate; startRead resets it to 0.
     */
    private int progressBytes;
    /**
     * Last percentage reported through clientCallback; updateProgress only ever raises it.
     */
    private int progress;

    public IDCardItem retIDCard = null;
    public OnClientCallback clientCallback;
    /**
     * Set to true in onReceiveFrame when an acknowledge frame starts a reader exchange, and back
     * to false when the exchange ends. While true, further acknowledge frames are ignored and
     * readResult postpones a retry through retError.
     */
    protected boolean flag;// 是否已经接受帧标志
    /**
     * init sets this to 7 before waiting and returns whatever value it holds when the wait ends.
     */
    int initCode;
    /**
     * Failed read attempts so far; readResult compares it with the retry limit, and a non-zero
     * value makes startRead resume at the read phase.
     */
    private int retryCount;
    protected DeviceInfo mDeviceInfo;
    protected int STATE;

    /**
     * Set by readResult when a retry is due while an exchange is still in flight; the retry then
     * starts when handleDataWithCB ends the exchange or when a PREREAD message arrives.
     */
    protected boolean retError;// 读卡发生错误标志
    /**
     * The concrete subclass; instanceof checks on it choose wait times, framing and retry limits
     * throughout.
     */
    private KaerReadClient deviceClient;
    protected final byte[] cmd_correct = {};
    public final byte[] A = {};
    public final byte[] B = {};
    public final byte[] C = {};
    public final byte[] D = {};
    protected final byte[] DM = {};
    public final byte[] head_unicom = {0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55, 0x55};
    public final byte[] A_pre = {};

    protected final byte[] cmd_i2c_writecrypt = {0x11, 0x00};
    protected final byte[] cmd_i2c_readcrypt = {0x12, 0x00};
    private byte[] preReadCmd = {};
    private byte[] readCmd = {}, searchCmd = {};
    protected byte[] cmd_open = {};
    /**
     * onReceiveFrame compares the second payload byte of a B frame with ackFlag1 and ackFlag3 to
     * decide whether the frame opens an exchange.
     */
    private byte ackFlag1 = (byte) 0x88, ackFlag2 = (byte) 0x84, ackFlag3 = (byte) 0x82;

    protected final byte[] cmd_wakeup = {};
    protected final int wakeup_time = 1 * 1000;

    /**
     * Two-byte command words; handleDataWithCA matches the first two bytes of a reply against them
     * to decide which result field the reply fills.
     */
    protected byte[] cmd_read_iccid = {0x08, 0x01}, cmd_read_health_no = {0x08, 0x20},
            cmd_read_imsi = {0x08, 0x61}, cmd_write_imsi = {0x08, 0x62},
            cmd_write_smsc = {0x08, 0x63}, cmd_read_smsc = {0x08, 0x64},
            cmd_read_dinfo = {0x09, 0x01}, cmd_read_sn = {0x09, 0x02},
            cmd_close_ble = {0x09, 0x05}, cmd_change_pin = {0x09, 0x06},
            cmd_device_sleep = {0x09, 0x07}, cmd_update = {0x05, 0x01},
            cmd_read_samno = {0x12, (byte) 0xFF}, cmd_read_chipnumber = {0x07, 0x06},
            cmd_read_s1 = {0x07, 0x10}, cmd_read_h1 = {0x07, 0x11},
            cmd_read_c1 = {0x07, 0x22}, cmd_read_with_fp = {0x30, 0x10},
            cmd_read_with_fp_test = {0x30, 0x33}, cmd_apdu = {0x08, 0x10};
    protected byte[] cmd_power_on = {0x08, 0x02}, cmd_power_off = {0x08, 0x03},
            cmd_fp_power = {0x09, 0x0A}, cmd_lost_pack = {0x09, 0x12};
    protected byte[] cmd_read_dn_8002 = {0x06, 0x05}, cmd_read_dn = {0x06, 0x01};

    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.CHINA);
    /**
     * Posted two seconds after each step on the serial channel and removed when the next reply
     * arrives or returnData runs.
     */
    private Runnable retryRunnable = new RetryTask(this);
    /**
     * Posted by startSelectCard and removed when the select reply arrives or returnData runs; null
     * while nothing is pending.
     */
    Runnable timeoutTask;

    /**
     * Key sendText uses to encrypt outgoing text with AESSecurity when the port is 6891.
     */
    String aesKey = "PLACEHOLDER_KEY_";

    /**
     * Built once per instance from the platform's default trust store and handed to every
     * WebSocketClient that connectWebSocket creates.
     */
    private TrustManager[] trustManagers = defaultTrustManagers();

    /**
     * Initialising the factory with a null KeyStore makes it use the platform's default trust
     * store. A failure becomes an IllegalStateException, and because the field initializer calls
     * this, construction fails with it.
     */
    private static TrustManager[] defaultTrustManagers() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            return tmf.getTrustManagers();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * First step of a read when readTypeFlag is set; handleDataWithCB answers the reply in its
     * phase 1 branch by moving on to startSelectCard.
     */
    private void startFindCard() {
        phase = 1;
        index = 1;
        sendCommand(readCmd);
    }

    /**
     * Sends raw bytes over the subclass channel. Replies come back through handleData,
     * handleDataWithCA or handleDataWithCB, and a pending launchLatch is released by cancelLatch.
     */
    protected abstract void doInBackground(byte[] arg);

    /**
     * Returns 0 when the channel can be used; public methods return any other value to their
     * caller unchanged.
     */
    protected abstract int checkConAvailable();

    /**
     * 7 when not connected, 208 when a read or command already holds readFlag, otherwise 0.
     */
    protected int checkReadClientStatus() {
        if (STATE != Connected) {
            return 7;
        } else {
            if (readFlag) {
                return 208;
            } else {
                return 0;
            }
        }
    }

    public int getConnect() {
        return STATE;
    }

    /**
     * Sends the dn_8002 command and waits 5 s on OTG or 2 s otherwise. No reply gives 2, a
     * one-byte reply gives that status byte as a signed value (0x80 gives -128), and a longer
     * reply gives 0.
     */
    public int searchCardByDn() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }

        dnCode = null;
        doInBackground(getCommandA(cmd_read_dn_8002));
        launchLatch(deviceClient instanceof OtgReadClient ? 5 : 2);
        if (dnCode != null) {
            if (dnCode.length == 1) {
                ret = dnCode[0];
            } else {
                ret = 0;
            }
        } else {
            ret = 2;
        }

        return ret;
    }

    /**
     * Same exchange with cmd_read_dn, but returns the dn bytes themselves; failures come back as a
     * one-byte array, for example {2} when no reply arrived in time.
     */
    public byte[] getDnCode() {
        int ret = checkConAvailable();
        if (ret != 0) {
            return new byte[] {(byte) ret};
        }

        dnCode = null;
        doInBackground(getCommandA(cmd_read_dn));
        launchLatch(deviceClient instanceof OtgReadClient ? 5 : 2);
        if (dnCode != null) {
            return dnCode;
        }
        return new byte[] {(byte) 2};
    }

    /**
     * Big-endian 16-bit encoding: 300 gives {0x01, 0x2C}. Bits above 16 are dropped, so 65536
     * gives {0x00, 0x00}.
     */
    protected byte[] getBytes(int i) {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((i >> 8) & 0xFF);
        bytes[1] = (byte) (i & 0xFF);
        return bytes;
    }

    /**
     * A-type frame using command byte 0x69; handleDataWithCA routes the answers.
     */
    protected synchronized byte[] getCommandA(byte[] apdu) {
        return getCommandA_pre(apdu, (byte) 0x69);
    }

    /**
     * Layout is A5 A5, sequence byte, command, two-byte length, data, then the XOR of every byte
     * from the sequence byte on. The length counts the whole frame: one data byte gives length 00
     * 08 and an 8-byte frame.
     */
    protected synchronized byte[] getCommandA5A5(byte cmd, byte[] data) {
        byte crc = 0;
        int dataLen = data != null ? data.length : 0;
        ByteArrayBuffer baf = new ByteArrayBuffer(10);
        baf.append((byte) 0xA5);
        baf.append((byte) 0xA5);
        baf.append((byte) number++);
        baf.append(cmd);

        byte[] frameHeadLen = getBytes(dataLen + 7);
        baf.append(frameHeadLen, 0, frameHeadLen.length);
        if (dataLen > 0) {
            baf.append(data, 0, data.length);
        }

        // crc
        for (int i = 2; i < baf.length(); i++) {
            crc = (byte) (crc ^ baf.byteAt(i));
        }
        baf.append(crc);
        return baf.toByteArray();
    }

    /**
     * Layout is A_pre, command byte, two-byte big-endian length, apdu, then the XOR of every byte
     * from offset 5 to the end. The length field is one more than the apdu length, so
     * cmd_read_dinfo gives 00 03.
     */
    protected synchronized byte[] getCommandA_pre(byte[] apdu, byte cmd) {
        byte crc = 0;

        ByteArrayBuffer baf = new ByteArrayBuffer(10);
        baf.append(A_pre, 0, A_pre.length);
        baf.append(cmd);

        byte[] frameHeadLen = getBytes(apdu.length + 1);
        baf.append(frameHeadLen, 0, frameHeadLen.length);
        baf.append(apdu, 0, apdu.length);

        // crc;
        byte[] bytes = baf.toByteArray();
        for (int i = 5; i < bytes.length; i++) {
            crc = (byte) (crc ^ bytes[i]);
        }
        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(bytes.length + 1);
        byteArrayBuffer.append(bytes, 0, bytes.length);
        byteArrayBuffer.append(crc);
        return byteArrayBuffer.toByteArray();
    }

    /**
     * Same length and checksum scheme as getCommandA_pre, but with the B prefix and no command
     * byte.
     */
    protected synchronized byte[] getCommandB(byte[] apdu) {
        byte crc = 0;

        ByteArrayBuffer baf = new ByteArrayBuffer(10);
        baf.append(B, 0, B.length);

        byte[] frameHeadLen = getBytes(apdu.length + 1);
        baf.append(frameHeadLen, 0, frameHeadLen.length);
        baf.append(apdu, 0, apdu.length);

        // crc;
        byte[] bytes = baf.toByteArray();
        for (int i = 5; i < bytes.length; i++) {
            crc = (byte) (crc ^ bytes[i]);
        }
        ByteArrayBuffer byteArrayBuffer = new ByteArrayBuffer(bytes.length + 1);
        byteArrayBuffer.append(bytes, 0, bytes.length);
        byteArrayBuffer.append(crc);
        return byteArrayBuffer.toByteArray();
    }

    /**
     * head must hold at least five bytes. A frame whose first five bytes equal B is passed to
     * handleDataWithCB as the whole frame plus its data without the last byte; any other frame
     * returns 0 untouched.
     */
    public synchronized int handleData(byte[] head, byte[] data) {
        byte[] b = new byte[5];
        System.arraycopy(head, 0, b, 0, b.length);
        LogUtils.i("" + ByteUtils.formatData(head) + " " + ByteUtils.formatData(data));
        if (Arrays.equals(B, b)) {
            ByteArrayBuffer baf = new ByteArrayBuffer(head.length + data.length);
            baf.append(head, 0, head.length);
            baf.append(data, 0, data.length);
            return handleDataWithCB(baf.toByteArray(), Arrays.copyOf(data, data.length - 1));
        }
        return 0;
    }

    /**
     * 处理A类帧的应答，按命令字保存结果
     */
    public boolean handleDataWithCA(byte[] data, int length) {
        // Byte 2 of each reply is a status, with 0x90 meaning success. On success the payload
        // starts at byte 3 and spans length-4 bytes, leaving out the command word, the status and
        // one trailing byte. Returning false means the reply matched nothing and was not consumed.
        byte[] cmd = Arrays.copyOf(data, 2);
        if (Arrays.equals(cmd_read_iccid, cmd)) {
            if (data[2] != (byte) 0x90) {
                // On failure the status byte is kept as a signed decimal string, so 0x6A gives
                // "106" and 0x80 gives "-128".
                iccid = "" + data[2];
            } else {
                try {
                    iccid = new String(data, 3, length - 4, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        if (Arrays.equals(cmd_read_imsi, cmd)) {
            if (data[2] == (byte) 0x90) {
                imsiData = new byte[length - 4];
                System.arraycopy(data, 3, imsiData, 0, length - 4);
            } else {
                imsiReadResult = data[2];
            }
            return true;
        }
        if (Arrays.equals(cmd_write_imsi, cmd)) {
            imsiWriteResult = data[2] == (byte) 0x90 ? 1 : data[2];
            return true;
        }
        if (Arrays.equals(cmd_write_smsc, cmd)) {
            smscWriteResult = data[2] == (byte) 0x90 ? 1 : data[2];
            return true;
        }
        if (Arrays.equals(cmd_read_smsc, cmd)) {
            // The whole reply is kept; readSMSC checks its status byte itself.
            smscData = data;
            return true;
        }
        if (Arrays.equals(cmd_read_dinfo, cmd)) {
            if (data[2] == (byte) 0x90) {
                deviceInfoData = new byte[length - 4];
                System.arraycopy(data, 3, deviceInfoData, 0, deviceInfoData.length);
            } else {
                deviceInfoData = null;
            }
            return true;
        }
        if (Arrays.equals(cmd_read_sn, cmd)) {
            if (data[2] != (byte) 0x90) {
                serialNumber = "" + data[2];
            } else {
                try {
                    serialNumber = new String(data, 3, length - 4, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
        if (Arrays.equals(cmd_apdu, cmd)) {
            LogUtils.i("" + ByteUtils.formatData(data, 100));
            if (data[2] == (byte) 0x90) {
                apduResult = new byte[length - 4];
                System.arraycopy(data, 3, apduResult, 0, length - 4);
            } else {
                apduResult = new byte[] {data[2]};
            }
            return true;
        }
        if (Arrays.equals(cmd_power_on, cmd)) {
            LogUtils.i("cmd_power_on " + ByteUtils.formatData(data, 100));
            powerOnResult = data[2] == (byte) 0x90 ? 0 : data[2];
            return true;
        }
        if (Arrays.equals(cmd_power_off, cmd)) {
            LogUtils.i("cmd_power_off " + ByteUtils.formatData(data, 100));
            powerOffResult = data[2] == (byte) 0x90 ? 0 : data[2];
            return true;
        }
        if (Arrays.equals(cmd_read_with_fp, cmd)) {
            // On success the item is built from the whole reply minus its last byte, otherwise
            // from the status code alone.
            retIDCard = data[2] == (byte) 0x90 ? new IDCardItem(Arrays.copyOf(data, data.length - 1))
                    : new IDCardItem(data[2]);
            return true;
        }
        if (Arrays.equals(cmd_read_with_fp_test, cmd)) {
            retIDCard = data[2] == (byte) 0x90 ? new IDCardItem(1) : new IDCardItem(data[2]);
            return true;
        }
        if (Arrays.equals(cmd_read_dn, cmd) || Arrays.equals(cmd_read_dn_8002, cmd)) {
            if (data[2] == (byte) 0x90) {
                // The dn starts at byte 4, one byte past the status, and leaves out the trailing
                // byte.
                dnCode = Arrays.copyOfRange(data, 4, data.length - 1);
            } else {
                dnCode = new byte[] {data[2]};
            }
            return true;
        }
        // Replies that match no command word belong to whichever request set commandFlag.
        if (commandFlag == 1) {
            LogUtils.i(" commandFlag 1 " + length);
            searchResult = Arrays.copyOf(data, 3);
        } else if (commandFlag == 2) {
            LogUtils.i(" commandFlag 2 " + length);
            selectResult = Arrays.copyOf(data, 3);
        } else if (commandFlag == 3) {
            LogUtils.i(" commandFlag 3 " + length);
            LogUtils.d("result:" + ByteUtils.byteToHexString(data));
            // Replies longer than 1000 bytes are treated as full card data; shorter ones carry
            // only the status byte.
            retIDCard = length > 1000 ? new IDCardItem(data) : new IDCardItem(data[2]);
        } else {
            // With no request pending, a reply with command word 00 00 and third byte 0x21 is
            // consumed without effect; anything else is left to the caller.
            if (cmd[0] == 0 && cmd[1] == 0 && data[2] == 0x21) {
                LogUtils.i("");
                return true;
            }
            return false;
        }
        // Cleared after a capture so a later stray reply is not taken as the answer to the same
        // request.
        commandFlag = 0;
        return true;
    }

    protected int getIndex() {
        return index;
    }

    /**
     * Drives a relayed read one reader reply at a time and returns the step just handled. A null
     * reqBytes ends the exchange, and on the serial channel before the read phase it also reports
     * readResult(0, …).
     */
    public int handleDataWithCB(byte[] reqBytes, byte[] data) {
        if (reqBytes == null) {
            flag = false;
            if (phase < 3) {
                if (deviceClient instanceof SerialReadClient) {
                    readResult(0, new byte[] {});
                }
            }
            return -1;
        }
        // An absent reply, or a two-byte reply starting with 0xFF, fails the read with code 128
        // and returns the final step number nCmdArr.length + 7.
        if (data == null || data.length == 2 && data[0] == (byte) 0xFF) {
            LogUtils.w("handleDataWithCB findCard Error");
            readResult(128, null);
            return nCmdArr.length + 7;
        } else if (phase == 1) {
            LogUtils.i("search card " + ByteUtils.formatData(reqBytes));
            startSelectCard();
            return index - 1;
        } else if (phase == 2 || index == 2) {
            LogUtils.i("select card " + ByteUtils.formatData(reqBytes));
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
                timeoutTask = null;
            }
            startReadPhase();
            if (deviceClient instanceof SerialReadClient) {
                handler.postDelayed(retryRunnable, 2 * 1000);
            }
            return index - 1;
        } else {
            try {
                handler.removeCallbacks(retryRunnable);
                LogUtils.i("index=" + index + "," + ByteUtils.formatData(reqBytes));
                // Each reply is stored in cmdResults under its step number as Base64, so the
                // server receives the replies of several steps together.
                cmdResults.put(String.valueOf(index), Base64.encodeBytes(reqBytes));
                boolean isNfcReadClient = deviceClient instanceof NfcReadClient;
                // At steps 4, 16, 30 and 44, and at step 6 except on NFC, the collected replies go
                // out as one PREREAD batch and collection restarts.
                boolean isApduTask = (index == 4) || (!isNfcReadClient && index == 6) || (index == 16) || (index == 30) || (index == 44);
                if (isApduTask) {
                    clientPreRead(cmdResults);
                    if (index == 4) {
                        // The first 16 bytes of the step 4 reply become dn in hex, and value
                        // records whether the same card was read last time.
                        if (data.length > 16) {
                            String dn1 = ByteUtils.byteToHexString(Arrays
                                    .copyOf(data, 16));// 取前16位dn
                            value = dn1.equals(dn) ? 5 : 15;
                            dn = dn1;
                        }
                        sendMsg(preReadCmd);
                        // The step 4 batch is kept, so a retry can resume at step 5 by replaying
                        // it (see startReadPhase).
                        preReadData = cmdResults;
                    }
                    cmdResults = new JSONObject();
                } else if ((index == 5) || (index == 6)) {
                    sendMsg(reqBytes);
                } else {
                    // A step 7 reply that differs from cmd_correct discards the collected replies
                    // and is forwarded as is.
                    if (index == 7 && !Arrays.equals(cmd_correct, data)) {
                        cmdResults = new JSONObject();
                        sendMsg(reqBytes);
                    } else if (index == 31 && Arrays.equals(reqBytes, new byte[] {})) {
                        index = nCmdArr.length + 7;
                    } else if (index == 32 && data.length == 83) {
                        byte[] txt = new byte[] {};
                        if (Arrays.equals(txt, Arrays.copyOf(data, 5))) {
                            index = nCmdArr.length + 7;
                        }
                    }
                }
                // Raised after handling, which is why every branch returns index - 1.
                index++;
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (data != null) {
                progressBytes += data.length;
            }
            // Progress is estimated against 2200 bytes every third step: 1100 bytes counted gives
            // 50. updateProgress ignores values that do not rise.
            if (index % 3 == 0) {
                updateProgress(progressBytes * 100 / 2200);
            }
            // The exchange goes on while the step is not 7, has not passed the final step, and at
            // step 8 only if the reply matched cmd_correct. Otherwise it ends, and a retry that
            // readResult postponed starts now.
            if ((index != 7) && (index <= (nCmdArr.length + 7))
                    && ((index != 8) || Arrays.equals(cmd_correct, data))) {
                if (deviceClient instanceof SerialReadClient) {
                    handler.postDelayed(retryRunnable, 2 * 1000);
                }
            } else {
                flag = false;
                if (retError) {
                    startRead();
                }
            }
            return index - 1;
        }
    }

    /**
     * Each request first sets its field to a preset (2, or 208 when busy) and clears its data, so
     * a value left unchanged after the wait means no reply arrived.
     */
    private int imsiReadResult = 0xffff;
    private byte[] imsiData = null;
    private int imsiWriteResult = 0xffff;
    private int smscWriteResult = 0xffff;
    private String iccid = null;
    private String serialNumber = null;
    private int powerOnResult;
    private int powerOffResult;

    /**
     * Function: Power on the token that is used for reading.
     * 
     * @attention: Before invoking other interface to read, the interface should be invoked to
     *             power on the reader for reading card.
     * 
     * @return 0:success other error
     * */
    public int cardPowerOn() {
        // Claims readFlag, sends power-on, waits 10 s on OTG or 5 s otherwise, then releases the
        // flag and returns the status of a follow-up sendApduCommand rather than powerOnResult.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        } else {
            if (readFlag) {
                return 208;
            } else {
                readFlag = true;
            }
        }
        powerOnResult = 0x02;
        byte[] commandA = getCommandA(cmd_power_on);
        LogUtils.i(ByteUtils.formatData(commandA, 100));
        doInBackground(commandA);

        launchLatch(deviceClient instanceof OtgReadClient ? 10 : 5);
        readFlag = false;
        short[] atrLength = new short[1];
        int res = sendApduCommand(new byte[] {}, new byte[64], atrLength);
        LogUtils.i(res + "");
        return res;
    }

    /**
     * 下电
     * 
     * @return
     */
    public int cardPowerOff() {
        // Same busy handling as cardPowerOn. Once it gets past the checks it returns 0 after the
        // wait, whatever the reader answered.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        } else {
            if (readFlag) {
                return 208;
            } else {
                readFlag = true;
            }
        }
        powerOffResult = 0x02;
        byte[] commandA = getCommandA(cmd_power_off);
        LogUtils.i(ByteUtils.formatData(commandA, 100));
        doInBackground(commandA);

        launchLatch(deviceClient instanceof OtgReadClient ? 10 : 5);
        readFlag = false;
        return 0;
    }

    /**
     * Function: Send APDU command.
     * 
     * @param ApduIn APDU commands for sending.
     * @param ApduOut APDU commands to receive.
     * @param ApduOutLength Length of received APDU command.
     * 
     * @return 0:success other error
     * */
    public int sendApduCommand(byte[] ApduIn, byte[] ApduOut, short[] ApduOutLength) {
        // Unlike the other commands this one does not refuse when readFlag is already set; it sets
        // and clears the flag itself. The frame is cmd_apdu followed by ApduIn, and the wait lasts
        // up to 10 s.
        LogUtils.i("sendApduCommand begin");
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }

        if (ApduIn == null || ApduOut == null || ApduOutLength == null) {
            return -1;
        }
        ret = 2;
        readFlag = true;
        byte data[] = new byte[ApduIn.length + this.cmd_apdu.length];
        System.arraycopy(this.cmd_apdu, 0, data, 0, this.cmd_apdu.length);
        System.arraycopy(ApduIn, 0, data, this.cmd_apdu.length, ApduIn.length);
        apduResult = null;
        doInBackground(getCommandA(data));
        launchLatch(10);
        readFlag = false;
        // No reply leaves 2, a one-byte result is a status code, and a longer one is copied into
        // ApduOut, which must be at least that long, with its length written to ApduOutLength[0].
        if (apduResult != null) {
            if (apduResult.length == 1) {
                ret = apduResult[0];
            } else {
                System.arraycopy(apduResult, 0, ApduOut, 0, apduResult.length);
                System.arraycopy(new short[] {(short) apduResult.length}, 0, ApduOutLength, 0, 1);
                ret = 0;
            }
        }
        LogUtils.i("sendApduCommand end " + ret);
        return ret;
    }

    private byte[] apduResult;

    /**
     * Function: Read the IMSI information of the reader for reading.
     * 
     * @return: int retValue - 1=success other error
     * 
     * @param sub_cmd 子命令，3时同时读取imsi2
     * @param hasCard 有无卡 0x00无卡;0x01有卡
     * @param imsi1 IMSI1号码
     * @param imsiLen1 IMSI1号码长度 0x0f(15)
     * @param imsi2 IMSI2号码
     * @param imsiLen2 IMSI2号码长度 0x0f(15)
     */
    public int ReadIMSI(byte sub_cmd, byte[] hasCard,
                        byte[] imsi1, byte[] imsiLen1,
                        byte[] imsi2, byte[] imsiLen2) {

        // imsiReadResult is preset to 2 before the busy check, so 2 is returned when no reply
        // arrives in time and 208 when busy.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        imsiReadResult = 2;
        imsiData = null;
        if (readFlag) {
            imsiReadResult = 208;
            return imsiReadResult;
        } else {
            readFlag = true;
        }
        byte[] data = new byte[3];
        System.arraycopy(cmd_read_imsi, 0, data, 0, cmd_read_imsi.length);
        data[2] = sub_cmd;
        doInBackground(getCommandA(data));
        launchLatch(deviceClient instanceof OtgReadClient ? 10 : 5);
        readFlag = false;
        if (imsiData != null) {
            // A payload made only of 0xFF bytes means there is no card: hasCard[0] becomes 0 and 1
            // is returned without filling the IMSI buffers.
            for (int i = 0; i < imsiData.length; i++) {
                if (imsiData[i] != (byte) 0xff) {
                    hasCard[0] = 0x01; // CARD_STATE_NORMAL
                    break;
                }
                if (i == imsiData.length - 1) {
                    hasCard[0] = 0x00; // CARD_STATE_NOT_EXIST
                    return 1;
                }
            }
            // toHexAscii turns 9 packed bytes into 18 characters. The first three are the 8, 0, 9
            // prefix that packImsi adds, so copying from offset 3 yields the digits; imsi1 can
            // hold at most 15.
            byte[] imsi1_b = new byte[9];
            System.arraycopy(imsiData, 0, imsi1_b, 0, 9);
            byte[] imsi1_ascii = toHexAscii(imsi1_b);
            imsiLen1[0] = 15;
            System.arraycopy(imsi1_ascii, 3, imsi1, 0, imsi1.length);
            // With sub_cmd 3 the second IMSI comes from the next 9 bytes, so the payload must then
            // be at least 18 bytes long.
            if (sub_cmd == 3) {
                byte[] imsi2_b = new byte[9];
                System.arraycopy(imsiData, 9, imsi2_b, 0, 9);
                byte[] imsi2_ascii = toHexAscii(imsi2_b);
                imsiLen2[0] = 15;
                System.arraycopy(imsi2_ascii, 3, imsi2, 0, imsi2.length);
            }
            return 1;
        }
        return imsiReadResult;
    }

    /**
     * 把每个字节拆成两个半字节的字符，低半字节在前，0xFF转为"FF"
     */
    private byte[] toHexAscii(byte[] source) {
        // Nibbles above 9 land past '9' in ASCII, so 10 becomes ':'. Only 0xFF gets the special
        // "FF" form, and source must hold at most 9 bytes because dst is fixed at 18.
        byte[] dst = new byte[18];
        for (int i = 0; i < source.length; i++) {
            if (source[i] == (byte) 0xFF) {
                dst[i * 2] = 70;
                dst[i * 2 + 1] = 70;
            } else {
                dst[i * 2 + 1] = (byte) ((source[i] + 256) % 256 / 16 + 48);
                dst[i * 2] = (byte) ((source[i] + 256) % 256 % 16 + 48);
            }
        }
        return dst;
    }

    /**
     * Function: Write IMSI information.
     * 
     * @param raw1 IMSI on IMSI1 to be written.
     * 
     * @param raw2 IMSI on IMSI2 to be written, may be null when only IMSI1 is written.
     * 
     * @return: int retValue - 1 = success other error
     * */
    public int WriteIMSI(byte[] raw1, byte[] raw2) {
        // When busy it returns 208 without sending anything. Otherwise each IMSI is packed to 9
        // bytes, raw2 is appended only when present, and the frame is cmd_write_imsi followed by
        // the packed bytes.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        imsiWriteResult = 0x02;
        if (readFlag) {
            imsiWriteResult = 208;
        } else {
            readFlag = true;
            byte[] bytes1 = packImsi(raw1);
            byte[] bytes2, bytes = null;
            if (raw2 != null) {
                bytes2 = packImsi(raw2);
                bytes = new byte[bytes1.length + bytes2.length];
                System.arraycopy(bytes1, 0, bytes, 0, bytes1.length);
                System.arraycopy(bytes2, 0, bytes, bytes1.length, bytes2.length);
            } else {
                bytes = new byte[bytes1.length];
                System.arraycopy(bytes1, 0, bytes, 0, bytes1.length);
            }
            byte[] bytes3 = new byte[bytes.length + 2];
            System.arraycopy(cmd_write_imsi, 0, bytes3, 0, 2);
            System.arraycopy(bytes, 0, bytes3, 2, bytes.length);
            doInBackground(getCommandA(bytes3));
            launchLatch(deviceClient instanceof OtgReadClient ? 10 : 5);
            readFlag = false;
        }
        return imsiWriteResult;
    }

    /**
     * packImsi:(对IMSI做压缩处理).
     * 
     * @return byte[]
     */
    private byte[] packImsi(byte[] sourceImsi) {
        // sourceImsi must hold at least 15 ASCII digits. They follow the fixed 8, 0, 9 prefix and
        // are packed in pairs with the first digit in the low nibble: "123456789012345" gives 08
        // 19 32 54 76 98 10 32 54.
        byte[] imsi = asciiDigitsToBytes(sourceImsi);
        byte[] srcArray = new byte[18];
        srcArray[0] = 8;
        srcArray[1] = 0;
        srcArray[2] = 9;
        System.arraycopy(imsi, 0, srcArray, 3, 15);

        byte[] deArray = new byte[9];
        for (int i = 0; i < deArray.length; i++) {
            deArray[i] = (byte) (srcArray[i * 2] + srcArray[i * 2 + 1] * 16);
        }

        return deArray;
    }

    public int WriteSMSC(String smscNo, byte smscNoLen) {
        // When busy it returns 208 without sending. Adjacent characters are swapped before
        // packing, so an odd-length number throws ArrayIndexOutOfBoundsException, which the catch
        // handles by clearing readFlag.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }
        smscWriteResult = 0x02;
        if (readFlag) {
            smscWriteResult = 208;
            return smscWriteResult;
        } else {
            readFlag = true;
        }

        try {
            smscNo = smscNo + "";
            byte[] sourceBytes = smscNo.getBytes("UTF-8");
            byte[] bytes = new byte[sourceBytes.length];
            for (int i = 0; i < sourceBytes.length; i += 2) {
                bytes[i] = sourceBytes[i + 1];
                bytes[i + 1] = sourceBytes[i];
            }
            byte[] dstByes = packSmscNumber(bytes);
            byte[] bytes0 = new byte[] {};
            System.arraycopy(dstByes, 0, bytes0, 4, 6);

            byte[] bytes2 = new byte[bytes0.length + 2];
            System.arraycopy(cmd_write_smsc, 0, bytes2, 0, 2);
            System.arraycopy(bytes0, 0, bytes2, 2, bytes0.length);

            doInBackground(getCommandA(bytes2));
            launchLatch(deviceClient instanceof OtgReadClient ? 10 : 5);

            readFlag = false;
        } catch (UnsupportedEncodingException | ArrayIndexOutOfBoundsException e) {
            readFlag = false;
            e.printStackTrace();
        }
        // The 500 ms pause runs on every path that gets past the busy check, before the result is
        // returned.
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return smscWriteResult;
    }

    /**
     * Needs at least 12 digits. The first five bytes pack digit pairs with the first as the high
     * nibble, so the swapped pair "21" gives 0x21. The sixth byte is 0xF0 plus the digit at index
     * 11, and the digit at index 10 is not used.
     */
    private static byte[] packSmscNumber(byte[] smscNo) {
        byte[] smscArray = new byte[6];
        for (int i = 0; i < smscArray.length; i++) {
            if (i != 5) {
                smscArray[i] = (byte) ((smscNo[2 * i] - 48) * 16 + smscNo[2 * i + 1] - 48);
            } else {
                smscArray[i] = (byte) (smscNo[2 * i + 1] + 240 - 48);
            }
        }
        return smscArray;
    }

    private byte[] smscData;

    /**
     * Function: Read SMSC information. SMSC is short message center.
     * 
     * @return: String retValue - smsc value; "2" if nothing was read, otherwise an error code.
     * */
    public String readSMSC() {
        // Returns error codes as decimal strings: the channel code, "208" when busy, "2" when no
        // reply arrived, or the signed status byte.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret + "";
        }
        if (readFlag) {
            return "208";
        }
        readFlag = true;
        smscData = null;
        doInBackground(getCommandA(cmd_read_smsc));
        launchLatch(deviceClient instanceof OtgReadClient ? 10 : 5);
        readFlag = false;
        LogUtils.i("readSMSC readSMSCResult" + ByteUtils.formatData(smscData, 100));
        if (smscData == null) {
            return 2 + "";
        } else if (smscData[2] != (byte) 0x90) {
            return smscData[2] + "";
        }
        try {
            byte[] buffer = new byte[6];

            // Six packed bytes from reply offset 6 split into 12 nibbles, low nibble first, and
            // the last nibble is dropped. Byte 0x21 reads back as "12", and a nibble of 15 would
            // be written as "15".
            System.arraycopy(smscData, 6, buffer, 0, buffer.length);
            buffer = splitNibbles(buffer);

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < buffer.length - 1; i++) {
                sb.append(buffer[i]);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 2 + "";
    }

    /**
     * Low nibble first: 0x21 gives {1, 2}. The output is always 12 entries, so the input must be
     * at most 6 bytes.
     */
    private static byte[] splitNibbles(byte[] smscNoRaw) {
        byte[] smscNoAscii = new byte[12];
        for (int i = 0; i < smscNoRaw.length; i++) {
            int t = smscNoRaw[i] & 0x0f;
            smscNoAscii[2 * i] = (byte) t;
            t = (smscNoRaw[i] & 0xf0) >> 4;
            smscNoAscii[2 * i + 1] = (byte) t;
        }
        return smscNoAscii;
    }

    /**
     * Subtracts '0' from each byte, so '7' becomes 7; non-digit input gives values outside 0 to 9.
     */
    private byte[] asciiDigitsToBytes(byte[] bytes) {
        byte[] dst = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            dst[i] = (byte) (bytes[i] - 48);
        }
        return dst;
    }

    /**
     * Function: Read ICCID information of the card in the reader for reading.
     * 
     * @return: String retValue - ICCID value, or an error code.
     * */
    public String readICCID() {
        // Error codes rendered as strings are at most four characters long ("-128"), so the 500 ms
        // pause only follows a read that returned longer text.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret + "";
        }

        iccid = 2 + "";
        if (readFlag) {
            iccid = 208 + "";
            return iccid;
        }
        readFlag = true;
        doInBackground(getCommandA(cmd_read_iccid));
        launchLatch((deviceClient instanceof OtgReadClient) ? 10 : 5);
        readFlag = false;
        if (iccid != null && iccid.length() > 5) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return iccid;
    }

    /**
     * Function: Read serial number of the card.
     * 
     * @param SN Store serial number of the card.
     * @param Sn_Len The amount of bytes in serial number.
     * 
     * @return 0:success other error
     * */
    protected int getCardSN(byte[] SN, short[] Sn_Len) {
        // Sends three APDUs in order and stops at the first failure. On success the first 10 bytes
        // of the last APDU's result become the serial number, so that result must hold at least 10
        // bytes.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }

        if (SN != null && Sn_Len != null) {
            byte[] APDU_SEL_MF = {};
            byte[] APDU_GET_RESPONSE = {};
            byte[] APDU_GET_CARDSN = {};
            byte[] atr = new byte[100];
            short atrLength[] = new short[1];
            ret = sendApduCommand(APDU_SEL_MF, atr, atrLength);
            if (ret == 0) {
                ret = sendApduCommand(APDU_GET_RESPONSE, atr, atrLength);
            }
            if (ret == 0) {
                ret = sendApduCommand(APDU_GET_CARDSN, atr, atrLength);
            }
            if (ret == 0) {
                System.arraycopy(apduResult, 0, SN, 0, 10);
                System.arraycopy(new short[] {(short) 10}, 0, Sn_Len, 0, 1);
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    /**
     * Function: read ICCID data of the card by APDU commands.
     * 
     * @return: 0:success other error
     * */
    protected int getICCIDData(byte[] ICCIDData, short[] ICCIDData_Len) {
        // Same three-step sequence as getCardSN, ending with the ICCID APDU; it copies 10 bytes
        // from its result.
        int ret = checkConAvailable();
        if (ret != 0) {
            return ret;
        }

        if (ICCIDData != null && ICCIDData_Len != null) {
            byte[] APDU_SEL_MF = {};
            byte[] APDU_GET_RESPONSE = {};
            byte[] APDU_GET_ICCIDDATA = {};
            byte[] atr = new byte[100];
            short atrLength[] = new short[1];
            ret = sendApduCommand(APDU_SEL_MF, atr, atrLength);
            if (ret == 0) {
                ret = sendApduCommand(APDU_GET_RESPONSE, atr, atrLength);
            }
            if (ret == 0) {
                ret = sendApduCommand(APDU_GET_ICCIDDATA, atr, atrLength);
            }
            if (ret == 0) {
                System.arraycopy(apduResult, 0, ICCIDData, 0, 10);
                System.arraycopy(new short[] {(short) 10}, 0, ICCIDData_Len, 0, 1);
            }
        } else {
            ret = -1;
        }
        return ret;
    }

    public DeviceInfo getDeviceInfo() {
        // Channel codes are 1 for com.cyrelio.sdk.bt.BtReadClient, 2 NFC, 3 OTG, 4 serial and 5
        // for anything else. retCode stays 2 if no reply arrives within 5 s on OTG or 2 s
        // otherwise.
        mDeviceInfo = new DeviceInfo(deviceClient instanceof com.cyrelio.sdk.bt.BtReadClient ? (byte) 1
                : deviceClient instanceof NfcReadClient ? (byte) 2
                : deviceClient instanceof OtgReadClient ? (byte) 3
                : deviceClient instanceof SerialReadClient ? (byte) 4 : (byte) 5);
        int ret = checkConAvailable();
        if (ret != 0) {
            mDeviceInfo.retCode = ret;
            return mDeviceInfo;
        }
        mDeviceInfo.retCode = 2;
        if (readFlag) {
            mDeviceInfo.retCode = 208;
            return mDeviceInfo;
        }
        readFlag = true;
        deviceInfoData = null;
        doInBackground(getCommandA(cmd_read_dinfo));
        launchLatch(deviceClient instanceof OtgReadClient ? 5000 : 2000, TimeUnit.MILLISECONDS);
        if (deviceInfoData != null) {
            LogUtils.i("bt receive 0x11 " + ByteUtils.formatData(deviceInfoData));
            parseDeviceInfo(deviceInfoData);
        }
        readFlag = false;
        return mDeviceInfo;
    }

    /**
     * The text is split on '_': part 0 is the device type and part 1 fills both versions. Part 2
     * is left-padded with '0' to 16 characters and trimmed to its last 16, so "X_V_123" gives id
     * "0000000000000123". An exception leaves the fields filled so far in place.
     */
    protected void parseDeviceInfo(byte[] info) {
        if (info != null) {
            try {
                LogUtils.i("" + new String(info));
                String text = new String(info);
                mDeviceInfo.data = text;
                String[] parts = text.split("_");
                mDeviceInfo.deviceType = parts[0];
                if (parts.length > 1) {
                    mDeviceInfo.softVersion = mDeviceInfo.hardwareVersion = parts[1];
                }
                mDeviceInfo.retCode = 0;
                if (parts.length > 2) {
                    StringBuilder sb = new StringBuilder("0000000000000000");
                    sb.append(parts[2]);
                    mDeviceInfo.id = ByteUtils.getBytes(sb.substring(sb.length() - 16, sb.length()),
                            "UTF-8");
                }
                int start = text.indexOf("");
                if (start != -1) {
                    if (text.indexOf("_", start) != -1) {
                        mDeviceInfo.softVersion = text.substring(start, text.indexOf("_", start));
                    } else {
                        mDeviceInfo.softVersion = text.substring(start);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final byte[] searchIDCardCmd = {0x20, 0x01}, selectIDCardCmd = {0x20, 0x02};

    /**
     * commandFlag 2 routes the reply into selectResult; the wait is 1 s on OTG and 3 s otherwise.
     * Without a reply the result is 2; otherwise it is 0 for the success pattern, else the
     * unsigned third byte, so 0x80 gives 128.
     */
    protected int selectIDCardWithoutNet() {
        int ret = 2;
        commandFlag = 2;
        selectResult = null;
        doInBackground(getCommandA(selectIDCardCmd));
        if (deviceClient instanceof OtgReadClient) {
            launchLatch(1);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[] {}, selectResult)) {
            ret = 0;
        } else if (selectResult != null) {
            ret = (selectResult[2] & 0x00FF);
        }
        return ret;
    }

    /**
     * Mirrors selectIDCardWithoutNet with commandFlag 1, except that the OTG wait is 1200 ms.
     */
    protected int searchIDCardWithoutNet() {
        int ret = 2;
        commandFlag = 1;
        searchResult = null;
        doInBackground(getCommandA(searchIDCardCmd));
        if (deviceClient instanceof OtgReadClient) {
            launchLatch(1200, TimeUnit.MILLISECONDS);
        } else {
            launchLatch(3);
        }
        commandFlag = 0;
        if (Arrays.equals(new byte[] {}, searchResult)) {
            ret = 0;
        } else if (searchResult != null) {
            ret = (searchResult[2] & 0x00FF);
        }
        return ret;
    }

    /**
     * The preset IDCardItem(2) stays when nothing arrives within 2 s on OTG or 5 s otherwise. The
     * reply may come through either the cmd_read_with_fp branch or the commandFlag 3 branch of
     * handleDataWithCA.
     */
    protected int readIDCardWihoutNet() {
        commandFlag = 3;
        retIDCard = new IDCardItem(2);
        doInBackground(getCommandA(cmd_read_with_fp));
        if (deviceClient instanceof OtgReadClient) {
            launchLatch(2);
        } else {
            launchLatch(5);
        }
        commandFlag = 0;
        return retIDCard.retCode;
    }

    /**
     * Only its length matters here: nCmdArr.length + 7 is the final step number of a relayed read.
     */
    public String[] nCmdArr = new String[] {"", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""};
    /**
     * cmdResults collects step replies keyed by step number; preReadData keeps the step 4 batch so
     * a retry can replay it.
     */
    private JSONObject cmdResults, preReadData;

    /**
     * A non-zero code ends the read with that code. A result whose status byte is not 0x90 is
     * retried up to 3 times (2 for com.cyrelio.sdk.union.BtReadClient) before the status is
     * returned. A zero code with a null result does nothing.
     */
    public void readResult(int code, byte[] result) {
        if (deviceClient instanceof NfcReadClient) {
            ((NfcReadClient) deviceClient).removeCallbacks();
        }
        if (code != 0) {
            LogUtils.i("readResult code:" + code);
            IDCardItem item = new IDCardItem(code);
            returnData(item);
        } else if (result != null) {
            if (result[2] != (byte) 0x90) {
                LogUtils.w(ByteUtils.formatData(result));
                int retryCtn = 3;
                if (deviceClient instanceof BtReadClient) {
                    retryCtn = 2;
                }
                if (retryCount < retryCtn) {
                    retryCount++;
                    // When an exchange is still in flight, the retry is only marked, and
                    // handleDataWithCB or a PREREAD message starts it later.
                    if (!flag) {
                        startRead();
                    } else {
                        retError = true;
                    }
                } else {
                    returnData(new IDCardItem(result[2]));
                }
            } else {
                IDCardItem item = new IDCardItem(result);
                if (progress != 100) {
                    updateProgress(100);
                }
                LogUtils.i("");
                returnData(item);
            }
        }
    }

    /**
     * Cancels the pending timeout and retry tasks, stores the item where the blocked caller will
     * read it, and releases that caller's latch.
     */
    protected void returnData(IDCardItem item) {
        LogUtils.i("return Data");
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
        if (retryRunnable != null) {
            handler.removeCallbacks(retryRunnable);
        }
        retIDCard = item;
        cancelLatch();
    }

    protected void clientLogin(String cardInfo, String serverType) {
        // Opens the server handshake; onMessage answers RESP_LOGIN by asking for a server.
        JSONObject j = new JSONObject();
        try {
            j.put("cmd", "SEND_LOGIN");
            j.put("transNum", 4626);
            j.put("role", "client");
            j.put("name", cardInfo);
            j.put("", serverType);
            j.put("readerType", getReaderType());
            j.put("readerMac", getReaderMac());
            j.put("readerVersion", getReaderVersion());
            j.put("softwareVersion", getSoftVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(j);
    }

    protected abstract int getReaderType();

    protected abstract String getReaderMac();

    protected abstract String getReaderVersion();

    protected abstract String getSoftVersion();

    /**
     * Adds the type and samvId to jMessage itself, so the caller's object is changed, and sends it
     * inside a SEND_MESSAGE envelope.
     */
    protected void clientPreRead(JSONObject jMessage) {
        try {
            JSONObject j = buildMessage();
            jMessage.put("type", "PREREAD");
            jMessage.put("", samvId);
            j.put("msg", jMessage);

            sendJson(j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void launchLatch() {
        launchLatch(10);
    }

    protected void launchLatch(int second) {
        launchLatch(second, TimeUnit.SECONDS);
    }

    /**
     * A fresh latch per call. The method returns on countDown, timeout or interrupt alike, so
     * callers tell success from timeout by checking the result field they preset before sending.
     */
    protected void launchLatch(int second, TimeUnit unit) {
        latch = new CountDownLatch(1);
        try {
            LogUtils.i("launchLatch start " + second);
            latch.await(second, unit);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public void cancelLatch() {
        LogUtils.i("cancelLatch " + (latch == null));
        try {
            if (latch != null) {
                latch.countDown();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Handler getHanlder() {
        return handler;
    }

    /**
     * Bytes going back to the server count toward progress before they are sent.
     */
    protected synchronized void onPostExecute(byte[] i2c_reqBytes) {
        if (i2c_reqBytes == null) {
            LogUtils.w("");
        } else {
            addProgress(i2c_reqBytes);
            sendMsg(i2c_reqBytes);
        }
    }

    /*
     * 根据已发送的数据量更新进度条
     */
    private synchronized void addProgress(byte[] bytes) {
        // Progress is estimated against 2115 bytes: 423 bytes gives 20. progressBytes is shared
        // with the estimate in handleDataWithCB.
        if (bytes == null) {
            return;
        }
        progressBytes += bytes.length;
        reportProgress(progressBytes * 100 / 2115);
    }

    private void reportProgress(int temp) {
        updateProgress(temp);
    }

    protected synchronized void sendMsg(byte[] value) {
        String data = Base64.encodeBytes(value);
        sendData(data);
    }

    /**
     * Envelope for every SEND_MESSAGE, carrying deviceToken and sessionToken; callers put their
     * payload under "msg".
     */
    private JSONObject buildMessage() throws JSONException {
        JSONObject j = new JSONObject();
        j.put("cmd", "SEND_MESSAGE");
        j.put("", deviceToken);
        j.put("from", sessionToken);
        return j;
    }

    /**
     * Wraps a Base64 reader frame with samvId so the server can tie it to the bound session.
     */
    private void sendData(String data) {
        try {
            JSONObject j = buildMessage();
            JSONObject t = new JSONObject();
            t.put("type", "");
            t.put("", samvId);
            t.put("data", data);
            j.put("msg", t);
            sendJson(j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void enableLog(boolean enable) {
        LogUtils.setDebug(enable);
    }

    protected void setInstance(KaerReadClient instance) {
        this.deviceClient = instance;
    }

    protected void setReadTypeFlag(boolean readTypeFlag) {
        this.readTypeFlag = readTypeFlag;
    }

    /**
     * Returns 8 unless server, account and password are non-empty and port is non-zero. Otherwise
     * it starts the handler thread, connects on a separate thread, and blocks up to 10 s for the
     * connection result.
     */
    protected int init(KaerReadClient instance, Context context, String serverAdd,
                       int port, String account, String password, boolean https) {
        LogUtils.init();
        if (!TextUtils.isEmpty(serverAdd) && (port != 0)
                && !TextUtils.isEmpty(account)
                && !TextUtils.isEmpty(password)) {
            handlerThread = new HandlerThread("read_card");
            handlerThread.start();
            handler = new ReadHandler(this, handlerThread.getLooper());
            deviceClient = instance;
            this.context = context;
            this.account = account;
            this.password = password;
            setHostPort(serverAdd, port);
            new Thread(new ConnectRunnable(this, serverAdd, port, https)).start();
            initCode = 7;
            launchLatch(10);
            LogUtils.i("" + initCode);
            return initCode;
        } else {
            return 8;
        }
    }

    private void setHostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * Port -1 leaves the port out of the URI.
     */
    void connectServer(String server, int port, boolean https) {
        String ip = "";
        if (port != -1) {
            ip = (https ? "" : "") + "://" + server + ":" + port;
        } else {
            ip = (https ? "" : "") + "://" + server;
        }
        connectWebSocket(ip);
    }

    private void connectWebSocket(String ip) {
        androidClient = new WebSocketClient(URI.create(ip), handler, null);
        androidClient.setTrustManagers(trustManagers);
        androidClient.connect();
        LogUtils.i("clientSocket.connect()");
    }

    private void sendJson(JSONObject object) {
        sendText(object.toString());
    }

    /**
     * Text is encrypted only when port is 6891. If there is no client, or it is not open, the
     * message is dropped after a log line and not queued.
     */
    private void sendText(String data) {
        if (androidClient == null) {
            LogUtils.w("androidClient==null");
        } else {
            if (port == 6891) {
                if (data != null) {
                    data = AESSecurity.encrypt(data, aesKey);
                }
            }
            LogUtils.i("send data ");
            if (!androidClient.isOpen()) {
                LogUtils.w("clientSendMsg androidClient.isOpen() false ");
                return;
            }
            androidClient.send(data);
        }
    }

    /**
     * Closes the socket and clears the reference, so later sends are dropped by sendText.
     */
    public void disconnectServer() {
        if (androidClient != null) {
            androidClient.close();
            androidClient = null;
        }
    }

    /**
     * Bytes 5 and 6 of the header give the big-endian payload length: 0x01 0x02 means 258 bytes
     * from offset 7. Arrays.copyOfRange pads with zeros if the frame is shorter.
     */
    private synchronized void onReceiveFrame(byte[] frame) {
        byte[] b = Arrays.copyOf(frame, 7);// CMD LH LL
        byte[] data = Arrays.copyOfRange(frame, 7, 7 + (b[5] & 0xFF) * 256 + (b[6] & 0xFF));// +crc
        LogUtils.i(ByteUtils.formatData(data));
        if (!Arrays.equals(lastData, data)) {
            lastData = data;
            byte[] head = Arrays.copyOfRange(frame, 0, 5);
            // A frames carry the final result of the read; B frames carry a command for the
            // reader, whose last byte is dropped before forwarding.
            if (Arrays.equals(A, head)) {
                readResult(0, data);
            } else if (Arrays.equals(B, head)) {
                byte[] xorByte = new byte[data.length - 1];
                System.arraycopy(data, 0, xorByte, 0, xorByte.length);

                try {
                    // Only an acknowledge frame arriving while no exchange is running is
                    // forwarded; it marks the exchange as started and records the start time.
                    if (!flag && (ackFlag1 == xorByte[1]
                            || ackFlag3 == xorByte[1])) {
                        startTime = System.currentTimeMillis();
                        flag = true;
                        sendCommand(xorByte);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * NFC和蓝牙通道直接发送，其它通道先封装成B类帧
     */
    private void sendCommand(byte[] xorByte) {
        if ((deviceClient instanceof NfcReadClient)
                || (deviceClient instanceof BtReadClient)) {
            doInBackground(xorByte);
        } else {
            doInBackground(getCommandB(xorByte));
        }
    }

    private void sendGetSamvServer() {
        JSONObject j = new JSONObject();
        try {
            j.put("cmd", "SEND_GETSAMVSERVER");
            j.put("transNum", 1212);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(j);
    }

    /**
     * The userName sent is the account stored by init.
     */
    private void sendBindSamv(String account) {
        try {
            JSONObject j = buildMessage();
            JSONObject t = new JSONObject();
            t.put("type", "BINDSAMV");
            t.put("userName", this.account);
            j.put("msg", t);
            sendJson(j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPong() {
        JSONObject jsonResult = new JSONObject();
        try {
            jsonResult.put("cmd", "PONG");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(jsonResult);
    }

    public void setClientCallback(OnClientCallback callback) {
        this.clientCallback = callback;
    }

    private void notifyPreExecute() {
        if (clientCallback != null) {
            clientCallback.preExcute(System.currentTimeMillis());
        }
    }

    /**
     * Reports every intermediate percent: going from 40 to 43 calls the callback with 41, 42 and
     * 43. Values not above the current one, or above 100, are ignored.
     */
    private synchronized void updateProgress(int p) {
        if (progress < p && p <= 100) {
            for (int i = progress; i < p; i++) {
                if (clientCallback != null) {
                    clientCallback.updateProgress(i + 1);
                }
            }
            progress = p;
        }
    }

    protected void notifyResult(IDCardItem item) {
        // Only with a connection, a bound samvId and a session does it send UNBINDSAMV and then
        // the result, and then wait up to 5 s for RESP_READRESULT, which adds dn, uuid, signature
        // and time tag to a successful item.
        readFlag = false;
        if (STATE == Connected) {
            if ((samvId != 0) && !TextUtils.isEmpty(sessionToken)) {
                LogUtils.i("notifyResult ");
                long id = samvId;
                sendUnbindSamv(id);
                sessionToken = null;
                sendReadResult(item, id);
                launchLatch(5);
            } else {
                if (samvId == 0) {
                    LogUtils.i("notifyResult samvID = 0 ");
                }
                if (TextUtils.isEmpty(sessionToken)) {
                    LogUtils.i("notifyResult sessionToken  is empty ");
                }
            }
        } else {
            LogUtils.i("notifyResult STATE Disconnected ");
        }

    }

    private void sendUnbindSamv(long id) {
        try {
            JSONObject j = buildMessage();
            JSONObject t = new JSONObject();
            t.put("type", "UNBINDSAMV");
            t.put("", id);
            // A successful read, retCode 1, is reported to the server as 0x90.
            if (retIDCard != null) {
                int ret = retIDCard.retCode;
                ret = (ret == 1) ? 0x90 : ret;
                t.put("readResult", ret);
            }
            j.put("msg", t);
            sendJson(j);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendReadResult(IDCardItem info, long id) {
        JSONObject j = new JSONObject();
        try {
            j.put("cmd", "SEND_READRESULT");
            j.put("transNum", 1212);
            j.put("deviceToken", deviceToken);
            j.put("deviceMac", deviceMac);
            j.put("", id);
            // Card fields are sent only for retCode 1; the period is the effective date, '-', and
            // the trimmed expiry date.
            if (info.retCode == 1) {
                j.put("result", 0x90);
                j.put("cardName", info.partyName);
                j.put("cardNum", info.certNumber);
                j.put("cardAddress", info.certAddress);
                j.put("", info.gender);
                j.put("period", info.effDate + "-" + info.expDate.trim());
                j.put("authority", info.certOrg);
                j.put("birth", info.bornDay);
                j.put("ethnicity", info.nation);
                if (!TextUtils.isEmpty(dn)) {
                    j.put("", dn);
                }
            } else {
                j.put("result", info.retCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        sendJson(j);
    }

    /**
     * The handshake runs in this order: RESP_LOGIN leads to a server request, RESP_GETSAMVSERVER
     * to BINDSAMV, and a BINDSAMV message with a non-zero samvId starts the read. After that,
     * frame messages are relayed until the result goes back. Failures end the caller's wait
     * through returnData.
     */
    void onMessage(String data) throws IOException {
        try {
            JSONObject jObject = new JSONObject(data);
            String cmd = jObject.getString("cmd");
            if ("PING".equals(cmd)) {
                sendPong();
            } else if ("RESP_LOGIN".equals(cmd)) {
                this.sessionToken = CommonUtil.GetJsonStringValue(jObject,
                        "sessionToken");
                int resultCode = CommonUtil.GetJsonIntValue(jObject, "resultCode",
                        178);
                if (resultCode != 0) {
                    LogUtils.i("login error");
                    returnData(new IDCardItem(resultCode));
                }
                sendGetSamvServer();
            } else if ("RESP_GETSAMVSERVER".equals(cmd)) {
                this.deviceToken = CommonUtil.GetJsonStringValue(jObject,
                        "deviceToken");
                this.deviceMac = CommonUtil.GetJsonStringValue(jObject,
                        "deviceMac");
                if (!TextUtils.isEmpty(deviceToken)) {
                    seed = (int) (Math.random() * 100d);
                    sendBindSamv(sessionToken);
                } else {
                    LogUtils.i("GetSamvServerError ");
                    returnData(new IDCardItem((CommonUtil.GetJsonIntValue(jObject,
                            "resultCode", 105))));
                }
            } else if ("RESP_READRESULT".equals(cmd)) {
                // The result has been delivered, so the device binding is cleared before the
                // waiting notifyResult is released.
                deviceToken = null;
                deviceMac = null;
                String uuid = CommonUtil.GetJsonStringValue(jObject, "uuid");
                String nfcSignature = CommonUtil
                        .GetJsonStringValue(jObject, "nfcSignature");
                String timeTag = CommonUtil.GetJsonStringValue(jObject,
                        "timeTag");
                if (retIDCard != null && retIDCard.retCode == 1) {
                    retIDCard.dn = dn;
                    retIDCard.uuid = uuid;
                    retIDCard.nfcSignature = nfcSignature;
                    retIDCard.timeTag = timeTag;
                }
                LogUtils.i("resp_readresult");
                cancelLatch();
            } else if ("RESP_MESSAGE".equals(cmd)) {
            } else if ("SEND_MESSAGE".equals(cmd)) {
                JSONObject t = jObject.getJSONObject("msg");
                String type = CommonUtil.GetJsonStringValue(t, "type");
                if ("BINDSAMV".equals(type)) {
                    samvId = CommonUtil.GetJsonLongValue(t, "", 0L);
                    if (samvId != 0) {
                        // A new random starting sequence byte (0 to 22) is used for each bound
                        // session before the read starts.
                        number = (int) (Math.random() * 23d);
                        resetReadState();
                        startRead();
                    } else {
                        LogUtils.i("BindSamv error");
                        returnData(new IDCardItem((CommonUtil.GetJsonIntValue(jObject,
                                "resultCode", 105))));
                    }
                } else if ("UNBINDSAMV".equals(type)) {
                    LogUtils.i("resp_unbind");
                    samvId = 0;
                } else if ("".equals(type)) {
                    String pack = CommonUtil.GetJsonStringValue(t, "data");
                    if (!TextUtils.isEmpty(pack)) {
                        byte[] b = Base64.decode(pack);
                        onReceiveFrame(b);
                    }
                } else if ("PREREAD".equals(type)) {
                    // A retry that readResult postponed starts here once no exchange is running.
                    if (!flag && retError) {
                        startRead();
                    }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per bound session: it notifies the callback, restarts progress at 0, marks the
     * client busy and clears the retry count and replay data.
     */
    private void resetReadState() {
        notifyPreExecute();
        progress = 0;
        readFlag = true;
        retryCount = 0;
        preReadData = null;
    }

    private void clearLastData() {
        lastData = null;
    }

    /**
     * A first attempt starts with search or select, depending on readTypeFlag; a retry skips
     * straight to the read phase.
     */
    private void startRead() {
        LogUtils.i("begin read card");
        retError = false;
        flag = false;
        clearLastData();
        progressBytes = 0;
        if (retryCount == 0) {
            if (readTypeFlag) {
                startFindCard();
            } else {
                startSelectCard();
            }
        } else {
            startReadPhase();
        }
    }

    private int phase;

    /**
     * Without replay data the read starts at step 3 with cmd_open. With replay data it resends
     * that batch as PREREAD and resumes at step 5.
     */
    private void startReadPhase() {
        phase = 3;
        cmdResults = new JSONObject();
        startTime = System.currentTimeMillis();
        if (preReadData == null) {
            index = 3;
            sendCommand(cmd_open);
        } else {
            index = 5;
            clientPreRead(preReadData);
            sendMsg(preReadCmd);
        }
    }

    /**
     * Except on NFC or when readTypeFlag is set, a timeout fires unless the select reply arrives
     * within 2500 ms (OTG and serial) or 1500 ms (other channels).
     */
    private void startSelectCard() {
        phase = 2;
        index = 2;
        if (!(deviceClient instanceof NfcReadClient) && !readTypeFlag) {
            timeoutTask = new ConnectTimeoutTask(this);
            int delay = (deviceClient instanceof OtgReadClient) || (deviceClient instanceof SerialReadClient) ? 2500 : 1500;

            handler.postDelayed(timeoutTask, delay);
        }
        sendCommand(searchCmd);
    }

    /**
     * Public commands that find it set return 208 instead of sending anything.
     */
    public boolean readFlag;// 读卡标识
    /**
     * Hex of the first 16 bytes of the step 4 reply, sent with the result and copied onto a
     * successful item.
     */
    private String dn;

    /**
     * 返回SDK版本号
     *
     * @return 5.7.9
     */
    public static VersionInfo getVersionInfo() {
        VersionInfo info = new VersionInfo();
        info.setVersionName("5.7.9");
        info.setVersionCode(46);

        info.setVersionDetail("");

        return info;
    }

}
