/*
 * Launches the app through Pages with card 1001 and follows it into the first page. It checks the
 * device details MainActivity saved and that it finished. It also checks that the started intent
 * targets Pers01Activity with the menu_pers01 title, and that the page's message appears once its
 * request answers.
 */
package it.nbf.latuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: the launcher's intent opens MainActivity, which saves the device details and
 * opens the first page. Run alone, it prints what that page shows for card 1001.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startSavesDeviceDetailsAndOpensFirstPage() {
        MainActivity main = Pages.startApp("1001");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertFalse(prefs.getString("s_dispid", "").equals(""));
        // With no login saved, DeviceInfo stores the same value under s_uuid and s_dispid.
        assertEquals(prefs.getString("s_uuid", ""), prefs.getString("s_dispid", ""));
        assertEquals("hostapp", prefs.getString("s_useragent", ""));
        assertEquals("it.nbf.latuatv", prefs.getString("s_appid", ""));
        assertEquals(main.getString(R.string.app_key), prefs.getString("s_apikey", ""));
        assertTrue(main.isFinishing());

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Pers01Activity.class.getName(), next.getComponent().getClassName());
        // The captured intent is replayed into a new Pers01Activity, because Robolectric does not
        // start the next activity by itself.
        Pers01Activity page = Robolectric.buildActivity(Pers01Activity.class, next).setup().get();
        assertEquals(main.getString(R.string.menu_pers01), Pages.text(page, R.id.pers01_txtTitle));
        // The message fills in later, so the test waits for it to be non-empty.
        Pages.await(() -> !Pages.text(page, R.id.pers01_txtMsg01).equals(""));
        assertEquals("Carta 1001: Abbonamento mensile", Pages.text(page, R.id.pers01_txtMsg01));
        Pages.print(page);
    }
}
