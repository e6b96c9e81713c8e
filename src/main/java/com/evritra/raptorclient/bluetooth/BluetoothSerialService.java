/*
 * Keeps a single Bluetooth serial link to the tester and turns bytes into frames in both
 * directions. connect starts a ConnectThread, which opens the socket and hands it to connected;
 * connected then starts a ConnectedThread that reads into a buffer, and deframe posts each whole
 * frame to the Handler as the matching BluetoothSerial message. The Send methods build a body and
 * pass it through send and frame to whichever ConnectedThread is current. The thread fields and
 * state are guarded by this object's monitor, and every state change is posted as
 * MESSAGE_STATE_CHANGE. Discovery results arrive on a registered BroadcastReceiver and are posted
 * as a map from name to address.
 */
package com.evritra.raptorclient.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/**
 * The Bluetooth link to the tester: an RFCOMM socket to the Serial Port Profile, the threads that
 * connect and read it, discovery and bonds. Everything comes back to BluetoothSerial as messages on
 * its Handler.
 *
 * Wire format, both ways, little-endian:
 *   SYNC (0xA5) | length (u16) | msgID (u16) | payload (length bytes) | check (u8)
 * The payload starts with its frame type. check is the low byte of the sum of the length, msgID
 * and payload bytes. Commands from the tablet have frame types FT_CONNECTED_HB (0x01) and
 * FT_RD_FACT_CONFIG (0x07) to FT_WR_RUNSCRIPT (0x17); the tester answers each with its type plus
 * FT_REPLY (0x80), and sends its own messages as FT_SAMPLE, FT_STEP_STATE, FT_INFO (132),
 * FT_PGM_NUM and FT_STEP_NAME (0x82 to 0x86). Message IDs are 512 to 1023 from the tablet and 0 to
 * 511 from the tester; a reply carries the ID of its command.
 * Command bodies, after the frame type:
 *   FT_CONNECTED_HB                                  the heartbeat count, 4 bytes big-endian
 *   FT_WR_FACT_CONFIG, FT_WR_OPTIONS, FT_WR_SENSOR   the serialized database
 *   FT_RD_PROGRAM                                    progNum (u8)
 *   FT_WR_PROGRAM                                    progNum (u8), the serialized program
 *   FT_SENSOR_CAL_OP                                 calOp (u8), calPoint (u8), pressure (double), ADC count (i32)
 *   FT_RUN_MODE_OP                                   mode (u8)
 *   FT_SET_DATE_TIME                                 usesDST (u8), UTC milliseconds (i64), the date string
 *   FT_WR_LICENSE                                    option (u8), the licence string
 *   FT_CONFIG_MODE_OP                                command (u8), option (u8)
 *   FT_WR_PASSWORD                                   the password string
 *   FT_WR_RUNSCRIPT                                  script number (u8)
 *   the reads of factory config, options, sensor, licence info and password carry none.
 * Strings are ISO-8859-1. Reply payloads are the layouts BluetoothSerial's Received... methods
 * read. A frame with a bad length or check, or of an unknown type, is dropped and reported as
 * INFO_REPORT with arg1 INFO_TYPE_LINK and arg2 one of the LINK_ codes.
 */
public class BluetoothSerialService {
    private static final String TAG = "BluetoothSerialService";
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Posted as arg1 of MESSAGE_STATE_CHANGE. STATE_DISCONNECTED is set only when an open link's
     * read ends without cancel; a failed connect returns to STATE_NONE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;
    public static final int STATE_DISCONNECTED = 4;

    public static final int SYNC = 0xA5;
    /**
     * Covers SYNC, the u16 length and the u16 msgID; the trailing check byte is counted
     * separately, so a frame is HEADER_SIZE + length + 1 bytes long.
     */
    public static final int HEADER_SIZE = 5;
    /**
     * The largest length deframe accepts; a larger length, or zero, is treated as a bad header.
     */
    public static final int MAX_PAYLOAD = 4096;

