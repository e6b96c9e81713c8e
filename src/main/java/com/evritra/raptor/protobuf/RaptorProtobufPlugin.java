/*
 * Connects a Cordova JavaScript front end to one in-memory Raptordatabase, whose builder objects
 * hold a tester's identity, sensor setup, ten test programs, tester options and license data.
 * execute matches the action string against the constants below. Each set action reads its
 * arguments from CordovaArgs, writes one builder field, logs the stored value and answers success.
 * Each get action hands the callback to a Send method, which copies builder fields into a
 * JSONObject and sends it as a PluginResult, while the save and load actions pass through to
 * Raptordatabase. Edits to a program's step times, leak value or comp/cal control clear its comp
 * and cal valid flags, so comp and cal values must be written after those edits to stay marked
 * valid.
 */
package com.evritra.raptor.protobuf;

import com.evritra.raptorclient.bluetooth.BluetoothSerial;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Cordova plugin: the framework calls execute on this instance for each JS exec call that names
 * the plugin. Every action shares the _Raptordb built in the constructor, so a value set by one
 * call is the value a later get call reports.
 */
@SuppressWarnings("unused")
public class RaptorProtobufPlugin extends CordovaPlugin {

    /* Class variables */
    private static final String TAG = "RaptorProtobufPlugin";       //Used for LOG's
    private static final boolean ENABLE_EXECUTE_ACTION_TEXT_TO_LOGCAT = false;

    // Requests from JS Code

    //Factory Settings
    private static final String GET_FACTORY_CONFIG = "GetFactoryConfig";

    //Sensor Settings
    private static final String SET_SENSOR_UNIT = "SetSensorUnit";
    /**
     * The action strings mix styles, for example "SetAutoZero" beside "SET_CAL_SETPOINT". execute
     * compares them with equals, so the JS side must send each value exactly, case included, or
     * the call falls through to the unknown-action branch.
     */
    private static final String SET_SENSOR_AUTOZERO = "SetAutoZero";
    private static final String GET_SENSOR_CONFIG = "GetSensorConfig";
    /**
     * Takes a zero-based cal point index, then a double. SendSensorConfig reports index 0 as
     * "calpoint1" and index 1 as "calpoint2", so args [1, 50.0] change the value that comes back
     * as "calpoint2".
     */
    private static final String SET_CAL_SETPOINT = "SET_CAL_SETPOINT";
    private static final String SET_CALPOINT_ADC = "SET_CALPOINT_ADC";

    //Program Settings
    private static final String GET_PROGRAM_SETUP = "GET_PROGRAM_SETUP";
    /**
     * The program actions take a one-based program number first, 1 to 10, which selects
     * _RaptorProgram1 to _RaptorProgram10. The step actions add a zero-based step index second,
     * the same index that appears in the "jsonstep" keys of SendProgramConfig.
     */
    private static final String SET_PROGRAM_NAME = "SET_PROGRAM_NAME";
    private static final String SET_STEP_TIME = "SET_STEP_TIME";
    private static final String SET_STEP_LIMIT_MIN = "SET_STEP_LIMIT_MIN";
    private static final String SET_STEP_LIMIT_MAX = "SET_STEP_LIMIT_MAX";

    /**
     * SET_COMP_VALUE and SET_CAL_VALUE set their own valid flag true. SET_LEAKRATE_VALUE and
     * SET_COMPCAL_CONTROL clear both flags. SET_LEAKRATE_DECIMALS and SET_LEAKRATE_UNITS leave the
     * flags alone, and the two FLAG actions write one flag directly.
     */
    private static final String SET_COMP_VALUE = "SET_COMP_VALUE";
    private static final String SET_CAL_VALUE = "SET_CAL_VALUE";
    private static final String SET_LEAKRATE_VALUE = "SET_LEAKRATE_VALUE";
    private static final String SET_LEAKRATE_DECIMALS = "SET_LEAKRATE_DECIMALS";
    private static final String SET_LEAKRATE_UNITS ="SET_LEAKRATE_UNITS";
    private static final String SET_COMP_FLAG = "SET_COMP_FLAG";
    private static final String SET_CAL_FLAG = "SET_CAL_FLAG";
    private static final String SET_COMPCAL_CONTROL = "SET_COMPCAL_CONTROL";


    /**
     * The current program number is kept in the options builder, not in any program.
     * SendTesterOptions also reports it, as "runprogram".
     */
    private static final String GET_CURRENT_PROG_NUMBER = "GET_CURRENT_PROG_NUMBER";
    private static final String SET_CURRENT_PROG_NUMBER = "SET_CURRENT_PROG_NUMBER";

