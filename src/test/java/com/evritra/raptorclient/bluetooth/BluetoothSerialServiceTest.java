/*
 * Tests BluetoothSerialService's frame reading on its own, without the app. A Handler on the main
 * looper copies every message the service posts into posted, and the test writes raw bytes into
 * the socket's input, so it can split, join and corrupt frames at will. connect() captures the
 * socket, waits for READY_TO_RECEIVE and clears posted, so each test sees only its own messages.
 * awaitMessage() drives the main looper, since the service posts from its reader thread.
 */
package com.evritra.raptorclient.bluetooth;

import static com.evritra.raptorclient.bluetooth.BluetoothSerialService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evritra.raptorclient.tester.ShadowTesterAdapter;
import com.evritra.raptorclient.tester.ShadowTesterDevice;
import com.evritra.raptorclient.tester.ShadowTesterSocket;
import com.evritra.raptorclient.tester.TesterStandIn;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The framing rules of the wire format, fed to the service through a Robolectric Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTesterDevice.class, ShadowTesterAdapter.class, ShadowTesterSocket.class})
public class BluetoothSerialServiceTest {
    private final List<Message> posted = new ArrayList<>();
    private OutputStream toService;

    @Before
    public void connect() throws Exception {
        TesterStandIn.install();
        AtomicReference<BluetoothSocket> socket = new AtomicReference<>();
        // Replaces the tester with a plain capture, so nothing answers on this socket and the test
        // writes the tester's side itself.
        TesterStandIn.link = socket::set;
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles msg once handleMessage returns.
                posted.add(Message.obtain(msg));
            }
        };
        BluetoothSerialService service = new BluetoothSerialService(RuntimeEnvironment.getApplication(), handler);
        // ShadowTesterDevice creates the socket for this address and hands it to link, which fills
        // socket.
        service.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TesterStandIn.ADDRESS), true);
        awaitMessage(BluetoothSerial.READY_TO_RECEIVE);
        // The feeder is what the service reads from, so bytes written to it arrive as if sent by
        // the tester.
        toService = shadowOf(socket.get()).getInputStreamFeeder();
        // Drops READY_TO_RECEIVE and anything else posted while connecting.
        posted.clear();
    }

    private Message awaitMessage(int what) throws InterruptedException {
        // Up to 500 rounds of idling the looper and sleeping 10 ms, about five seconds, before
        // failing with the messages seen so far.
        for (int i = 0; i < 500; i++) {
            // idle() delivers the messages the reader thread has queued so far.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message msg : posted) {
                if (msg.what == what) {
                    return msg;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no message " + what + " in " + posted);
    }

    private static byte[] payloadOf(Message msg) {
        // The assertions expect the whole backing array to hold the frame type byte followed by
        // the payload.
        return ((ByteBuffer) msg.obj).array();
    }

    @Test
    public void frameSplitAcrossReadsIsPostedWhole() throws Exception {
        // A 2-byte payload: arg1 is expected to be 3, the payload plus its type byte, and arg2 the
        // message id 600.
        byte[] frame = frame(FT_WR_PASSWORD | FT_REPLY, 600, new byte[] {0, 0});
        toService.write(Arrays.copyOfRange(frame, 0, 4));
        toService.flush();
        // The pause lets the reader take the first four bytes alone, before the rest of the header
        // arrives.
        Thread.sleep(50);
        toService.write(Arrays.copyOfRange(frame, 4, frame.length));
        toService.flush();
        Message msg = awaitMessage(BluetoothSerial.MESSAGE_FT_WR_PASSWORD_REPLY);
        assertEquals(3, msg.arg1);
        assertEquals(600, msg.arg2);
        assertArrayEquals(new byte[] {(byte) (FT_WR_PASSWORD | FT_REPLY), 0, 0}, payloadOf(msg));
    }

    @Test
    public void twoFramesInOneReadArePostedInOrder() throws Exception {
        byte[] first = frame(FT_WR_RUNSCRIPT | FT_REPLY, 1, new byte[] {5, 0});
        // 11 zero bytes of payload give arg1 12, as checked below.
        byte[] second = frame(FT_INFO, 2, new byte[11]);
        // Both frames go out in one write, so one read holds both.
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        toService.write(both);
        toService.flush();
        awaitMessage(BluetoothSerial.MESSAGE_FT_INFO);
        // The reply sent first is posted first: frames from one read keep their order.
        assertEquals(BluetoothSerial.MESSAGE_WR_RUNSCRIPT_REPLY, posted.get(0).what);
        assertEquals(1, posted.get(0).arg2);
        assertEquals(BluetoothSerial.MESSAGE_FT_INFO, posted.get(1).what);
        assertEquals(12, posted.get(1).arg1);
    }

    @Test
    public void droppedFramesAreReportedAndTheNextStillArrives() throws Exception {
        byte[] corrupt = frame(FT_RD_PASSWORD | FT_REPLY, 3, new byte[] {0, 0, 0, 0, 0});
        // The last byte is the check byte, as TesterStandIn.readFrame reads it, so incrementing it
        // makes the sum mismatch.
        corrupt[corrupt.length - 1]++;
        toService.write(corrupt);
        // 0x7F is sent as a frame type the service is expected to report as unknown.
        toService.write(frame(0x7F, 4, new byte[0]));
        toService.write(frame(FT_CONNECTED_HB | FT_REPLY, 5, new byte[] {7, 0, 0, 0, 0}));
        toService.flush();
        awaitMessage(BluetoothSerial.MESSAGE_CONNECT_HB_REPLY);
        // Exactly three: the bad check report, the unknown frame report, and the heartbeat reply
        // with id 5, so the reader carries on after each bad frame.
        assertEquals(3, posted.size());
        assertEquals(BluetoothSerial.INFO_REPORT, posted.get(0).what);
        assertEquals(INFO_TYPE_LINK, posted.get(0).arg1);
        assertEquals(LINK_BAD_CHECK, posted.get(0).arg2);
        assertEquals(LINK_UNKNOWN_FRAME, posted.get(1).arg2);
        assertEquals(5, posted.get(2).arg2);
    }
}
