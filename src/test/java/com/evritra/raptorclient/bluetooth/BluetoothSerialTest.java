/*
 * Exercises BluetoothSerial's Cordova actions end to end: each call goes through JsSide into the
 * plugin, over the shadowed RFCOMM socket to a TesterStandIn thread that keeps what was written,
 * and back as callback replies. Write actions are checked by changing the app's copy after the
 * write and reading back, so a pass shows the value came from the tester. Where an action replies
 * more than once, keeps its callback, or reports on another subscription, the tests use js.exec
 * and js.await directly. loadDefaults() comes first in every test that sends database sections.
 */
package com.evritra.raptorclient.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evritra.raptor.protobuf.Raptordatabase;
import com.evritra.raptorclient.AppTestBase;
import com.evritra.raptorclient.example.JsSide.Reply;
import com.evritra.raptorclient.tester.TesterStandIn;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** BluetoothSerial's actions, from the app's start through Cordova to the tester stand-in and back. */
public class BluetoothSerialTest extends AppTestBase {
    private static final String BT = "BluetoothSerial";
    private static final String DB = "RaptorProtobufPlugin";

    private void connect() throws Exception {
        // Only the first reply is taken; a later one on the same callback reports a lost link, as
        // lostLinkFailsTheConnectCallback shows.
        Reply connected = call(BT, "connect", TesterStandIn.ADDRESS);
        assertTrue(connected.ok);
    }

    @Test
    public void listGivesBondedThenRecentlyConnectedDevices() throws Exception {
        // install() bonded only the tester, so it is the first bonded device.
        JSONArray bonded = new JSONArray(call(BT, "list").payload);
        assertEquals(TesterStandIn.NAME, bonded.getJSONObject(0).getString("name"));
        connect();
        // With no bonded devices left the tester must still be listed, so list is expected to add
        // devices connected to before.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        JSONArray recent = new JSONArray(call(BT, "list").payload);
        assertEquals(1, recent.length());
        assertEquals(TesterStandIn.ADDRESS, recent.getJSONObject(0).getString("address"));
    }

    @Test
    public void discoverAnswersOnceWithTheDevicesFound() throws Exception {
        Reply found = call(BT, "discover");
        // keep false: discover delivers its list once and releases the callback.
        assertFalse(found.keep);
        JSONObject tester = new JSONArray(found.payload).getJSONObject(0);
        assertEquals(TesterStandIn.NAME, tester.getString("name"));
        assertEquals(TesterStandIn.ADDRESS, tester.getString("address"));
    }

    @Test
    public void connectIsConnectedAndDisconnect() throws Exception {
        assertFalse(call(BT, "isConnected").ok);
        connect();
        assertTrue(call(BT, "isConnected").ok);
        assertTrue(call(BT, "disconnect").ok);
        assertFalse(call(BT, "isConnected").ok);
    }

    @Test
    public void lostLinkFailsTheConnectCallback() throws Exception {
        AtomicReference<BluetoothSocket> socket = new AtomicReference<>();
        Consumer<BluetoothSocket> tester = TesterStandIn.link;
        // Wraps link so the test gets the socket while the tester still serves it.
        TesterStandIn.link = s -> {
            socket.set(s);
            tester.accept(s);
        };
        // exec rather than call, because the same callback id is awaited again for the loss.
        String connect = js.exec(BT, "connect", new JSONArray().put(TesterStandIn.ADDRESS).toString());
        assertTrue(js.await(connect, 1, 5000).get(0).ok);
        // Closing the feeder ends the app's input stream, as a dropped link would.
        shadowOf(socket.get()).getInputStreamFeeder().close();
        // await returns every reply so far once there are two; index 1 is the loss report.
        Reply lost = js.await(connect, 2, 5000).get(1);
        assertFalse(lost.ok);
        assertEquals("Device connection was lost", lost.payload);
        assertFalse(call(BT, "isConnected").ok);
    }

    @Test
    public void isEnabledFailsOnADisabledAdapter() throws Exception {
        assertTrue(call(BT, "isEnabled").ok);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Reply disabled = call(BT, "isEnabled");
        assertFalse(disabled.ok);
        assertEquals("Bluetooth is disabled.", disabled.payload);
    }

