/*
 * Drives RaptorProtobufPlugin's actions through db and reads the results back as JSON or as plain
 * payloads, checking that each setter shows up in its getter. Some tests begin with loadDefaults
 * for a model index and serial; others make a serial folder through FileMgrPlugin, then save and
 * load it on external storage. program4CustomCal reads the plugin's in-memory program straight
 * from Raptordatabase, bypassing Cordova, so the valid flags can be checked right after each call.
 */
package com.evritra.raptor.protobuf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.evritra.raptorclient.AppTestBase;
import com.evritra.raptorclient.example.JsSide.Reply;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;

/** RaptorProtobufPlugin's actions, from the app's start through Cordova, on Robolectric's external storage. */
public class RaptorProtobufPluginTest extends AppTestBase {
    private static final String DB = "RaptorProtobufPlugin";

    private Reply db(String action, Object... args) throws Exception {
        return call(DB, action, args);
    }

    private static Raptor.CustomCal program4CustomCal() {
        return Raptordatabase._RaptorProgram4.getCustomCalBuilder().build();
    }

    @Test
    public void factoryConfigSettersAreReturned() throws Exception {
        db("SetSerialNumber", "123456-789R");
        db("SetModelNumber", "60 PSIG");
        db("SetOwnerNumber", "Plant 4");
        db("SetMacAddr", "00:50:C0:30:AB:CD");
        JSONObject config = json(db("GetFactoryConfig"));
        assertEquals("123456-789R", config.getString("serialnumber"));
        assertEquals("60 PSIG", config.getString("model"));
        assertEquals("Plant 4", config.getString("ownername"));
        assertEquals("00:50:C0:30:AB:CD", config.getString("testermacid"));
    }

    @Test
    public void sensorSettersAreReturned() throws Exception {
        loadDefaults(1, "000001-001R");
        db("SetSensorUnit", 3);
        db("SetAutoZero", false);
        // Cal point index 1 is the second point: it lands in calpoint2, and calpoint1 stays 0.0.
        db("SET_CAL_SETPOINT", 1, 14.5);
        db("SET_CALPOINT_ADC", 1, 2500000L);
        JSONObject sensor = json(db("GetSensorConfig"));
        assertEquals(3, sensor.getInt("unit"));
        assertFalse(sensor.getBoolean("autozero"));
        assertEquals(0.0, sensor.getDouble("calpoint1"), 0);
        assertEquals(14.5, sensor.getDouble("calpoint2"), 0);
        assertEquals(2500000L, sensor.getLong("calpoint2ADC"));
    }

    @Test
    public void programSettersAreReturnedAndKeepTheValidFlagRules() throws Exception {
        loadDefaults(1, "000001-001R");
        db("SET_PROGRAM_NAME", 4, "Housing");
        // Step index 3 maps to jsonstep3; jsonstep2 gets no min, which is checked below.
        db("SET_STEP_LIMIT_MIN", 4, 3, -1.5);
        db("SET_STEP_LIMIT_MAX", 4, 3, 2.5);
        db("SET_LEAKRATE_DECIMALS", 4, 3);
        db("SET_LEAKRATE_UNITS", 4, 7);
        db("SET_COMP_VALUE", 4, 0.25);
        db("SET_CAL_VALUE", 4, 1.75);
        // Setting the comp value and the cal value marks both as valid.
        assertTrue(program4CustomCal().getCompValid());
        assertTrue(program4CustomCal().getCalValid());
        db("SET_STEP_TIME", 4, 3, 120);
        // Changing a step time clears both valid flags.
        assertFalse(program4CustomCal().getCompValid() || program4CustomCal().getCalValid());
        db("SET_COMP_FLAG", 4, true);
        db("SET_CAL_FLAG", 4, true);
        db("SET_LEAKRATE_VALUE", 4, 0.5);
        // Setting the flags true by hand doesn't last: a new leak-rate value clears both again.
        assertFalse(program4CustomCal().getCompValid() || program4CustomCal().getCalValid());
        db("SET_COMP_FLAG", 4, true);
        db("SET_COMPCAL_CONTROL", 4, 2);
        // Changing the comp/cal control clears comp valid, even right after its flag was set.
        assertFalse(program4CustomCal().getCompValid());

        Reply reply = db("GET_PROGRAM_SETUP", 4);
        // GET_PROGRAM_SETUP answers only once; its reply ends the call.
        assertFalse(reply.keep);
        JSONObject setup = json(reply);
        assertEquals("Housing", setup.getJSONObject("jsonprogram").getString("name"));
        JSONObject step = setup.getJSONObject("jsonstep3");
        assertEquals(120, step.getInt("time"));
        assertEquals(-1.5, step.getDouble("min"), 0);
        assertEquals(2.5, step.getDouble("max"), 0);
        assertFalse(setup.getJSONObject("jsonstep2").has("min"));
        JSONObject cal = setup.getJSONObject("jsoncustomcal");
        assertEquals(0.25, cal.getDouble("comp"), 0);
        assertEquals(1.75, cal.getDouble("cal"), 0);
        assertEquals(0.5, cal.getDouble("leakrate"), 0);
        assertEquals(3, cal.getInt("decimals"));
        assertEquals(7, cal.getInt("leakrateunits"));
        assertEquals(2, cal.getInt("compcalcontrol"));
    }

