/*
 * Stores the Facebook user id and a session uid as strings in one private SharedPreferences file.
 * Every method opens that file through getSharedPrefs, so both keys live in the same store. Each
 * save commits before it returns.
 */
package com.velvitec.social.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsUtils {
	 private static final String PREFFERENCE_NAME = "com.smosh.android";
	 private static final String FACEBOOK_USER_ID = "facebookUserId";
	 private static final String SESSION_UID = "sessionUid";
	  
	public static String getFacebookUserId(Context context) {
	       SharedPreferences prefs = getSharedPrefs(context);
	       // Returns null when no id has been saved yet.
	       String userId = prefs.getString(FACEBOOK_USER_ID, null);
	       return userId;
	}
	public static void saveFacebookUserId(Context inContext, String userId) {
	  		SharedPreferences prefs = getSharedPrefs(inContext);
	  		SharedPreferences.Editor editor = prefs.edit();
	  		editor.putString(FACEBOOK_USER_ID, userId);
	  		// commit writes synchronously before returning; its boolean success result is ignored.
	  		editor.commit();
	}
	public static String getSessionUid(Context context) {
		   SharedPreferences prefs = getSharedPrefs(context);
	       // Returns null when no uid has been saved yet.
	       String sessionUid = prefs.getString(SESSION_UID, null);
	       return sessionUid;
	}
	public static void saveSessionUid(Context inContext, String sessionUid) {
	  	SharedPreferences prefs = getSharedPrefs(inContext);
	 	SharedPreferences.Editor editor = prefs.edit();
	 	editor.putString(SESSION_UID, sessionUid);
	 	editor.commit();
	}

	private static SharedPreferences getSharedPrefs(Context context){
		// MODE_PRIVATE restricts the file to this app.
		return context.getSharedPreferences(PREFFERENCE_NAME, Context.MODE_PRIVATE);
	}
	 

}
