/*
 * Checks two AppUtils helpers on the test application, whose preferences start empty in each test.
 */
package it.nbf.latuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void localizedStringLeavesTheContextLocaleAlone() {
        Locale before = app.getResources().getConfiguration().getLocales().get(0);
        // Asking for German still yields "Annulla", and the context's own first locale is
        // unchanged afterwards.
        assertEquals("Annulla", AppUtils.getLocalizedString(Locale.GERMAN, R.string.btn_annulla, app));
        assertEquals(before, app.getResources().getConfiguration().getLocales().get(0));
    }

    @Test
    public void firstConnectionIsTrueUntilSetOtherwise() {
        // True by default, before any value is saved.
        assertTrue(AppUtils.isFirstConnection(app));
        AppUtils.setFirstConnection(app, false);
        assertFalse(AppUtils.isFirstConnection(app));
    }
}
