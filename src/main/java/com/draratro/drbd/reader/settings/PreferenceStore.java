/*
 * Singleton store that keeps settings in one private SharedPreferences file and also holds a
 * platform reference. setContext must be called first, because every load and save reaches the
 * file through the stored context. Until then each call fails inside its try block, so saves do
 * nothing and loads return false or an empty string. Secure values are passed through AesCrypto
 * with a key built from the entry name, so saveSecureString and loadSecureString must be given the
 * same name.
 */
package com.draratro.drbd.reader.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.draratro.drbd.reader.android.support.LogAdapter;
import com.draratro.drbd.reader.java.app.ReaderAppKeys;
import com.draratro.drbd.reader.serviceplatformif.PlatformInterface;

/**
 * This class implements the service side preference store.
 * The Android context must be set before use.
 */

public class PreferenceStore {

    private Context context;
	PlatformInterface platform;
	
	private static PreferenceStore instance=null;

    private PreferenceStore() {
    }

	/**
	 * Locking on the class makes sure only one instance is created when threads race. The context
	 * and platform set later are not guarded by this lock.
	 */
	public static PreferenceStore getInstance() {
		synchronized (PreferenceStore.class) {
			if (instance == null) {
				instance = new PreferenceStore();
			}
		}
		return instance;
	}
	
	public final Context getContext() {
        return context;
    }

    public final void setContext(Context context)
    {
        // Keeping only the application context means the store does not hold a shorter-lived
        // component. A null argument throws here, before anything is stored.
        this.context = context.getApplicationContext();
    }
    
    public final void setPlatform(PlatformInterface plat)
    {
    	platform = plat;
    }

    public final void removeValue(String name)
    {
        try {
        	SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = settings.edit(); 
            editor.remove(name);
            // commit writes before returning, but its success flag is not checked.
            editor.commit();            
        
        } catch (Exception e) {
            LogAdapter.debug("Info", "ServiceSidePref: *** Exception saving options: " + e.getMessage());
        }
   
    }
    public final void saveString(String name, String value)
    {
        try {
            SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = settings.edit(); 
            editor.putString(name, value);
            editor.commit();            
        
        } catch (Exception e) {
            LogAdapter.debug("Info", "ServiceSidePref: *** Exception saving options: " + e.getMessage());
        }
    }

    public final void saveBoolean(String name, boolean value)
    {
        try {
            SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean(name, value);
            editor.commit();            
        
        } catch (Exception e) {
            LogAdapter.debug("Info", "ServiceSidePref: *** Exception saving options: " + e.getMessage());
        }
    }

    public final void saveSecureString(String name, String value)
    {
        // Stays empty if encryption throws. In that case the catch skips the put, so any value
        // already stored under this name is left as it was.
        String saving_secret_data="";

        LogAdapter.debug("setSecuredStringValue:", name);

                
        // Any exception here is dropped without logging and nothing is written. That covers an
        // unset context, encryption and the editor.
        try {
            SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            SharedPreferences.Editor editor = settings.edit(); 

                // the value is stored encrypted
                saving_secret_data = com.draratro.drbd.java.crypto.AesCrypto
                        .encrypt(name
                                + ReaderAppKeys.secretCipher, value);
          

            // Stores the encrypted text under a key made from the entry name joined with
            // ReaderAppKeys.secretCipher. loadSecureString rebuilds the same key from the name.
            editor.putString(name, saving_secret_data);
            editor.commit();            
        
        } catch (Exception e) {
        } 

    }

    public final boolean loadBoolean(String name)
    {
        try {
            SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            // A missing entry and an unset context both give false, so a stored false cannot be
            // told apart from an absent entry.
            return settings.getBoolean(name, false);
            
        
        } catch (Exception e) {
            LogAdapter.debug("Info", "ServiceSidePref: *** Exception loading options: " + e.getMessage());
            return(false);
        }
    }

	public final PlatformInterface getPlatform() {
		return platform;
	}

	public final String loadString(String name)
    {
        try {
            SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            // An absent entry reads as the empty string, which is the same value returned on
            // failure.
            return settings.getString(name, "");
     
        } catch (Exception e) {
            LogAdapter.debug("Info", "ServiceSidePref: *** Exception loading options: " + e.getMessage());
            return("");
        }
    }

    /**
     * @param name
     * @return data
     */
    public final String loadSecureString(String name)
    {
        // The value is stored in the encrypted format and is decrypted here.
        String data;
        try {
            SharedPreferences settings = context.
				getSharedPreferences(
    		   "SonyEreaderSeviceConfig", Context.MODE_PRIVATE );
            // An empty result means the entry is absent or was stored empty. Both cases skip
            // decryption and return the empty string.
            data = settings.getString(name, "");

            // The key is derived from the name alone plus the shared cipher suffix. For example, a
            // value saved under "token" decrypts only when it is loaded as "token".
            if (data.length() != 0) {
            	//NOTE: we encrypt the data and decrypt the data using the same key (derived from name)
                data = com.draratro.drbd.java.crypto.AesCrypto.decrypt(name+ReaderAppKeys.secretCipher, data);
                LogAdapter.debug("getSecuredStringValue:", name);
            }

        } catch (Exception e) {
            // Read or decryption failures are logged and become an empty string, so callers cannot
            // tell a failure from an absent value.
            LogAdapter.errorWithException("ServiceSidePref", "getSecuredStringValue: Exception", e);
            LogAdapter.debug("ServiceSidePref", "getSecuredStringValue: " + name + " ->(empty string)");
            data = "";
        }
        
        return data;
    }


}
