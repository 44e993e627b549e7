/*
 * Test helpers that open the app's pages in Robolectric along the path a user takes. startApp
 * stores the card in the default preferences and starts MainActivity from the launcher intent.
 * firstPage builds Pers01Activity from the intent MainActivity started, and secondPage continues
 * from there through the slide menu. await polls the main looper until a page shows the host's
 * answer. lastAlert and text then read back what is on screen, and a hidden text view reads as
 * empty.
 */
package it.nbf.latuatv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens the pages as the app does, waits for the host's answers and reads what a page shows. */
public class Pages {

    /** MainActivity, started by the launcher's intent for a customer with the given card. */
    static MainActivity startApp(String card) {
        // commit writes synchronously, so the card is stored before the activity below is set up;
        // apply could still be pending at that point.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_clienteidcard", card).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("it.nbf.latuatv");
        // setup runs create, start, resume and visible, so MainActivity's launch logic has already
        // run when the caller inspects it.
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The first page, opened by MainActivity as the launcher starts it, for the given card. */
    static ActivityController<Pers01Activity> firstPage(String card) {
        // This takes the first activity MainActivity started during its setup, so it relies on
        // that activity being Pers01Activity.
        return Robolectric.buildActivity(Pers01Activity.class, shadowOf(startApp(card)).getNextStartedActivity()).setup();
    }

    static Pers01Activity openFirstPage(String card) {
        return firstPage(card).get();
    }

    /** The second page, opened from the first page's slide menu. */
    static ActivityController<Pers02Activity> secondPage(String card) {
        Pers01Activity first = openFirstPage(card);
        // The menu button must be clicked first. The third child (index 2) of the slide menu is
        // then clicked, so the order of children in the layout decides which page opens.
        first.findViewById(R.id.pers01_menuButton).performClick();
        ((android.view.ViewGroup) first.findViewById(R.id.pers01_slideMenu)).getChildAt(2).performClick();
        // The shadow of the first page gives the intent its menu click started; that intent builds
        // the second page.
        return Robolectric.buildActivity(Pers02Activity.class, shadowOf(first).getNextStartedActivity()).setup();
    }

    static Pers02Activity openSecondPage(String card) {
        return secondPage(card).get();
    }

    /** The message of the last alert shown, leaving out the progress dialogs; "" when there is none. */
    static String lastAlert() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The loop walks from the newest dialog back, so the latest alert wins. ProgressDialog
        // extends AlertDialog, which is why the second check is needed to skip it.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog)) {
                return shadowOf((AlertDialog) shown.get(i)).getMessage().toString();
            }
        }
        return "";
    }

    /** Idles the main looper until the condition holds, as a request to the host completes. */
    public static void await(BooleanSupplier done) {
        // The deadline is 30 seconds. Each round sleeps 50 ms and then idles the main looper, so
        // the work the request posted back to the main thread gets run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the page never showed the answer");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String text(Activity page, int id) {
        TextView view = page.findViewById(id);
        // INVISIBLE and GONE views both read as "", so a test can assert that a button or message
        // is not shown by comparing with the empty string.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static void print(Activity page) {
        // This prints the resource entry name and visible text of the main fields, using the
        // pers01 ids that both pages share.
        int[] ids = {R.id.pers01_txtTitle, R.id.pers01_txtErrors, R.id.pers01_txtMsg01, R.id.pers01_txtMsg02, R.id.pers01_btnPaga};
        for (int id : ids) {
            System.out.println(page.getResources().getResourceEntryName(id) + ": " + text(page, id));
        }
    }
}