    //Tester Settings
    private static final String GET_TESTER_OPTIONS = "GET_TESTER_OPTIONS";
    private static final String SET_BACKLIGHT_TIMER = "SET_BACKLIGHT_TIMER";
    private static final String SET_AUDITLOG_MODE = "SET_AUDITLOG_MODE";
    private static final String SET_AUDITLOG_PATH = "SET_AUDITLOG_PATH";
    private static final String SET_AUDITLOG_FILENAME = "SET_AUDITLOG_FILENAME";
    private static final String SET_PROGRAM_START_METHOD = "SET_PROGRAM_START_METHOD";
    private static final String SET_PROGRAM_SELECT_METHOD = "SET_PROGRAM_SELECT_METHOD";
    private static final String SET_RESET_MODE = "SET_RESET_MODE";
    private static final String SAVE_DB_TABLET = "SAVE_DB_TABLET";
    private static final String LOAD_OFFLINE_DB = "LOAD_OFFLINE_DB";
    private static final String SET_IP_CONFIG = "SET_IP_CONFIG";
    private static final String SET_CIFS_ADDRESS = "SET_CIFS_ADDRESS";
    private static final String SET_CIFS_SHARENAME = "SET_CIFS_SHARENAME";
    private static final String SET_CIFS_USERNAME = "SET_CIFS_USERNAME";
    private static final String SET_CIFS_PASSWORD = "SET_CIFS_PASSWORD";
    private static final String SET_PASSWORD_TIMEOUT = "SET_PASSWORD_TIMEOUT";
    private static final String GET_PASSWORD_TIMEOUT = "GET_PASSWORD_TIMEOUT";
    /**
     * The string JS sends for this action is "SetOwnerNumber", yet the branch stores its argument
     * with setOwnerName, and SendFactoryConfig returns it as "ownername".
     */
    private static final String SET_FC_OwnerName = "SetOwnerNumber";
    private static final String SET_FC_MACADDR = "SetMacAddr";
    private static final String SET_FC_SerialNumber = "SetSerialNumber";
    private static final String SET_FC_ModelNumber = "SetModelNumber";
    private static final String SENDWR_FACTORY_CONFIG = "SENDWR_FACTORY_CONFIG";



    // Message types



    public static final int MESSAGE_STATE_CHANGE = 1;
    /**
     * Values 8, 16, 18 and 29 go into the "FT" field of the factory, options, sensor and license
     * replies built in this class. The JS handler can use the tag to tell which read a reply
     * answers, including an ERROR reply from a _ReadbackFailure method.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_CONNECT_HB_REPLY = 6;
    public static final int MESSAGE_SAMPLE = 7;
    public static final int MESSAGE_RD_FACTORY_CONFIG_REPLY = 8;
    public static final int MESSAGE_WR_FACTORY_CONFIG_REPLY = 9;
    public static final int MESSAGE_STEP_STATE_UPDATE = 10;
    public static final int MESSAGE_PGM_NUM_UPDATE = 11;
    public static final int MESSAGE_STEP_NAME_UPDATE = 12;
    public static final int MESSAGE_RD_PROGRAM_REPLY = 13;
    public static final int MESSAGE_WR_PROGRAM_REPLY = 14;
    public static final int READY_TO_RECEIVE = 15;


    /**
     * 16 and 18 tag the options and sensor replies. They are not sequential with the order in
     * which the readers appear below, so match on the number, not on position.
     */
    public static final int MESSAGE_RD_OPTIONS_REPLY = 16;
    public static final int MESSAGE_WR_OPTIONS_REPLY = 17;
    public static final int MESSAGE_RD_SENSOR_REPLY = 18;
    public static final int MESSAGE_WR_SENSOR_REPLY = 19;


    public static final int MESSAGE_RD_LICENSE_INFO_REPLY = 29;

    /**
     * Package-private and assigned only in the constructor. Every set branch edits the builders
     * reached through it in place, and every Send method reads them back, so the state lasts as
     * long as this plugin instance.
     */
    Raptordatabase _Raptordb;

    /* Class Constructor */
    public RaptorProtobufPlugin() {
        // Creates the single database object before any execute call can reach it. Every branch
        // below dereferences _Raptordb on its first field access.
        if (_Raptordb==null) {
            _Raptordb =new Raptordatabase();
        }
    }

