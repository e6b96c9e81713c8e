/*
 * Exposes FileManager's folder operations, the app version name and the device Bluetooth identity
 * to the JavaScript side as a Cordova plugin. execute dispatches on the action string, reads
 * positional arguments from CordovaArgs, calls a fresh FileManager and answers through the
 * CallbackContext with success or error. The Bluetooth address and name are read once, when the
 * plugin instance is constructed, and reused for every request.
 */
package com.evritra.raptorclient.io;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileMgrPlugin extends CordovaPlugin
{
	private static final String TAG = "FileMgrPlugin";
	private static final String MAKEMODELDIRS = "MakeModelDirectory";
	private static final String MAKESERIALDIRS = "MakeSerialNumberDirectory";
	private static final String GETDBFOLDERLIST = "GetDBFolderList";
	private static final String GetVersionName ="GetVersionName";
	private FileManager _FileManager;
	private static final String VALIDATEPASSWORDRESETKEY="VALIDATEPASSWORDRESETKEY";
	private static final String GETBLUETOOTHADDRESS="GETBLUETOOTHADDRESS";

	/**
	 * Null on devices without a Bluetooth adapter, and then both the address and the name stay
	 * null.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	private String _BTAddress = bluetoothAdapter == null ? null : bluetoothAdapter.getAddress();
	private String _BTName = bluetoothAdapter == null ? null : bluetoothAdapter.getName();

	
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException
	{
		boolean validAction = false;

		LOG.d(TAG,"action = "+action);
		// A new FileManager is built on every call. It holds nothing but its fixed directory
		// paths, so no state carries over between actions.
		_FileManager = new FileManager();

		if(action.equals(MAKEMODELDIRS))
		{
			_FileManager.MakeModelDirectoryStructures();
			callbackContext.success();
			validAction = true;

		}
		else if(action.equals(MAKESERIALDIRS))
		{
			// Arguments are positional, with the serial number at 0 and the model index at 1.
			// getInt throws JSONException for a non-numeric value, and that exception propagates
			// out of execute.
			String serialnumber = args.getString(0);
			int modelindex = args.getInt(1);
			LOG.d(TAG,"makeserialnumdir = "+serialnumber+" "+modelindex);
			boolean ret = _FileManager.MakeSerialNumberDir(serialnumber,modelindex);
			if(ret)
			  callbackContext.success();
			else
				callbackContext.error("Error creating directories");
			  
			
			validAction = true;

		}
		else if(action.equals(GETDBFOLDERLIST))
		{
			int modelindex = args.getInt(0);
			File[] list = _FileManager.GetDBFolderList(modelindex);
			JSONArray fileList = new JSONArray();
			
			// Each entry becomes an object like {"name":"999999-999R"}. An unknown index or a
			// missing directory yields an empty array rather than an error.
			for(File file :list ) {
				JSONObject json = new JSONObject();
				LOG.d(TAG,"file = "+file.getName());
				json.put("name",file.getName());
				fileList.put(json);
			}
		
			callbackContext.success(fileList);
			validAction = true;
			
		}
		else if (action.equals(GetVersionName))
		{
		   String versionname = "";
			
		   Context context = this.cordova.getActivity().getApplicationContext();
		    PackageManager pm = context.getPackageManager();
		    String packagename = context.getPackageName();

		    // If the package lookup fails, the callback still reports success, with an empty
		    // version string.
		    try
			{
		        PackageInfo info = pm.getPackageInfo(packagename, 0);
		        versionname = info.versionName;
	       } catch (PackageManager.NameNotFoundException e)
		   {
	            e.printStackTrace();
	        }
			
			
			callbackContext.success(versionname);
			validAction = true;
		}
		
		else if(action.equals(VALIDATEPASSWORDRESETKEY))
		{
			String resetkey = args.getString(0);
			String macid  =  args.getString(1);
			LOG.d(TAG,"validate reset key");
			boolean ret = _FileManager.ValidatePasswordKey(resetkey,macid);
			
			if(ret)
			  callbackContext.success();
			else
				callbackContext.error("Invalid License Reset Key");
			  
			
			validAction = true;

		}
		else if(action.equals(GETBLUETOOTHADDRESS))
		{
			GetBlueToothAddress(callbackContext);
			validAction = true;
		}
		
		// Returning false for an unrecognised action lets Cordova report an invalid-action error
		// to the caller. Recognised actions always return true, whichever callback was sent.
		return validAction;
	}
	
    private void GetBlueToothAddress(CallbackContext callbackContext) throws JSONException {
        try
		{
            JSONObject json = new JSONObject();
            
            // org.json's put removes the key when the value is null, so with no adapter the result
            // object has no btid or btname rather than holding nulls.
            json.put("btid", _BTAddress);
            json.put("btname", _BTName);
 
            callbackContext.success(json);
        }
		catch (Error e)
		{
        	LOG.d(TAG,"exception = "+e.toString());
        }
        
    }

}
