/*
 * Runs once at launch: it records the device details, then opens Pers01Activity titled with
 * menu_pers01 and finishes itself.
 */
package it.nbf.latuatv;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import it.nbf.applibrary.DeviceInfo;
import it.nbf.applibrary.HostActivity;

/**
 * The launcher: saves the device details and opens the first page.
 */
public class MainActivity extends HostActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the saved pref_login, or "" when there is none; the helper tests show that only
        // an empty login lets DeviceInfo save its fields.
        new DeviceInfo(this, PreferenceManager.getDefaultSharedPreferences(this).getString("pref_login", ""), getString(R.string.app_key), "1.0", "");
        Intent intent = new Intent(this, Pers01Activity.class);
        intent.putExtra("TITOLO", getString(R.string.menu_pers01));
        startActivity(intent);
        // Finishing takes the launcher off the back stack, so pressing back does not return to it.
        finish();
    }
}