    public static final int FT_REPLY = 0x80;
    public static final int FT_CONNECTED_HB = 0x01;
    public static final int FT_SAMPLE = 0x82;
    public static final int FT_STEP_STATE = 0x83;
    public static final int FT_INFO = 0x84;
    public static final int FT_PGM_NUM = 0x85;
    public static final int FT_STEP_NAME = 0x86;
    public static final int FT_RD_FACT_CONFIG = 0x07;
    public static final int FT_WR_FACT_CONFIG = 0x08;
    public static final int FT_RD_OPTIONS = 0x09;
    public static final int FT_WR_OPTIONS = 0x0A;
    public static final int FT_RD_SENSOR = 0x0B;
    public static final int FT_WR_SENSOR = 0x0C;
    public static final int FT_RD_PROGRAM = 0x0D;
    public static final int FT_WR_PROGRAM = 0x0E;
    public static final int FT_RD_LICENSE_INFO = 0x0F;
    public static final int FT_SENSOR_CAL_OP = 0x10;
    public static final int FT_RUN_MODE_OP = 0x11;
    public static final int FT_SET_DATE_TIME = 0x12;
    public static final int FT_WR_LICENSE = 0x13;
    public static final int FT_CONFIG_MODE_OP = 0x14;
    public static final int FT_WR_PASSWORD = 0x15;
    public static final int FT_RD_PASSWORD = 0x16;
    public static final int FT_WR_RUNSCRIPT = 0x17;

    /** BluetoothSerial's handler message for each frame type from 0x81 on. */
    private static final int[] HANDLER_MESSAGE = {
            BluetoothSerial.MESSAGE_CONNECT_HB_REPLY, BluetoothSerial.MESSAGE_SAMPLE,
            BluetoothSerial.MESSAGE_STEP_STATE_UPDATE, BluetoothSerial.MESSAGE_FT_INFO,
            BluetoothSerial.MESSAGE_PGM_NUM_UPDATE, BluetoothSerial.MESSAGE_STEP_NAME_UPDATE,
            BluetoothSerial.MESSAGE_RD_FACTORY_CONFIG_REPLY, BluetoothSerial.MESSAGE_WR_FACTORY_CONFIG_REPLY,
            BluetoothSerial.MESSAGE_RD_OPTIONS_REPLY, BluetoothSerial.MESSAGE_WR_OPTIONS_REPLY,
            BluetoothSerial.MESSAGE_RD_SENSOR_REPLY, BluetoothSerial.MESSAGE_WR_SENSOR_REPLY,
            BluetoothSerial.MESSAGE_RD_PROGRAM_REPLY, BluetoothSerial.MESSAGE_WR_PROGRAM_REPLY,
            BluetoothSerial.MESSAGE_RD_LICENSE_INFO_REPLY, BluetoothSerial.MESSAGE_SENSOR_CAL_OP_REPLY,
            BluetoothSerial.MESSAGE_REQ_RUN_OP_MODE_REPLY, BluetoothSerial.MESSAGE_FT_SET_DATE_TIME_REPLY,
            BluetoothSerial.MESSAGE_FT_WR_LICENSE_REPLY, BluetoothSerial.MESSAGE_FT_REQ_CONFIG_MODE_OP_REPLY,
            BluetoothSerial.MESSAGE_FT_WR_PASSWORD_REPLY, BluetoothSerial.MESSAGE_FT_RD_PASSWORD_REPLY,
            BluetoothSerial.MESSAGE_WR_RUNSCRIPT_REPLY };

    public static final int INFO_TYPE_LINK = 1;
    public static final int LINK_BAD_LENGTH = 1;
    public static final int LINK_BAD_CHECK = 2;
    public static final int LINK_UNKNOWN_FRAME = 3;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    /**
     * At most one of each exists. They are replaced or set to null only under the monitor, and
     * connected compares against connectThread to spot an attempt that has been replaced.
     */
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * Read and written only in synchronized methods, so getState sees the latest value from any
     * thread.
     */
    private int state;

