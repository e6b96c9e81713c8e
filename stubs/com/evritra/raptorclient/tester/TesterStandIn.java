package com.evritra.raptorclient.tester;

import static com.evritra.raptorclient.bluetooth.BluetoothSerialService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.evritra.raptor.protobuf.Raptor;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the tester, the leak/pressure tester on Bluetooth SPP that these machines lack. It
 * is not the device's firmware: it keeps what the app writes and answers each command from that,
 * so that the app's own code runs end to end under Robolectric.
 *
 * install() enables Robolectric's Bluetooth adapter, the tablet's own, gives it an address and a
 * name as a tablet's adapter has, and puts the tester among its bonded devices. With
 * ShadowTesterDevice, ShadowTesterAdapter and ShadowTesterSocket in @Config(shadows), a connect to
 * ADDRESS hands a fresh socket to the tester (any other address fails) and discovery finds it. The
 * tester speaks BluetoothSerialService's wire format through that class's constants.
 */
public class TesterStandIn {
    public static final String ADDRESS = "00:50:C0:30:12:34";
    public static final String NAME = "RAPTOR-1234";
    /** The op mode in which the tester runs its current program. */
    public static final int OP_MODE_RUN = 1;
    public static final int STATUS_NOT_HELD = 1;
    public static final int STATUS_REFUSED = 2;
    public static final int STATUS_BAD_ARGUMENT = 3;
    /** LicenseInfo.status of a tester without a licence. */
    public static final int LICENSE_STATUS_UNLICENSED = 1;

    /** Where a connect to ADDRESS hands its socket: the tester, unless a test links its own peer. */
    public static Consumer<BluetoothSocket> link;

    /** Written sections by their write command's frame type; program n under FT_WR_PROGRAM + n. */
    private final Map<Integer, byte[]> sections = new HashMap<>();
    private int opMode = 0;
    private String password = "";
    private int ownMsgID = 0;