    @Test
    public void optionSettersAreReturned() throws Exception {
        db("SET_PROGRAM_START_METHOD", 2);
        db("SET_PROGRAM_SELECT_METHOD", 3);
        db("SET_RESET_MODE", 1);
        db("SET_BACKLIGHT_TIMER", 60);
        db("SET_AUDITLOG_MODE", 2);
        db("SET_AUDITLOG_PATH", "/audit");
        db("SET_AUDITLOG_FILENAME", "a.log");
        db("SET_IP_CONFIG", 2);
        db("SET_CIFS_ADDRESS", "server");
        db("SET_CIFS_SHARENAME", "share");
        db("SET_CIFS_USERNAME", "user");
        db("SET_CIFS_PASSWORD", "secret");
        db("SET_CURRENT_PROG_NUMBER", 7);
        db("SET_PASSWORD_TIMEOUT", 30);
        // Numbers come back as their text, because decode has dropped the 'n' type letter.
        assertEquals("7", db("GET_CURRENT_PROG_NUMBER").payload);
        assertEquals("30", db("GET_PASSWORD_TIMEOUT").payload);
        JSONObject options = json(db("GET_TESTER_OPTIONS"));
        assertEquals(2, options.getInt("startmode"));
        assertEquals(3, options.getInt("selectmode"));
        assertEquals(7, options.getInt("runprogram"));
        assertEquals(1, options.getInt("resetmode"));
        assertEquals(60, options.getInt("backlighttimer"));
        assertEquals(2, options.getInt("auditlogdest"));
        assertEquals("/audit", options.getString("auditpath"));
        assertEquals("a.log", options.getString("auditfilename"));
        assertEquals(2, options.getInt("ipconfig"));
        assertEquals("server", options.getString("cifsaddress"));
        assertEquals("share", options.getString("cifsshare"));
        assertEquals("user", options.getString("cifsuser"));
        assertEquals("secret", options.getString("cifspassword"));
        assertEquals(30, options.getInt("passwordtimeout"));
    }

