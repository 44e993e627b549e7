/*
 * Static helpers for app-wide UI and preference tasks: reading a string resource in a chosen
 * locale, storing and reading a first-connection flag, and giving a menu button either stored text
 * or a tinted icon. setFirstConnection and isFirstConnection share the key pref_firstconnection in
 * the default SharedPreferences. Until a value is written there, isFirstConnection reports true.
 */
package it.nbf.latuatv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.Button;

import it.nbf.applibrary.HostActivity;

import java.io.FileInputStream;
import java.util.Locale;

public class AppUtils {

    /**
     * Returns the text of resource id as it reads in targetLocale, leaving the locale the caller's
     * context uses unchanged afterwards.
     */
    public static String getLocalizedString(Locale targetLocale, int id, Context context) {
        String stringToReturn;
        // From API 17 a copied Configuration feeds a separate context, so the shared Resources
        // object is not modified.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Configuration conf = new Configuration(context.getResources().getConfiguration());
            conf.setLocale(targetLocale);
            Context localizedContext = context.createConfigurationContext(conf);
            stringToReturn = localizedContext.getText(id).toString();
        } else {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            // Older releases have no per-context configuration, so the shared Resources are
            // switched to targetLocale for the lookup only and then set back to the saved locale.
            Locale saveLocale = configuration.locale;
            configuration.locale = targetLocale;
            resources.updateConfiguration(configuration, null);
            stringToReturn = resources.getString(id);
            configuration.locale = saveLocale;
            resources.updateConfiguration(configuration, null);
        }
        return stringToReturn;
    }

    public static void setFirstConnection(Context context, boolean value) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("pref_firstconnection", value);
        editor.apply();
    }

    public static void setMenuButton(HostActivity activity, Button button) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // A non-empty pref_tb06 puts text on the button and leaves its drawables untouched. Only
        // an empty or absent value leads to the icon path.
        if (!sharedPreferences.getString("pref_tb06", "").equals("")) {
            button.setText(sharedPreferences.getString("pref_tb06", ""));
        } else {
            // The icon is read from the app's private files under the name stored in
            // pref_menuicon, or ic_menu if none is stored. A missing file or a stream
            // BitmapFactory cannot decode ends in the catch block.
            try(FileInputStream iconFile = activity.openFileInput(sharedPreferences.getString("pref_menuicon", "ic_menu"))){
                Bitmap icon = BitmapFactory.decodeStream(iconFile);
                button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(),icon), null, null, null);
                // This second call sets the drawable that stays on the button: the loaded bitmap,
                // scaled to the size of the bundled ic_menu resource and tinted with pref_cb06, or
                // with lbl_cb06 when that key is unset.
                button.setCompoundDrawablesWithIntrinsicBounds(activity.tintDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createScaledBitmap(icon, BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_menu).getHeight(), true)), sharedPreferences.getString("pref_cb06", activity.getString(R.string.lbl_cb06))), null, null, null);
            }catch(Exception exception){
                // The fallback uses the bundled ic_menu at its own size, tinted the same way.
                Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_menu);
                button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(), icon), null, null, null);
                button.setCompoundDrawablesWithIntrinsicBounds(activity.tintDrawable(new BitmapDrawable(activity.getResources(), icon), sharedPreferences.getString("pref_cb06", activity.getString(R.string.lbl_cb06))), null, null, null);
            }
        }
    }

    public static boolean isFirstConnection(Context context) {
        // Starts as true, so both a missing key and an exception while reading count as a first
        // connection.
        boolean firstConnection = true;
        try {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            firstConnection = sharedPreferences.getBoolean("pref_firstconnection", true);
        } catch (Exception e) {
        }
        return firstConnection;
    }

}