    public static TesterStandIn install() {
        TesterStandIn tester = new TesterStandIn();
        link = tester::serve;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("00:1A:7D:DA:71:13");
        adapter.setName("Tablet");
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(device).setCreatedBond(true);
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(device)));
        return tester;
    }

    private void serve(BluetoothSocket socket) {
        DataInputStream in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        OutputStream out = shadowOf(socket).getInputStreamFeeder();
        Thread thread = new Thread(() -> {
            try {
                while (true) {
                    readFrame(in, out);
                }
            } catch (IOException e) {
                // the app closed the link
            }
        }, "tester");
        thread.setDaemon(true);
        thread.start();
    }

    private void readFrame(DataInputStream in, OutputStream out) throws IOException {
        if (in.readUnsignedByte() != SYNC) {
            return;
        }
        byte[] frame = new byte[HEADER_SIZE];
        in.readFully(frame, 1, HEADER_SIZE - 1);
        ByteBuffer header = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
        int length = header.getShort(1) & 0xffff;
        int msgID = header.getShort(3) & 0xffff;
        byte[] payload = new byte[length];
        in.readFully(payload);
        int sum = check(frame, 1, HEADER_SIZE) + check(payload, 0, length);
        if ((sum & 0xff) != in.readUnsignedByte()) {
            return;
        }
        ByteBuffer body = ByteBuffer.wrap(payload, 1, length - 1).slice().order(ByteOrder.LITTLE_ENDIAN);
        synchronized (this) {
            answer(payload[0] & 0xff, msgID, body, out);
        }
    }

    private void answer(int ft, int msgID, ByteBuffer body, OutputStream out) throws IOException {
        int reply = ft | FT_REPLY;
        switch (ft) {
            case FT_CONNECTED_HB: {
                int count = body.order(ByteOrder.BIG_ENDIAN).getInt();
                int readyToRun = 0;
                for (int n = 1; n <= 10; n++) {
                    if (sections.containsKey(FT_WR_PROGRAM + n)) {
                        readyToRun |= 1 << (n - 1);
                    }
                }
                send(out, reply, msgID, le(5).putShort((short) count).put((byte) opMode).putShort((short) readyToRun));
                break;
            }
            case FT_WR_FACT_CONFIG:
            case FT_WR_OPTIONS:
            case FT_WR_SENSOR:
                sections.put(ft, rest(body));
                send(out, reply, msgID, le(2).putShort((short) 0));
                break;
            case FT_WR_PROGRAM: {
                int progNum = body.get();
                sections.put(FT_WR_PROGRAM + progNum, rest(body));
                send(out, reply, msgID, le(3).put((byte) progNum).putShort((short) 0));
                break;
            }
            case FT_RD_FACT_CONFIG: {
                // The reply has no status: a factory config never written reads as empty.
                byte[] db = sections.getOrDefault(FT_WR_FACT_CONFIG, new byte[0]);
                send(out, reply, msgID, le(4 + db.length).putInt(db.length).put(db));
                break;
            }
            case FT_RD_OPTIONS:
                send(out, reply, msgID, section(sections.get(FT_WR_OPTIONS)));
                break;
            case FT_RD_SENSOR:
                send(out, reply, msgID, section(sections.get(FT_WR_SENSOR)));
                break;
            case FT_RD_PROGRAM: {
                int progNum = body.get();
                ByteBuffer section = section(sections.get(FT_WR_PROGRAM + progNum));
                send(out, reply, msgID, le(1 + section.capacity()).put((byte) progNum).put(section.array()));
                break;
            }
            case FT_RD_LICENSE_INFO:
                // The tester always reports unlicensed and refuses every licence write, whatever
                // it is sent.
                send(out, reply, msgID, section(Raptor.LicenseInfo.newBuilder()
                        .setStatus(LICENSE_STATUS_UNLICENSED).build().toByteArray()));
                break;
            case FT_WR_LICENSE:
                send(out, reply, msgID, status(STATUS_REFUSED));
                break;
            case FT_SENSOR_CAL_OP:
                send(out, reply, msgID, status(calibrate(body)));
                break;
            case FT_RUN_MODE_OP:
                opMode = body.get();
                send(out, reply, msgID, status(0));
                if (opMode == OP_MODE_RUN) {
                    runCurrentProgram(out);
                }
                break;
            case FT_SET_DATE_TIME: {
                body.get();
                body.getLong();
                // The clock text is only checked for its format and then dropped, so no time is
                // kept to read back.
                String text = new String(rest(body), StandardCharsets.ISO_8859_1);
                int status = 0;
                try {
                    new SimpleDateFormat("MM/dd/yyyy,HH:mm:ss,Z").parse(text);
                } catch (ParseException e) {
                    status = STATUS_BAD_ARGUMENT;
                }
                send(out, reply, msgID, status(status));
                break;
            }
            case FT_CONFIG_MODE_OP: {
                byte command = body.get();
                byte option = body.get();
                // Config mode commands are only echoed with status 0; none is carried out.
                send(out, reply, msgID, le(4).putShort((short) 0).put(command).put(option));
                break;
            }
            case FT_WR_PASSWORD:
                password = new String(rest(body), StandardCharsets.ISO_8859_1);
                send(out, reply, msgID, status(0));
                break;
            case FT_RD_PASSWORD: {
                byte[] text = password.getBytes(StandardCharsets.ISO_8859_1);
                send(out, reply, msgID, le(5 + text.length).put((byte) 0).putShort((short) 0)
                        .putShort((short) text.length).put(text));
                break;
            }
            case FT_WR_RUNSCRIPT:
                // The script is never run; only its number is checked.
                send(out, reply, msgID, status(body.get() > 0 ? 0 : STATUS_BAD_ARGUMENT));
                break;
            default:
                break;
        }
    }

    /** Stores a cal op's pressure and ADC count in that point of the sensor database it holds. */
    private int calibrate(ByteBuffer body) throws InvalidProtocolBufferException {
        body.get();
        int point = body.get();
        double pressure = body.getDouble();
        int adc = body.getInt();
        byte[] db = sections.get(FT_WR_SENSOR);
        if (db == null) {
            return STATUS_NOT_HELD;
        }
        Raptor.Sensor.Builder sensor = Raptor.Sensor.newBuilder().mergeFrom(db);
        if (point < 0 || point >= sensor.getCalPointsCount()) {
            return STATUS_BAD_ARGUMENT;
        }
        sensor.getCalPointsBuilder(point).setSetPoint(pressure).setAdcReading(adc);
        sections.put(FT_WR_SENSOR, sensor.build().toByteArray());
        return 0;
    }

    /**
     * Runs the program the options name: its number and name, then for each step its name, its
     * state and one sample, then an info message that the run has ended.
     */
    private void runCurrentProgram(OutputStream out) throws IOException {
        byte[] options = sections.get(FT_WR_OPTIONS);
        int progNum = options == null ? 0 : Raptor.Options.parseFrom(options).getCurrentProgramNumber();
        byte[] db = sections.get(FT_WR_PROGRAM + progNum);
        if (db == null) {
            sendOwn(out, FT_INFO, le(11).put((byte) 0).putShort((short) STATUS_NOT_HELD).putShort((short) 2)
                    .put(new byte[6]));
            return;
        }
        Raptor.Program program = Raptor.Program.parseFrom(db);
        byte[] name = program.getProgramName().getBytes(StandardCharsets.ISO_8859_1);
        sendOwn(out, FT_PGM_NUM, le(3 + name.length).put((byte) progNum).putShort((short) name.length).put(name));
        int sample = 0;
        for (Raptor.Step step : program.getStepsList()) {
            byte[] stepName = ("Step " + step.getId()).getBytes(StandardCharsets.ISO_8859_1);
            sendOwn(out, FT_STEP_NAME, le(2 + stepName.length).putShort((short) stepName.length).put(stepName));
            // The measured value is the midpoint of the step's limits, worked out here rather than
            // taken from any reading.
            double measure = (step.getMinLimit() + step.getMaxLimit()) / 2;
            sendOwn(out, FT_STEP_STATE, le(12).put((byte) progNum).put((byte) step.getId()).put((byte) 1)
                    .putDouble(measure).put((byte) 1));
            sendOwn(out, FT_SAMPLE, le(43).putInt(++sample).putInt(1000 * sample).putInt(0).putInt(0)
                    .putDouble(measure).put((byte) progNum).put((byte) step.getId())
                    .putInt(program.getStepsCount()).putInt(step.getTime()).putDouble(measure).put((byte) 1));
        }
        sendOwn(out, FT_INFO, le(11).put((byte) 1).putShort((short) 0).putShort((short) 2)
                .put((byte) progNum).put(new byte[5]));
    }

    private static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static ByteBuffer status(int status) {
        return le(2).putShort((short) status);
    }

    /** A database read's reply body: status, size and the section, or a nonzero status alone. */
    private static ByteBuffer section(byte[] db) {
        if (db == null) {
            return le(6).putShort((short) STATUS_NOT_HELD).putInt(0);
        }
        return le(6 + db.length).putShort((short) 0).putInt(db.length).put(db);
    }

    private static byte[] rest(ByteBuffer body) {
        byte[] bytes = new byte[body.remaining()];
        body.get(bytes);
        return bytes;
    }

    private void sendOwn(OutputStream out, int ft, ByteBuffer body) throws IOException {
        send(out, ft, ownMsgID, body);
        ownMsgID = (ownMsgID + 1) % 512;
    }

    private static void send(OutputStream out, int ft, int msgID, ByteBuffer body) throws IOException {
        out.write(frame(ft, msgID, body.array()));
        out.flush();
    }
}
