/*
 * Reads the device id from the default shared preferences and falls back to a random UUID.
 */
package it.nbf.applibrary;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.UUID;

public class DeviceIdProvider {

    /**
     * A stable id for this install: the s_uuid that DeviceInfo saved, else a new random UUID.
     */
    public static String getDeviceId(Context context) {
        String uuid = PreferenceManager.getDefaultSharedPreferences(context).getString("s_uuid", "");
        // Nothing is saved here, so each call made before s_uuid exists returns a different UUID.
        return uuid.equals("") ? UUID.randomUUID().toString() : uuid;
    }
}