    /**
     * Filled by ACTION_FOUND broadcasts and keyed by device name, so two devices with the same
     * name keep only the later address; StartDiscovery empties it.
     */
    private final HashMap<String, String> discoveredDevices = new HashMap<String, String>();
    /**
     * Keeps registerReceiver and unregisterReceiver paired, so repeated RegisterDiscovery or
     * UnRegisterDiscovery calls do nothing.
     */
    private boolean discoveryRegistered = false;
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                discoveredDevices.put(device.getName(), device.getAddress());
            } else {
                // The filter adds only ACTION_DISCOVERY_FINISHED besides ACTION_FOUND, so any
                // other intent means the scan has ended. A copy is posted so that a later
                // StartDiscovery clearing the map doesn't change what the handler received.
                handler.obtainMessage(BluetoothSerial.MESSAGE_DISCOVERY_COMPLETE,
                        new HashMap<String, String>(discoveredDevices)).sendToTarget();
            }
        }
    };

    public BluetoothSerialService(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        // The default adapter is taken once; discovery, the bonded-device list and ConnectThread
        // all use it.
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        this.state = STATE_NONE;
    }

    private synchronized void setState(int state) {
        this.state = state;
        // Each change is posted with the new state in arg1 and -1 in arg2.
        handler.obtainMessage(BluetoothSerial.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /** Readies the service with no link. */
    public synchronized void start() {
        cancelThreads();
        setState(STATE_NONE);
    }

    /** Closes any link and ends its threads. */
    public synchronized void stop() {
        // cancel sets each thread's canceled flag before closing its socket, so the read or
        // connect that then fails ends quietly, with no toast and no extra state change. start
        // takes the same two steps.
        cancelThreads();
        setState(STATE_NONE);
    }

    private void cancelThreads() {
        // Called only from synchronized methods, and leaves both fields null. A ConnectThread that
        // is still finishing its connect is then refused in connected, because it is no longer
        // connectThread.
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /** Opens an RFCOMM socket to the device's Serial Port Profile on a background thread. */
    public synchronized void connect(BluetoothDevice device, boolean secure) {
        // Any earlier attempt or link is closed first, so a new connect replaces it rather than
        // running beside it.
        cancelThreads();
        connectThread = new ConnectThread(device, secure);
        connectThread.start();
        // STATE_CONNECTING is posted after the thread starts. The thread reports back through
        // connected or toast, which need the same monitor, so their states are always posted after
        // this one.
        setState(STATE_CONNECTING);
    }

    /**
     * Runs on the ConnectThread. If stop, start or a newer connect has replaced that thread in the
     * meantime, the socket it opened is closed and nothing is posted. Otherwise the socket's
     * streams are taken; an IOException here goes back to ConnectThread.run, which reports a
     * failed connect. Then CONNECT_SUCCESSFUL, MESSAGE_DEVICE_NAME and STATE_CONNECTED are posted,
     * in that order, before reading starts, so the handler receives READY_TO_RECEIVE after them.
     */
    private synchronized void connected(ConnectThread from, BluetoothSocket socket, BluetoothDevice device) throws IOException {
        if (from != connectThread) {
            socket.close();
            return;
        }
        connectThread = null;
        connectedThread = new ConnectedThread(socket);
        handler.obtainMessage(BluetoothSerial.CONNECT_SUCCESSFUL, device).sendToTarget();
        Message msg = handler.obtainMessage(BluetoothSerial.MESSAGE_DEVICE_NAME);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothSerial.DEVICE_NAME, device.getName());
        msg.setData(bundle);
        handler.sendMessage(msg);
        setState(STATE_CONNECTED);
        connectedThread.start();
    }

    /** A toast with an address is a failed connect; without one, a lost link. */
    private synchronized void toast(String text, String address, int newState) {
        Message msg = handler.obtainMessage(BluetoothSerial.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(BluetoothSerial.TOAST, text);
        if (address != null) {
            bundle.putString(BluetoothSerial.TOAST_ADR, address);
        }
        msg.setData(bundle);
        handler.sendMessage(msg);
        // The state is set after the toast is queued, so the handler gets MESSAGE_TOAST before
        // MESSAGE_STATE_CHANGE.
        setState(newState);
    }

    public void UnBondRaptor(BluetoothDevice device) {
        // removeBond is looked up and called through reflection. Any failure, including one thrown
        // inside the call itself, is only logged, and nothing is posted to the handler.
        try {
            device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "removeBond failed", e);
        }
    }

    public synchronized void RegisterDiscovery() {
        if (!discoveryRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(discoveryReceiver, filter);
            discoveryRegistered = true;
        }
    }

    public void StartDiscovery() {
        // Results of the previous scan are cleared first, so the posted map holds only devices
        // found in this scan. Nothing is posted unless RegisterDiscovery has been called.
        discoveredDevices.clear();
        adapter.startDiscovery();
    }

    public void CancelDiscovery() {
        adapter.cancelDiscovery();
    }

    public synchronized void UnRegisterDiscovery() {
        if (discoveryRegistered) {
            context.unregisterReceiver(discoveryReceiver);
            discoveryRegistered = false;
        }
    }

    /** The adapter's bonded devices, name to address. */
    public HashMap<String, String> GetListOfBondedDevices() {
        // Keyed by name as well, so bonded devices that share a name collapse into one entry.
        HashMap<String, String> devices = new HashMap<String, String>();
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            devices.put(device.getName(), device.getAddress());
        }
        return devices;
    }

    public void SendConnectedCmd(byte[] hbCount, int msgID) {
        // hbCount is sent unchanged as the body, so the caller decides its byte order.
        send(FT_CONNECTED_HB, msgID, hbCount);
    }

    public void SendRdFactConfigDb(int msgID) {
        send(FT_RD_FACT_CONFIG, msgID);
    }

    public void SendWrFactConfigDb(byte[] db, int msgID) {
        send(FT_WR_FACT_CONFIG, msgID, db);
    }

    public void SendRdOptionsDb(int msgID) {
        send(FT_RD_OPTIONS, msgID);
    }

    public void SendWrOptionsDb(byte[] db, int msgID) {
        send(FT_WR_OPTIONS, msgID, db);
    }

    public void SendRdSensorDb(int msgID) {
        send(FT_RD_SENSOR, msgID);
    }

    public void SendWrSensorDb(byte[] db, int msgID) {
        send(FT_WR_SENSOR, msgID, db);
    }

    public void SendRdProgramDb(int progNum, int msgID) {
        // progNum is cut to its low byte, so only 0 to 255 reach the tester unchanged; 256 would
        // be sent as 0.
        send(FT_RD_PROGRAM, msgID, (byte) progNum);
    }

    public void SendWrProgramDb(byte[] db, int progNum, int msgID) {
        // The body is progNum followed by the database bytes; db must not be null, because its
        // length sizes the buffer.
        send(FT_WR_PROGRAM, msgID, body(1 + db.length).put((byte) progNum).put(db).array());
    }

    public void SendRdLicenseInfoDb(int msgID) {
        send(FT_RD_LICENSE_INFO, msgID);
    }

    public void SendSensorCalOp(int calOp, int calPoint, double calPressure, int calAdcCount, int msgID) {
        // 14 bytes: calOp and calPoint take one byte each, the double takes 8 and the ADC count 4,
        // all little-endian from body().
        send(FT_SENSOR_CAL_OP, msgID, body(14).put((byte) calOp).put((byte) calPoint)
                .putDouble(calPressure).putInt(calAdcCount).array());
    }

    public void SendRunModeOp(int modeOp, int msgID) {
        send(FT_RUN_MODE_OP, msgID, (byte) modeOp);
    }

    public void SendSetDateTime(boolean usesDST, long tMsUTC, String tNowString, int msgID) {
        // Characters outside ISO-8859-1 become the charset's replacement byte. The 9 in the size
        // is the DST flag plus the 8-byte time.
        byte[] text = tNowString.getBytes(StandardCharsets.ISO_8859_1);
        send(FT_SET_DATE_TIME, msgID, body(9 + text.length).put((byte) (usesDST ? 1 : 0))
                .putLong(tMsUTC).put(text).array());
    }

    public void SendWrLicense(String license, int option, int msgID) {
        byte[] text = license.getBytes(StandardCharsets.ISO_8859_1);
        send(FT_WR_LICENSE, msgID, body(1 + text.length).put((byte) option).put(text).array());
    }

    public void SendConfigModeOp(int command, int option, int msgID) {
        // Both values are cut to their low bytes.
        send(FT_CONFIG_MODE_OP, msgID, (byte) command, (byte) option);
    }

    public void SendWrPassword(String password, int msgID) {
        send(FT_WR_PASSWORD, msgID, password.getBytes(StandardCharsets.ISO_8859_1));
    }

    public void SendRdPassword(int msgID) {
        send(FT_RD_PASSWORD, msgID);
    }

    public void SendWrRunScript(int snum, int msgID) {
        send(FT_WR_RUNSCRIPT, msgID, (byte) snum);
    }

    private static ByteBuffer body(int size) {
        // A fixed-size little-endian buffer. Callers use its whole array, so each size given must
        // equal the bytes they put.
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private void send(int ft, int msgID, byte... body) {
        ConnectedThread link;
        // The current ConnectedThread is read under the monitor, but the write happens outside it,
        // so a slow socket write doesn't hold up state changes.
        synchronized (this) {
            link = connectedThread;
        }
        if (link == null) {
            // With no link, the frame is logged and dropped, and the caller gets no error.
            Log.e(TAG, "not connected, frame type " + ft + " dropped");
            return;
        }
        link.write(frame(ft, msgID, body));
    }

    /** One frame of the wire format, the frame type first in its payload. */
    public static byte[] frame(int ft, int msgID, byte[] body) {
        // Example: ft 0x11, msgID 512 and body {2} give length 2 and the bytes A5 02 00 00 02 11
        // 02 17, where the check 0x17 is 02+00+00+02+11+02. length and msgID are cut to 16 bits.
        int length = 1 + body.length;
        ByteBuffer frame = body(HEADER_SIZE + length + 1).put((byte) SYNC).putShort((short) length)
                .putShort((short) msgID).put((byte) ft).put(body);
        byte[] bytes = frame.array();
        // The check covers every byte between SYNC and the check byte itself.
        bytes[bytes.length - 1] = (byte) check(bytes, 1, bytes.length - 1);
        return bytes;
    }

    /** The low byte of the sum of bytes[from] to bytes[to - 1]. */
    public static int check(byte[] bytes, int from, int to) {
        int sum = 0;
        for (int i = from; i < to; i++) {
            // Bytes are added unsigned, so 0xFF counts as 255 rather than -1; an empty range gives
            // 0.
            sum += bytes[i] & 0xff;
        }
        return sum & 0xff;
    }

    private void report(int linkStatus) {
        handler.obtainMessage(BluetoothSerial.INFO_REPORT, INFO_TYPE_LINK, linkStatus).sendToTarget();
    }

    /**
     * Posts every whole frame in buf[0..count) and returns how many bytes are left over, moved to
     * the start of buf.
     */
    private int deframe(byte[] buf, int count) {
        // start is where the next frame is looked for; everything before it has already been
        // consumed or skipped.
        int start = 0;
        while (true) {
            // Bytes before a SYNC are skipped; for 00 A5 ..., the frame starts at index 1.
            while (start < count && (buf[start] & 0xff) != SYNC) {
                start++;
            }
            // Fewer than five bytes left means the header is incomplete, so the tail from SYNC is
            // kept for the next read.
            if (count - start < HEADER_SIZE) {
                break;
            }
            // The length is little-endian: bytes 02 00 mean 2, and 00 01 mean 256.
            int length = (buf[start + 1] & 0xff) | (buf[start + 2] & 0xff) << 8;
            // A zero or oversized length can't start a frame here, so only this SYNC byte is
            // skipped, and the search resumes at the next byte, which may hold a real frame start.
            if (length == 0 || length > MAX_PAYLOAD) {
                report(LINK_BAD_LENGTH);
                start++;
                continue;
            }
            int end = start + HEADER_SIZE + length + 1;
            // The whole frame hasn't arrived yet, so it is kept from its SYNC onward until more
            // bytes come.
            if (end > count) {
                break;
            }
            int msgID = (buf[start + 3] & 0xff) | (buf[start + 4] & 0xff) << 8;
            // The frame type minus 0x81 indexes HANDLER_MESSAGE: 0x81 (heartbeat reply) gives 0,
            // 0x86 gives 5 and 0x91 (run mode reply) gives 16. A type below 0x81, such as a tablet
            // command, gives a negative index.
            int index = (buf[start + HEADER_SIZE] & 0xff) - (FT_REPLY | FT_CONNECTED_HB);
            // A bad check or an unknown type drops the frame but still moves start past it, unlike
            // a bad length, because the length has already been accepted for finding the frame's
            // end.
            if (check(buf, start + 1, end - 1) != (buf[end - 1] & 0xff)) {
                report(LINK_BAD_CHECK);
            } else if (index < 0 || index >= HANDLER_MESSAGE.length) {
                report(LINK_UNKNOWN_FRAME);
            } else {
                // The payload, frame type first and without the check byte, is copied out so buf
                // can be reused. The handler gets the length in arg1 and the msgID in arg2.
                ByteBuffer payload = ByteBuffer.wrap(Arrays.copyOfRange(buf, start + HEADER_SIZE, end - 1));
                handler.obtainMessage(HANDLER_MESSAGE[index], length, msgID, payload).sendToTarget();
            }
            start = end;
        }
        // The unused tail moves to the front of buf so the next read appends after it; when start
        // has reached count, nothing is kept.
        System.arraycopy(buf, start, buf, 0, count - start);
        return count - start;
    }

    /**
     * Opens the socket away from the caller's thread. cancel may be called from another thread
     * while connect is blocked, and it closes the socket so connect throws.
     */
    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private final boolean secure;
        private BluetoothSocket socket;
        /**
         * volatile because cancel sets it on another thread while run reads it here.
         */
        private volatile boolean canceled = false;

        ConnectThread(BluetoothDevice device, boolean secure) {
            this.device = device;
            this.secure = secure;
        }

        @Override
        public void run() {
            // An ongoing scan slows down a connection attempt, so discovery is cancelled first.
            adapter.cancelDiscovery();
            try {
                socket = secure ? device.createRfcommSocketToServiceRecord(UUID_SPP)
                        : device.createInsecureRfcommSocketToServiceRecord(UUID_SPP);
                socket.connect();
                connected(this, socket, device);
            } catch (IOException e) {
                Log.e(TAG, "connect to " + device.getAddress() + " failed", e);
                // If cancel caused the failure, no toast or state change is posted, since stop or
                // a newer connect has already set the state.
                if (!canceled) {
                    // Closes the socket of the failed attempt.
                    cancel();
                    toast("Unable to connect to device", device.getAddress(), STATE_NONE);
                }
            }
        }

        void cancel() {
            canceled = true;
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close of connect socket failed", e);
            }
        }
    }

    /**
     * Owns the connected socket: run reads until the stream ends or fails, and write sends frames
     * from whichever thread calls send.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream in;
        private final OutputStream out;
        private volatile boolean canceled = false;

        /**
         * The streams are taken before the thread starts, so a failure here shows up in connected,
         * and from there in ConnectThread.run.
         */
        ConnectedThread(BluetoothSocket socket) throws IOException {
            this.socket = socket;
            this.in = socket.getInputStream();
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            handler.obtainMessage(BluetoothSerial.READY_TO_RECEIVE).sendToTarget();
            // Twice the largest frame: after deframe at most one partial frame remains, so there
            // is always room to read more.
            byte[] buf = new byte[2 * (HEADER_SIZE + MAX_PAYLOAD + 1)];
            int count = 0;
            while (true) {
                int n;
                try {
                    // Appends after the bytes left over from the last deframe.
                    n = in.read(buf, count, buf.length - count);
                } catch (IOException e) {
                    // A read error is treated like the end of the stream.
                    n = -1;
                }
                if (n < 0) {
                    // Only an unexpected end is reported; after cancel the thread ends silently.
                    if (!canceled) {
                        toast("Device connection was lost", null, STATE_DISCONNECTED);
                    }
                    return;
                }
                // count becomes the leftover length for the next read.
                count = deframe(buf, count + n);
            }
        }

        void write(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                // Write errors are only logged; a lost link is reported by the reading side.
                Log.e(TAG, "write failed", e);
            }
        }

        void cancel() {
            canceled = true;
            try {
                // Closing the socket unblocks the pending read, which then ends with canceled
                // already set.
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connected socket failed", e);
            }
        }
    }
}
