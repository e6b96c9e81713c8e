/*
 * Connects Cordova JavaScript calls to a remote Bluetooth device, using a BluetoothSerialService
 * for the link. execute() creates the adapter, service, protobuf plugin and database holder on its
 * first call, then dispatches each action name to a Send... method. That method stores the
 * caller's CallbackContext, takes a fresh ID from nextMsgID() and hands the request to the
 * service. Replies come back to mHandler as Message objects; each is decoded from a little-endian
 * ByteBuffer by a Received... method, which checks the stored ID (only logging a mismatch) and
 * answers the stored callback. Multi-part database reads and writes share two static bit-flag
 * fields: each send sets a bit, each reply clears one, and the batch ends when none remain.
 */
package com.evritra.raptorclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.evritra.raptor.protobuf.Raptor;
import com.evritra.raptor.protobuf.RaptorProtobufPlugin;
import com.evritra.raptor.protobuf.Raptordatabase;

import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSerial extends CordovaPlugin {
    // debugging
    private static final String TAG = "BluetoothSerial";
    /**
     * Only the MESSAGE_STATE_CHANGE branch of mHandler tests this flag before logging; the other
     * Log calls in this class ignore it.
     */
    private static final boolean D = true;
    private static final boolean DEBUG_FORCE_SEND_CONNECTED_CMD_ONLY_ONCE = false;

    public static final String ACCESS_COARSE_LOCATION = "android.permission.ACCESS_COARSE_LOCATION";
    public static final String WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    // Message types sent from the BluetoothSerialService
    // Handler to UI Plugin
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    /**
     * Every code from 6 to 30 except READY_TO_RECEIVE and INFO_REPORT arrives with a ByteBuffer in
     * msg.obj, the payload size in arg1 and the received message ID in arg2, which mHandler passes
     * on unchanged as (hlmsg, payloadSize, rcvdMsgID) to the matching Received... method.
     */
    public static final int MESSAGE_CONNECT_HB_REPLY = 6;
    public static final int MESSAGE_SAMPLE = 7;
    public static final int MESSAGE_RD_FACTORY_CONFIG_REPLY = 8;
    public static final int MESSAGE_WR_FACTORY_CONFIG_REPLY = 9;
    public static final int MESSAGE_STEP_STATE_UPDATE = 10;
    public static final int MESSAGE_PGM_NUM_UPDATE = 11;
    public static final int MESSAGE_STEP_NAME_UPDATE = 12;
    public static final int MESSAGE_RD_PROGRAM_REPLY = 13;
    public static final int MESSAGE_WR_PROGRAM_REPLY = 14;
    /**
     * Carries no payload; mHandler only sets _bluetoothSerialServiceReceiverIsReady, which decides
     * whether SENDCONNECTIONHB really sends a heartbeat.
     */
    public static final int READY_TO_RECEIVE = 15;
    public static final int MESSAGE_RD_OPTIONS_REPLY = 16;
    public static final int MESSAGE_WR_OPTIONS_REPLY = 17;
    public static final int MESSAGE_RD_SENSOR_REPLY = 18;
    public static final int MESSAGE_WR_SENSOR_REPLY = 19;
    public static final int MESSAGE_SENSOR_CAL_OP_REPLY = 20;
    public static final int MESSAGE_REQ_RUN_OP_MODE_REPLY = 21;
    public static final int MESSAGE_FT_SET_DATE_TIME_REPLY = 22;
    public static final int MESSAGE_FT_WR_LICENSE_REPLY = 23;
    public static final int MESSAGE_FT_REQ_CONFIG_MODE_OP_REPLY = 24;
    public static final int MESSAGE_FT_WR_PASSWORD_REPLY = 25;
    public static final int MESSAGE_FT_RD_PASSWORD_REPLY = 26;
    public static final int MESSAGE_FT_INFO = 27;
    public static final int INFO_REPORT = 28;
    public static final int MESSAGE_RD_LICENSE_INFO_REPLY = 29;
    public static final int MESSAGE_WR_RUNSCRIPT_REPLY = 30;

    /**
     * msg.obj holds a name-to-address HashMap that mHandler casts and hands to DiscoveryComplete.
     */
    public static final int MESSAGE_DISCOVERY_COMPLETE = 31;

    /**
     * msg.obj is the BluetoothDevice that connected; ReceivedConnectSuccessfulMsg records it and
     * resets the failure count.
     */
    public static final int CONNECT_SUCCESSFUL = 33;

    // Key names received from the BluetoothSerialService
    public static final String DEVICE_NAME = "device_name";
    /**
     * Bundle keys read in the MESSAGE_TOAST branch: TOAST holds the error text passed to the
     * connect callback, and TOAST_ADR, only when present, holds the MAC address of the device that
     * failed, which feeds the consecutive-failure count.
     */
    public static final String TOAST = "toast";
    public static final String TOAST_ADR = "toast_adr";

    // Intent request codes
    private static final int ReqCode = 0;

    // Cordova Actions
    private static final String REQRD_FACTORY_CONFIG = "REQRD_FACTORY_CONFIG";
    /**
     * Action names are matched with equals(), so case must match the JavaScript side exactly; a
     * name matching none of them makes execute() return false.
     */
    private static final String SENDCONNECTIONHB = "SendConnectionHB";
    private static final String CONNECT = "connect";
    private static final String SENDWR_FACTORY_CONFIG = "SENDWR_FACTORY_CONFIG";

    private static final String DISCONNECT = "disconnect";
    private static final String CLEAR = "clear";
    private static final String SUBSCRIBE = "subscribe";
    private static final String SUBSCRIBE_ERRORCODE = "SUBSCRIBE_ERRORCODE";
    private static final String UNSUBSCRIBE = "unsubscribe";
    private static final String DISCOVER = "discover";
    private static final String LIST = "list";
    private static final String IS_ENABLED = "isEnabled";
    private static final String IS_CONNECTED = "isConnected";
    private static final String REQRD_OPTIONS = "REQRD_OPTIONS";
    private static final String DOWNLOAD_OPTIONS = "DOWNLOAD_OPTIONS";
    private static final String DOWNLOAD_DATABASE = "DOWNLOAD_DATABASE";
    private static final String REQRD_DATABASES = "REQRD_DATABASES";
    private static final String SENSOR_CAL_OP = "SENSOR_CAL_OP";
    private static final String CHANGE_RUN_OPMODE = "CHANGE_RUN_OPMODE";
    private static final String SAVE_SENSOR_CAL = "SAVE_SENSOR_CAL";
    private static final String SAVE_PROGRAM = "SAVE_PROGRAM";
    private static final String REQRD_PROGRAM = "REQRD_PROGRAM";
    private static final String SET_HW_CLOCK = "SET_HW_CLOCK";
    private static final String UPDATE_LICENSE = "UPDATE_LICENSE";
    private static final String UPDATE_LICENSE_FROM_USB_DRIVE = "UPDATE_LICENSE_FROM_USB_DRIVE";
    private static final String UPDATE_FIRMWARE = "UPDATE_FIRMWARE";
    private static final String EXPORT_RESULT_LOG = "EXPORT_RESULT_LOG";
    private static final String REQ_RTR_STATUS = "REQ_RTR_STATUS";
    private static final String CHANGE_TESTER_PASSWORD = "CHANGE_TESTER_PASSWORD";
    private static final String REQ_TESTER_PASSWORD = "REQ_TESTER_PASSWORD";
    private static final String CLEAR_CYCLE_COUNT = "CLEAR_CYCLE_COUNT";
    private static final String CLEAR_RESULT_LOG = "CLEAR_RESULT_LOG";
    private static final String REQ_TESTER_LICENSE = "REQ_TESTER_LICENSE";
    private static final String RUN_SCRIPT = "RUN_SCRIPT";

    // member fields
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connectToRaptor from the MAC address argument and cleared by DISCONNECT; doConnect
     * refuses to connect while it is null.
     */
    private BluetoothDevice raptorDevice = null;
    private String raptorMacAddress = "";
    /**
     * Incremented by each MESSAGE_TOAST that names a failed address, whatever the address;
     * reaching 3 unbonds the latest failed device and restarts the count at 0, and a
     * CONNECT_SUCCESSFUL also resets it to 0.
     */
    private int _consecutiveConnectFailureCount = 0;
    /**
     * Maps device name to address for devices that reported CONNECT_SUCCESSFUL. listBondedDevices
     * appends entries whose name is not already bonded, and DiscoveryComplete empties it. Because
     * the key is the name, two devices sharing a name keep only the last address put.
     */
    private HashMap<String, String > _recentlyConnectedRaptorDevices;
    /**
     * Given the read callback and a keep flag after _Raptordb has been filled, so the decoded
     * database section is sent to JavaScript from there rather than from this class.
     */
    private RaptorProtobufPlugin dbprotobufplugin;
    /**
     * Read replies store raw bytes into it through the setdatabase... methods; write commands
     * serialize its builders (_RaptorFC, _RaptorOptions, _RaptorSensor, _RaptorProgram1 to
     * _RaptorProgram10) with build().toByteArray(), so writes send whatever those builders
     * currently hold.
     */
    private Raptordatabase _Raptordb;
    public Raptor.FactoryConfig.Builder _msgBuilderFC;

    /**
     * Created once, on the first execute(), with mHandler, so every reply it posts is delivered to
     * this plugin's handler.
     */
    private BluetoothSerialService bluetoothSerialService;

    // callbacks
    private CallbackContext connectCallback;
    /**
     * Each request kind keeps its own CallbackContext so a reply can be routed by message type; a
     * new request of the same kind overwrites the stored context, so only the most recent caller
     * of that kind receives the reply.
     */
    private CallbackContext connectionHBCallback;
    /**
     * Set by SUBSCRIBE and cleared by UNSUBSCRIBE; sample, step-state and program-number updates
     * are sent to it only while it is non-null, and dropped otherwise.
     */
    private CallbackContext dataAvailableCallback;
    /**
     * Shared by every write action (SENDWR_FACTORY_CONFIG, DOWNLOAD_OPTIONS, DOWNLOAD_DATABASE,
     * SAVE_SENSOR_CAL, SAVE_PROGRAM); it is finished by the first write reply with a non-zero
     * status or by the reply that leaves db_wr_expected_reply_bit_flags at zero.
     */
    private CallbackContext downloadDbCallback;
    private CallbackContext rdFactConfigCallback;
    /**
     * Shared by REQRD_OPTIONS, REQRD_DATABASES and REQRD_PROGRAM; each read reply sends it a
     * result, kept open while db_rd_expected_reply_bit_flags still has bits set.
     */
    private CallbackContext readDbCallback;
    /**
     * Set by DISCOVER and answered by DiscoveryComplete with the discovered list or an error
     * string.
     */
    private CallbackContext listCallback;
    private CallbackContext wrLicenseCallback;
    private CallbackContext rdLicenseInfoCallback;

    /**
     * Set by SUBSCRIBE_ERRORCODE and cleared by UNSUBSCRIBE; it receives device info messages,
     * INFO_REPORT messages and the local errors raised through ReportError, all in the same JSON
     * shape.
     */
    private CallbackContext errorcodeAvailableCallback;
    private CallbackContext setDateTimeCallback;
    private CallbackContext rdPasswordCallback;
    private CallbackContext wrPasswordCallback;

    /**
     * One context per config-mode command number 1 to 4, plus one for any other number, so replies
     * to different commands can be told apart by the cmd byte in the reply.
     */
    private CallbackContext configModeOpExportLogCallback;
    private CallbackContext configModeUpdateFirmwareCallback;
    private CallbackContext configModeClearResultsLogCallback;
    private CallbackContext configModeClearResultsCounterCallback;
    private CallbackContext configModeOpUnknownCmdCallback;

    private CallbackContext sensorCalOpCallback;
    private CallbackContext runOpModeCallback;
    private CallbackContext wrRunScriptCallback;

    StringBuffer buffer = new StringBuffer();

    //For Bluetooth Tablet UART Messages
    private short _msgID = MSG_ID_TABLET_ORG_MIN;
    /**
     * IDs generated here run from 512 to 1023; nextMsgID wraps back to 512 after 1023, so an ID
     * repeats after 512 sends.
     */
    public static final short MSG_ID_TABLET_ORG_MIN = 512;         // MIN & MAX TABLET MSG_ID Define for Create Message
    public static final short MSG_ID_TABLET_ORG_MAX = 1023;
    /**
     * This 0 to 511 range does not overlap the 512 to 1023 range that nextMsgID hands out.
     */
    public static final short MSG_ID_RAPTOR_ORG_MIN = 0;           // MIN & MAX RAPTOR MSG_ID Define
    public static final short MSG_ID_RAPTOR_ORG_MAX = 511;
    /**
     * Bits marking which database replies are still outstanding. Read and write constants share
     * values because read flags and write flags live in separate fields. Factory config is 0x0001,
     * options 0x0002 and sensor 0x0004; program n is 0x0008 shifted left by n - 1, so program 10
     * is 0x1000.
     */
    public static final int EXPECT_REPLY_READ_FACTORY_CONFIG   = 0x0001;
    public static final int EXPECT_REPLY_WRITE_FACTORY_CONFIG  = 0x0001;
    public static final int EXPECT_REPLY_READ_OPTIONS          = 0x0002;
    public static final int EXPECT_REPLY_WRITE_OPTIONS         = 0x0002;
    public static final int EXPECT_REPLY_READ_SENSOR           = 0x0004;
    public static final int EXPECT_REPLY_WRITE_SENSOR          = 0x0004;
    public static final int EXPECT_REPLY_READ_PROGRAM_1        = 0x0008;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_1       = 0x0008;
    public static final int EXPECT_REPLY_READ_PROGRAM_2        = 0x0010;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_2       = 0x0010;
    public static final int EXPECT_REPLY_READ_PROGRAM_3        = 0x0020;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_3       = 0x0020;
    public static final int EXPECT_REPLY_READ_PROGRAM_4        = 0x0040;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_4       = 0x0040;
    public static final int EXPECT_REPLY_READ_PROGRAM_5        = 0x0080;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_5       = 0x0080;
    public static final int EXPECT_REPLY_READ_PROGRAM_6        = 0x0100;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_6       = 0x0100;
    public static final int EXPECT_REPLY_READ_PROGRAM_7        = 0x0200;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_7       = 0x0200;
    public static final int EXPECT_REPLY_READ_PROGRAM_8        = 0x0400;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_8       = 0x0400;
    public static final int EXPECT_REPLY_READ_PROGRAM_9        = 0x0800;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_9       = 0x0800;
    public static final int EXPECT_REPLY_READ_PROGRAM_10       = 0x1000;
    public static final int EXPECT_REPLY_WRITE_PROGRAM_10      = 0x1000;
    /**
     * 0x1FFF keeps bits 0 to 12: factory config, options, sensor and the ten programs.
     */
    public static final int EXPECTED_REPLY_BIT_MASK             = 0x1FFF;
    /**
     * Above the write mask; only the read mask 0x3FFF below includes this bit.
     */
    public static final int EXPECT_REPLY_READ_LICENSE_INFO     = 0x2000;
    public static final int EXPECTED_REPLY_READ_BIT_MASK       = 0x3FFF;

    //DATABASE
    private static int db_wr_expected_reply_bit_flags = 0;
    private static int db_rd_expected_reply_bit_flags = 0;
    public static final int MAX_PROGRAM = 10;
    /**
     * Minimum serialized sizes in bytes. A write command whose builder serializes to fewer bytes
     * is neither sent nor flagged as outstanding; it is reported through ReportError instead.
     */
    private static int minPgmSize = 30;
    private static int minOptionsSize = 20;
    private static int minSensorSize = 20;
    private static int minFCSize = 20;
    /**
     * Local error codes passed to ReportError. 1400 is a bad program number on send, 1401 to 1410
     * a too-small program 1 to 10, 1411 options, 1412 sensor, 1413 factory config. 1414 is a write
     * reply naming a program outside 1 to 10.
     */
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM_NUMBER = 1400;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM1 = 1401;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM2 = 1402;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM3 = 1403;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM4 = 1404;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM5 = 1405;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM6 = 1406;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM7 = 1407;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM8 = 1408;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM9 = 1409;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM10 = 1410;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_OPTIONS = 1411;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_SENSOR = 1412;
    private static final int BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_FACT_CONFIG = 1413;
    private static final int BLUETOOTH_CLIENT_RECEIVED_INVALID_DATABASE_PROGRAM_NUMBER = 1414;

    private static final boolean ENABLE_EXECUTE_ACTION_TEXT_TO_LOGCAT = false;
    private static final boolean ENABLE_HB_INFO_TO_LOGCAT = false;
    private static final boolean ENABLE_SAMPLE_INFO_TO_LOGCAT = false;
    /**
     * Stored by SendConnectionHB and compared with the fields of the heartbeat reply; a difference
     * is only logged, and the reply is still forwarded.
     */
    private int _connectionMsgID;
    private int _connectionHB;
    /**
     * Set true by READY_TO_RECEIVE and false after any MESSAGE_TOAST; while false,
     * SENDCONNECTIONHB answers success at once without sending anything.
     */
    private boolean _bluetoothSerialServiceReceiverIsReady = false;

    // The Handler that gets information back from the BluetoothSerialService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Most branches wrap their Received... call in try/catch so that a short buffer
            // (BufferUnderflowException) or a callback that was never set (NullPointerException)
            // does not escape handleMessage. The database and config branches print the stack
            // trace; the heartbeat, sample, update and info branches drop the exception silently.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (D) Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 carries the new service state; only STATE_CONNECTED does anything
                    // beyond logging.
                    switch (msg.arg1) {
                        case BluetoothSerialService.STATE_CONNECTED:
                            Log.i(TAG, "BluetoothSerialService.STATE_CONNECTED");
                            // The OK result keeps connectCallback open, so the same caller can
                            // later receive the error from notifyConnectionLost if the link drops.
                            notifyConnectionSuccess();
                            break;

                        case BluetoothSerialService.STATE_CONNECTING:
                            Log.i(TAG, "BluetoothSerialService.STATE_CONNECTING");
                            break;

                        case BluetoothSerialService.STATE_NONE:
                            Log.i(TAG, "BluetoothSerialService.STATE_NONE");
                            break;
                        case BluetoothSerialService.STATE_DISCONNECTED:
                            Log.i(TAG, "BluetoothSerialService.STATE_DISCONNECTED");
                            break;

                    }
                    break;

                case CONNECT_SUCCESSFUL:
                    // Recording the device here is what lets LIST show it even when it is not
                    // bonded.
                    BluetoothDevice connectedDevice = (BluetoothDevice) msg.obj;
                    try {
                        ReceivedConnectSuccessfulMsg(connectedDevice);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_DEVICE_NAME:
                    Log.i(TAG, msg.getData().getString(DEVICE_NAME));
                    break;

                case MESSAGE_TOAST:
                    // The toast text becomes the connect caller's error; notifyConnectionLost then
                    // drops connectCallback so a second toast reaches no one.
                    String error = msg.getData().getString(TOAST);
                    notifyConnectionLost(error);
                    // After a loss the service has to post READY_TO_RECEIVE again before
                    // heartbeats are actually sent.
                    _bluetoothSerialServiceReceiverIsReady = false;
                    // Only failures that name an address count toward unbonding; a toast without
                    // TOAST_ADR just reports the error.
                    if(msg.getData().containsKey(TOAST_ADR)) {
                        String failedAdr = msg.getData().getString(TOAST_ADR);
                        BluetoothDevice failedDevice = bluetoothAdapter.getRemoteDevice(failedAdr);
                        _consecutiveConnectFailureCount += 1;
                        // Example: three toasts with addresses in a row raise the count to 1, 2
                        // and then 3, which unbonds the device from the third toast and resets the
                        // count. A CONNECT_SUCCESSFUL between them would have reset it to 0.
                        if(_consecutiveConnectFailureCount >= 3){
                            bluetoothSerialService.UnBondRaptor(failedDevice);
                            _consecutiveConnectFailureCount = 0;
                        }
                    }
                    break;

                case MESSAGE_CONNECT_HB_REPLY:
                    ByteBuffer connectReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedConnectionHBReply(connectReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_SAMPLE:
                    ByteBuffer sampleMsg = (ByteBuffer) msg.obj;
                    try {
                        ReceivedSampleMsg(sampleMsg, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_RD_FACTORY_CONFIG_REPLY:
                    ByteBuffer rdFactConfigDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRdFactConfigDbReply(rdFactConfigDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                            e.printStackTrace();
                    }
                    break;

                case MESSAGE_WR_FACTORY_CONFIG_REPLY:
                    ByteBuffer wrFactConfigDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrFactConfigDbReply(wrFactConfigDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_STEP_STATE_UPDATE:
                    ByteBuffer stepStateUpdateMsg = (ByteBuffer) msg.obj;
                    try {
                        ReceivedStepStateUpdateMsg(stepStateUpdateMsg, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_PGM_NUM_UPDATE:
                    ByteBuffer pgmNumUpdateMsg = (ByteBuffer) msg.obj;
                    try {
                        ReceivedPgmNumUpdateMsg(pgmNumUpdateMsg, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_STEP_NAME_UPDATE:
                    ByteBuffer stepNameUpdateMsg = (ByteBuffer) msg.obj;
                    try {
                        ReceivedStepNameUpdateMsg(stepNameUpdateMsg, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_RD_PROGRAM_REPLY:
                    ByteBuffer rdProgramDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRdProgramDbReply(rdProgramDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_WR_PROGRAM_REPLY:
                    ByteBuffer wrProgramDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrProgramDbReply(wrProgramDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_RD_OPTIONS_REPLY:
                    ByteBuffer rdOptionsDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRdOptionsDbReply(rdOptionsDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_WR_OPTIONS_REPLY:
                    ByteBuffer wrOptionsDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrOptionsDbReply(wrOptionsDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_RD_SENSOR_REPLY:
                    ByteBuffer rdSensorDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRdSensorDbReply(rdSensorDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_WR_SENSOR_REPLY:
                    ByteBuffer wrSensorDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrSensorDbReply(wrSensorDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_RD_LICENSE_INFO_REPLY:
                    ByteBuffer rdLicenseInfoDbReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRdLicenseInfoDbReply(rdLicenseInfoDbReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_SENSOR_CAL_OP_REPLY:
                    ByteBuffer sensorCalOpReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedSensorCalOpReply(sensorCalOpReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_REQ_RUN_OP_MODE_REPLY:
                    ByteBuffer runModeOpReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRunModeOpReply(runModeOpReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_FT_SET_DATE_TIME_REPLY:
                    ByteBuffer setDateTimeReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedSetDateTimeReply(setDateTimeReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_FT_WR_LICENSE_REPLY:
                    ByteBuffer wrLicenseReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrLicenseReply(wrLicenseReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_FT_REQ_CONFIG_MODE_OP_REPLY:
                    ByteBuffer configModeOpReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedConfigModeOpReply(configModeOpReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_FT_WR_PASSWORD_REPLY:
                    ByteBuffer wrPasswordReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrPasswordReply(wrPasswordReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_FT_RD_PASSWORD_REPLY:
                    ByteBuffer rdPasswordReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedRdPasswordReply(rdPasswordReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case MESSAGE_WR_RUNSCRIPT_REPLY:
                    ByteBuffer runScriptReply = (ByteBuffer) msg.obj;
                    try {
                        ReceivedWrRunScriptReply(runScriptReply, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


                case MESSAGE_FT_INFO:
                    ByteBuffer infoMsg = (ByteBuffer) msg.obj;
                    try {
                        ReceivedInfoMsg(infoMsg, msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case INFO_REPORT:
                    try {
                        ReceivedInfoReport(msg.arg1, msg.arg2);
                    } catch (Exception e) {
                    }
                    break;

                case MESSAGE_DISCOVERY_COMPLETE:
                    // Unchecked cast; the service is expected to post a HashMap of name to address
                    // with this code.
                    HashMap<String, String> discoveredDevices= (HashMap<String, String>) msg.obj;
                    try {
                        DiscoveryComplete(discoveredDevices);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case READY_TO_RECEIVE:
                    // Only this message enables heartbeats; it carries no payload.
                    _bluetoothSerialServiceReceiverIsReady = true;
                    break;

                default:
                    break;
            }
        }
    };

    private boolean _sendConnectionHBhasRun = false;
    @Override
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        boolean validAction = true;
        Context context = cordova.getActivity().getApplicationContext();

        // The service is started once and kept for the plugin's life; later calls, including after
        // DISCONNECT, reuse the same instance.
        if (bluetoothAdapter == null) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        if (bluetoothSerialService == null) {
            bluetoothSerialService = new BluetoothSerialService(context, mHandler);
            bluetoothSerialService.start();
        }
        if(dbprotobufplugin == null) {
            dbprotobufplugin = new RaptorProtobufPlugin();
        }
        if(_Raptordb == null){
            _Raptordb = new Raptordatabase();
        }
        // Created once; it survives DISCONNECT, so recently connected devices stay listed until
        // the next DiscoveryComplete empties the map.
        if(_recentlyConnectedRaptorDevices == null){
            _recentlyConnectedRaptorDevices = new HashMap<String, String>();
            _recentlyConnectedRaptorDevices.clear();
        }

        // Answered synchronously; unlike most actions it needs no reply from the device.
        if (action.equals(LIST)) {
            listBondedDevices(callbackContext);

        } else if(action.equals(DISCOVER)){
            // Answered with NO_RESULT and keepCallback so listCallback stays open until
            // DiscoveryComplete sends the list; a second DISCOVER before then replaces
            // listCallback.
            LOG.d(TAG, "discoverDevices");
            listCallback = callbackContext;
            bluetoothSerialService.RegisterDiscovery();
            bluetoothSerialService.StartDiscovery();
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            listCallback.sendPluginResult(result);
        } else if (action.equals(CONNECT)) {
            connectToRaptor(args, callbackContext);
        } else if (action.equals(DISCONNECT)) {
            // Clearing connectCallback before stopping means any MESSAGE_TOAST that follows finds
            // no connect caller to fail.
            connectCallback = null;
            bluetoothSerialService.stop();
            raptorDevice = null;
            raptorMacAddress = "";
            callbackContext.success();
        } else if (action.equals(SUBSCRIBE)) {
            // Held open with NO_RESULT so each sample and update can be pushed to the same
            // JavaScript callback repeatedly.
            dataAvailableCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else if (action.equals(UNSUBSCRIBE)) {
            // Clears both subscriptions at once; there is no separate action to drop only the
            // error-code subscriber.
            dataAvailableCallback = null;
            errorcodeAvailableCallback = null;
            callbackContext.success();

        } else if (action.equals(SUBSCRIBE_ERRORCODE)) {
            errorcodeAvailableCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else if (action.equals(IS_ENABLED)) {
            if (bluetoothAdapter.isEnabled()) {
                callbackContext.success();
            } else {
                callbackContext.error("Bluetooth is disabled.");
            }

        } else if (action.equals(IS_CONNECTED)) {
            if (bluetoothSerialService.getState() == BluetoothSerialService.STATE_CONNECTED) {
                callbackContext.success();
            } else {
                callbackContext.error("Not connected.");
            }

        } else if (action.equals(CLEAR)) {
            buffer.setLength(0);
            callbackContext.success();

        } else if (action.equals(SENDCONNECTIONHB)) {
            // Before READY_TO_RECEIVE the caller gets a plain success with no reply object; once
            // ready, the callback is held open and the heartbeat data arrives later through
            // ReceivedConnectionHBReply.
            if (_bluetoothSerialServiceReceiverIsReady == false) {
                callbackContext.success();
            }
            else {
                SendConnectionHB(args, callbackContext);
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
            }

        }  else if (action.equals(REQRD_FACTORY_CONFIG)) {
            // The NO_RESULT goes out before the command, so the callback is already marked to stay
            // open when SendRdFactConfigCommand stores it.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendRdFactConfigCommand(args, callbackContext);

        } else if (action.equals(SENDWR_FACTORY_CONFIG)) {
            // With the write flags reset and only the factory-config bit set afterwards, the first
            // matching reply clears the set and finishes downloadDbCallback.
            db_wr_expected_reply_bit_flags = 0;
            downloadDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendWrFactConfigCommand();

        } else if (action.equals(REQRD_OPTIONS)) {
            db_rd_expected_reply_bit_flags = 0;
            readDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendRdOptionsCommand();

        } else if (action.equals(DOWNLOAD_OPTIONS)) {
            db_wr_expected_reply_bit_flags = 0;
            downloadDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendWrOptionsCommand();

        } else if (action.equals(DOWNLOAD_DATABASE)) {
            // Sends options, sensor and programs 1 to 10 back to back, setting up to 12 write
            // bits. Factory config is not part of this set. Example: if program 3 serializes under
            // 30 bytes, it is reported with 1403 and never flagged, so 11 bits are set and the
            // 11th reply finishes the callback.
            db_wr_expected_reply_bit_flags = 0;
            downloadDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendWrOptionsCommand();
            SendWrSensorCommand();
            for( int i = 1; i <= MAX_PROGRAM; i++) {
                SendWrProgramCommand(i);
            }
        }  else if (action.equals(REQRD_DATABASES)) {
            // Requests options, sensor and the ten programs, 12 replies in all; readDbCallback
            // gets one result per reply, with keepCallback true until the last outstanding bit
            // clears.
            db_rd_expected_reply_bit_flags = 0;
            readDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendRdOptionsCommand();
            SendRdSensorCommand();
            for(int i = 1; i <= MAX_PROGRAM; i++) {
                SendRdProgramCommand(i);
            }
        } else if (action.equals(SENSOR_CAL_OP)) {
            SendSensorCalOp(args, callbackContext);
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else if (action.equals(CHANGE_RUN_OPMODE)) {
            SendRunModeOp(args, callbackContext);
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else if (action.equals(SAVE_SENSOR_CAL)) {
            db_wr_expected_reply_bit_flags = 0;
            downloadDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendWrSensorCommand();

        } else if (action.equals(SAVE_PROGRAM)) {
            db_wr_expected_reply_bit_flags = 0;
            downloadDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            // The program number comes from argument 0; SendWrProgramCommand rejects anything
            // outside 1 to 10 with a local error.
            int progNum = args.getInt(0);
            SendWrProgramCommand(progNum);

        } else if (action.equals(REQRD_PROGRAM)) {
            db_rd_expected_reply_bit_flags = 0;
            readDbCallback = callbackContext;
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            int progNum = args.getInt(0);
            SendRdProgramCommand(progNum);

        }  else if (action.equals(SET_HW_CLOCK)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendSetDateTimeCommand(args, callbackContext);

        } else if (action.equals(UPDATE_LICENSE)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            // Option 0 makes SendWrLicenseCommand read the license text from argument 0.
            SendWrLicenseCommand(args, callbackContext,0);

        } else if (action.equals(UPDATE_LICENSE_FROM_USB_DRIVE)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            // Option 1 sends no license text from the arguments; SendWrLicenseCommand keeps its
            // one-space default.
            SendWrLicenseCommand(args, callbackContext,1);

        } else if (action.equals(UPDATE_FIRMWARE)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            // The config-mode command numbers are 1 export result log, 2 update firmware, 3 clear
            // result log and 4 clear cycle count, each sent with option 1. The same numbers select
            // the stored callback in SendConfigModeOp and ReceivedConfigModeOpReply.
            SendConfigModeOp(args, callbackContext,2,1);

        }	else if (action.equals(EXPORT_RESULT_LOG)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendConfigModeOp(args, callbackContext,1,1);

        } else if (action.equals(REQ_RTR_STATUS)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
        } else if (action.equals(CHANGE_TESTER_PASSWORD)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendWrPasswordCommand(args, callbackContext);
        } else if (action.equals(REQ_TESTER_PASSWORD)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendRdPasswordCommand(args, callbackContext);
        } else if (action.equals(CLEAR_CYCLE_COUNT)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendConfigModeOp(args, callbackContext,4,1);
        } else if (action.equals(CLEAR_RESULT_LOG)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendConfigModeOp(args, callbackContext,3,1);
        }	else if (action.equals(REQ_TESTER_LICENSE)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendRdLicenseInfoCommand(args, callbackContext);
        }	else if (action.equals(RUN_SCRIPT)) {
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);
            SendWrRunScriptCommand(args, callbackContext);

        }
        else {
            validAction = false;
        }
        return validAction;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothSerialService != null) {
            bluetoothSerialService.stop();
            bluetoothSerialService.UnRegisterDiscovery();
        }
    }

    /**
     * Builds a JSON array of {name, address} objects: bonded devices first, then recently
     * connected devices whose name is not bonded. Any exception while building ends the call with
     * an error string rather than a partial list. Example: bonded {A}, recent {A, B} yields [A,
     * B], with B's address taken from the recent map.
     */
    private void listBondedDevices(CallbackContext callbackContext) throws JSONException {
        JSONArray deviceList = new JSONArray();
        HashMap<String, String> bondedDevices = bluetoothSerialService.GetListOfBondedDevices();

        Iterator<String> i = bondedDevices.keySet().iterator();
        try {
            while (i.hasNext()) {
                String name = i.next();
                String address = bondedDevices.get(name);
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("address", address);
                deviceList.put(json);
                Log.d(TAG, "listBondedDevices()... " + name + " " + address);
            }
            LOG.d(TAG, "Number of Items in Bonded DeviceList = " + deviceList.length());
        }
        catch (Exception e) {
            callbackContext.error("Error Listing Bonded Devices");
            return;
        }

        // Add devices we've recently connected to that aren't in the bonded devices
        HashMap<String, String> recentDevices = (HashMap<String, String>)_recentlyConnectedRaptorDevices.clone();

        i = recentDevices.keySet().iterator();
        try {
            while (i.hasNext()) {
                String name = i.next();
                String address = recentDevices.get(name);
                // Duplicates are detected by name, not address, so a recent device renamed since
                // bonding shows up twice.
                if (!bondedDevices.containsKey(name)) {
                    JSONObject json = new JSONObject();
                    json.put("name", name);
                    json.put("address", address);
                    deviceList.put(json);
                    Log.d(TAG, "listBondedDevices()...Added From Recently Connected List: " + name + " "+ address);
                }
            }
        }
        catch (Exception e) {
            callbackContext.error("Error Listing Bonded Devices");
            return;
        }

        callbackContext.success(deviceList);
    }

    /**
     * Sends the discovered devices to listCallback once discovery reports completion, after
     * stopping discovery and unregistering it. The list holds only what discovery found; bonded
     * and recently connected devices are not merged in here.
     */
    private void DiscoveryComplete(HashMap<String, String> discoveredDevices) {
        try {
            // This runs on the handler's thread, so the two-second pause also delays every other
            // message from the service.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Log.e(TAG, "Thread.sleep() Returned Error, , ", e);
            e.printStackTrace();
        }
        bluetoothSerialService.CancelDiscovery();
        bluetoothSerialService.UnRegisterDiscovery();
        // Emptying the recent map means a later LIST shows only bonded devices until new
        // connections succeed.
        _recentlyConnectedRaptorDevices.clear();

        JSONArray deviceList = new JSONArray();

        Iterator<String> i = discoveredDevices.keySet().iterator();
        try {
            while (i.hasNext()) {
                String name = i.next();
                String address = discoveredDevices.get(name);
                JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("address", address);
                deviceList.put(json);
            }
            // If DISCOVER was never called, listCallback is null and the list is dropped without
            // error.
            if (listCallback != null){
                listCallback.success(deviceList);
                LOG.d(TAG, "DeviceList = " + deviceList.length());
            }
        }
        catch (Exception e) {
            if (listCallback != null) {
                listCallback.error("Error Listing Devices");
            }
        }
    }

    /**
     * Stores the address and device before connecting so doConnect and its error text can use
     * them. Bond state is only logged; the connect goes ahead whether or not the device is bonded.
     */
    private void connectToRaptor(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        String macAddress = args.getString(0);
        raptorMacAddress = macAddress;
        raptorDevice = bluetoothAdapter.getRemoteDevice(macAddress);
        if (raptorDevice == null) {
            callbackContext.error("Could not connect to " + raptorMacAddress);
            Log.e(TAG, "connectToRaptor() found null raptorDevice!");
        } else {
            connectCallback = callbackContext;
            if (raptorDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                Log.i(TAG, "connectToRaptor() - " + raptorMacAddress + " Already Bonded");
            }
            else {
                Log.i(TAG, "connectToRaptor() - " + raptorMacAddress + " Not Bonded");
            }
            doConnect();
        }
    }

    /**
     * Asks the service to connect and holds connectCallback open with NO_RESULT. The outcome
     * arrives later through mHandler: STATE_CONNECTED sends OK and keeps the callback, and
     * MESSAGE_TOAST sends the error and drops it.
     */
    private void doConnect() {
        if( connectCallback == null ) {
            Log.e(TAG, "doConnect() found null connectCallback!");
        }
        else {
            if (raptorDevice == null) {
                connectCallback.error("Could not connect to " + raptorMacAddress);
                Log.e(TAG, "connectToRaptor() found null raptorDevice!");
            } else {
                bluetoothSerialService.connect(raptorDevice, true);
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                connectCallback.sendPluginResult(result);
            }
        }
    }

    /**
     * Records the connected device by name for listBondedDevices and resets the failure count, so
     * unbonding again needs three new consecutive failures.
     */
    private void ReceivedConnectSuccessfulMsg(BluetoothDevice connectedDevice)
    {
        String address = connectedDevice.getAddress();
        String name = connectedDevice.getName();
        Log.d(TAG, "ReceivedConnectSuccessfulMsg()...Connected to Bluetooth Device: " + name + " "+ address);
        // A device connected twice under the same name keeps only its latest address.
        _recentlyConnectedRaptorDevices.put(name, address);
        Log.d(TAG, "put in _recentlyConnectedRaptorDevices: " + name + " "+ address);
        _consecutiveConnectFailureCount = 0;
    }

    /**
     * Errors the connect caller once and forgets it, so later connection errors are not reported
     * until a new CONNECT stores a callback.
     */
    private void notifyConnectionLost(String error) {
        if (connectCallback != null) {
            connectCallback.error(error);
            connectCallback = null;
        }
    }

    /**
     * keepCallback true lets the same connect callback also receive a later connection-lost error.
     */
    private void notifyConnectionSuccess() {
        if (connectCallback != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK);
            result.setKeepCallback(true);
            connectCallback.sendPluginResult(result);
        }
    }

    /**
     * Parses the heartbeat count from a string argument; a non-numeric string throws
     * NumberFormatException out of execute(). The count is packed as 4 bytes in ByteBuffer's
     * default big-endian order, so 5 becomes 00 00 00 05. Count and message ID are kept for
     * comparison with the reply.
     */
    private void SendConnectionHB(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        connectionHBCallback = callbackContext;
        String sHBCount = args.getString(0);
        int HBCount = Integer.parseInt(sHBCount);
        ByteBuffer b = ByteBuffer.allocate(4);
        b.putInt(HBCount);
        byte[] HBmsg = b.array();

        _connectionHB = HBCount;
        // A fresh ID per heartbeat lets the reply be matched to the latest one sent; an older
        // reply shows up as a logged mismatch.
        _connectionMsgID = nextMsgID();
        bluetoothSerialService.SendConnectedCmd(HBmsg, _connectionMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Decodes the heartbeat reply: one byte, a 2-byte unsigned count, one mode byte, then, only
     * when the payload is longer than 4 bytes, a 2-byte unsigned flag word. Example: payload 01 05
     * 00 02 with payloadSize 4 gives FT 1, hbcount 5, opmode 2 and RTRStatus 0.
     */
    private void ReceivedConnectionHBReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID) throws JSONException {
        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        // clear() resets position to 0 and limit to capacity without erasing data, so decoding
        // starts at the first payload byte however the buffer was left; every decoder below relies
        // on this.
        hlmsg.clear();
        int ft = hlmsg.get();
        // Masking with 0xffff turns the signed short into 0 to 65535, so bytes FF FF give 65535
        // rather than -1.
        int hbcount = hlmsg.getShort() & 0xffff;
        int raptorMode = hlmsg.get();
        int readyToRunBitFlags = 0;
        // Shorter payloads leave the flag word at 0, so older reply formats still decode.
        if (payloadSize > 4) {
            readyToRunBitFlags = hlmsg.getShort() & 0xffff;
        }

        // A mismatch is only logged; the reply is forwarded to connectionHBCallback regardless.
        if(hbcount != _connectionHB || rcvdMsgID != _connectionMsgID) {
            LOG.d(TAG, "MsgID or Heartbeat mismatch! rcvdMsgID=" + rcvdMsgID + " _connectionMsgID=" + _connectionMsgID
                    + "|| hbcount=" + hbcount + " _connectionHB=" + _connectionHB);
        }

        JSONObject connectionHBReply = new JSONObject();
        connectionHBReply.put("FT", ft);
        connectionHBReply.put("hbcount", hbcount);
        connectionHBReply.put("opmode", raptorMode);
        connectionHBReply.put("RTRStatus", readyToRunBitFlags);
        PluginResult result = new PluginResult(PluginResult.Status.OK, connectionHBReply);
        result.setKeepCallback(true);
        connectionHBCallback.sendPluginResult(result);
    }

    /**
     * Stores the callback and sends the read request without touching
     * db_rd_expected_reply_bit_flags, so this read is answered on its own, with keepCallback
     * false, and is never part of a database batch.
     */
    private void SendRdFactConfigCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        rdFactConfigCallback = callbackContext;
        _rdFactConfigDbMsgID = nextMsgID();
        bluetoothSerialService.SendRdFactConfigDb(_rdFactConfigDbMsgID);
        LOG.d(TAG, "RD_FACTORY_CONFIG MsgID=" + _rdFactConfigDbMsgID);
    }
    private int _rdFactConfigDbMsgID;

    /**
     * Decodes one byte, a 4-byte little-endian size and that many bytes of factory-config data.
     * The data is stored in _Raptordb, and the decoded config is then sent to rdFactConfigCallback
     * through dbprotobufplugin with keepCallback false, closing the request.
     */
    private void ReceivedRdFactConfigDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int dbByteSize;
        int errorStatus = 0;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();

        // Example: bytes 01 10 00 00 00 followed by 16 data bytes give ft 1 and dbByteSize 16.
        dbByteSize = hlmsg.getInt();
        // Rejecting a negative size or one larger than the bytes left happens before allocation,
        // so a corrupt length cannot size the array. The exception reaches the handler's catch,
        // and the caller receives no reply.
        if (dbByteSize < 0 || dbByteSize > hlmsg.remaining()) {
            throw new BufferUnderflowException();
        }
        // Copies exactly dbByteSize bytes into a fresh array, so _Raptordb gets data independent
        // of the message buffer.
        byte[] data = new byte[dbByteSize];
        ByteBuffer payload = ByteBuffer.wrap(data);
        for (int i=0; i<dbByteSize; i++) {
            payload.put(hlmsg.get());
        }
        byte[] db = payload.array();
        LOG.d(TAG, "ReceivedRdFactConfigDbReply()...ft=" + ft +
                " dbByteSize=" + dbByteSize);
        if(rcvdMsgID != _rdFactConfigDbMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _rdFactConfigDbMsgID=" + _rdFactConfigDbMsgID);
        }
        boolean keepCallBackFlag = false;
        if (errorStatus == 0) {
            _Raptordb.setdatabaseFC(db, dbByteSize);
            if(rdFactConfigCallback != null) {
                dbprotobufplugin.SendFactoryConfig(rdFactConfigCallback, keepCallBackFlag);
            }
        }
        else {
            LOG.e(TAG, "Factory Config Database status error...errorStatus=" + errorStatus);
            if(rdFactConfigCallback != null) {
             dbprotobufplugin.SendFactoryConfig_ReadbackFailure(rdFactConfigCallback, errorStatus, keepCallBackFlag);
            }
         }
    }

    /**
     * Serializes the current factory-config builder and sends it. Only when the serialized size
     * reaches minFCSize (20 bytes) is the write bit set and a message ID taken; a shorter result
     * is reported locally with code 1413 and nothing is sent.
     */
    private void SendWrFactConfigCommand() throws JSONException {
        int dbByteSize;
        byte[] db;

        db = _Raptordb._RaptorFC.build().toByteArray();
        if (db.length < minFCSize) {
            ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_FACT_CONFIG, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_FACT_CONFIG");
        }
        else {
            db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_FACTORY_CONFIG;
            _wrFactConfigDbMsgID = nextMsgID();
            dbByteSize = db.length;
            bluetoothSerialService.SendWrFactConfigDb(db, _wrFactConfigDbMsgID);
            LOG.d(TAG, "WR_FACTORY_CONFIG dbByteSize=" + dbByteSize + " MsgID=" + _wrFactConfigDbMsgID);
        }
    }
    private int _wrFactConfigDbMsgID;

    /**
     * Decodes one byte and a 2-byte unsigned status, then clears the factory-config write bit.
     * downloadDbCallback is finished with ERROR at once when the status is non-zero, or with OK
     * when no write bits remain. Example: SENDWR_FACTORY_CONFIG alone sets 0x0001, and this reply
     * clears it to 0.
     */
    private void ReceivedWrFactConfigDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedWrFactConfigDbReply() WR_FACTORY_CONFIG status=" + status +
                " MsgID=" + _wrFactConfigDbMsgID);
        if(rcvdMsgID != _wrFactConfigDbMsgID) {
            LOG.d(TAG, "MsgID mismatch!  rcvdMsgID=" + rcvdMsgID + " _wrFactConfigDbMsgID=" + _wrFactConfigDbMsgID);
        }

        db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_FACTORY_CONFIG;
        // Masking with 0x1FFF drops any bit outside the thirteen write flags, so a stray bit
        // cannot keep the batch open.
        db_wr_expected_reply_bit_flags = db_wr_expected_reply_bit_flags & EXPECTED_REPLY_BIT_MASK;
        boolean doneFlag = false;
        if(db_wr_expected_reply_bit_flags == 0) {
            doneFlag = true;
        }

        JSONObject wrFactConfigDbReply = new JSONObject();
        wrFactConfigDbReply.put("FT", ft);
        wrFactConfigDbReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.OK;
        if (status != 0) {
            plugInResultStatus = PluginResult.Status.ERROR;
        }
        // A failing write ends the batch right away even if other writes are still outstanding; a
        // success only ends it once every bit is clear.
        if (status != 0 || doneFlag == true) {
            LOG.d(TAG, "^^^Database Download Complete^^^status=" + status);
            PluginResult result = new PluginResult(plugInResultStatus, wrFactConfigDbReply);
            result.setKeepCallback(false);
            downloadDbCallback.sendPluginResult(result);
        }
    }

    /**
     * Sets the read bit for the program, gives it its own message ID and sends the request. A
     * number of 0 or above 10 is logged and nothing is sent. A negative number passes the range
     * test but reaches the switch default, which returns without sending or logging.
     */
    private void SendRdProgramCommand(int progNum) {
        if(progNum != 0 && progNum <= MAX_PROGRAM ) {
            switch (progNum) {
                case 1:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_1;
                    break;
                case 2:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_2;
                    break;
                case 3:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_3;
                    break;
                case 4:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_4;
                    break;
                case 5:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_5;
                    break;
                case 6:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_6;
                    break;
                case 7:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_7;
                    break;
                case 8:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_8;
                    break;
                case 9:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_9;
                    break;
                case 10:
                    db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_PROGRAM_10;
                    break;
                default:
                    return;
            }

            // Each program has its own ID slot at index progNum - 1, because up to ten program
            // reads can be outstanding at once.
            _rdProgramDbMsgID[progNum - 1] = nextMsgID();
            bluetoothSerialService.SendRdProgramDb(progNum, _rdProgramDbMsgID[progNum - 1]);
            LOG.d(TAG, "RD_PROGRAM MsgID=" + _rdProgramDbMsgID[progNum - 1]);
        }
        else{
            Log.e(TAG, "BluetoothSerial.SendRdProgramDb() invalid progNum=" + progNum );
        }
    }
    /**
     * Index progNum - 1, so slot 0 belongs to program 1; a zero means no request has been sent for
     * that program.
     */
    private int[] _rdProgramDbMsgID = {0,0,0,0,0,0,0,0,0,0 };

    /**
     * Decodes one byte, the program number, a 2-byte status, a 4-byte size and the data, then
     * clears that program's read bit. Only a zero status stores the data into the program's slot
     * of _Raptordb. Either way readDbCallback gets a result carrying only FT and status, not the
     * program contents.
     */
    private void ReceivedRdProgramDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int progNum;
        int errorStatus;
        int dbByteSize;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        progNum = hlmsg.get();
        // Read without masking, so a status of FF FF comes out as -1; any non-zero value is
        // treated as an error.
        errorStatus = hlmsg.getShort();
        dbByteSize = hlmsg.getInt();
        if (dbByteSize < 0 || dbByteSize > hlmsg.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[dbByteSize];
        ByteBuffer payload = ByteBuffer.wrap(data);
        for (int i=0; i<dbByteSize; i++) {
            payload.put(hlmsg.get());
        }
        byte[] db = payload.array();
        LOG.d(TAG, "ReceivedRdProgramDbReply()...ft=" + ft + " progNum=" + progNum + " errorStatus=" + errorStatus +
                " dbByteSize=" + dbByteSize);
        if(rcvdMsgID != _rdProgramDbMsgID[progNum-1]) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _rdProgramDbMsgID=" + _rdProgramDbMsgID[progNum-1]);
        }

        switch (progNum) {
            case 1:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_1;
                break;
            case 2:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_2;
                break;
            case 3:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_3;
                break;
            case 4:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_4;
                break;
            case 5:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_5;
                break;
            case 6:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_6;
                break;
            case 7:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_7;
                break;
            case 8:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_8;
                break;
            case 9:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_9;
                break;
            case 10:
                db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_PROGRAM_10;
                break;
            default:
                Log.e(TAG, "BluetoothSerial.ReceivedRdProgramDbReply() invalid progNum=" + progNum );
                return;
        }
        db_rd_expected_reply_bit_flags = db_rd_expected_reply_bit_flags & EXPECTED_REPLY_READ_BIT_MASK;
        boolean keepCallBackFlag = false;
        // Example: REQRD_DATABASES sets 0x1FFE (options 0x2, sensor 0x4, programs 0x8 to 0x1000).
        // Whichever reply clears the last remaining bit sends with keepCallback false and closes
        // the read.
        if(db_rd_expected_reply_bit_flags > 0) {
            keepCallBackFlag = true;
        }

        PluginResult.Status plugInResultStatus;
        if(errorStatus == 0) {
            plugInResultStatus = PluginResult.Status.OK;
        }
        else {
            plugInResultStatus = PluginResult.Status.ERROR;
        }

        // Unlike the write side, a failed read does not end the batch; it sends ERROR but keeps
        // the callback open while other reads are outstanding.
        if (errorStatus != 0) {
            LOG.e(TAG, "Program Database status error...errorStatus=" + errorStatus );
        }
        else {
            switch (progNum) {
                case 1:
                    _Raptordb.setdatabasePROGRAM01(db, dbByteSize);
                    break;
                case 2:
                    _Raptordb.setdatabasePROGRAM02(db, dbByteSize);
                    break;
                case 3:
                    _Raptordb.setdatabasePROGRAM03(db, dbByteSize);
                    break;
                case 4:
                    _Raptordb.setdatabasePROGRAM04(db, dbByteSize);
                    break;
                case 5:
                    _Raptordb.setdatabasePROGRAM05(db, dbByteSize);
                    break;
                case 6:
                    _Raptordb.setdatabasePROGRAM06(db, dbByteSize);
                    break;
                case 7:
                    _Raptordb.setdatabasePROGRAM07(db, dbByteSize);
                    break;
                case 8:
                    _Raptordb.setdatabasePROGRAM08(db, dbByteSize);
                    break;
                case 9:
                    _Raptordb.setdatabasePROGRAM09(db, dbByteSize);
                    break;
                case 10:
                    _Raptordb.setdatabasePROGRAM10(db, dbByteSize);
                    break;
                default:
                    Log.e(TAG, "BluetoothSerial.ReceivedRdProgramDbReply() invalid progNum=" + progNum );
                    return;
            }
        }
        // Only FT and status are returned for programs; the stored program data is not forwarded
        // here, unlike options and sensor, which go through dbprotobufplugin.
        JSONObject rdPgmDbReply = new JSONObject();
        rdPgmDbReply.put("FT", ft);
        rdPgmDbReply.put("status", errorStatus);
        PluginResult result = new PluginResult(plugInResultStatus , rdPgmDbReply);
        result.setKeepCallback(keepCallBackFlag);
        readDbCallback.sendPluginResult(result);
        if(keepCallBackFlag == false) {
            LOG.d(TAG, "^^^Database Upload Complete^^^");
        }
    }

    /**
     * Serializes the chosen program builder and sends it with a per-program message ID, setting
     * that program's write bit only after the size check passes. A builder under minPgmSize (30
     * bytes) is reported as 1400 plus the program number and skipped. A number outside 1 to 10,
     * including a negative one, is reported as 1400.
     */
    private void SendWrProgramCommand(int progNum) throws JSONException {
        int dbByteSize;
        byte[] db;

        if(progNum != 0 && progNum <= MAX_PROGRAM ) {
            switch (progNum) {
                case 1:
                    db = _Raptordb._RaptorProgram1.build().toByteArray();
                    // Returning before the bit is set keeps the batch finishable: the skipped
                    // program is never waited for.
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM1, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM1");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_1;
                    break;
                case 2:
                    db = _Raptordb._RaptorProgram2.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM2, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM2");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_2;
                    break;
                case 3:
                    db = _Raptordb._RaptorProgram3.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM3, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM3");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_3;
                    break;
                case 4:
                    db = _Raptordb._RaptorProgram4.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM4, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM4");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_4;
                    break;
                case 5:
                    db = _Raptordb._RaptorProgram5.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM5, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM5");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_5;
                    break;
                case 6:
                    db = _Raptordb._RaptorProgram6.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM6, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM6");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_6;
                    break;
                case 7:
                    db = _Raptordb._RaptorProgram7.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM7, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM7");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_7;
                    break;
                case 8:
                    db = _Raptordb._RaptorProgram8.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM8, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM8");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_8;
                    break;
                case 9:
                    db = _Raptordb._RaptorProgram9.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM9, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM9");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_9;
                    break;
                case 10:
                    db = _Raptordb._RaptorProgram10.build().toByteArray();
                    if(db.length < minPgmSize) {
                        ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM10, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM10");
                        return;
                    }
                    db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_PROGRAM_10;
                    break;
                default:
                    ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM_NUMBER, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM_NUMBER");
                    Log.e(TAG, "BluetoothSerial.SendWrProgramDb() invalid progNum=" + progNum );
                    return;
            }
            // The ID is taken only after validation, so rejected programs do not consume message
            // IDs.
            _wrProgramDbMsgID[progNum - 1] = nextMsgID();
            dbByteSize = db.length;
            bluetoothSerialService.SendWrProgramDb(db, progNum, _wrProgramDbMsgID[progNum-1]);
            LOG.d(TAG, "WR_PROGRAM progNum=" + progNum + " dbByteSize=" + dbByteSize + " MsgID=" + _wrProgramDbMsgID[progNum-1]);
        }
        else{
            Log.e(TAG, "BluetoothSerial.SendWrProgramDb() invalid progNum=" + progNum );
            ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM_NUMBER, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_PROGRAM_NUMBER");
            return;
        }
    }

    private int[] _wrProgramDbMsgID = {0,0,0,0,0,0,0,0,0,0 };
    /**
     * Decodes one byte, the program number and a 2-byte unsigned status, clears that program's
     * write bit and forwards the outcome. An out-of-range program number clears no bit, leaves
     * downloadDbCallback untouched and raises local error 1414. Example: SAVE_PROGRAM 4 sets
     * 0x0040, and the program 4 reply clears it to 0 and finishes with OK.
     */
    private void ReceivedWrProgramDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int progNum;
        int errorStatus;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        progNum = hlmsg.get();
        errorStatus = hlmsg.getShort() & 0xffff;

        // The bit is cleared before the range check, so a valid reply always counts toward
        // finishing the batch.
        switch (progNum) {
            case 1:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_1;
                break;
            case 2:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_2;
                break;
            case 3:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_3;
                break;
            case 4:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_4;
                break;
            case 5:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_5;
                break;
            case 6:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_6;
                break;
            case 7:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_7;
                break;
            case 8:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_8;
                break;
            case 9:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_9;
                break;
            case 10:
                db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_PROGRAM_10;
                break;
            default:
                break;
        }
        db_wr_expected_reply_bit_flags = db_wr_expected_reply_bit_flags & EXPECTED_REPLY_BIT_MASK;

        if(progNum != 0 && progNum <= MAX_PROGRAM ) {
            LOG.d(TAG, "ReceivedWrProgramDbReply() WR_PROGRAM progNum=" + progNum + " MsgID=" + _wrProgramDbMsgID[progNum-1]);
            if(rcvdMsgID != _wrProgramDbMsgID[progNum-1]) {
                LOG.d(TAG, "MsgID mismatch! progNum=" + progNum + "  rcvdMsgID=" + rcvdMsgID + " _wrProgramDbMsgID=" + _wrProgramDbMsgID[progNum-1]);
            }
            boolean doneFlag = false;

            if(db_wr_expected_reply_bit_flags == 0) {
                doneFlag = true;
            }
            JSONObject wrProgramDbReply = new JSONObject();
            wrProgramDbReply.put("FT", ft);
            wrProgramDbReply.put("progNum", progNum);
            wrProgramDbReply.put("errorStatus", errorStatus);
            PluginResult.Status plugInResultStatus = PluginResult.Status.OK;
            if(errorStatus != 0) {
                plugInResultStatus = PluginResult.Status.ERROR;
            }

            // Intermediate successful replies send nothing, so JavaScript sees one result for the
            // whole download.
            if (errorStatus != 0 || doneFlag == true) {
                LOG.d(TAG, "^^^Database Download Complete^^^errorStatus=" + errorStatus);
                PluginResult result = new PluginResult(plugInResultStatus, wrProgramDbReply);
                result.setKeepCallback(false);
                downloadDbCallback.sendPluginResult(result);
            }
        }
        else{
            Log.e(TAG, "BluetoothSerial.ReceivedWrProgramDbReply() invalid progNum=" + progNum );
            ReportError(BLUETOOTH_CLIENT_RECEIVED_INVALID_DATABASE_PROGRAM_NUMBER,
                    "BLUETOOTH_CLIENT_RECEIVED_INVALID_DATABASE_PROGRAM_NUMBER");
        }
    }

    /**
     * Sets the options read bit and sends the request. Used both alone by REQRD_OPTIONS, where
     * flags become 0x0002, and within REQRD_DATABASES.
     */
    private void SendRdOptionsCommand() {
        db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_OPTIONS;
        _rdOptionsDbMsgID = nextMsgID();

        bluetoothSerialService.SendRdOptionsDb(_rdOptionsDbMsgID);
        LOG.d(TAG, "RD_OPTIONS MsgID=" + _rdOptionsDbMsgID);
    }
    private int _rdOptionsDbMsgID;

    /**
     * Decodes one byte, a signed 2-byte status, a 4-byte size and the options data, and clears the
     * options read bit. On success the data is stored and the decoded options are sent through
     * dbprotobufplugin. On error a readback failure is sent instead. Either way the keep flag
     * follows the remaining read bits.
     */
    private void ReceivedRdOptionsDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int errorStatus;
        int dbByteSize;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        errorStatus = hlmsg.getShort();
        dbByteSize = hlmsg.getInt();
        if (dbByteSize < 0 || dbByteSize > hlmsg.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[dbByteSize];
        ByteBuffer payload = ByteBuffer.wrap(data);
        for (int i=0; i<dbByteSize; i++) {
            payload.put(hlmsg.get());
        }
        byte[] db = payload.array();
        LOG.d(TAG, "ReceivedRdOptionsDbReply()...ft=" + ft +
                " errorStatus=" + errorStatus + " dbByteSize=" + dbByteSize);
        if(rcvdMsgID != _rdOptionsDbMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _rdOptionsDbMsgID=" + _rdOptionsDbMsgID);
        }

        db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_OPTIONS;
        db_rd_expected_reply_bit_flags = db_rd_expected_reply_bit_flags & EXPECTED_REPLY_READ_BIT_MASK;
        boolean keepCallBackFlag = false;
        if(db_rd_expected_reply_bit_flags > 0) {
            keepCallBackFlag = true;
        }

        // Storing into _Raptordb must happen before SendTesterOptions is called, since that call
        // is given only the callback and flag, not the bytes.
        if(errorStatus == 0) {
            _Raptordb.setdatabaseOPTIONS(db, dbByteSize);
            if (readDbCallback != null) {
                dbprotobufplugin.SendTesterOptions(readDbCallback, keepCallBackFlag);
            }
        }
        else{
            LOG.e(TAG, "Options Database status error...errorStatus=" + errorStatus );
            if (readDbCallback != null) {
                dbprotobufplugin.SendTesterOptions_ReadbackFailure(readDbCallback, errorStatus, keepCallBackFlag);
            }
        }
        
        if(keepCallBackFlag == false) {
            LOG.d(TAG, "^^^Database Upload Complete^^^");
        }
    }

    /**
     * Serializes the options builder; under minOptionsSize (20 bytes) it is reported as 1411 and
     * no bit is set, otherwise the options write bit is set and the data sent with a fresh ID.
     */
    private void SendWrOptionsCommand() throws JSONException {
        int dbByteSize;
        byte[] db;

        db = _Raptordb._RaptorOptions.build().toByteArray();

        if(db.length < minOptionsSize) {
            ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_OPTIONS, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_OPTIONS");
        }
        else {
            db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_OPTIONS;
            _wrOptionsDbMsgID = nextMsgID();
            dbByteSize = db.length;
            bluetoothSerialService.SendWrOptionsDb(db, _wrOptionsDbMsgID);
            LOG.d(TAG, "WR_OPTIONS dbByteSize=" + dbByteSize + " MsgID=" + _wrOptionsDbMsgID);
        }
    }
    private int _wrOptionsDbMsgID;

    /**
     * Mirrors the factory-config write reply for the options bit: one byte, an unsigned 2-byte
     * status, then finish with ERROR on a non-zero status or with OK once no write bits remain.
     */
    private void ReceivedWrOptionsDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedWrOptionsDbReply() WR_OPTIONS status=" + status + " MsgID=" + _wrOptionsDbMsgID);
        if(rcvdMsgID != _wrOptionsDbMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _wrOptionsDbMsgID=" + _wrOptionsDbMsgID);
        }

        db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_OPTIONS;
        db_wr_expected_reply_bit_flags = db_wr_expected_reply_bit_flags & EXPECTED_REPLY_BIT_MASK;
        boolean doneFlag = false;
        if(db_wr_expected_reply_bit_flags == 0) {
            doneFlag = true;
        }

        JSONObject wrOptionsDbReply = new JSONObject();
        wrOptionsDbReply.put("FT", ft);
        wrOptionsDbReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.OK;
        if (status != 0) {
            plugInResultStatus = PluginResult.Status.ERROR;
        }
        if (status != 0 || doneFlag == true) {
            LOG.d(TAG, "^^^Database Download Complete^^^status=" + status);
            PluginResult result = new PluginResult(plugInResultStatus, wrOptionsDbReply);
            result.setKeepCallback(false);
            downloadDbCallback.sendPluginResult(result);
        }
    }

    /**
     * Sets the sensor read bit and sends the request; only REQRD_DATABASES calls it, together with
     * the options and program reads.
     */
    private void SendRdSensorCommand() {
        db_rd_expected_reply_bit_flags |= EXPECT_REPLY_READ_SENSOR;
        _rdSensorDbMsgID = nextMsgID();

        bluetoothSerialService.SendRdSensorDb(_rdSensorDbMsgID);
        LOG.d(TAG, "RD_SENSOR MsgID=" + _rdSensorDbMsgID);
    }
    private int _rdSensorDbMsgID;

    /**
     * Same layout as the options read reply. A zero status stores the sensor data and sends it
     * through SendSensorConfig; a non-zero status sends a readback failure. The sensor bit is
     * cleared first so the keep flag reflects the remaining reads.
     */
    private void ReceivedRdSensorDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int errorStatus;
        int dbByteSize;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        errorStatus = hlmsg.getShort();
        dbByteSize = hlmsg.getInt();
        if (dbByteSize < 0 || dbByteSize > hlmsg.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[dbByteSize];
        ByteBuffer payload = ByteBuffer.wrap(data);
        for (int i=0; i<dbByteSize; i++) {
            payload.put(hlmsg.get());
        }
        byte[] db = payload.array();
        LOG.d(TAG, "ReceivedRdSensorDbReply()...ft=" + ft +
                " errorStatus=" + errorStatus + " dbByteSize=" + dbByteSize);
        if(rcvdMsgID != _rdSensorDbMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _rdSensorDbMsgID=" + _rdSensorDbMsgID);
        }

        db_rd_expected_reply_bit_flags &= ~EXPECT_REPLY_READ_SENSOR;
        db_rd_expected_reply_bit_flags = db_rd_expected_reply_bit_flags & EXPECTED_REPLY_READ_BIT_MASK;
        boolean keepCallBackFlag = false;
        if(db_rd_expected_reply_bit_flags > 0) {
            keepCallBackFlag = true;
        }

        if(errorStatus == 0) {
            _Raptordb.setdatabaseSENSOR(db, dbByteSize);
            if(readDbCallback != null) {
                dbprotobufplugin.SendSensorConfig(readDbCallback, keepCallBackFlag);
            }
        }
        else{
            LOG.e(TAG, "Read Sensor Database status error...errorStatus=" + errorStatus );
            if(readDbCallback != null) {
                dbprotobufplugin.SendSensorConfig_ReadbackFailure(readDbCallback, errorStatus, keepCallBackFlag);
            }
        }
        if(keepCallBackFlag == false) {
            LOG.d(TAG, "^^^Database Upload Complete^^^");
        }
    }

    /**
     * Serializes the sensor builder; under minSensorSize (20 bytes) it is reported as 1412 and
     * skipped, otherwise the sensor write bit is set and the data sent. SAVE_SENSOR_CAL calls it
     * alone, so the sensor reply alone finishes that download.
     */
    private void SendWrSensorCommand() throws JSONException {
        int dbByteSize;
        byte[] db;

        db = _Raptordb._RaptorSensor.build().toByteArray();

        if(db.length < minSensorSize) {
            ReportError(BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_SENSOR, "BLUETOOTH_CLIENT_ATTEMPTING_TO_DOWNLOAD_INVALID_DATABASE_SENSOR");
        }
        else {
            db_wr_expected_reply_bit_flags |= EXPECT_REPLY_WRITE_SENSOR;
            _wrSensorDbMsgID = nextMsgID();
            dbByteSize = db.length;
            bluetoothSerialService.SendWrSensorDb(db, _wrSensorDbMsgID);
            LOG.d(TAG, "WR_SENSOR dbByteSize=" + dbByteSize + " MsgID=" + _wrSensorDbMsgID);
        }
    }
    private int _wrSensorDbMsgID;

    /**
     * Same handling as the options write reply, for the sensor bit; the callback is finished on a
     * non-zero status or when this was the last outstanding write.
     */
    private void ReceivedWrSensorDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedWrSensorDbReply() WR_SENSOR status=" + status + " MsgID=" + _wrSensorDbMsgID);
        if(rcvdMsgID != _wrSensorDbMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _wrSensorDbMsgID=" + _wrSensorDbMsgID);
        }

        db_wr_expected_reply_bit_flags &= ~EXPECT_REPLY_WRITE_SENSOR;
        db_wr_expected_reply_bit_flags = db_wr_expected_reply_bit_flags & EXPECTED_REPLY_BIT_MASK;
        boolean doneFlag = false;
        if(db_wr_expected_reply_bit_flags == 0) {
            doneFlag = true;
        }

        JSONObject wrSensorDbReply = new JSONObject();
        wrSensorDbReply.put("FT", ft);
        wrSensorDbReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.OK;
        if (status != 0) {
            plugInResultStatus = PluginResult.Status.ERROR;
        }
        if (status != 0 || doneFlag == true) {
            LOG.d(TAG, "^^^Database Download Complete^^^status=" + status);
            PluginResult result = new PluginResult(plugInResultStatus, wrSensorDbReply);
            result.setKeepCallback(false);
            downloadDbCallback.sendPluginResult(result);
        }
    }

    /**
     * Reads four arguments in order (operation, point, pressure as a double, ADC count) and sends
     * them with a fresh ID. The callback is held open, and each reply is later sent to it with
     * keepCallback true.
     */
    private void SendSensorCalOp(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        sensorCalOpCallback = callbackContext;
        int calOp = args.getInt(0);
        int calPoint = args.getInt(1);
        double calPressure = args.getDouble(2);
        int calAdcCount = args.getInt(3);
        _sensorCalOpMsgID = nextMsgID();

        bluetoothSerialService.SendSensorCalOp(calOp, calPoint, calPressure, calAdcCount,_sensorCalOpMsgID);
        LOG.d(TAG, "SENSOR_CAL_OP calOp=" + calOp + " calPoint=" + calPoint + " calPressure=" + calPressure +
                " calAdcCount=" + calAdcCount + " MsgID=" + _sensorCalOpMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _sensorCalOpMsgID;

    /**
     * Decodes one byte and an unsigned 2-byte status. The status travels inside the JSON, so
     * JavaScript must inspect it; the callback stays open for further calibration replies.
     */
    private void ReceivedSensorCalOpReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedSensorCalOpReply() SENSOR_CAL_OP status=" + status + " MsgID=" + _sensorCalOpMsgID);
        if(rcvdMsgID != _sensorCalOpMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _sensorCalOpMsgID=" + _sensorCalOpMsgID);
        }

        JSONObject sensorCalOpReply = new JSONObject();
        sensorCalOpReply.put("FT", ft);
        sensorCalOpReply.put("status", status);
        // Success is reported whenever the reply packet arrives
        PluginResult result = new PluginResult(PluginResult.Status.OK, sensorCalOpReply);
        result.setKeepCallback(true);
        sensorCalOpCallback.sendPluginResult(result);
    }

    /**
     * Stores the callback and sends the read without setting EXPECT_REPLY_READ_LICENSE_INFO, so
     * this read is answered alone with keepCallback false.
     */
    private void SendRdLicenseInfoCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        rdLicenseInfoCallback = callbackContext;
        _rdLicenseInfoDbMsgID = nextMsgID();
        bluetoothSerialService.SendRdLicenseInfoDb(_rdLicenseInfoDbMsgID);
        LOG.d(TAG, "RD_LICENSE_INFO=" + _rdLicenseInfoDbMsgID);
    }
    private int _rdLicenseInfoDbMsgID;

    /**
     * Same layout as the options read reply: one byte, a signed status, a 4-byte size, then data.
     * On success the data goes into _Raptordb and the license info is sent through
     * dbprotobufplugin; otherwise a readback failure is sent, in both cases closing the callback.
     */
    private void ReceivedRdLicenseInfoDbReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int errorStatus;
        int dbByteSize;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        errorStatus = hlmsg.getShort();
        dbByteSize = hlmsg.getInt();
        if (dbByteSize < 0 || dbByteSize > hlmsg.remaining()) {
            throw new BufferUnderflowException();
        }
        byte[] data = new byte[dbByteSize];
        ByteBuffer payload = ByteBuffer.wrap(data);
        for (int i=0; i<dbByteSize; i++) {
            payload.put(hlmsg.get());
        }
        byte[] db = payload.array();
        LOG.d(TAG, "ReceivedRdLicenseInfoDbReply()...ft=" + ft +
                " errorStatus=" + errorStatus + " dbByteSize=" + dbByteSize);
        if(rcvdMsgID != _rdLicenseInfoDbMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _rdLicenseInfoDbMsgID=" + _rdLicenseInfoDbMsgID);
        }

        boolean keepCallBackFlag = false;
        if(errorStatus == 0) {
            _Raptordb.setdatabaseLICENSE_INFO(db, dbByteSize);
            if(rdLicenseInfoCallback != null) {
                dbprotobufplugin.SendLicenseInfo(rdLicenseInfoCallback, keepCallBackFlag);
            }
        }
        else{
            LOG.e(TAG, "License Info Database status error...errorStatus=" + errorStatus );
            if(rdLicenseInfoCallback != null) {
                dbprotobufplugin.SendLicenseInfo_ReadbackFailure(rdLicenseInfoCallback, errorStatus, keepCallBackFlag);
            }
        }
    }

    /**
     * Sends the requested mode from argument 0 with a fresh ID and holds the callback open; every
     * reply is later reported as OK with keepCallback true.
     */
    private void SendRunModeOp(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        runOpModeCallback = callbackContext;
        int modeOp = args.getInt(0);
        _runOpModeMsgID = nextMsgID();

        bluetoothSerialService.SendRunModeOp(modeOp, _runOpModeMsgID);
        LOG.d(TAG, "REQ_RUN_OP_MODE modeOp=" + modeOp + " MsgID=" + _runOpModeMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _runOpModeMsgID;

    /**
     * Decodes one byte and an unsigned 2-byte status; the status goes to JavaScript in the JSON
     * rather than through the result status.
     */
    private void ReceivedRunModeOpReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedRunModeOpReply() REQ_RUN_OP_MODE status=" + status + " MsgID=" + _runOpModeMsgID);
        if(rcvdMsgID != _runOpModeMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _runOpModeMsgID=" + _runOpModeMsgID);
        }

        JSONObject runOpModeReply = new JSONObject();
        runOpModeReply.put("FT", ft);
        runOpModeReply.put("status", status);
        // Success is reported whenever the reply packet arrives
        PluginResult result = new PluginResult(PluginResult.Status.OK, runOpModeReply);
        result.setKeepCallback(true);
        runOpModeCallback.sendPluginResult(result);
    }

    /**
     * Sends the device clock settings taken from the phone's current time and time zone. The text
     * has the form month/day/year,hour:minute:second,UTC offset,zone id. tMsUTC is milliseconds
     * since the epoch, from Time.toMillis(false).
     */
    private void SendSetDateTimeCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        setDateTimeCallback = callbackContext;
        Time tNow = new Time(Time.getCurrentTimezone());
        tNow.setToNow();
        // The %z field gives the numeric UTC offset; the zone id appended after it names the zone
        // itself.
        String tNowString = tNow.format("%m/%d/%Y,%H:%M:%S,%z");
        String tZone = tNow.timezone;
        tNowString += ",";
        tNowString += tZone;
        long tMsUTC = tNow.toMillis(false);
        // useDaylightTime() says whether the zone observes daylight saving at all, not whether it
        // is in effect right now.
        boolean usesDST = TimeZone.getTimeZone(tNow.timezone).useDaylightTime();
        _setDateTimeMsgID = nextMsgID();

        LOG.d(TAG, "SET_DATE_TIME usesDST=" + usesDST + " tMsUTC=" + tMsUTC + " tNowString=" + tNowString + " _setDateTimeMsgID=" + _setDateTimeMsgID);
        bluetoothSerialService.SendSetDateTime(usesDST, tMsUTC, tNowString, _setDateTimeMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _setDateTimeMsgID;

    /**
     * Decodes one byte and an unsigned status; a zero status gives OK, anything else ERROR, and
     * the callback is closed either way.
     */
    private void ReceivedSetDateTimeReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedSetDateTimeReply() SET_DATE_TIME status=" + status + " MsgID=" + _setDateTimeMsgID);
        if(rcvdMsgID != _setDateTimeMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _setDateTimeMsgID=" + _setDateTimeMsgID);
        }

        JSONObject setDateTimeReply = new JSONObject();
        setDateTimeReply.put("FT", ft);
        setDateTimeReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.ERROR;
        if (status == 0) {
            plugInResultStatus = PluginResult.Status.OK;
        }
        PluginResult result = new PluginResult(plugInResultStatus, setDateTimeReply);
        result.setKeepCallback(false);
        setDateTimeCallback.sendPluginResult(result);
    }

    /**
     * Stores the callback and sends a license write with the given option. Option 0 takes the
     * license text from argument 0; any other option keeps the one-space default and does not read
     * the arguments. The callback is held open for the reply.
     */
    private void SendWrLicenseCommand(CordovaArgs args, CallbackContext callbackContext, int option) throws JSONException {
        wrLicenseCallback = callbackContext;
        String license  = " ";
        if(option == 0) {
            license = args.getString(0);
        }
        _wrLicenseMsgID = nextMsgID();
        LOG.d(TAG, "WR_LICENSE option=" + option + " _wrLicenseMsgID=" + _wrLicenseMsgID);
        bluetoothSerialService.SendWrLicense(license, option, _wrLicenseMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _wrLicenseMsgID;

    private void ReceivedWrLicenseReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedWrLicenseReply() WR_LICENSE status=" + status + " MsgID=" + _wrLicenseMsgID);
        if(rcvdMsgID != _wrLicenseMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _wrLicenseMsgID=" + _wrLicenseMsgID);
        }

        JSONObject wrLicenseReply = new JSONObject();
        wrLicenseReply.put("FT", ft);
        wrLicenseReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.ERROR;
        if (status == 0) {
            plugInResultStatus = PluginResult.Status.OK;
        }
        PluginResult result = new PluginResult(plugInResultStatus, wrLicenseReply);
        result.setKeepCallback(false);
        wrLicenseCallback.sendPluginResult(result);
    }

    /**
     * Stores the callback in the slot for this command number (1 to 4, or the shared slot for
     * others), then sends the command with one message ID shared by all config-mode commands. A
     * later command of any number therefore replaces the ID an earlier reply is compared with; the
     * routing by cmd is unaffected.
     */
    private void SendConfigModeOp(CordovaArgs args, CallbackContext callbackContext, int command, int option) throws JSONException {
        if (command == 1) {
            configModeOpExportLogCallback = callbackContext;
        }else if (command == 2) {
            configModeUpdateFirmwareCallback = callbackContext;
        }else if (command == 3) {
            configModeClearResultsLogCallback = callbackContext;
        }else if (command == 4) {
            configModeClearResultsCounterCallback = callbackContext;
        }else {
            configModeOpUnknownCmdCallback = callbackContext;
        }
        _configModeOpMsgID = nextMsgID();
        bluetoothSerialService.SendConfigModeOp(command, option, _configModeOpMsgID);
        LOG.d(TAG, "REQ_CONFIG_MODE_OP command=" + command + " option=" + option + " MsgID=" + _configModeOpMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _configModeOpMsgID;

    /**
     * Decodes one byte, an unsigned 2-byte status, the command byte and the option byte, and
     * routes the reply by the command byte to the callback stored for it, closing it. Example: 00
     * 00 00 02 01 gives status 0 (OK), cmd 2 and option 1, answering the update-firmware caller.
     */
    private void ReceivedConfigModeOpReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;
        int cmd;
        int option;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        // The cmd byte from the reply, not the ID, picks the callback, so replies arriving out of
        // order still reach the right caller.
        cmd = hlmsg.get();
        option = hlmsg.get();
        LOG.d(TAG, "ReceivedConfigModeOpReply() REQ_CONFIG_MODE_OP status=" + status + " cmd=" + cmd + " option=" + option + " MsgID=" + _configModeOpMsgID);
        if(rcvdMsgID != _configModeOpMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _configModeOpMsgID=" + _configModeOpMsgID);
        }

        JSONObject configModeOpReply = new JSONObject();
        configModeOpReply.put("FT", ft);
        configModeOpReply.put("status", status);
        configModeOpReply.put("cmd", cmd);
        configModeOpReply.put("option", option);
        PluginResult.Status plugInResultStatus = PluginResult.Status.OK;
        if(status != 0) {
            plugInResultStatus = PluginResult.Status.ERROR;
        }
        PluginResult result = new PluginResult(plugInResultStatus, configModeOpReply);
        result.setKeepCallback(false);
        CallbackContext configModeOpCallback;
        if (cmd == 1) {
            configModeOpCallback = configModeOpExportLogCallback;
        }else if (cmd == 2) {
            configModeOpCallback = configModeUpdateFirmwareCallback;
        }else if (cmd == 3) {
            configModeOpCallback = configModeClearResultsLogCallback;
        }else if (cmd == 4) {
            configModeOpCallback = configModeClearResultsCounterCallback;
        }else {
            configModeOpCallback = configModeOpUnknownCmdCallback;
        }
        configModeOpCallback.sendPluginResult(result);
    }

    /**
     * Sends the password from argument 0 with a fresh ID; only the ID is logged, not the password.
     * The callback is held open for the reply.
     */
    private void SendWrPasswordCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        wrPasswordCallback = callbackContext;
        String password  = args.getString(0);
        _wrPasswordMsgID = nextMsgID();
        LOG.d(TAG, "WR_PASSWORD _wrPasswordMsgID=" + _wrPasswordMsgID);
        bluetoothSerialService.SendWrPassword(password, _wrPasswordMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _wrPasswordMsgID;

    private void ReceivedWrPasswordReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedWrPasswordReply() WR_PASSWORD status=" + status + " MsgID=" + _wrPasswordMsgID);
        if(rcvdMsgID != _wrPasswordMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _wrPasswordMsgID=" + _wrPasswordMsgID);
        }

        JSONObject wrPasswordReply = new JSONObject();
        wrPasswordReply.put("FT", ft);
        wrPasswordReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.ERROR;
        if (status == 0) {
            plugInResultStatus = PluginResult.Status.OK;
        }
        PluginResult result = new PluginResult(plugInResultStatus, wrPasswordReply);
        result.setKeepCallback(false);
        wrPasswordCallback.sendPluginResult(result);
    }
    /**
     * Stores the callback and sends the request; the REQ_TESTER_PASSWORD branch in execute() has
     * already held the callback open with NO_RESULT.
     */
    private void SendRdPasswordCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        rdPasswordCallback = callbackContext;
        _rdPasswordMsgID = nextMsgID();
        bluetoothSerialService.SendRdPassword(_rdPasswordMsgID);
        LOG.d(TAG, "RD_PASSWORD MsgID=" + _rdPasswordMsgID);
    }
    private int _rdPasswordMsgID;

    /**
     * Decodes one byte, a spare byte, a signed 2-byte status, a signed 2-byte length and then the
     * password bytes, and returns them in JSON with the length. A zero status gives OK, anything
     * else ERROR, and the callback is closed.
     */
    private void ReceivedRdPasswordReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int spare;
        int errorStatus;
        int passwordLen;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        spare = hlmsg.get();
        errorStatus = hlmsg.getShort();
        passwordLen = hlmsg.getShort();
        // slice() starts at the current position, 6, and its arrayOffset() adds that position, so
        // the String constructor reads from the first password byte in the backing array.
        ByteBuffer passwordSlice = hlmsg.slice();
        String password = "";
        // A length of 0 or less leaves the password empty; ISO-8859-1 maps each byte to one
        // character, so 4 bytes give 4 characters.
        if(passwordLen > 0) {
            try {
                password = new String(passwordSlice.array(), passwordSlice.arrayOffset(), passwordLen, "ISO-8859-1");
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "ReceivedRdPasswordReply - Unhandled char set on Password String conversion", e);
                e.printStackTrace();
            }
        }
        LOG.d(TAG, "ReceivedRdPasswordReply()...ft=" + ft + " spare=" + spare +
                " errorStatus=" + errorStatus + " passwordLen=" + passwordLen);
        if(rcvdMsgID != _rdPasswordMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _rdPasswordMsgID=" + _rdPasswordMsgID);
        }

        JSONObject rdPasswordReply = new JSONObject();
        rdPasswordReply.put("FT", ft);
        rdPasswordReply.put("status", errorStatus);
        rdPasswordReply.put("passwordLen", passwordLen);
        rdPasswordReply.put("password", password);
        PluginResult.Status status = PluginResult.Status.ERROR;
        if (errorStatus == 0) {
            status = PluginResult.Status.OK;
        }
        PluginResult result = new PluginResult(status, rdPasswordReply);
        result.setKeepCallback(false);
        rdPasswordCallback.sendPluginResult(result);
    }

    /**
     * Sends the script number from argument 0 with a fresh ID and holds the callback open; the
     * reply closes it with OK or ERROR according to its status.
     */
    private void SendWrRunScriptCommand(CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        wrRunScriptCallback = callbackContext;
        int snum  = args.getInt(0);
        _wrRunscriptMsgID = nextMsgID();
        LOG.d(TAG, "WR_RUNSCRIPT script number=" + snum + " _wrRunscriptMsgID=" + _wrRunscriptMsgID);
        bluetoothSerialService.SendWrRunScript(snum, _wrRunscriptMsgID);
        PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
    private int _wrRunscriptMsgID;

    /**
     * Decodes one byte and an unsigned 2-byte status; status 0 gives OK, anything else ERROR, and
     * the callback is closed.
     */
    private void ReceivedWrRunScriptReply(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID)
            throws JSONException, InvalidProtocolBufferException {
        int ft;
        int status;

        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        ft = hlmsg.get();
        status = hlmsg.getShort() & 0xffff;
        LOG.d(TAG, "ReceivedWrRunScriptReply() WR_RUNSCRIPT status=" + status + " MsgID=" + _wrRunscriptMsgID);
        if(rcvdMsgID != _wrRunscriptMsgID) {
            LOG.d(TAG, "MsgID mismatch! rcvdMsgID=" + rcvdMsgID + " _wrRunscriptMsgID=" + _wrRunscriptMsgID);
        }

        JSONObject wrRunScriptReply = new JSONObject();
        wrRunScriptReply.put("FT", ft);
        wrRunScriptReply.put("status", status);
        PluginResult.Status plugInResultStatus = PluginResult.Status.ERROR;
        if (status == 0) {
            plugInResultStatus = PluginResult.Status.OK;
        }
        PluginResult result = new PluginResult(plugInResultStatus, wrRunScriptReply);
        result.setKeepCallback(false);
        wrRunScriptCallback.sendPluginResult(result);
    }

    /**
     * Decodes a sample, all little-endian: an unsigned byte, four ints (sample number, ADC
     * reading, current and changed inputs), a double, program and step bytes, then two ints, 35
     * bytes in all. It pushes the values to dataAvailableCallback, keeping it open; with no
     * subscriber the sample is dropped.
     */
    private void ReceivedSampleMsg(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID) throws JSONException {
        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        // Masking with 0xff keeps the byte unsigned (0 to 255); the program and step bytes below
        // are left signed.
        int ft = hlmsg.get() & 0xff;
        int sampleNumber = hlmsg.getInt();
        int adcReading = hlmsg.getInt();
        int currentInputs = hlmsg.getInt();
        int changedInputs = hlmsg.getInt();
        double convertedMeasure = hlmsg.getDouble();
        byte progNum = hlmsg.get();
        byte stepID = hlmsg.get();
        int stepCountTotal = hlmsg.getInt();
        int stepCountDown = hlmsg.getInt();

        double taredConvertedMeasure = 0;
        int convertedMeasureUnits = 0;
        // A longer payload carries 9 more bytes: a tared double and an unsigned units byte, 44
        // bytes in total. A 35-byte sample reports 0 for both.
        if (payloadSize > 35) {
            taredConvertedMeasure = hlmsg.getDouble();
            convertedMeasureUnits = hlmsg.get() & 0xff;
        }

        JSONObject SampleMsg = new JSONObject();
        SampleMsg.put("FT", ft);
        SampleMsg.put("sampleNumber", sampleNumber);
        SampleMsg.put("adcReading", adcReading);
        SampleMsg.put("currentInputs", currentInputs);
        SampleMsg.put("changedInputs", changedInputs);
        SampleMsg.put("converted", convertedMeasure);
        SampleMsg.put("prognum", progNum);
        SampleMsg.put("stepnum", stepID);
        SampleMsg.put("totalsteps", stepCountTotal);
        SampleMsg.put("countdown", stepCountDown);
        SampleMsg.put("taredconverted", taredConvertedMeasure);
        SampleMsg.put("units", convertedMeasureUnits);

        PluginResult result = new PluginResult(PluginResult.Status.OK, SampleMsg);
        result.setKeepCallback(true);
        if (dataAvailableCallback != null) {
            dataAvailableCallback.sendPluginResult(result);
        }
    }

    /**
     * Decodes 12 bytes: two unsigned bytes, two unsigned 2-byte fields and six unsigned parameter
     * bytes. They are sent to the error-code subscriber with keepCallback true, and dropped if
     * there is none.
     */
    private void ReceivedInfoMsg(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID) throws JSONException {
        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        int ft = hlmsg.get() & 0xff;
        int infoType = hlmsg.get() & 0xff;
        int errorStatus = hlmsg.getShort() & 0xffff;
        int eventType = hlmsg.getShort() & 0xffff;
        int parm0 = hlmsg.get() & 0xff;
        int parm1 = hlmsg.get() & 0xff;
        int parm2 = hlmsg.get() & 0xff;
        int parm3 = hlmsg.get() & 0xff;
        int parm4 = hlmsg.get() & 0xff;
        int parm5 = hlmsg.get() & 0xff;

        LOG.d(TAG, "!!!ReceivedInfoMsg()...ft=" + ft + " rcvdMsgID=" + rcvdMsgID +
                " infoType=" + infoType + " errorStatus=" + errorStatus +
                " eventType= " + eventType +
                " parm0=" + parm0 + " parm1=" + parm1 + " parm2=" + parm2 +
                " parm3=" + parm3 + " parm4=" + parm4 + " parm5=" + parm5);
        JSONObject InfoMsg = new JSONObject();
        InfoMsg.put("FT", ft);
        InfoMsg.put("infoType", infoType);
        InfoMsg.put("errorStatus", errorStatus);
        InfoMsg.put("eventType", eventType);
        InfoMsg.put("parm0", parm0);
        InfoMsg.put("parm1", parm1);
        InfoMsg.put("parm2", parm2);
        InfoMsg.put("parm3", parm3);
        InfoMsg.put("parm4", parm4);
        InfoMsg.put("parm5", parm5);

        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, InfoMsg);
        pluginResult.setKeepCallback(true);
        if (errorcodeAvailableCallback != null) {
            errorcodeAvailableCallback.sendPluginResult(pluginResult);
        }
    }

    /**
     * Builds a message with the same JSON shape as ReceivedInfoMsg so the error-code subscriber
     * can treat both alike. ft FT_INFO, eventType 2 and the zero parameters are fixed here. From
     * INFO_REPORT, arg1 is the info type and arg2 the status.
     */
    private void ReceivedInfoReport(int infoType, int errorStatus) throws JSONException {
        // FT_INFO is the same value real info messages carry, which keeps locally raised reports
        // indistinguishable by FT.
        int ft = BluetoothSerialService.FT_INFO;
        int eventType = 2;     // Event
        LOG.d(TAG, "!!!!!! ReceivedInfoReport()...ft=" + ft + " infoType=" + infoType +
                " errorStatus=" + errorStatus + " eventType= " + eventType +
                " parm0=" + 0 + " parm1=" + 0 + " parm2=" + 0 +
                " parm3=" + 0 + " parm4=" + 0 + " parm5=" + 0);
        JSONObject InfoMsg = new JSONObject();
        InfoMsg.put("FT", ft);
        InfoMsg.put("infoType", infoType);
        InfoMsg.put("errorStatus", errorStatus);
        InfoMsg.put("eventType", eventType);
        InfoMsg.put("parm0", 0);
        InfoMsg.put("parm1", 0);
        InfoMsg.put("parm2", 0);
        InfoMsg.put("parm3", 0);
        InfoMsg.put("parm4", 0);
        InfoMsg.put("parm5", 0);

        PluginResult result = new PluginResult(PluginResult.Status.OK, InfoMsg);
        result.setKeepCallback(true);
        if (errorcodeAvailableCallback != null) {
            errorcodeAvailableCallback.sendPluginResult(result);
        }
    }
    /**
     * Raises a local error as infoType 0 through ReceivedInfoReport, so the error-code subscriber
     * gets it in the same shape as device info; without a subscriber only the log line remains.
     */
    private void ReportError(int errorStatus, String logString) throws JSONException {
    ReceivedInfoReport(0,errorStatus);
    Log.e(TAG, logString);
    }
    /**
     * Decodes four bytes (an unsigned byte, then program, step and status as signed bytes), plus
     * an optional result. The values are sent to dataAvailableCallback with keepCallback true, or
     * dropped without a subscriber.
     */
    private void ReceivedStepStateUpdateMsg(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID) throws JSONException {
        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        int ft = hlmsg.get() & 0xff;
        int progNum = hlmsg.get();
        int stepID = hlmsg.get();
        // Signed bytes, so values 0x80 to 0xFF come out negative in the JSON.
        int stepStatus = hlmsg.get();

        double stepResult = 0;
        int stepResultUnits = 0;
        // A payload longer than 4 bytes carries a 9-byte result: an 8-byte double and an unsigned
        // units byte, 13 bytes in all; otherwise both are 0.
        if (payloadSize > 4) {
            stepResult = hlmsg.getDouble();
            stepResultUnits = hlmsg.get() & 0xff;
        }
        LOG.d(TAG, "ReceivedStepStateUpdateMsg()...ft=" + ft +  " payloadSize=" + payloadSize +
                " progNum=" + progNum + " stepID= " + stepID + " stepStatus=" + stepStatus +
                " stepResult=" + stepResult + " stepResultUnits=" + stepResultUnits);
        JSONObject StepStateUpdateMsg = new JSONObject();
        StepStateUpdateMsg.put("FT", ft);
        StepStateUpdateMsg.put("prognum", progNum);
        StepStateUpdateMsg.put("stepnum", stepID);
        StepStateUpdateMsg.put("stepStatus", stepStatus);
        StepStateUpdateMsg.put("stepresult", stepResult);
        StepStateUpdateMsg.put("resultunits", stepResultUnits);

        PluginResult result = new PluginResult(PluginResult.Status.OK, StepStateUpdateMsg);
        result.setKeepCallback(true);
        if (dataAvailableCallback != null) {
            dataAvailableCallback.sendPluginResult(result);
        }
    }

    /**
     * Decodes an unsigned byte, a signed program byte, a signed 2-byte name length and the name
     * bytes as ISO-8859-1. The program update goes to dataAvailableCallback, kept open. A length
     * of 0 gives an empty name.
     */
    private void ReceivedPgmNumUpdateMsg(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID) throws JSONException {
        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        int ft = hlmsg.get() & 0xff;
        int progNum = hlmsg.get();
        int progNameLen = hlmsg.getShort();
        // The slice starts right after the 4-byte header, and its arrayOffset points the String
        // constructor at the first name byte.
        ByteBuffer progSlice = hlmsg.slice();
        String progName = "";
        try {
            progName = new String(progSlice.array(), progSlice.arrayOffset(), progNameLen, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "ReceivedPgmNumUpdateMsg - Unhandled char set on progName String conversion", e);
            e.printStackTrace();
        }

        LOG.d(TAG, "ReceivedPgmNumUpdateMsg()...ft=" + ft +  " progNum=" + progNum + " progNameLen= " + progNameLen +
                " progName=" + progName);
        JSONObject PgmNumUpdateMsg = new JSONObject();
        PgmNumUpdateMsg.put("FT", ft);
        PgmNumUpdateMsg.put("prognum", progNum);
        PgmNumUpdateMsg.put("progNameLen", progNameLen);
        PgmNumUpdateMsg.put("progName", progName);

        PluginResult result = new PluginResult(PluginResult.Status.OK, PgmNumUpdateMsg);
        result.setKeepCallback(true);
        if (dataAvailableCallback != null) {
            dataAvailableCallback.sendPluginResult(result);
        }
    }

    /**
     * Decodes an unsigned byte, a signed 2-byte length and that many name bytes as ISO-8859-1; the
     * step name is only written to the log, and no callback receives it.
     */
    private void ReceivedStepNameUpdateMsg(ByteBuffer hlmsg, int payloadSize, int rcvdMsgID) throws JSONException {
        hlmsg.order(ByteOrder.LITTLE_ENDIAN);
        hlmsg.clear();
        int ft = hlmsg.get() & 0xff;
        int stepNameLen = hlmsg.getShort();
        ByteBuffer stepSlice = hlmsg.slice();
        String stepName = "";
        try {
            stepName = new String(stepSlice.array(), stepSlice.arrayOffset(), stepNameLen, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "ReceivedStepNameUpdateMsg - Unhandled char set on stepName String conversion", e);
            e.printStackTrace();
        }

        LOG.d(TAG, "ReceivedStepNameUpdateMsg()...ft=" + ft +  " stepNameLen= " + stepNameLen +
            " stepName=" + stepName);
    }

    /**
     * Returns the current ID and then advances the counter, so the first ID handed out is 512.
     * Every Send... method takes its ID here, so IDs are unique across request kinds until the
     * range wraps.
     */
    private int nextMsgID(){
        int next = _msgID;
        _msgID++;
        // Example: with _msgID at 1023, the call returns 1023, the counter becomes 1024, which is
        // above the maximum, and it is reset to 512.
        if (_msgID > MSG_ID_TABLET_ORG_MAX){
            _msgID = MSG_ID_TABLET_ORG_MIN;
        }
        return next;
    }
}