    @Test
    public void threeFailedConnectsInARowUnbondTheDevice() throws Exception {
        String address = "00:11:22:33:44:55";
        // ShadowTesterDevice refuses any address but the tester's, so every connect here fails at
        // socket creation.
        BluetoothDevice absent = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(absent).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(absent).setCreatedBond(true);
        for (int attempt = 1; attempt <= 3; attempt++) {
            List<Reply> replies = call(1, BT, "connect", address);
            assertFalse(replies.get(replies.size() - 1).ok);
            // The bond is expected to survive the first and second failure and be removed on the
            // third.
            assertEquals(attempt < 3 ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE, absent.getBondState());
        }
    }

    @Test
    public void heartbeatReplyCarriesCountModeAndReadyPrograms() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        // The tester sets bit n-1 of readyToRun for each program n it holds, so program 2 gives
        // 0x0002.
        assertTrue(call(BT, "SAVE_PROGRAM", 2).ok);
        // Until the link's reader is ready, a heartbeat is answered at once and not sent.
        Reply heartbeat = call(BT, "SendConnectionHB", "258");
        // Retries every 20 ms, up to 100 times, until the reply is JSON.
        for (int tries = 0; !heartbeat.payload.startsWith("{") && tries < 100; tries++) {
            Thread.sleep(20);
            heartbeat = call(BT, "SendConnectionHB", "258");
        }
        JSONObject reply = json(heartbeat);
        // The tester reads the count as a big-endian int and echoes it as a little-endian short;
        // 258 needs both bytes, so a count cut to one byte would show. opmode stays 0 as no run
        // mode was set.
        assertEquals(258, reply.getInt("hbcount"));
        assertEquals(0, reply.getInt("opmode"));
        assertEquals(0x0002, reply.getInt("RTRStatus"));
    }

    @Test
    public void factoryConfigWrittenIsReadBack() throws Exception {
        connect();
        call(DB, "SetSerialNumber", "123456-789R");
        call(DB, "SetModelNumber", "30 PSIG");
        call(DB, "SetOwnerNumber", "Plant 4");
        Reply written = call(BT, "SENDWR_FACTORY_CONFIG");
        assertTrue(written.ok);
        assertFalse(written.keep);
        // Changed after the write, so the serial read back can only come from the tester's stored
        // section.
        call(DB, "SetSerialNumber", "changed");
        JSONObject read = json(call(BT, "REQRD_FACTORY_CONFIG"));
        assertEquals("123456-789R", read.getString("serialnumber"));
        assertEquals("Plant 4", read.getString("ownername"));
    }

    @Test
    public void optionsWrittenAreReadBackAndUnwrittenOnesFail() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        Reply unwritten = call(BT, "REQRD_OPTIONS");
        assertFalse(unwritten.ok);
        // Before DOWNLOAD_OPTIONS the tester holds no options, so its read reply carries
        // STATUS_NOT_HELD and the action fails with that errorStatus.
        assertEquals(TesterStandIn.STATUS_NOT_HELD, json(unwritten).getInt("errorStatus"));
        call(DB, "SET_AUDITLOG_FILENAME", "Line2.log");
        assertTrue(call(BT, "DOWNLOAD_OPTIONS").ok);
        call(DB, "SET_AUDITLOG_FILENAME", "changed.log");
        Reply read = call(BT, "REQRD_OPTIONS");
        assertTrue(read.ok);
        assertEquals("Line2.log", json(read).getString("auditfilename"));
    }

    @Test
    public void databaseBatchWritesThenReadsEverySection() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        Reply written = call(BT, "DOWNLOAD_DATABASE");
        assertTrue(written.ok);
        assertFalse(written.keep);
        // One reply, with keep false, for the whole batch.
        assertEquals(10, json(written).getInt("progNum"));
        // Twelve replies on one callback: the first 11 keep it open and the last releases it.
        List<Reply> read = call(12, BT, "REQRD_DATABASES");
        for (int i = 0; i < 12; i++) {
            assertTrue(read.get(i).ok);
            assertEquals(i < 11, read.get(i).keep);
        }
        assertEquals(16, json(read.get(0)).getInt("FT"));
        assertEquals(18, json(read.get(1)).getInt("FT"));
    }

    @Test
    public void programWrittenIsReadBack() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        call(DB, "SET_PROGRAM_NAME", 3, "Valve body");
        Reply written = call(BT, "SAVE_PROGRAM", 3);
        assertTrue(written.ok);
        assertEquals(3, json(written).getInt("progNum"));
        // Changed after the write; GET_PROGRAM_SETUP below then shows the read replaced the app's
        // program 3 with the tester's copy.
        call(DB, "SET_PROGRAM_NAME", 3, "changed");
        Reply read = call(BT, "REQRD_PROGRAM", 3);
        assertTrue(read.ok);
        assertFalse(read.keep);
        JSONObject setup = json(call(DB, "GET_PROGRAM_SETUP", 3));
        assertEquals("Valve body", setup.getJSONObject("jsonprogram").getString("name"));
    }

    @Test
    public void sensorSaveAndCalibrationOp() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        // The tester answers a cal op with STATUS_NOT_HELD until it holds a sensor section, so
        // this save must come first.
        Reply saved = call(BT, "SAVE_SENSOR_CAL");
        assertTrue(saved.ok);
        assertEquals(0, json(saved).getInt("status"));
        Reply calibrated = call(BT, "SENSOR_CAL_OP", 1, 1, 30.0, 2900000);
        // The cal op's callback stays open; status 0 means the tester found the sensor section and
        // the point index in range.
        assertTrue(calibrated.keep);
        assertEquals(0, json(calibrated).getInt("status"));
    }

    @Test
    public void sectionsTooSmallToSendAreReportedAndLeftOutOfTheBatch() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        // Opened first so that the report from SAVE_PROGRAM lands on it.
        String errors = js.exec(BT, "SUBSCRIBE_ERRORCODE", "[]");
        Raptordatabase._RaptorProgram1.clear();
        // With the app's program 1 cleared, SAVE_PROGRAM is expected to report errorStatus 1401,
        // infoType 0, on the error subscription.
        js.exec(BT, "SAVE_PROGRAM", "[1]");
        JSONObject error = json(js.await(errors, 1, 5000).get(0));
        assertEquals(0, error.getInt("infoType"));
        assertEquals(1401, error.getInt("errorStatus"));
        Raptordatabase._RaptorOptions.clear();
        Raptordatabase._RaptorSensor.clear();
        // Options and sensor are cleared too, yet the batch still succeeds with progNum 10.
        Reply written = call(BT, "DOWNLOAD_DATABASE");
        assertTrue(written.ok);
        assertEquals(10, json(written).getInt("progNum"));
        // The four replies include the earlier 1401 at index 0, so the batch's reports start at
        // index 1.
        List<Reply> reported = js.await(errors, 4, 5000);
        assertEquals(1411, json(reported.get(1)).getInt("errorStatus"));
        assertEquals(1412, json(reported.get(2)).getInt("errorStatus"));
    }

    @Test
    public void runModeSendsTheProgramStepsSamplesAndInfoToSubscribers() throws Exception {
        loadDefaults(1, "000001-001R");
        connect();
        // The options name program 2 as current and both are sent, so the tester's run finds that
        // program.
        call(DB, "SET_CURRENT_PROG_NUMBER", 2);
        call(DB, "SET_PROGRAM_NAME", 2, "Seal Test");
        call(BT, "DOWNLOAD_OPTIONS");
        call(BT, "SAVE_PROGRAM", 2);
        // Both subscriptions open before run mode, so none of the run's frames are missed.
        String data = js.exec(BT, "subscribe", "[]");
        String errors = js.exec(BT, "SUBSCRIBE_ERRORCODE", "[]");
        // The tester replies status 0, then sends the program's number and name, three frames per
        // step, and a closing info frame.
        Reply mode = call(BT, "CHANGE_RUN_OPMODE", TesterStandIn.OP_MODE_RUN);
        assertEquals(0, json(mode).getInt("status"));
        // The run's closing info frame arrives on the error subscription, not on data.
        JSONObject info = json(js.await(errors, 1, 5000).get(0));
        assertEquals(132, info.getInt("FT"));
        List<Reply> messages = js.await(data, 21, 5000);
        JSONObject program = json(messages.get(0));
        assertEquals(2, program.getInt("prognum"));
        assertEquals("Seal Test", program.getString("progName"));
        assertEquals(1, json(messages.get(1)).getInt("stepnum"));
        assertEquals(10, json(messages.get(2)).getInt("totalsteps"));
    }

    @Test
    public void setClockIsAccepted() throws Exception {
        connect();
        Reply clock = call(BT, "SET_HW_CLOCK");
        assertTrue(clock.ok);
        // The tester returns 0 only if the date text parses as MM/dd/yyyy,HH:mm:ss,Z, so status 0
        // shows the app sends that form.
        assertEquals(0, json(clock).getInt("status"));
    }

    @Test
    public void licenceWriteIsRefusedAndInfoReadsUnlicensed() throws Exception {
        connect();
        Reply write = call(BT, "UPDATE_LICENSE", "ABCD-EFGH");
        assertFalse(write.ok);
        // The tester refuses every licence write, whatever the key.
        assertEquals(TesterStandIn.STATUS_REFUSED, json(write).getInt("status"));
        assertFalse(call(BT, "UPDATE_LICENSE_FROM_USB_DRIVE").ok);
        Reply info = call(BT, "REQ_TESTER_LICENSE");
        assertTrue(info.ok);
        assertEquals(TesterStandIn.LICENSE_STATUS_UNLICENSED, json(info).getInt("status"));
    }

    @Test
    public void configModeOperationsAreAnsweredOnTheirOwnCallbacks() throws Exception {
        connect();
        String[] actions = {"EXPORT_RESULT_LOG", "UPDATE_FIRMWARE", "CLEAR_RESULT_LOG", "CLEAR_CYCLE_COUNT"};
        String[] callbacks = new String[4];
        for (int i = 0; i < 4; i++) {
            // All four are sent before any reply is awaited, so each reply must reach its own
            // callback.
            callbacks[i] = js.exec(BT, actions[i], "[]");
        }
        for (int i = 0; i < 4; i++) {
            JSONObject reply = json(js.await(callbacks[i], 1, 5000).get(0));
            // The tester echoes command and option; cmd is expected to run 1 to 4 in the order of
            // actions, each with option 1.
            assertEquals(actions[i], i + 1, reply.getInt("cmd"));
            assertEquals(1, reply.getInt("option"));
        }
    }

    @Test
    public void passwordWrittenIsReadBack() throws Exception {
        connect();
        // The tester keeps each byte as it came, so reading back the non-ASCII letter unchanged
        // shows the app's encoding and decoding agree.
        assertTrue(call(BT, "CHANGE_TESTER_PASSWORD", "Wä12").ok);
        JSONObject read = json(call(BT, "REQ_TESTER_PASSWORD"));
        assertEquals("Wä12", read.getString("password"));
    }

    @Test
    public void runScriptIsAnswered() throws Exception {
        connect();
        Reply script = call(BT, "RUN_SCRIPT", 3);
        assertTrue(script.ok);
        // The tester answers 0 when the script number it reads is above zero.
        assertEquals(0, json(script).getInt("status"));
    }

    @Test
    public void clearAnswersAndRtrStatusKeepsItsCallbackWhereAnUnknownActionFails() throws Exception {
        assertTrue(call(BT, "clear").ok);
        String status = js.exec(BT, "REQ_RTR_STATUS", "[]");
        // By the time NO_SUCH_ACTION has failed, REQ_RTR_STATUS is expected to have no reply, its
        // callback still kept.
        assertFalse(call(BT, "NO_SUCH_ACTION").ok);
        assertTrue(js.repliesTo(status).isEmpty());
    }
}