    @Test
    public void savedDatabaseIsLoadedBack() throws Exception {
        loadDefaults(1, "000001-001R");
        // Model index 2 goes with 30 PSIG here and, as the last test shows, with the M30 folder.
        call("FileMgrPlugin", "MakeSerialNumberDirectory", "222222-222R", 2);
        db("SetModelNumber", "30 PSIG");
        db("SetSerialNumber", "222222-222R");
        db("SetOwnerNumber", "Line 2");
        db("SET_PROGRAM_NAME", 5, "Saved");
        db("SET_PASSWORD_TIMEOUT", 45);
        // The save succeeds because the serial folder for this model exists.
        assertTrue(db("SAVE_DB_TABLET").ok);
        db("SetOwnerNumber", "changed");
        db("SET_PROGRAM_NAME", 5, "changed");
        db("SET_PASSWORD_TIMEOUT", 1);

        // The third argument picks what is loaded: 0 brings back the factory config, and 13 the
        // program name and password timeout checked below. Both undo the changes made after the
        // save.
        assertTrue(db("LOAD_OFFLINE_DB", 2, "222222-222R", 0, 0).ok);
        assertEquals("Line 2", json(db("GetFactoryConfig")).getString("ownername"));
        assertTrue(db("LOAD_OFFLINE_DB", 2, "222222-222R", 13, 0).ok);
        assertEquals("Saved", json(db("GET_PROGRAM_SETUP", 5)).getJSONObject("jsonprogram").getString("name"));
        assertEquals("45", db("GET_PASSWORD_TIMEOUT").payload);
    }

    @Test
    public void loadOfAnEmptySerialFolderCreatesDefaultsOnlyWhenAsked() throws Exception {
        loadDefaults(1, "000001-001R");
        call("FileMgrPlugin", "MakeSerialNumberDirectory", "333333-333R", 5);
        // With the last argument 0, an empty folder is an error rather than a reason to create a
        // default database.
        Reply missing = db("LOAD_OFFLINE_DB", 5, "333333-333R", 13, 0);
        assertFalse(missing.ok);
        assertEquals("DB not Found", missing.payload);

        // With 1, defaults are written: the folder gets 13 files, program 1 has 10 steps and the
        // sensor has 2 cal points.
        assertTrue(db("LOAD_OFFLINE_DB", 5, "333333-333R", 13, 1).ok);
        File folder = new File(Environment.getExternalStorageDirectory(), "raptor/db/M145/333333-333R");
        assertEquals(13, folder.list().length);
        assertEquals(10, Raptordatabase._RaptorProgram1.getStepsCount());
        assertEquals(2, Raptordatabase._RaptorSensor.getCalPointsCount());
        JSONObject setup = json(db("GET_PROGRAM_SETUP", 6));
        assertEquals("Program 6 Seal Leak", setup.getJSONObject("jsonprogram").getString("name"));
        assertEquals(300, setup.getJSONObject("jsonstep2").getInt("time"));
        assertEquals(15, Integer.parseInt(db("GET_PASSWORD_TIMEOUT").payload));
        // Model index 5 gives the default factory config the model 145 PSIG, matching the M145
        // folder above.
        assertTrue(db("LOAD_OFFLINE_DB", 5, "333333-333R", 0, 0).ok);
        assertEquals("145 PSIG", json(db("GetFactoryConfig")).getString("model"));
    }

    @Test
    public void savesAndLoadsThatFailAreReportedAsErrors() throws Exception {
        db("SetModelNumber", "30 PSIG");
        db("SetSerialNumber", "555555-555R");
        // No serial folder has been made, so the save fails, and so does a load that asks for
        // defaults to be created.
        Reply notSaved = db("SAVE_DB_TABLET");
        assertFalse(notSaved.ok);
        assertEquals("DB not Saved", notSaved.payload);
        assertFalse(db("LOAD_OFFLINE_DB", 2, "555555-555R", 13, 1).ok);

        loadDefaults(2, "555555-555R");
        File program = new File(Environment.getExternalStorageDirectory(), "raptor/db/M30/555555-555R/program01.dat");
        // A single 0xFF byte can't be read back as the program, and loading table 1 reports it
        // with the same text as a missing database.
        Files.write(program.toPath(), new byte[] {(byte) 0xFF});
        Reply corrupt = db("LOAD_OFFLINE_DB", 2, "555555-555R", 1, 0);
        assertFalse(corrupt.ok);
        assertEquals("DB not Found", corrupt.payload);
    }
}
