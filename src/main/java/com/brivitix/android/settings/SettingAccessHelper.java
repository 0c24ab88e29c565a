/*
 * Holds one DidiomSettings object and stores it by Java serialization in a file named
 * "DidiomSettings" in the internal file system, taken from the default Lookup's IMasterFileSystem.
 * getSettings rereads the file on each call and replaces the held object; when the read yields
 * nothing it saves and returns defaults. recordSetting writes whatever object is held now. Errors
 * are logged, never thrown.
 */
package com.brivitix.android.settings;

import android.util.Log;

import com.brivitix.android.io.IFileSystem;
import com.brivitix.android.io.IMasterFileSystem;

import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.openide.util.Lookup;

public class SettingAccessHelper implements ISettingAccessHelper{  
    private final IMasterFileSystem masterFileSystem;
    private DidiomSettings didiomSettings;
    
    public SettingAccessHelper(){
    	masterFileSystem = Lookup.getDefault().lookup(IMasterFileSystem.class);
    	didiomSettings = new DidiomSettings();
    }
    
 
	@Override
	public void recordSetting() {
        recordRecords(didiomSettings, "DidiomSettings");
	}

    @Override
    public DidiomSettings getSettings() {
    	// Each call replaces the held object: a = getSettings(); b = getSettings();
    	// a.setCounter(5); recordSetting() writes b, so the 5 is lost.
    	didiomSettings = (DidiomSettings)getRecords("DidiomSettings");
    	// getRecords returns null on any exception, so a missing file, a corrupt stream and a
    	// class mismatch all reset to defaults and overwrite the file.
    	if(didiomSettings == null){
    		didiomSettings = new DidiomSettings();
    		recordSetting();
    	}
    	return didiomSettings;
    }  
     

    private Serializable getRecords(String path){
    	Serializable ret = null;    	
    	InputStream in = null;
		try {
			IFileSystem internalFileSystem = masterFileSystem.getInternalFileSystem();
			in = internalFileSystem.openFileInput(path);
			ObjectInputStream ois = new ObjectInputStream(in);
			ret = (Serializable) ois.readObject();
			// Closing the object stream also closes the file stream beneath it.
			ois.close();
		} catch (Exception e) {
			Log.e("SettingAccessHelper.getRecords", e.getLocalizedMessage()==null?"":e.getLocalizedMessage());
			if (in != null)
				try {
					in.close();
				} catch (Exception e2) {
					// Do nothing
				}
		}
		
		return ret;
    }      


    private void recordRecords(Serializable record, String path){
    	IFileSystem internalFileSystem = null;
    	OutputStream out = null;
		try {
			internalFileSystem = masterFileSystem.getInternalFileSystem();
			out = internalFileSystem.openFileOutput(path);
			ObjectOutputStream oos = new ObjectOutputStream(out);
			oos.writeObject(record);
			oos.flush();
			oos.close();
			
		} catch (Exception e) {
			Log.e("SettingAccessHelper.recordRecords", e.getLocalizedMessage()==null?"":e.getLocalizedMessage());
			if (out != null)
				try {
					out.close();
				} catch (Exception e2) {
					// Do nothing
				}
			// Deleting after a failed write leaves no partial file, so the next getSettings finds
			// no file and falls back to defaults.
			if (internalFileSystem != null)
				try {
					internalFileSystem.deleteFile(path);
				} catch (Exception e2) {
					// Do nothing
				}
		}
    }

		
}