    /*** Begin Cordova Basic Functions and overrides ***/
    @Override
    public boolean execute(String action, CordovaArgs args,
                           CallbackContext callbackContext) throws JSONException {
        // Stays true for every matched action, including those that report an error through the
        // callback. Only the final else turns it false.
        boolean ret_val = true;

        // Branches are tested in order with String.equals. Every constant value is distinct, so at
        // most one branch runs per call.
        if (action.equals(GET_FACTORY_CONFIG)) {
            GetFactoryConfig(callbackContext);
            ret_val = true;
            }

        else if (action.equals(SET_FC_SerialNumber)) {
            // getString(0) reads the first JS argument. A missing argument throws JSONException
            // out of execute before the builder is touched, so no success or error is sent from
            // this branch.
            String serialnumber=args.getString(0);
             _Raptordb._RaptorFC.getTesterIdentBuilder().setSerialNumber(serialnumber);
            // The log reads the value back from the builder instead of printing the argument, so
            // it shows what the builder actually stored.
            LOG.d(TAG, "serialnumber changed = "+ _Raptordb._RaptorFC.getTesterIdentBuilder().getSerialNumber());
            callbackContext.success();
        }

        else if (action.equals(SET_FC_ModelNumber)) {
            // The model number is kept as a string here. SendFactoryConfig and SendSensorConfig
            // both return it under "model".
            String modelnum=args.getString(0);
             _Raptordb._RaptorFC.getTesterIdentBuilder().setModelNumber(modelnum);
            LOG.d(TAG, "modelnum changed = "+ _Raptordb._RaptorFC.getTesterIdentBuilder().getModelNumber());
            callbackContext.success();
        }
        else if (action.equals(SET_FC_OwnerName)) {
            String owner=args.getString(0);
             _Raptordb._RaptorFC.getTesterIdentBuilder().setOwnerName(owner);
            LOG.d(TAG, "owner changed = "+ _Raptordb._RaptorFC.getTesterIdentBuilder().getOwnerName());
            callbackContext.success();
        }
        else if (action.equals(SET_FC_MACADDR)) {
            // This branch, like the other identity setters, only edits the in-memory builder and
            // writes nothing to storage. SAVE_DB_TABLET is the action in this class that calls the
            // save.
            String macid=args.getString(0);
             _Raptordb._RaptorFC.getTesterIdentBuilder().setMacAddress(macid);
            LOG.d(TAG, "macid changed = "+ _Raptordb._RaptorFC.getTesterIdentBuilder().getMacAddress());
            callbackContext.success();
        }

        else if (action.equals(GET_SENSOR_CONFIG)) {
            // Passes false, so the sensor reply closes the JS callback; no further results follow
            // for this call.
            SendSensorConfig(callbackContext, false);
            ret_val = true;
        }

        else if (action.equals(SET_SENSOR_UNIT)) {
            // The unit is passed on as a raw int. Its meaning is kept between the sensor builder
            // and the JS side; it is not checked here.
            int unit = args.getInt(0);
             _Raptordb._RaptorSensor.setUnit(unit);
            LOG.d(TAG, "sensor unit changed = " + _Raptordb._RaptorSensor.getUnit());
            callbackContext.success();
        }

        else if (action.equals(SET_SENSOR_AUTOZERO)) {
            // getBoolean(0) reads the first argument as a JSON boolean. SendSensorConfig returns
            // the stored value as "autozero".
            boolean autozero = args.getBoolean(0);
             _Raptordb._RaptorSensor.setAutoZeroEnabled(autozero);
            LOG.d(TAG, "auto zero changed = " + _Raptordb._RaptorSensor.getAutoZeroEnabled());
            callbackContext.success();
        }

        else if (action.equals(SET_CAL_SETPOINT)) {
            // The index goes straight to getCalPointsBuilder without a range check, so it must
            // name a cal point the sensor builder already holds.
            int calpointnum = args.getInt(0);
            double calpoint = args.getDouble(1);
             _Raptordb._RaptorSensor.getCalPointsBuilder(calpointnum).setSetPoint(calpoint);
            LOG.d(TAG, "calpoint changed = " + _Raptordb._RaptorSensor.getCalPointsBuilder(calpointnum).getSetPoint());
            callbackContext.success();
        }

        else if (action.equals(SET_CALPOINT_ADC)) {
            int calpointnum = args.getInt(0);
            // Read as a long, which setAdcReading accepts. SendSensorConfig returns it as
            // "calpoint1ADC" for index 0 or "calpoint2ADC" for index 1.
            long adc=args.getLong(1);
             _Raptordb._RaptorSensor.getCalPointsBuilder(calpointnum).setAdcReading(adc);
            LOG.d(TAG, "ADC changed = " + _Raptordb._RaptorSensor.getCalPointsBuilder(calpointnum).getAdcReading());
            callbackContext.success();
        }
        else if (action.equals(GET_PROGRAM_SETUP)) {
            // Unlike the other get actions, this one takes an argument: the one-based program
            // number whose data SendProgramConfig sends.
            int programnum = args.getInt(0);
            SendProgramConfig(callbackContext, programnum);
            ret_val = true;
        }
        else if (action.equals(SET_PROGRAM_NAME)) {
            int programnum = args.getInt(0);
            String progname = args.getString(1);
            // A number outside 1 to 10 matches no case, so no program changes, yet the log and the
            // success call below still run. Every program switch in execute behaves this way.
            switch (programnum){
                case 1:
                     _Raptordb._RaptorProgram1.setProgramName(progname);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.setProgramName(progname);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.setProgramName(progname);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.setProgramName(progname);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.setProgramName(progname);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.setProgramName(progname);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.setProgramName(progname);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.setProgramName(progname);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.setProgramName(progname);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.setProgramName(progname);
                    break;
            }
            // Logs the argument, not a read-back, so this line appears even when no program
            // matched.
            LOG.d(TAG, "prog name changed = " + progname + " for program = " + programnum);
            callbackContext.success();

        }

        else if (action.equals(SET_STEP_TIME)){
            // The step index is zero-based, since SendProgramConfig reads steps 0 to 9. For
            // example, args [2, 4, 30] set program 2's step 4 time to 30, which comes back as
            // "time" inside "jsonstep4".
            int prognum = args.getInt(0);
            int stepnum = args.getInt(1);
            int time = args.getInt(2);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getStepsBuilder(stepnum).setTime(time);
                     // A step time change clears both the comp and the cal valid flags of the same
                     // program. Comp and cal values stored before the change remain but are no
                     // longer flagged valid, until SET_COMP_VALUE or SET_CAL_VALUE sets them
                     // again.
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCalValid(false);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCalValid(false);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCalValid(false);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCalValid(false);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCalValid(false);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCalValid(false);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCalValid(false);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCalValid(false);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCalValid(false);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getStepsBuilder(stepnum).setTime(time);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCalValid(false);
                    break;
            }
            LOG.d(TAG, "step time changed = " + time + " step = " + stepnum + " for program = " + prognum);
            LOG.d(TAG, "comp flag changed = false for program = " + prognum);
            LOG.d(TAG, "cal flag changed = false for program = " + prognum);
            callbackContext.success();

        }
        else if (action.equals(SET_STEP_LIMIT_MIN)){
            // Unlike a time change, a limit change leaves the comp and cal flags as they are.
            int prognum = args.getInt(0);
            int stepnum = args.getInt(1);
            double minlimit = args.getDouble(2);
            // Any step index is accepted here, but SendProgramConfig returns min and max only for
            // indexes 3 to 7. A limit written to step 0, 1, 2, 8 or 9 is stored but never reported
            // back.
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getStepsBuilder(stepnum).setMinLimit(minlimit);
                    break;
            }
            LOG.d(TAG, "step limit min changed = " + minlimit + " step = " + stepnum + " for program = " + prognum);
            callbackContext.success();

        }
        else if (action.equals(SET_STEP_LIMIT_MAX)){
            // Mirrors the min-limit branch with setMaxLimit. The valid flags are left unchanged
            // here too.
            int prognum = args.getInt(0);
            int stepnum = args.getInt(1);
            double maxlimit = args.getDouble(2);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getStepsBuilder(stepnum).setMaxLimit(maxlimit);
                    break;
            }
            LOG.d(TAG, "step limit max changed = " + maxlimit + " step = " + stepnum + " for program = " + prognum);
            callbackContext.success();

        }
        else if (action.equals(SET_COMP_VALUE)){
            // Writing a comp value also marks it valid in the same case, so value and flag change
            // together. The cal flag is untouched.
            int prognum = args.getInt(0);
            double compval = args.getDouble(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompValid( true);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompValid( true);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompValid( true);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompValid( true);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompValid( true);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompValid( true);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompValid( true);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompValid( true);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompValid( true);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompValue(compval);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompValid( true);
                    break;
            }

            LOG.d(TAG, "comp val changed = " + compval + " for program = " + prognum);
            LOG.d(TAG, "comp flag changed = true " + " for program = " + prognum);
            callbackContext.success();
        }
        else if (action.equals(SET_CAL_VALUE)){
            // Mirrors SET_COMP_VALUE for the cal side: the cal value and cal valid flag are
            // written together, and the comp flag is left as it was.
            int prognum = args.getInt(0);
            double calval = args.getDouble(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCalValid(true);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCalValid(true);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCalValid(true);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCalValid(true);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCalValid(true);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCalValid(true);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCalValid(true);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCalValid(true);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCalValid(true);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCalValue(calval);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCalValid(true);
                    break;
            }

            LOG.d(TAG, "cal val changed = " + calval + " for program = " + prognum);
            LOG.d(TAG, "cal flag changed = true" + " for program = " + prognum);

            callbackContext.success();
        }
        else if (action.equals(SET_LEAKRATE_VALUE)){
            // Order matters: a leak value written after SET_COMP_VALUE clears both valid flags
            // again. For example, setting comp 1.5 (compValid true) and then leak 0.2 leaves comp
            // 1.5 stored with compValid false.
            int prognum = args.getInt(0);
            double leakrate = args.getDouble(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCalValid(false);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCalValid(false);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCalValid(false);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCalValid(false);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCalValid(false);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCalValid(false);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCalValid(false);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCalValid(false);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCalValid(false);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setLeakValue(leakrate);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCalValid(false);
                    break;

            }
            LOG.d(TAG, "leak rate changed = " + leakrate + " for program = " + prognum);
            LOG.d(TAG, "comp flag changed = false for program = " + prognum);
            LOG.d(TAG, "cal flag changed = false for program = " + prognum);
            callbackContext.success();
        }
        else if (action.equals(SET_LEAKRATE_DECIMALS)){
            // The decimal count is stored with setFormat and comes back as "decimals" in
            // jsoncustomcal. The flags are unchanged.
            int prognum = args.getInt(0);
            int decimals = args.getInt(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setFormat(decimals);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setFormat(decimals);
                    break;

            }
            LOG.d(TAG, "leak rate decimals changed = " + decimals+ " for program = " + prognum);
            callbackContext.success();
        }


        else if (action.equals(SET_COMPCAL_CONTROL)){
            // The control value is a raw int stored with setCompCalControl. Like the leak value,
            // changing it clears both valid flags of the program.
            int prognum = args.getInt(0);
            int compcalcontrol = args.getInt(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCalValid(false);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCalValid(false);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCalValid(false);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCalValid(false);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCalValid(false);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCalValid(false);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCalValid(false);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCalValid(false);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCalValid(false);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompCalControl(compcalcontrol);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompValid(false);
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCalValid(false);
                    break;

            }
            LOG.d(TAG, "comp cal control changed = " + compcalcontrol+ " for program = " + prognum);
            LOG.d(TAG, "comp flag changed = false for program = " + prognum);
            LOG.d(TAG, "cal flag changed = false for program = " + prognum);
            callbackContext.success();
        }

        else if (action.equals(SET_LEAKRATE_UNITS)){
            // Leak rate units are stored as given and return as "leakrateunits". Unlike the leak
            // value itself, a unit change leaves the flags alone.
            int prognum = args.getInt(0);
            int leakrateunit = args.getInt(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setLeakRateUnits(leakrateunit);
                    break;

            }
            LOG.d(TAG, "leak rate unit changed = " + leakrateunit+ " for program = " + prognum);
            callbackContext.success();
        }

        else if (action.equals(SET_COMP_FLAG)){
            // Sets the comp valid flag without touching the comp value. It is the one way to mark
            // the flag true without writing a value, or false without changing anything else.
            int prognum = args.getInt(0);
            boolean flag = args.getBoolean(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCompValid(flag);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCompValid(flag);
                    break;

            }
            LOG.d(TAG, "comp flag changed = " + flag+ " for program = " + prognum);
            callbackContext.success();
        }
        else if (action.equals(SET_CAL_FLAG)){
            // The cal counterpart of SET_COMP_FLAG: only the cal valid flag of the chosen program
            // is written.
            int prognum = args.getInt(0);
            boolean flag = args.getBoolean(1);
            switch (prognum){
                case 1:
                     _Raptordb._RaptorProgram1.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 2:
                     _Raptordb._RaptorProgram2.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 3:
                     _Raptordb._RaptorProgram3.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 4:
                     _Raptordb._RaptorProgram4.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 5:
                     _Raptordb._RaptorProgram5.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 6:
                     _Raptordb._RaptorProgram6.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 7:
                     _Raptordb._RaptorProgram7.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 8:
                     _Raptordb._RaptorProgram8.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 9:
                     _Raptordb._RaptorProgram9.getCustomCalBuilder().setCalValid(flag);
                    break;
                case 10:
                     _Raptordb._RaptorProgram10.getCustomCalBuilder().setCalValid(flag);
                    break;

            }
            LOG.d(TAG, "cal flag changed = " + flag+ " for program = " + prognum);
            callbackContext.success();
        }
        else if (action.equals(GET_CURRENT_PROG_NUMBER)){
            // Answers with a bare int through success(int) instead of a JSON object, so the JS
            // success handler receives the number itself.
            int num = _Raptordb._RaptorOptions.getCurrentProgramNumber();
            callbackContext.success(num);
        }

        else if (action.equals(SET_CURRENT_PROG_NUMBER)){
            // Stored as given, with no range check against the ten programs. The same value comes
            // back from GET_CURRENT_PROG_NUMBER.
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.setCurrentProgramNumber(num);
            LOG.d(TAG, "RUN Prog num changed = " + _Raptordb._RaptorOptions.getCurrentProgramNumber());
            callbackContext.success();
        }



        else if (action.equals(SET_PROGRAM_START_METHOD)){
            // The start mode and select mode are raw ints stored on the options builder.
            // SendTesterOptions returns them as "startmode" and "selectmode".
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.setStartMode(num);
            LOG.d(TAG, "Prog Start Mode changed = " + _Raptordb._RaptorOptions.getStartMode());
            callbackContext.success();
        }

        else if (action.equals(SET_PROGRAM_SELECT_METHOD)){
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.setProgramSelection(num);
            LOG.d(TAG, "Prog Select Mode changed = " + _Raptordb._RaptorOptions.getProgramSelection());
            callbackContext.success();
        }

        else if (action.equals(GET_TESTER_OPTIONS)) {
            // Sends every option field in one reply and closes the callback, since false is
            // passed.
            SendTesterOptions(callbackContext, false);
            ret_val = true;
        }

        else if (action.equals(SET_RESET_MODE)){
            // Returned as "resetmode" in the options reply.
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.setResetMode(num);
            LOG.d(TAG, "Reset Mode changed = " + _Raptordb._RaptorOptions.getResetMode());
            callbackContext.success();
        }
        else if (action.equals(SET_BACKLIGHT_TIMER)){
            // The timeout is stored as an int and returned as "backlighttimer"; no unit or range
            // is applied here.
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.setBacklightTimeout(num);
            LOG.d(TAG, "BacklightTimer changed = " + _Raptordb._RaptorOptions.getBacklightTimeout());
            callbackContext.success();
        }
        else if (action.equals(SET_AUDITLOG_MODE)){
            // The audit log settings live in a nested builder. Destination, path and filename come
            // back as "auditlogdest", "auditpath" and "auditfilename".
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.getAuditLogBuilder().setDestination(num);
            LOG.d(TAG, "Audit Log Destination changed = " + _Raptordb._RaptorOptions.getAuditLogBuilder().getDestination());
            callbackContext.success();
        }
        else if (action.equals(SET_AUDITLOG_PATH)){
            // The path is stored as a plain string; nothing here checks that it exists on the
            // device.
            String path=args.getString(0);
             _Raptordb._RaptorOptions.getAuditLogBuilder().setPath(path);
            LOG.d(TAG, "Audit Log Path changed = " + _Raptordb._RaptorOptions.getAuditLogBuilder().getPath());
            callbackContext.success();
        }
        else if (action.equals(SET_AUDITLOG_FILENAME)){
            String filename=args.getString(0);
             _Raptordb._RaptorOptions.getAuditLogBuilder().setFileName(filename);
            LOG.d(TAG, "Audit Log filename changed = " + _Raptordb._RaptorOptions.getAuditLogBuilder().getFileName());
            callbackContext.success();
        }

        else if (action.equals(SAVE_DB_TABLET)){
            // SaveDB() below prints an IOException, a missing folder or a failed write, and
            // returns false; that is reported as "DB not Saved".
            boolean dbsaved = SaveDB();
            // This log line runs before the result is sent, whether or not the save succeeded.
            LOG.d(TAG, "Save all db to the device external storage");
            if (dbsaved)
                callbackContext.success();
            else
                callbackContext.error("DB not Saved");
        }

        else if (action.equals(LOAD_OFFLINE_DB)){
            // Takes four arguments in order: the model number as an int, the serial number as a
            // string, and two int switches passed unchanged to LoadDB.
            int modelnum=args.getInt(0);
            String serialnumber=args.getString(1);
            int loadproginfo=args.getInt(2);
            int createDefault = args.getInt(3);
            // Starts false, so a FileNotFoundException from LoadDB, like a false return, leads to
            // the "DB not Found" error.
            boolean dbfound = false;
            try {
                dbfound=_Raptordb.LoadDB(modelnum,serialnumber,loadproginfo, createDefault);
            } catch (FileNotFoundException e) {
                // The stack trace is only printed, so the JS side sees just "DB not Found" with no
                // detail of the missing file.
                e.printStackTrace();
            }
            // Logged whatever LoadDB returned, before the success or error result goes out.
            LOG.d(TAG, "Load db from the device external storage");
            if (dbfound)
                callbackContext.success();
            else
                callbackContext.error("DB not Found");
        }

        else if (action.equals(SET_IP_CONFIG)){
            // The network settings share one nested builder. These five actions each write one
            // field of it, and SendTesterOptions reads all of them back.
            int num=args.getInt(0);
             _Raptordb._RaptorOptions.getNetworkBuilder().setIpConfig(num);
            LOG.d(TAG, "Network ipconfig changed = " + _Raptordb._RaptorOptions.getNetworkBuilder().getIpConfig());
            callbackContext.success();
        }

        else if (action.equals(SET_CIFS_ADDRESS)){
            // The CIFS address, share name, user name and password are plain strings. They are
            // returned as "cifsaddress", "cifsshare", "cifsuser" and "cifspassword".
            String str=args.getString(0);
             _Raptordb._RaptorOptions.getNetworkBuilder().setWindowsAddress(str);
            LOG.d(TAG, "Windows ipaddress changed = " + _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsAddress());
            callbackContext.success();
        }
        else if (action.equals(SET_CIFS_SHARENAME)){
            String str=args.getString(0);
             _Raptordb._RaptorOptions.getNetworkBuilder().setWindowsShareName(str);
            LOG.d(TAG, "Windows share name changed = " + _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsShareName());
            callbackContext.success();
        }
        else if (action.equals(SET_CIFS_USERNAME)){
            String str=args.getString(0);
             _Raptordb._RaptorOptions.getNetworkBuilder().setWindowsUserName(str);
            LOG.d(TAG, "Windows user name changed = " + _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsUserName());
            callbackContext.success();
        }
        else if (action.equals(SET_CIFS_PASSWORD)){
            // The log line below records only that the password changed, not its value, although
            // SendTesterOptions returns the stored value in "cifspassword".
            String str=args.getString(0);
             _Raptordb._RaptorOptions.getNetworkBuilder().setWindowsPassword(str);
            LOG.d(TAG, "Windows Password changed");
            callbackContext.success();
        }
        else if (action.equals(SET_PASSWORD_TIMEOUT)){
            // The same value that GET_PASSWORD_TIMEOUT and the options reply ("passwordtimeout")
            // return.
            int timeout=args.getInt(0);
             _Raptordb._RaptorOptions.setPasswordTimeout(timeout);
            LOG.d(TAG, "Tester Password Timeout changed = " + _Raptordb._RaptorOptions.getPasswordTimeout());
            callbackContext.success();
        }
        else if (action.equals(GET_PASSWORD_TIMEOUT)){
            // Like GET_CURRENT_PROG_NUMBER, this answers with the bare int rather than a JSON
            // object.
            int timeout=_Raptordb._RaptorOptions.getPasswordTimeout();
            callbackContext.success(timeout);
        }


    else {
        // An unmatched action sends nothing through the callback. Returning false lets Cordova
        // report the action to JS as invalid.
        ret_val = false;
    }
        return ret_val;
}

    /**
     * Public wrapper used by GET_FACTORY_CONFIG. Passing false closes the JS callback after this
     * single reply.
     */
    public void GetFactoryConfig(CallbackContext callbackContext) throws JSONException {
        SendFactoryConfig(callbackContext, false);
    }

    public void setdatabaseFC(byte[] db, int dbByteSize){

    }
    public void setdatabaseSENSOR(Raptor.Sensor.Builder msgSensor){

    }
    public void setdatabasePROGRAMS(Raptor.Programs.Builder msgPrograms){

    }



    public void SetParent(BluetoothSerial parent) {

    }


    /**
     * Copies the four identity strings into one JSON reply tagged "FT" 8. A true keepCallBackFlag
     * leaves the callback open, so the same JS handler can receive later results.
     */
    public void SendFactoryConfig(CallbackContext callbackContext, boolean keepCallBackFlag) throws JSONException {
        JSONObject FactoryConfigData = new JSONObject();
        FactoryConfigData.put("FT", MESSAGE_RD_FACTORY_CONFIG_REPLY);
        FactoryConfigData.put("serialnumber", _Raptordb._RaptorFC.getTesterIdent().getSerialNumber());
        FactoryConfigData.put("ownername", _Raptordb._RaptorFC.getTesterIdent().getOwnerName());
        FactoryConfigData.put("testermacid", _Raptordb._RaptorFC.getTesterIdent().getMacAddress());
        FactoryConfigData.put("model", _Raptordb._RaptorFC.getTesterIdent().getModelNumber());
        // Status OK delivers the object to the JS success handler. setKeepCallback must run before
        // sendPluginResult, because the callback's open or closed state is decided when the result
        // is sent.
        PluginResult result = new PluginResult(PluginResult.Status.OK, FactoryConfigData);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }


    /**
     * The error form of the factory reply: the same "FT" tag, but ERROR status and only an
     * "errorStatus" code. JS receives it in its error handler and can still tell which read
     * failed.
     */
    public void SendFactoryConfig_ReadbackFailure(CallbackContext callbackContext, int errorStatus, boolean keepCallBackFlag) throws JSONException {
        JSONObject FactoryConfigData = new JSONObject();
        FactoryConfigData.put("FT", MESSAGE_RD_FACTORY_CONFIG_REPLY);
        FactoryConfigData.put("errorStatus", errorStatus);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, FactoryConfigData);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }

    /**
     * The sensor reply is tagged "FT" 18. Next to the sensor fields it adds the model number from
     * the factory identity, so JS gets both in one read.
     */
    public void SendSensorConfig(CallbackContext callbackContext, boolean keepCallBackFlag) throws JSONException {
        JSONObject SensorConfigData = new JSONObject();
        SensorConfigData.put("FT", MESSAGE_RD_SENSOR_REPLY);
        SensorConfigData.put("unit", _Raptordb._RaptorSensor.getUnit());
        SensorConfigData.put("autozero", _Raptordb._RaptorSensor.getAutoZeroEnabled());
        SensorConfigData.put("model", _Raptordb._RaptorFC.getTesterIdent().getModelNumber());
        // Reads cal point indexes 0 and 1 directly, so the sensor builder must hold at least two
        // cal points before this runs. Any points beyond index 1 are not sent.
        SensorConfigData.put("calpoint1", _Raptordb._RaptorSensor.getCalPointsBuilder(0).getSetPoint());
        SensorConfigData.put("calpoint1ADC", _Raptordb._RaptorSensor.getCalPointsBuilder(0).getAdcReading());
        SensorConfigData.put("calpoint2", _Raptordb._RaptorSensor.getCalPointsBuilder(1).getSetPoint());
        SensorConfigData.put("calpoint2ADC", _Raptordb._RaptorSensor.getCalPointsBuilder(1).getAdcReading());
        PluginResult result = new PluginResult(PluginResult.Status.OK, SensorConfigData);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Mirrors SendFactoryConfig_ReadbackFailure with the sensor tag 18.
     */
    public void SendSensorConfig_ReadbackFailure(CallbackContext callbackContext, int errorStatus, boolean keepCallBackFlag) throws JSONException {
        JSONObject SensorConfigData = new JSONObject();
        SensorConfigData.put("FT", MESSAGE_RD_SENSOR_REPLY);
        SensorConfigData.put("errorStatus", errorStatus);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, SensorConfigData);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }


    /**
     * Builds a reply without an "FT" field: a "jsonprogram" object with num and name, a
     * "jsoncustomcal" object, and ten objects "jsonstep0" to "jsonstep9". The comp and cal valid
     * flags are not part of it.
     */
    public void SendProgramConfig(CallbackContext callbackContext, int programnum) throws JSONException {
        JSONObject ProgramData = new JSONObject();
        JSONObject jsonProgram = new JSONObject();
        JSONObject jsoncustomcal = new JSONObject();
        // Starting at program 1 means a number outside 1 to 10 still sends data. For programnum 0,
        // the reply carries program 1's contents with "num" 0, since num is taken from the
        // argument.
        Raptor.Program.Builder pgm = _Raptordb._RaptorProgram1;
        switch (programnum){
            case 1:
                 pgm =_Raptordb._RaptorProgram1;
                break;
            case 2:
                 pgm =_Raptordb._RaptorProgram2;
                break;
            case 3:
                 pgm =_Raptordb._RaptorProgram3;
                break;
            case 4:
                 pgm =_Raptordb._RaptorProgram4;
                break;
            case 5:
                 pgm =_Raptordb._RaptorProgram5;
                break;
            case 6:
                 pgm =_Raptordb._RaptorProgram6;
                break;
            case 7:
                 pgm =_Raptordb._RaptorProgram7;
                break;
            case 8:
                 pgm =_Raptordb._RaptorProgram8;
                break;
            case 9:
                 pgm =_Raptordb._RaptorProgram9;
                break;
            case 10:
                 pgm =_Raptordb._RaptorProgram10;
                break;
        }

            jsonProgram.put("num", programnum);
            jsonProgram.put("name", pgm.getProgramName());
            ProgramData.put("jsonprogram", jsonProgram);
            // Read through getCustomCalBuilder, the same builder the set actions write, so values
            // set earlier on this instance come back here.
            jsoncustomcal.put("comp", pgm.getCustomCalBuilder().getCompValue());
            jsoncustomcal.put("cal", pgm.getCustomCalBuilder().getCalValue());
            jsoncustomcal.put("leakrate", pgm.getCustomCalBuilder().getLeakValue());
            jsoncustomcal.put("decimals", pgm.getCustomCalBuilder().getFormat());
            jsoncustomcal.put("compcalcontrol", pgm.getCustomCalBuilder().getCompCalControl());
            jsoncustomcal.put("leakrateunits", pgm.getCustomCalBuilder().getLeakRateUnits());
            ProgramData.put("jsoncustomcal", jsoncustomcal);
            // Each program builder must hold at least ten steps, since indexes 0 to 9 are read
            // without a size check. For i = 4, jsonstep4 gets time, min and max; for i = 1, only
            // time.
            for (int i = 0; i < 10; i++) {
                // Send 10 steps; min/max limits only for steps 3 to 7.
                JSONObject jsonStep = new JSONObject();
                jsonStep.put("time", pgm.getStepsBuilder(i).getTime());
                if (i > 2 && i < 8) {
                    jsonStep.put("min", pgm.getStepsBuilder(i).getMinLimit());
                    jsonStep.put("max", pgm.getStepsBuilder(i).getMaxLimit());
                }
                // Steps are flat keys on the top object rather than an array, so JS reads them by
                // name.
                ProgramData.put("jsonstep" + i, jsonStep);
            }

        PluginResult result = new PluginResult(PluginResult.Status.OK, ProgramData);
            // The program reply is the only one to this callback, so it closes it.
            result.setKeepCallback(false);
            callbackContext.sendPluginResult(result);
    }

    /**
     * The options reply is tagged "FT" 16. It flattens the top-level options and the nested
     * audit-log and network builders into one object.
     */
    public void SendTesterOptions(CallbackContext callbackContext, boolean keepCallBackFlag) throws JSONException {
        JSONObject TesterOptions = new JSONObject();
        TesterOptions.put("FT", MESSAGE_RD_OPTIONS_REPLY);
        TesterOptions.put("startmode", _Raptordb._RaptorOptions.getStartMode());
        TesterOptions.put("selectmode", _Raptordb._RaptorOptions.getProgramSelection());
        TesterOptions.put("runprogram", _Raptordb._RaptorOptions.getCurrentProgramNumber());
        TesterOptions.put("resetmode", _Raptordb._RaptorOptions.getResetMode());
        TesterOptions.put("backlighttimer", _Raptordb._RaptorOptions.getBacklightTimeout());
        TesterOptions.put("auditlogdest", _Raptordb._RaptorOptions.getAuditLogBuilder().getDestination());
        TesterOptions.put("auditpath", _Raptordb._RaptorOptions.getAuditLogBuilder().getPath());
        TesterOptions.put("auditfilename", _Raptordb._RaptorOptions.getAuditLogBuilder().getFileName());
        TesterOptions.put("ipconfig", _Raptordb._RaptorOptions.getNetworkBuilder().getIpConfig());
        TesterOptions.put("cifsaddress", _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsAddress());
        TesterOptions.put("cifsshare", _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsShareName());
        TesterOptions.put("cifsuser", _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsUserName());
        // The CIFS password is included as stored.
        TesterOptions.put("cifspassword", _Raptordb._RaptorOptions.getNetworkBuilder().getWindowsPassword());
        TesterOptions.put("passwordtimeout", _Raptordb._RaptorOptions.getPasswordTimeout());
        PluginResult result = new PluginResult(PluginResult.Status.OK, TesterOptions);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Error form of the options reply: tag 16, carrying only errorStatus and sent with ERROR
     * status.
     */
    public void SendTesterOptions_ReadbackFailure(CallbackContext callbackContext, int errorStatus, boolean keepCallBackFlag) throws JSONException {
        JSONObject TesterOptions = new JSONObject();
        TesterOptions.put("FT", MESSAGE_RD_OPTIONS_REPLY);
        TesterOptions.put("errorStatus", errorStatus);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, TesterOptions);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }

    /**
     * The license reply is tagged "FT" 29 and copies six fields straight from _RaptorLicenseInfo.
     * The keepCallBackFlag argument works as in the other Send methods.
     */
    public void SendLicenseInfo(CallbackContext callbackContext, boolean keepCallBackFlag) throws JSONException {
        JSONObject TesterLicenseInfo = new JSONObject();
        TesterLicenseInfo.put("FT", MESSAGE_RD_LICENSE_INFO_REPLY);
        TesterLicenseInfo.put("licenseKey",_Raptordb._RaptorLicenseInfo.getLicenseKey());
        TesterLicenseInfo.put("issuedDaysRemaining",_Raptordb._RaptorLicenseInfo.getIssuedDaysRemaining());
        TesterLicenseInfo.put("expirationDate",_Raptordb._RaptorLicenseInfo.getExpirationDate());
        TesterLicenseInfo.put("features",_Raptordb._RaptorLicenseInfo.getFeatures());
        TesterLicenseInfo.put("daysRemaining",_Raptordb._RaptorLicenseInfo.getDaysRemaining());
        TesterLicenseInfo.put("status",_Raptordb._RaptorLicenseInfo.getStatus());

        PluginResult result = new PluginResult(PluginResult.Status.OK, TesterLicenseInfo);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Error form of the license reply, tag 29, sent to the JS error handler with only errorStatus.
     */
    public void SendLicenseInfo_ReadbackFailure(CallbackContext callbackContext, int errorStatus, boolean keepCallBackFlag) throws JSONException {
        JSONObject TesterLicenseInfo = new JSONObject();
        TesterLicenseInfo.put("FT", MESSAGE_RD_LICENSE_INFO_REPLY);
        TesterLicenseInfo.put("errorStatus", errorStatus);
        PluginResult result = new PluginResult(PluginResult.Status.ERROR, TesterLicenseInfo);
        result.setKeepCallback(keepCallBackFlag);
        callbackContext.sendPluginResult(result);
    }




    /**
     * The save behind the SAVE_DB_TABLET action, without its callback. An IOException is
     * printed, and false is returned.
     */
    public boolean SaveDB(){
        try {
            // Passes the actual write to Raptordatabase.SaveDB, which is declared to throw
            // IOException.
            _Raptordb.SaveDB();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // True means only that no IOException came out of _Raptordb.SaveDB().
        return true;
    }



}
