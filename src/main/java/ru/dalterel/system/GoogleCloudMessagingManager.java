package ru.dalterel.system;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Keeps this device's GCM registration id in the app's preferences, registering once.
 */
public class GoogleCloudMessagingManager {

    private static final String KEY_REGISTRATION_ID = "KEY_GCM_REGISTRATION_ID";
    /** The app's GCM sender: its own package. */
    private static final String SENDER_ID = "ru.dalterel";

    /**
     * The kept id; when none is kept yet, registers with GCM and keeps the answer. Empty when GCM
     * fails.
     */
    public static String getRegistrationId(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String id = preferences.getString(KEY_REGISTRATION_ID, "");
        if (id.isEmpty()) {
            try {
                id = GoogleCloudMessaging.getInstance(context).register(SENDER_ID);
                preferences.edit().putString(KEY_REGISTRATION_ID, id).commit();
            } catch (IOException e) {
                id = "";
            }
        }
        return id;
    }
}
