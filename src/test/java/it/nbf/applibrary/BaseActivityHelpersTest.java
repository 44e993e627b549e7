/*
 * Exercises the helper methods that host activities inherit: file reading, colour setters with
 * their resource fallbacks, drawable tinting, the network flag and the device details that
 * DeviceInfo saves. fallback turns a colour resource, stored as hex without "#", into the int that
 * a bad input should produce; background reads a view's plain colour background.
 */
package it.nbf.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityHelpersTest {

    private RecordingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    private int fallback(int id) {
        return Color.parseColor("#" + activity.getString(id));
    }

    private static int background(android.view.View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void readFileTurnsMarkersIntoNewLinesAndGivesEmptyForAMissingFile() throws Exception {
        try (OutputStream out = activity.openFileOutput("testo", Context.MODE_PRIVATE)) {
            // In the stored text, #|# marks a line break while a real newline is dropped, so
            // "a#|#b\nc" reads back as "a\nbc".
            out.write("a#|#b\nc".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("a\nbc", activity.readFile("testo"));
        // A missing file yields "" rather than an exception.
        assertEquals("", activity.readFile("missing"));
    }

    @Test
    public void colourSettersFallBackOnlyWhereAColourIsBad() {
        Button button = new Button(activity);
        // Colours are hex strings without "#"; here the bad background falls back to lbl_c01 while
        // the good text colour still applies.
        activity.setButtonColors(button, "bad", "00FF00");
        assertEquals(fallback(R.string.lbl_c01), background(button));
        assertEquals(Color.GREEN, button.getCurrentTextColor());

        LinearLayout row = new LinearLayout(activity);
        TextView text = new TextView(activity);
        // A bad text colour makes the whole row fall back, both backgrounds to lbl_c01 and the
        // text to lbl_fc01, even though the background colour is valid.
        activity.setRowColors(row, text, "0000FF", "bad");
        assertEquals(fallback(R.string.lbl_c01), background(row));
        assertEquals(fallback(R.string.lbl_c01), background(text));
        assertEquals(fallback(R.string.lbl_fc01), text.getCurrentTextColor());
        activity.setRowColors(row, text, "0000FF", "FF0000");
        assertEquals(Color.BLUE, background(text));
        assertEquals(Color.RED, text.getCurrentTextColor());

        activity.setLinearLayoutColor(row, "bad");
        assertEquals(fallback(R.string.lbl_c02), background(row));
        RelativeLayout relative = new RelativeLayout(activity);
        activity.setRelativeLayoutColor(relative, "FF0000");
        assertEquals(Color.RED, background(relative));
        activity.setTextViewColor(text, "bad");
        assertEquals(fallback(R.string.lbl_fc02), text.getCurrentTextColor());
        activity.setLinkColor(text, "bad");
        assertEquals(fallback(R.string.lbl_fc02), text.getLinkTextColors().getDefaultColor());

        // Tints use SRC_ATOP, so the colour replaces the drawable's pixels but keeps their alpha;
        // a null colour takes lbl_bc02.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP), activity.tintDrawable(new ColorDrawable(), "FF0000").getColorFilter());
        assertEquals(new PorterDuffColorFilter(fallback(R.string.lbl_bc02), PorterDuff.Mode.SRC_ATOP), activity.tintDrawable(new ColorDrawable(), null).getColorFilter());
    }

    @Test
    public void updateNetworkStateFollowsTheActiveNetwork() {
        activity.updateNetworkState();
        // Robolectric starts with a connected active network, so clearing it must flip the flag to
        // false.
        assertTrue(activity.networkConnected);
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity.updateNetworkState();
        assertFalse(activity.networkConnected);
    }

    @Test
    public void deviceInfoSavesItsFieldsOnlyWithoutALoggedUserAndKeepsTheFirstDeviceId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        new DeviceInfo(activity, "mario", "KEY", "9.9", "");
        // With a logged-in user nothing is saved, so the key is still empty.
        assertEquals("", prefs.getString("s_apikey", ""));

        new DeviceInfo(activity, "", "KEY", "9.9", "<n/>");
        String deviceId = prefs.getString("s_dispid", "");
        // The first save stores the same id under s_dispid and s_uuid.
        assertEquals(prefs.getString("s_uuid", ""), deviceId);
        assertEquals("KEY", prefs.getString("s_apikey", ""));
        assertEquals("Android", prefs.getString("s_os", ""));
        assertEquals("<n/>", prefs.getString("s_xml_notification", ""));
        assertTrue(prefs.getString("s_enviro", "").startsWith("ANDROID|"));
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The resolution is saved as width, "x", height in pixels.
        assertEquals(metrics.widthPixels + "x" + metrics.heightPixels, prefs.getString("s_screenres", ""));

        prefs.edit().putString("s_uuid", "").commit();
        new DeviceInfo(activity, "", "KEY", "9.9", "");
        // The stored s_dispid survives a new DeviceInfo even after s_uuid is cleared.
        assertEquals(deviceId, prefs.getString("s_dispid", ""));
    }
}
