/*
 * Covers navigation on Pers01Activity and Pers02Activity: the menu button's colours and icon,
 * showing and hiding the slide menu, menu entries starting pages, and the back press hint. It also
 * covers the preference-driven icon, logo, label, duration and colour, with their fallbacks.
 * Preferences are written before a page opens, so the page reads them while it is created. colour
 * converts a hex string without "#" or reads a plain background; menuIcon returns the button's
 * left drawable.
 */
package it.nbf.latuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.OutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import it.nbf.slidemenu.SlideMenu;

/** The pages' navigation: the menu button, the slide menu, its entries and the back press. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationTest {

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private static int colour(String hex) {
        return Color.parseColor("#" + hex);
    }

    private static Bitmap menuIcon(Button button) {
        return ((BitmapDrawable) button.getCompoundDrawables()[0]).getBitmap();
    }

    /** Saves a solid red square as a file of the app, as the pref_ file names expect. */
    private static void saveRedIcon(String name) throws Exception {
        // The square is red and 10 pixels wide: a red pixel at (24,24) shows that an icon was
        // scaled up, and an unchanged width shows that a logo was not.
        Bitmap icon = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.RED);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            icon.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void menuButtonOpensTheSlideMenuInThePrefColoursAndClosesIt() {
        // pref_cc03 sets the row text colour, pref_c03 the menu background, and pref_tad03 the
        // slide time in seconds, so 0.5 gives 500 ms.
        prefs.edit().putString("pref_cc03", "FF0000").putString("pref_c03", "00FF00").putString("pref_tad03", "0.5").commit();
        Pers01Activity page = Pages.openFirstPage("1001");
        Button menuButton = page.findViewById(R.id.pers01_menuButton);
        SlideMenu menu = page.findViewById(R.id.pers01_slideMenu);
        // With no button preferences, the button uses lbl_c01 and lbl_cb06 and the ic_menu icon,
        // compared at one pixel.
        assertEquals(colour(page.getString(R.string.lbl_c01)), colour(menuButton));
        assertEquals(colour(page.getString(R.string.lbl_cb06)), menuButton.getCurrentTextColor());
        Bitmap icMenu = BitmapFactory.decodeResource(page.getResources(), R.drawable.ic_menu);
        assertEquals(icMenu.getPixel(24, 24), menuIcon(menuButton).getPixel(24, 24));
        assertEquals(View.GONE, menu.getVisibility());

        menuButton.performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        assertEquals(500, menu.getAnimation().getDuration());
        assertEquals(Color.GREEN, colour(menu));
        Bitmap logoMenu = BitmapFactory.decodeResource(page.getResources(), R.drawable.logo_menu);
        // With pref_menulogo unset, the logo matches logo_menu by width.
        assertEquals(logoMenu.getWidth(), ((BitmapDrawable) ((ImageView) menu.getChildAt(0)).getDrawable()).getBitmap().getWidth());
        TextView first = (TextView) menu.getChildAt(1);
        // Rows follow the order of the menu resource: menu_pers01 first, then menu_pers02.
        assertEquals(page.getString(R.string.menu_pers01), first.getText().toString());
        assertEquals(page.getString(R.string.menu_pers02), ((TextView) menu.getChildAt(2)).getText().toString());
        // The whole menu takes pref_c03 while each row takes lbl_cbc03, so the two backgrounds are
        // set separately.
        assertEquals(Color.RED, first.getCurrentTextColor());
        assertEquals(colour(page.getString(R.string.lbl_cbc03)), colour(first));

        // A second click toggles the menu closed.
        menuButton.performClick();
        assertEquals(View.GONE, menu.getVisibility());
        menuButton.performClick();
        // After the menu is reopened, a touch on the page closes it.
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 600, 0));
        assertEquals(View.GONE, menu.getVisibility());
    }

    @Test
    public void choosingAMenuEntryOpensThatPageWithItsTitle() {
        Pers02Activity page = Pages.openSecondPage("1001");
        // Pers02Activity uses the same view ids as the first page.
        page.findViewById(R.id.pers01_menuButton).performClick();
        SlideMenu menu = page.findViewById(R.id.pers01_slideMenu);
        // Child 1 is the first row; child 0 is the logo.
        menu.getChildAt(1).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(Pers01Activity.class.getName(), next.getComponent().getClassName());
        // The tapped row's title becomes the TITOLO extra, and the old page finishes.
        assertEquals(page.getString(R.string.menu_pers01), next.getStringExtra("TITOLO"));
        assertEquals(View.GONE, menu.getVisibility());
        assertTrue(page.isFinishing());
    }

    @Test
    public void firstBackPressShowsTheExitHint() {
        Pers01Activity page = Pages.openFirstPage("1001");
        page.onBackPressed();
        // The first back press only shows msg_alert_exit and keeps the page open.
        assertEquals(page.getString(R.string.msg_alert_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void setMenuButtonStylesAButtonAsThePagesDo() throws Exception {
        Pers01Activity page = Pages.openFirstPage("1001");
        Button button = new Button(page);
        AppUtils.setMenuButton(page, button);
        // A fresh button styled by setMenuButton gets the same icon pixel as the page's own
        // button.
        assertEquals(menuIcon((Button) page.findViewById(R.id.pers01_menuButton)).getPixel(24, 24), menuIcon(button).getPixel(24, 24));

        saveRedIcon("icona");
        prefs.edit().putString("pref_menuicon", "icona").commit();
        AppUtils.setMenuButton(page, button);
        // Once pref_menuicon names a saved file, that file replaces the icon.
        assertEquals(Color.RED, menuIcon(button).getPixel(24, 24));

        prefs.edit().putString("pref_tb06", "Apri").commit();
        Button labelled = new Button(page);
        AppUtils.setMenuButton(page, labelled);
        // pref_tb06 puts a text label on the button.
        assertEquals("Apri", labelled.getText().toString());
    }

    @Test
    public void iconLogoAndDurationFallbacks() throws Exception {
        saveRedIcon("icona");
        saveRedIcon("logo");
        // "abc" is not a number and "zz" is not a colour, so both fall back.
        prefs.edit().putString("pref_menuicon", "icona").putString("pref_menulogo", "logo").putString("pref_tad03", "abc").putString("pref_c03", "zz").commit();
        Pers01Activity page = Pages.openFirstPage("1001");
        Button menuButton = page.findViewById(R.id.pers01_menuButton);
        Bitmap icMenu = BitmapFactory.decodeResource(page.getResources(), R.drawable.ic_menu);
        // The custom icon is scaled to the width of ic_menu, while the logo below keeps its 10
        // pixels.
        assertEquals(icMenu.getWidth(), menuIcon(menuButton).getWidth());
        assertEquals(Color.RED, menuIcon(menuButton).getPixel(24, 24));
        menuButton.performClick();
        SlideMenu menu = page.findViewById(R.id.pers01_slideMenu);
        // An unparseable pref_tad03 falls back to MENU_DURATION seconds, so 1 second gives 1000
        // ms.
        assertEquals(1000L * it.nbf.applibrary.Constants.Defaults.MENU_DURATION, menu.getAnimation().getDuration());
        assertEquals(colour(page.getString(R.string.lbl_c03)), colour(menu));
        assertEquals(10, ((BitmapDrawable) ((ImageView) menu.getChildAt(0)).getDrawable()).getBitmap().getWidth());

        prefs.edit().putString("pref_tb06", "Apri").commit();
        Pers02Activity second = Robolectric.buildActivity(Pers02Activity.class, new Intent()).setup().get();
        Button secondButton = second.findViewById(R.id.pers01_menuButton);
        assertEquals("Apri", secondButton.getText().toString());
        // With a label set, the button shows the text and no left icon, even though pref_menuicon
        // still names a file.
        assertEquals(null, secondButton.getCompoundDrawables()[0]);
    }
}
