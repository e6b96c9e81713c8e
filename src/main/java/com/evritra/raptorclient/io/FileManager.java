/*
 * Creates a fixed tree of per-model database folders under external storage, lists their contents
 * and checks reset keys against a device address. Six model directories under raptor/db are held
 * as fields and chosen by a model index from 0 to 5, and MakeSerialNumberDir and GetDBFolderList
 * use the same index-to-folder mapping. MakeModelDirectoryStructures has to run first, or the
 * listing comes back empty. ValidatePasswordKey uses none of the folder state.
 */
package com.evritra.raptorclient.io;

import android.os.Environment;

import java.io.File;

import org.apache.cordova.LOG;

public class FileManager {
	
	File extstoragepath = Environment.getExternalStorageDirectory();
	
	String _Model = "";
	File dirmodel1 = new File(extstoragepath + "/raptor/db/M-14.5");
	File dirmodel2 = new File(extstoragepath + "/raptor/db/M15");
	File dirmodel3 = new File(extstoragepath + "/raptor/db/M30");
	File dirmodel4 = new File(extstoragepath + "/raptor/db/M60");
	File dirmodel5 = new File(extstoragepath + "/raptor/db/M90");
	File dirmodel6 = new File(extstoragepath + "/raptor/db/M145");
	
	/**
	 * Returns true if at least one missing model directory was created. When all six already exist
	 * it returns false, and the results of the serial-number calls below are ignored.
	 */
	public boolean MakeModelDirectoryStructures() {
		boolean success = false;
			
		if(!dirmodel1.exists()) 
			success = dirmodel1.mkdirs();

		if(!dirmodel2.exists()) 
			success |= dirmodel2.mkdirs();

		if(!dirmodel3.exists()) 
			success |= dirmodel3.mkdirs();

		if(!dirmodel4.exists()) 
			success |= dirmodel4.mkdirs();

		if(!dirmodel5.exists()) 
			success |= dirmodel5.mkdirs();

		if(!dirmodel6.exists()) 
			success |= dirmodel6.mkdirs();
		
		// Seeds every model directory, indexes 0 to 5, with the same placeholder serial-number
		// folder.
		MakeSerialNumberDir("999999-999R", 0);
		MakeSerialNumberDir("999999-999R", 1);
		MakeSerialNumberDir("999999-999R", 2);
		MakeSerialNumberDir("999999-999R", 3);
		MakeSerialNumberDir("999999-999R", 4);
		MakeSerialNumberDir("999999-999R", 5);
		
		return success;
	}
	
	public boolean MakeSerialNumberDir(String serialnumber, int modelindex) {
		boolean success = false;
		
		File newdir;
		
		switch(modelindex) {
		case 0:
			newdir = new File(dirmodel1 + "/" + serialnumber);
			break;
		case 1:
			newdir = new File(dirmodel2 + "/" + serialnumber);
			break;
		case 2:
			newdir = new File(dirmodel3 + "/" + serialnumber);
			break;
		case 3:
			newdir = new File(dirmodel4 + "/" + serialnumber);
			break;
		case 4:
			newdir = new File(dirmodel5 + "/" + serialnumber);
			break;
		case 5:
			newdir = new File(dirmodel6 + "/" + serialnumber);
			break;
		default:
			return false;
		}

		// True when mkdirs creates the path or when the path already exists as a directory, so
		// repeating a call for the same serial still succeeds.
		success |= newdir.mkdirs() || newdir.isDirectory(); 			
		return success;
	}
	
	/**
	 * An index outside 0 to 5 leaves the empty array. The entries are every child of the model
	 * directory, plain files included.
	 */
	public File[] GetDBFolderList(int modelindex) {
		File[] list = new File[0];
		
		switch(modelindex) {
		case 0:
			list = dirmodel1.listFiles();
			break;
		case 1:
			list = dirmodel2.listFiles();
			break;
		case 2:
			list = dirmodel3.listFiles();
			break;
		case 3:
			list = dirmodel4.listFiles();
			break;
		case 4:
			list = dirmodel5.listFiles();
			break;
		case 5:
			list = dirmodel6.listFiles();
			break;
		}
		
		// listFiles() returns null when the model directory does not exist yet
		if(list == null)
			list = new File[0];
		
		return list;
	}
	
	public boolean ValidatePasswordKey(String passwordkey, String address) {
		boolean valid = false;

		// Keys that are not exactly 16 characters are rejected without being decoded.
		if(passwordkey.length()==16)
		{
			Base32Encode b32encode = new Base32Encode();
			byte[] data = b32encode.decode(passwordkey);
			String bb = new String(data);
			LOG.d("FileManager","decoded reset key");  
			 
			// Expects a colon-separated address such as "AA:BB:CC:DD:EE:FF", where characters
			// 12-13 and 15-16 give "EEFF". A shorter address, or decoded text under 10 characters,
			// throws StringIndexOutOfBoundsException.
			String lastFourmacid = address.substring(12, 14)+address.substring(15, 17);	
			String decoded = bb.substring(6, 10);
			LOG.d("FileManager","decodedlastmacfour= "+decoded+" lastFourmacid= "+lastFourmacid);  

			if(decoded.equals(lastFourmacid))
			{
			  LOG.d("FileManager","action = return true");  
				valid = true;
			}
		}
		
		return valid;
	}

}
