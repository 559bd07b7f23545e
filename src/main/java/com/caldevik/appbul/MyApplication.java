/*
 * Keeps the running Application instance in a static field and reads the signed-in user's id,
 * name, email and phone from one private preferences file. onCreate must run before getInstance or
 * any getter is used.
 */
package com.caldevik.appbul;

import android.app.Application;
import android.content.SharedPreferences;

public class MyApplication extends Application {

    // The signed-in user; sign-in itself writes these preferences and is not part of this code.
    public static final String PREFS_NAME = "user_prefs";
    public static final String USER_ID = "user_id";
    public static final String USER_NAME = "user_name";
    public static final String USER_EMAIL = "user_email";
    public static final String USER_PHONE = "user_phone";

    private static MyApplication mInstance;
    private SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        // Until this runs, getInstance returns null; Transaction and API call it when they are
        // constructed.
        mInstance = this;
        preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    public static synchronized MyApplication getInstance() {
        return mInstance;
    }

    public String getSignedInUserId() {
        // Each getter returns "" when its key has never been written, so "" stands for no value
        // and none of them returns null.
        return preferences.getString(USER_ID, "");
    }

    public String getUserName() {
        return preferences.getString(USER_NAME, "");
    }

    public String getUserEmail() {
        return preferences.getString(USER_EMAIL, "");
    }

    public String getUserPhone() {
        return preferences.getString(USER_PHONE, "");
    }

    public void savePhone(String userId, String phone) {
        // apply writes to disk later but updates the in-memory values at once, so getUserPhone
        // sees the new number straight away; the user id is written again along with it.
        preferences.edit().putString(USER_ID, userId).putString(USER_PHONE, phone).apply();
    }
}
