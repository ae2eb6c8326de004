/*
 * Keeps a first-launch flag in a private SharedPreferences file; isFirstTimeLaunch reads true
 * until setFirstTimeLaunch stores another value.
 */
package app.wallet.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {
	
	// Shared pref mode
    int PRIVATE_MODE = 0;
     
    // Shared preferences file name
    private static final String PREF_NAME = "androidhive-welcome";
     
    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
     
    Context context;
    SharedPreferences pref;
      
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
	    
	  public PreferenceManager(Context context){
	        this.context = context;
	        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
	        // One editor is made per instance and reused for each write.
	        editor = pref.edit();
	    }
	  
	  public boolean isFirstTimeLaunch() {
		   return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
	        }
	   
	    public void setFirstTimeLaunch(boolean isFirstTime) {
	        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
	        // commit writes to disk synchronously on the calling thread, and its success result is
	        // ignored.
	        editor.commit();
	        }
	    
	    
}
