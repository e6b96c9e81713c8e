/*
 * Holds one shared set of protobuf message builders in static fields and moves their content
 * between raw byte arrays, files on external storage and built-in defaults. Each setdatabase
 * method replaces one section with a message parsed from bytes. LoadDB picks a directory from a
 * model index and serial number, writes default files where asked, then reloads the sections
 * chosen by loadoption. SaveDB writes the sections back to a directory chosen by the model and
 * serial number held in the factory config builder. Because the builders are static, data loaded
 * through one instance is seen through every other, and the constructor only creates builders that
 * are still null.
 */
package com.evritra.raptor.protobuf;

import android.os.Environment;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * An instance carries only the storage root; all section data lives in the static builders, so any
 * number of instances can be created without copying or resetting data.
 */
public class Raptordatabase {

	private static final String TAG = "Raptordatabase";
	/**
	 * Factory config builder; its tester ident model number and serial number decide the directory
	 * that SaveDB writes to.
	 */
	public static Raptor.FactoryConfig.Builder _RaptorFC;
	/**
	 * Builders for programs 1 to 10, which map to program01.dat to program10.dat, to LoadDB
	 * loadoptions 1 to 10, and to the prognum values of InitProgramDefault.
	 */
	public static Raptor.Program.Builder _RaptorProgram1;
	public static Raptor.Program.Builder _RaptorProgram2;
	public static Raptor.Program.Builder _RaptorProgram3;
	public static Raptor.Program.Builder _RaptorProgram4;
	public static Raptor.Program.Builder _RaptorProgram5;
	public static Raptor.Program.Builder _RaptorProgram6;
	public static Raptor.Program.Builder _RaptorProgram7;
	public static Raptor.Program.Builder _RaptorProgram8;
	public static Raptor.Program.Builder _RaptorProgram9;
	public static Raptor.Program.Builder _RaptorProgram10;
	/**
	 * Options builder, stored in options.dat and reloaded by loadoption 12 or 13.
	 */
	public static Raptor.Options.Builder _RaptorOptions;
	/**
	 * Sensor builder, stored in sensor.dat and reloaded by loadoption 11 or 13.
	 */
	public static Raptor.Sensor.Builder _RaptorSensor;
	/**
	 * License info builder; in this class it only gets content through setdatabaseLICENSE_INFO,
	 * and neither SaveDB nor LoadDB reads or writes it.
	 */
	public static Raptor.LicenseInfo.Builder _RaptorLicenseInfo;
	
	/**
	 * Resolved once when the instance is created; every path below is built by concatenating this
	 * File with strings, which uses its path text.
	 */
	File extstoragepath = Environment.getExternalStorageDirectory();

	/**
	 * Creates only the builders that are still null, so content loaded earlier survives the
	 * creation of a new instance.
	 */
	public Raptordatabase() {
		if (_RaptorFC == null)
			_RaptorFC = Raptor.FactoryConfig.newBuilder();
		if (_RaptorSensor == null)
			_RaptorSensor = Raptor.Sensor.newBuilder();	
		if (_RaptorOptions == null)
			_RaptorOptions = Raptor.Options.newBuilder();
		if (_RaptorProgram1 == null)
			_RaptorProgram1 = Raptor.Program.newBuilder();
		if (_RaptorProgram2 == null)
			_RaptorProgram2 = Raptor.Program.newBuilder();
		if (_RaptorProgram3 == null)
			_RaptorProgram3 = Raptor.Program.newBuilder();
		if (_RaptorProgram4 == null)
			_RaptorProgram4 = Raptor.Program.newBuilder();
		if (_RaptorProgram5 == null)
			_RaptorProgram5 = Raptor.Program.newBuilder();
		if (_RaptorProgram6 == null)
			_RaptorProgram6 = Raptor.Program.newBuilder();
		if (_RaptorProgram7 == null)
			_RaptorProgram7 = Raptor.Program.newBuilder();
		if (_RaptorProgram8 == null)
			_RaptorProgram8 = Raptor.Program.newBuilder();
		if (_RaptorProgram9 == null)
			_RaptorProgram9 = Raptor.Program.newBuilder();
		if (_RaptorProgram10 == null)
			_RaptorProgram10 = Raptor.Program.newBuilder();							
		if (_RaptorLicenseInfo == null)
			_RaptorLicenseInfo = Raptor.LicenseInfo.newBuilder();		
	}
	
	/**
	 * Replaces the factory config with the message parsed from the whole of db. The null check is
	 * repeated here because the field is public and static and can be set to null by other code
	 * after construction.
	 */
	public void setdatabaseFC(byte[] db,int dbByteSize) {
		if (_RaptorFC == null)
			_RaptorFC = Raptor.FactoryConfig.newBuilder();		
		try {
			// mergeFrom alone would combine old and new content: set scalars are overwritten but
			// repeated fields are appended and absent fields keep old values. Clearing first makes
			// the result hold exactly what db contains.
			_RaptorFC.clear();
			_RaptorFC.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			// A parse error is only logged and printed; the method returns normally, and the
			// previous content is gone since clear already ran.
			Log.e(TAG,"InvalidProtocolBufferException setdatabaseFC _RaptorFC.mergeFrom(db)",e);
			e.printStackTrace();
		}
	}

	/**
	 * Same clear-then-merge as setdatabaseFC, applied to the options builder.
	 */
	public void setdatabaseOPTIONS(byte[] db,int dbByteSize) {	
		if (_RaptorOptions == null)
			_RaptorOptions = Raptor.Options.newBuilder();		
		try {
			_RaptorOptions.clear();
			_RaptorOptions.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabaseOPTIONS _RaptorOptions.mergeFrom(db)",e);
			e.printStackTrace();
		}
	}

	/**
	 * Same clear-then-merge as setdatabaseFC, applied to the sensor builder.
	 */
	public void setdatabaseSENSOR(byte[] db,int dbByteSize) {
		if (_RaptorSensor == null)
			_RaptorSensor = Raptor.Sensor.newBuilder();		
		try {
			_RaptorSensor.clear();
			_RaptorSensor.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabaseSENSOR _RaptorSensor.mergeFrom(db)",e);
			e.printStackTrace();
		}
	}

	/**
	 * Same clear-then-merge for program 1; after it, SaveDB writes this content to program01.dat.
	 */
	public void setdatabasePROGRAM01(byte[] db,int dbByteSize) {
		if (_RaptorProgram1 == null)
			_RaptorProgram1 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram1.clear();
			_RaptorProgram1.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM01() _RaptorProgram1.mergeFrom(db)",e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Same clear-then-merge for program 2.
	 */
	public void setdatabasePROGRAM02(byte[] db,int dbByteSize) {
		if (_RaptorProgram2 == null)
			_RaptorProgram2 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram2.clear();
			_RaptorProgram2.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM02() _RaptorProgram2.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}		
	
	/**
	 * Same clear-then-merge for program 3.
	 */
	public void setdatabasePROGRAM03(byte[] db,int dbByteSize) {
		if (_RaptorProgram3 == null)
			_RaptorProgram3 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram3.clear();
			_RaptorProgram3.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM03() _RaptorProgram3.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}		
	
	/**
	 * Same clear-then-merge for program 4.
	 */
	public void setdatabasePROGRAM04(byte[] db,int dbByteSize) {
		if (_RaptorProgram4 == null)
			_RaptorProgram4 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram4.clear();
			_RaptorProgram4.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM04() _RaptorProgram4.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}		

	/**
	 * Same clear-then-merge for program 5.
	 */
	public void setdatabasePROGRAM05(byte[] db,int dbByteSize) {
		if (_RaptorProgram5 == null)
			_RaptorProgram5 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram5.clear();
			_RaptorProgram5.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM05() _RaptorProgram5.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}
	
	/**
	 * Same clear-then-merge for program 6.
	 */
	public void setdatabasePROGRAM06(byte[] db,int dbByteSize) {
		if (_RaptorProgram6 == null)
			_RaptorProgram6 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram6.clear();
			_RaptorProgram6.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM06() _RaptorProgram6.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same clear-then-merge for program 7.
	 */
	public void setdatabasePROGRAM07(byte[] db,int dbByteSize) {
		if (_RaptorProgram7 == null)
			_RaptorProgram7 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram7.clear();
			_RaptorProgram7.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM07() _RaptorProgram7.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same clear-then-merge for program 8.
	 */
	public void setdatabasePROGRAM08(byte[] db,int dbByteSize) {
		if (_RaptorProgram8 == null)
			_RaptorProgram8 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram8.clear();
			_RaptorProgram8.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM08() _RaptorProgram8.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same clear-then-merge for program 9.
	 */
	public void setdatabasePROGRAM09(byte[] db,int dbByteSize) {
		if (_RaptorProgram9 == null)
			_RaptorProgram9 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram9.clear();
			_RaptorProgram9.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM09() _RaptorProgram9.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}	
	
	/**
	 * Same clear-then-merge for program 10.
	 */
	public void setdatabasePROGRAM10(byte[] db,int dbByteSize) {
		if (_RaptorProgram10 == null)
			_RaptorProgram10 = Raptor.Program.newBuilder();		
		try {
			_RaptorProgram10.clear();
			_RaptorProgram10.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabasePROGRAM10() _RaptorProgram10.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}		
		
	/**
	 * Same clear-then-merge for license info, the only method here that fills that builder.
	 */
	public void setdatabaseLICENSE_INFO(byte[] db,int dbByteSize) {
		if (_RaptorLicenseInfo == null)
			_RaptorLicenseInfo = Raptor.LicenseInfo.newBuilder();		
		try {
			_RaptorLicenseInfo.clear();
			_RaptorLicenseInfo.mergeFrom(db);
		} catch (InvalidProtocolBufferException e) {
			Log.e(TAG,"InvalidProtocolBufferException setdatabaseLICENSE_INFO _RaptorLicenseInfo.mergeFrom(db)",e);				
			e.printStackTrace();
		}
	}	
	
	/**
	 * Writes the factory config, sensor, options and the ten programs to their own files. The
	 * directory comes from the model number string in the factory config, with the serial number
	 * as a subdirectory. Both directories must already exist, since FileOutputStream throws
	 * FileNotFoundException rather than creating them. A failed write throws its IOException.
	 */
	public void SaveDB() throws IOException {	
		// Starting value kept when the stored model number matches none of the six strings below,
		// for example an empty model number.
		String path = extstoragepath + "/raptor/db/M-14.5";
		
		// An exact, case-sensitive string match; these six strings are the ones LoadDB writes when
		// it creates a default factory config, so "30 PSIG" leads to the M30 directory that LoadDB
		// uses for modelnum 2.
		if (_RaptorFC.getTesterIdentBuilder().getModelNumber().equals("-14.5 PSIG")) {
			path = extstoragepath + "/raptor/db/M-14.5";
		} else if (_RaptorFC.getTesterIdentBuilder().getModelNumber().equals("15 PSIG")) {
			path = extstoragepath + "/raptor/db/M15";
		} else if (_RaptorFC.getTesterIdentBuilder().getModelNumber().equals("30 PSIG")) {
			path = extstoragepath + "/raptor/db/M30";
		} else if (_RaptorFC.getTesterIdentBuilder().getModelNumber().equals("60 PSIG")) {
			path = extstoragepath + "/raptor/db/M60";
		} else if (_RaptorFC.getTesterIdentBuilder().getModelNumber().equals("90 PSIG")) {
			path = extstoragepath + "/raptor/db/M90";
		} else if (_RaptorFC.getTesterIdentBuilder().getModelNumber().equals("145 PSIG")) {
			path = extstoragepath + "/raptor/db/M145";
		}					

		// The serial number is appended as it is, so it must match the serialnum that LoadDB was
		// given for the same files to be read back.
		String basepath = path + "/" + _RaptorFC.getTesterIdentBuilder().getSerialNumber();
		// All thirteen streams are opened before anything is written. Each open truncates an
		// existing file, so once a stream is open the old content of that file is gone even if a
		// later open or write throws; LoadDB then treats such an empty file as missing.
		FileOutputStream filefactoryconfig = new FileOutputStream(basepath + "/factory_config.dat");
		FileOutputStream filesensor = new FileOutputStream(basepath + "/sensor.dat"); 
		FileOutputStream fileoptions = new FileOutputStream(basepath + "/options.dat");
		FileOutputStream fileprogram1 = new FileOutputStream(basepath + "/program01.dat");
		FileOutputStream fileprogram2 = new FileOutputStream(basepath + "/program02.dat");
		FileOutputStream fileprogram3 = new FileOutputStream(basepath + "/program03.dat");
		FileOutputStream fileprogram4 = new FileOutputStream(basepath + "/program04.dat");
		FileOutputStream fileprogram5 = new FileOutputStream(basepath + "/program05.dat");
		FileOutputStream fileprogram6 = new FileOutputStream(basepath + "/program06.dat");
		FileOutputStream fileprogram7 = new FileOutputStream(basepath + "/program07.dat");
		FileOutputStream fileprogram8 = new FileOutputStream(basepath + "/program08.dat");
		FileOutputStream fileprogram9 = new FileOutputStream(basepath + "/program09.dat");
		FileOutputStream fileprogram10 = new FileOutputStream(basepath + "/program10.dat");
				
		// An IOException stops the sequence at the file that failed and is thrown on to the
		// caller, which prints it.
		_RaptorFC.build().writeTo(filefactoryconfig);	
		filefactoryconfig.close();
		
		// Each section is written and closed in turn; build() produces a message from the current
		// builder state, and the builder itself stays usable afterwards.
		_RaptorSensor.build().writeTo(filesensor);	
		filesensor.close();
		
		_RaptorOptions.build().writeTo(fileoptions);	
		fileoptions.close();			
		
		// Programs go out in order 1 to 10, each to its two-digit file name.
		_RaptorProgram1.build().writeTo(fileprogram1);	
		fileprogram1.close();

		_RaptorProgram2.build().writeTo(fileprogram2);	
		fileprogram2.close();						
		
		_RaptorProgram3.build().writeTo(fileprogram3);	
		fileprogram3.close();		

		_RaptorProgram4.build().writeTo(fileprogram4);	
		fileprogram4.close();	
		
		_RaptorProgram5.build().writeTo(fileprogram5);	
		fileprogram5.close();	

		_RaptorProgram6.build().writeTo(fileprogram6);	
		fileprogram6.close();	
		
		_RaptorProgram7.build().writeTo(fileprogram7);	
		fileprogram7.close();
		
		_RaptorProgram8.build().writeTo(fileprogram8);	
		fileprogram8.close();
		
		_RaptorProgram9.build().writeTo(fileprogram9);	
		fileprogram9.close();
		
		_RaptorProgram10.build().writeTo(fileprogram10);	
		fileprogram10.close();
	}
	
	/**
	 * Loads part of the stored data for one tester. modelnum 0 to 5 picks the model directory,
	 * serialnum names the subdirectory, and loadoption picks which sections to read. With
	 * createdefault == 1, a missing or empty file is first written with defaults. Returns false if
	 * such a file is found without createdefault, if a default file could not be created, or if a
	 * file could not be read; otherwise returns true.
	 */
	public boolean LoadDB(int modelnum, String serialnum,int loadoption, int createdefault) throws FileNotFoundException {		
		// Starting value kept when modelnum is outside 0 to 5, so such a value reads from the
		// M-14.5 directory.
		String path = extstoragepath + "/raptor/db/M-14.5";
		boolean bfound;
		
		// The index mapping matches the string mapping in SaveDB: 0 to M-14.5, 1 to M15, 2 to M30,
		// 3 to M60, 4 to M90, 5 to M145.
		switch (modelnum) {
		case 0:
			path = extstoragepath + "/raptor/db/M-14.5";
			break;
		case 1:
			path = extstoragepath + "/raptor/db/M15";
			break;
		case 2:
			path = extstoragepath + "/raptor/db/M30";
			break;
		case 3:
			path = extstoragepath + "/raptor/db/M60";
			break;
		case 4:
			path = extstoragepath + "/raptor/db/M90";
			break;
		case 5:
			path = extstoragepath + "/raptor/db/M145";
			break;			
		}	
		
		String basepath = path + "/" + serialnum;

		// bfound starts true and only turns false when a default file was written but still does
		// not exist afterwards; in that case no section is read and the method returns false at
		// the end.
		bfound = true;
		// Files are checked in a fixed order: factory config, options, sensor, then programs 1 to
		// 10. Without createdefault the first missing one returns false; with it, every missing
		// one is created before any reading starts.
		File dbfile = new File(basepath + "/factory_config.dat");
		// A zero-length file is handled the same as a missing one, so an empty file left by an
		// interrupted save is replaced with defaults when createdefault is 1.
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default FC
			if (createdefault == 1) {
				// The defaults are set on the shared builder without clearing it first, so factory
				// config fields these calls do not touch keep whatever the builder already held.
				InitFactoryDefaults();
				
				// The model string written here is the one SaveDB later matches to pick a
				// directory; for modelnum outside 0 to 5 no case applies and the model number set
				// by InitFactoryDefaults remains.
				switch (modelnum) {
				case 0:
					_RaptorFC.getTesterIdentBuilder().setModelNumber("-14.5 PSIG");
					break;
				case 1:
					_RaptorFC.getTesterIdentBuilder().setModelNumber("15 PSIG");
					break;
				case 2:
					_RaptorFC.getTesterIdentBuilder().setModelNumber("30 PSIG");
					break;
				case 3:
					_RaptorFC.getTesterIdentBuilder().setModelNumber("60 PSIG");
					break;
				case 4:
					_RaptorFC.getTesterIdentBuilder().setModelNumber("90 PSIG");
					break;
				case 5:
					_RaptorFC.getTesterIdentBuilder().setModelNumber("145 PSIG");
					break;			
				}	
				
				// The serial number is stored so that SaveDB writes back into the same
				// subdirectory this call read from.
				_RaptorFC.getTesterIdentBuilder().setSerialNumber(serialnum);												
				
				// FileOutputStream throws FileNotFoundException when the model or serial directory
				// does not exist; it is not caught here and leaves the method through its throws
				// clause.
				FileOutputStream fileopfactoryconfig = new FileOutputStream(basepath + "/factory_config.dat");
				// Write and close errors are only printed; the existence check below decides
				// whether reading goes ahead.
				try {
					_RaptorFC.build().writeTo(fileopfactoryconfig);	
					fileopfactoryconfig.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// exists() asks the file system again, so it sees a file the write above has just
				// created.
				if (!dbfile.exists())
					bfound = false;					
			} else
				return false;
		}
		
		dbfile = new File(basepath + "/options.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default options
			if (createdefault == 1) {
				// Option defaults are set on top of the builder's current content and the result
				// is written, so the builder keeps these values even when loadoption does not
				// reload options.
				InitOptionsDefaults();
				
				// Same directory requirement as for the factory config file: a missing directory
				// throws FileNotFoundException out of the method.
				FileOutputStream fileopoptions = new FileOutputStream(basepath + "/options.dat");
				try {
					_RaptorOptions.build().writeTo(fileopoptions);	
					fileopoptions.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		
		
		dbfile = new File(basepath + "/sensor.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default sensor
			if (createdefault == 1) {
				// Sensor defaults are applied to the shared builder before writing, and stay in it
				// afterwards.
				InitSensorDefaults();
				
				FileOutputStream fileopsensor = new FileOutputStream(basepath + "/sensor.dat");
				try {
					_RaptorSensor.build().writeTo(fileopsensor);	
					fileopsensor.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		
		
		dbfile = new File(basepath + "/program01.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// The index passed here selects the same builder written on the next lines;
				// changing one without the other would write a program that never received its
				// defaults.
				InitProgramDefault(1);
				
				FileOutputStream fileopprogram1 = new FileOutputStream(basepath + "/program01.dat");
				try {
					_RaptorProgram1.build().writeTo(fileopprogram1);	
					fileopprogram1.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}

		dbfile = new File(basepath + "/program02.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 2 follows the same create-if-missing steps as program 1.
				InitProgramDefault(2);
				
				FileOutputStream fileopprogram2 = new FileOutputStream(basepath + "/program02.dat");
				try {
					_RaptorProgram2.build().writeTo(fileopprogram2);	
					fileopprogram2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;					
			} else
				return false;
		}
		
		dbfile = new File(basepath + "/program03.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 3 follows the same create-if-missing steps.
				InitProgramDefault(3);
				
				FileOutputStream fileopprogram3 = new FileOutputStream(basepath + "/program03.dat");
				try {
					_RaptorProgram3.build().writeTo(fileopprogram3);	
					fileopprogram3.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		
		
		dbfile = new File(basepath + "/program04.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 4 follows the same create-if-missing steps.
				InitProgramDefault(4);
				
				FileOutputStream fileopprogram4 = new FileOutputStream(basepath + "/program04.dat");
				try {
					_RaptorProgram4.build().writeTo(fileopprogram4);	
					fileopprogram4.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		
		
		dbfile = new File(basepath + "/program05.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 5 follows the same create-if-missing steps.
				InitProgramDefault(5);
				
				FileOutputStream fileopprogram5 = new FileOutputStream(basepath + "/program05.dat");
				try {
					_RaptorProgram5.build().writeTo(fileopprogram5);	
					fileopprogram5.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}	
		
		dbfile = new File(basepath + "/program06.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 6 gets its own default name and step times from InitProgramDefault.
				InitProgramDefault(6);
				
				FileOutputStream fileopprogram6 = new FileOutputStream(basepath + "/program06.dat");
				try {
					_RaptorProgram6.build().writeTo(fileopprogram6);	
					fileopprogram6.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		
		
		dbfile = new File(basepath + "/program07.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 7 follows the same create-if-missing steps.
				InitProgramDefault(7);
				
				FileOutputStream fileopprogram7 = new FileOutputStream(basepath + "/program07.dat");
				try {
					_RaptorProgram7.build().writeTo(fileopprogram7);	
					fileopprogram7.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		

		dbfile = new File(basepath + "/program08.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 8 follows the same create-if-missing steps.
				InitProgramDefault(8);
				
				FileOutputStream fileopprogram8 = new FileOutputStream(basepath + "/program08.dat");
				try {
					_RaptorProgram8.build().writeTo(fileopprogram8);	
					fileopprogram8.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		
		
		dbfile = new File(basepath + "/program09.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 9 follows the same create-if-missing steps.
				InitProgramDefault(9);
				
				FileOutputStream fileopprogram9 = new FileOutputStream(basepath + "/program09.dat");
				try {
					_RaptorProgram9.build().writeTo(fileopprogram9);	
					fileopprogram9.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}		

		dbfile = new File(basepath + "/program10.dat");
		if (!dbfile.exists() || dbfile.length() == 0) {
			// Doesn't exist or 0 length - Initialize default program
			if (createdefault == 1) {
				// Program 10 gets its own default name and step times from InitProgramDefault.
				InitProgramDefault(10);
				
				FileOutputStream fileopprogram10 = new FileOutputStream(basepath + "/program10.dat");
				try {
					_RaptorProgram10.build().writeTo(fileopprogram10);	
					fileopprogram10.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if (!dbfile.exists())
					bfound = false;				
			} else
				return false;
		}

		// Reading only happens once every file has been found or created.
		if (bfound) {
				// All thirteen files are opened whatever loadoption asks for, so each of them must
				// exist; any missing one throws FileNotFoundException out of the method before
				// anything is merged.
				FileInputStream filefactoryconfig = new FileInputStream(basepath + "/factory_config.dat");
				FileInputStream filesensor = new FileInputStream(basepath + "/sensor.dat"); 
				FileInputStream fileoptions = new FileInputStream(basepath + "/options.dat");
	
				FileInputStream fileprogram1 = new FileInputStream(basepath + "/program01.dat");
				FileInputStream fileprogram2 = new FileInputStream(basepath + "/program02.dat");
				FileInputStream fileprogram3 = new FileInputStream(basepath + "/program03.dat");
				FileInputStream fileprogram4 = new FileInputStream(basepath + "/program04.dat");
				FileInputStream fileprogram5 = new FileInputStream(basepath + "/program05.dat");
				FileInputStream fileprogram6 = new FileInputStream(basepath + "/program06.dat");
				FileInputStream fileprogram7 = new FileInputStream(basepath + "/program07.dat");
				FileInputStream fileprogram8 = new FileInputStream(basepath + "/program08.dat");
				FileInputStream fileprogram9 = new FileInputStream(basepath + "/program09.dat");
				FileInputStream fileprogram10 = new FileInputStream(basepath + "/program10.dat");
	
				try {										
					
						// loadoption 0 reloads the factory config, 1 to 10 a single program, 11
						// the sensor, 12 the options and 13 everything except the factory config.
						// Any other value merges nothing, yet the streams are still closed and
						// true is returned.
						switch(loadoption) {
						  // The only option that reloads the factory config, and so the only one
						  // that changes where the next SaveDB writes.
						  case 0:														
							_RaptorFC.clear();
							// Each section is cleared before merging so that its content comes
							// only from its file, with no repeated fields appended to old ones.
							_RaptorFC.mergeFrom(filefactoryconfig);							
							break;
						  case 1:																								
							_RaptorProgram1.clear();
							_RaptorProgram1.mergeFrom(fileprogram1);
						    break;
						  case 2:																				
							_RaptorProgram2.clear();
							_RaptorProgram2.mergeFrom(fileprogram2);							
						  	break;
						  case 3:
							_RaptorProgram3.clear();
							_RaptorProgram3.mergeFrom(fileprogram3);							
						  	break;	
						  case 4:
							_RaptorProgram4.clear();
							_RaptorProgram4.mergeFrom(fileprogram4);							
						  	break;							  	
						  case 5:
							_RaptorProgram5.clear();
							_RaptorProgram5.mergeFrom(fileprogram5);							
						  	break;	
						  case 6:
							_RaptorProgram6.clear();
							_RaptorProgram6.mergeFrom(fileprogram6);							
						  	break;
						  case 7:
							_RaptorProgram7.clear();
							_RaptorProgram7.mergeFrom(fileprogram7);							
						  	break;
						  case 8:
							_RaptorProgram8.clear();
							_RaptorProgram8.mergeFrom(fileprogram8);							
						  	break; 
						  case 9:
							_RaptorProgram9.clear();
							_RaptorProgram9.mergeFrom(fileprogram9);							
						  	break;							  	
						  case 10:
							_RaptorProgram10.clear();
							_RaptorProgram10.mergeFrom(fileprogram10);							
						  	break;
						  case 11:
							_RaptorSensor.clear();
							_RaptorSensor.mergeFrom(filesensor);							
						  	break;
						  case 12:
							_RaptorOptions.clear();
							_RaptorOptions.mergeFrom(fileoptions);							
						  	break;						  	
						  // Reads programs 1 to 10, then the sensor and the options, in that
						  // order; the factory config and license info are left as they are.
						  case 13:
							_RaptorProgram1.clear();
							_RaptorProgram1.mergeFrom(fileprogram1);				
							_RaptorProgram2.clear();
							_RaptorProgram2.mergeFrom(fileprogram2);							
							_RaptorProgram3.clear();
							_RaptorProgram3.mergeFrom(fileprogram3);							
							_RaptorProgram4.clear();
							_RaptorProgram4.mergeFrom(fileprogram4);
							_RaptorProgram5.clear();
							_RaptorProgram5.mergeFrom(fileprogram5);							
							_RaptorProgram6.clear();
							_RaptorProgram6.mergeFrom(fileprogram6);							
							_RaptorProgram7.clear();
							_RaptorProgram7.mergeFrom(fileprogram7);							
							_RaptorProgram8.clear();
							_RaptorProgram8.mergeFrom(fileprogram8);
							_RaptorProgram9.clear();
							_RaptorProgram9.mergeFrom(fileprogram9);							
							_RaptorProgram10.clear();
							_RaptorProgram10.mergeFrom(fileprogram10);
							_RaptorSensor.clear();
							_RaptorSensor.mergeFrom(filesensor);							
							_RaptorOptions.clear();
							_RaptorOptions.mergeFrom(fileoptions);							
						  	break;							  											
						} 						
												
					// Every stream is closed here, including the ones the chosen option never read
					// from.
					filefactoryconfig.close();
					filesensor.close();
					fileoptions.close();
					fileprogram1.close();
					fileprogram2.close();
					fileprogram3.close();
					fileprogram4.close();
					fileprogram5.close();
					fileprogram6.close();
					fileprogram7.close();
					fileprogram8.close();
					fileprogram9.close();
					fileprogram10.close();
					
				} catch (IOException e) {
					// InvalidProtocolBufferException is an IOException, so a corrupt file ends up
					// here. Sections merged before it keep their new content, the failing one may
					// be empty or partial, and later ones are untouched. False is returned.
					e.printStackTrace();
					return false;
				}
				// True means that every file was present and the chosen sections were merged
				// without error.
				return true;
		}
		// Reached only when bfound was cleared because a default file could not be confirmed.
		return false;
	}
	
	/**
	 * Fills four tester ident fields. When called from LoadDB, the model number and serial number
	 * are replaced right afterwards, so only the MAC address and owner name set here remain.
	 */
	private void InitFactoryDefaults() {
		_RaptorFC.getTesterIdentBuilder().setMacAddress("00:50:C0:30:FF:FF");
		_RaptorFC.getTesterIdentBuilder().setOwnerName("");
		_RaptorFC.getTesterIdentBuilder().setModelNumber("15 PSIG");
		_RaptorFC.getTesterIdentBuilder().setSerialNumber("000000-000R");
	}
	
	/**
	 * Sets only the fields named below, creating the nested audit log and network builders on
	 * demand through their get builder calls; any other option fields keep their current values.
	 */
	private void InitOptionsDefaults() {
		_RaptorOptions.setStartMode(1);
		_RaptorOptions.setProgramSelection(1);
		_RaptorOptions.setCurrentProgramNumber(1);
		_RaptorOptions.setPasswordTimeout(15);
		_RaptorOptions.setResetMode(1);
		_RaptorOptions.getAuditLogBuilder().setDestination(1);
		_RaptorOptions.getAuditLogBuilder().setPath("/log");
		_RaptorOptions.getAuditLogBuilder().setFileName("Results.log");
		_RaptorOptions.getNetworkBuilder().setIpConfig(1);
		_RaptorOptions.getNetworkBuilder().setIpAddress("000:000:00:00");
	}
	
	/**
	 * Sets range, unit and a two-point calibration; the total of 2 matches the number of points
	 * added below.
	 */
	private void InitSensorDefaults() {
		_RaptorSensor.setRange(2);
		_RaptorSensor.setUnit(1);
		_RaptorSensor.setTotalCalPoints(2);
		// Points the builder already held are dropped, then the two are inserted at indexes 0
		// and 1.
		_RaptorSensor.clearCalPoints();
		_RaptorSensor.addCalPointsBuilder(0);
		_RaptorSensor.addCalPointsBuilder(1);
		// Point numbers are 1-based while builder indexes are 0-based: index 0 is point 1 with set
		// point 0.0 and ADC reading 11000, and index 1 is point 2 with set point 30.0 and ADC
		// reading 3000000.
		_RaptorSensor.getCalPointsBuilder(0).setPointNo(1);
		_RaptorSensor.getCalPointsBuilder(0).setSetPoint(0.0);
		_RaptorSensor.getCalPointsBuilder(0).setAdcReading(11000L);
		_RaptorSensor.getCalPointsBuilder(1).setPointNo(2);
		_RaptorSensor.getCalPointsBuilder(1).setSetPoint(30.0);	
		_RaptorSensor.getCalPointsBuilder(1).setAdcReading(3000000L);
		// Auto zero is enabled with a starting value of 0.
		_RaptorSensor.setAutoZeroEnabled(true);
		_RaptorSensor.setAutoZeroValue(0);
	}
	
	/**
	 * Fills the name, ten steps and custom calibration of one program builder chosen by prognum.
	 */
	private void InitProgramDefault(int prognum) {
		
		// For prognum outside 1 to 10 no case matches and this starting value stays, so for
		// example prognum 0 would rename program 1 to "Program 0" and reset its steps.
		Raptor.Program.Builder pgm = _RaptorProgram1;

		switch(prognum) {
	      case 1:
	    	  pgm = _RaptorProgram1;
	    	  break;
	      case 2:
	    	  pgm = _RaptorProgram2;
	    	  break;
	      case 3:
	    	  pgm = _RaptorProgram3;
	    	  break;
	      case 4:
	    	  pgm = _RaptorProgram4;
	    	  break;
	      case 5:
	    	  pgm = _RaptorProgram5;
	    	  break;
	      case 6:
	    	  pgm = _RaptorProgram6;
	    	  break;     
	      case 7:
	    	  pgm = _RaptorProgram7;
	    	  break;     
	      case 8:
	    	  pgm = _RaptorProgram8;
	    	  break;            
	      case 9:
	    	  pgm = _RaptorProgram9;
	    	  break;     
	      case 10:
	    	  pgm = _RaptorProgram10;
	    	  break;     	  
		}
		
		// The builders are public static fields, so the chosen one may be null; in that case
		// nothing is set.
		if (pgm != null) {
			// Built from the number, for example "Program 3"; programs 6 and 10 get a suffix,
			// giving "Program 6 Seal Leak" and "Program 10 Set Test Press".
			String name = "Program " + String.valueOf(prognum);
			// Program 6 is the seal leak program, program 10 sets the test pressure
			if (prognum == 6)
				name = name + " Seal Leak";
			else if (prognum == 10)
				name = name + " Set Test Press";
			
			// Only the program name, the steps and the custom calibration are set; any other
			// program fields keep their current values.
			pgm.setProgramName(name);
			
			// Steps the builder already holds are dropped, then ten are inserted at indexes 0 to
			// 9. Step ids run 1 to 10.
			pgm.clearSteps();
			// i runs from 0 to 9 and is used as the index for both insertion and lookup, so step i
			// always has id i + 1.
			for (int i = 0; i < 10; i++) {
				pgm.addStepsBuilder(i);
				pgm.getStepsBuilder(i).setId(i + 1);	
					
				// Every step starts with limits of -9999.0 and 9999.0 whatever the program.
				pgm.getStepsBuilder(i).setMinLimit(-9999.0);	
				pgm.getStepsBuilder(i).setMaxLimit(9999.0);	
	
				// Default step times depend on the program and the step number
				switch(prognum) {
			      // Program 6 step times for steps 1 to 10, with step 10 falling to the default
			      // branch: 0, 0, 300, 1, 300, 300, 50, 0, 0, 50.
			      case 6:
			    	   switch(i + 1) {
						  case 0:										  
					    	pgm.getStepsBuilder(i).setTime(0);	                
							break;
						  case 1: 													  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 2: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 3: 								  
					    	pgm.getStepsBuilder(i).setTime(300);	                						    
						  	break;						  	
						  case 4: 								  
					    	pgm.getStepsBuilder(i).setTime(1);	                						    
						  	break;
						  case 5: 								  
					    	pgm.getStepsBuilder(i).setTime(300);	                						    
						  	break;						  	
						  case 6: 								  
					    	pgm.getStepsBuilder(i).setTime(300);	                						    
						  	break;
						  case 7: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;						  	
						  case 8: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 9: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;			
						  default: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;						  										  									  									  										  										  										  
					  	}								
			    	  break;     
			      // Program 10 step times for steps 1 to 10, with step 10 falling to the default
			      // branch: 0, 0, 600, 1, 1, 1, 50, 0, 0, 50.
			      case 10:
			    	   switch(i + 1) {
						  case 0:										  
					    	pgm.getStepsBuilder(i).setTime(0);	                
							break;
						  case 1: 													  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 2: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 3: 								  
					    	pgm.getStepsBuilder(i).setTime(600);	                						    
						  	break;						  	
						  case 4: 								  
					    	pgm.getStepsBuilder(i).setTime(1);	                						    
						  	break;
						  case 5: 								  
					    	pgm.getStepsBuilder(i).setTime(1);	                						    
						  	break;						  	
						  case 6: 								  
					    	pgm.getStepsBuilder(i).setTime(1);	                						    
						  	break;
						  case 7: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;						  	
						  case 8: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 9: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;			
						  default: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;						  										  									  									  										  										  										  
					  	}								
			    	  break;        						  						
			      // All other programs get these step times for steps 1 to 10: 5, 0, 50, 1, 20,
			      // 50, 20, 5, 5, 50.
			      default:
			    	   // The switch is on the 1-based step id i + 1, so the case labels are step
			    	   // numbers, not builder indexes.
			    	   switch(i + 1) {
						  case 0:										  
					    	pgm.getStepsBuilder(i).setTime(5);	                
							break;
						  case 1: 													  
					    	pgm.getStepsBuilder(i).setTime(5);	                						    
						  	break;
						  case 2: 								  
					    	pgm.getStepsBuilder(i).setTime(0);	                						    
						  	break;
						  case 3: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;						  	
						  case 4: 								  
					    	pgm.getStepsBuilder(i).setTime(1);	                						    
						  	break;
						  case 5: 								  
					    	pgm.getStepsBuilder(i).setTime(20);	                						    
						  	break;						  	
						  case 6: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;
						  case 7: 								  
					    	pgm.getStepsBuilder(i).setTime(20);	                						    
						  	break;						  	
						  case 8: 								  
					    	pgm.getStepsBuilder(i).setTime(5);	                						    
						  	break;
						  case 9: 								  
					    	pgm.getStepsBuilder(i).setTime(5);	                						    
						  	break;			
						  default: 								  
					    	pgm.getStepsBuilder(i).setTime(50);	                						    
						  	break;											  									  									  										  										  										  
					  	}												
		    	}
			}
			// Every program gets the same custom calibration defaults, whatever its number, with
			// calibration marked not valid.
			pgm.getCustomCalBuilder().setCompValue(0);
			pgm.getCustomCalBuilder().setFormat(2);
			pgm.getCustomCalBuilder().setLeakRateUnits(24);
			pgm.getCustomCalBuilder().setLeakValue(1);
			pgm.getCustomCalBuilder().setCalValue(1);
			pgm.getCustomCalBuilder().setCompCalControl(0);
			pgm.getCustomCalBuilder().setCalValid(false);
			pgm.getCustomCalBuilder().setCalValid(false);
		} 		
	}	
}
