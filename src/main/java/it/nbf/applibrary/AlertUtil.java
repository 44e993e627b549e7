/*
 * Shows a one-button alert on a host activity.
 */
package it.nbf.applibrary;

import android.app.AlertDialog;

public class AlertUtil {

    /**
     * Shows the message in an alert with an OK button.
     */
    public static void showAlert(HostActivity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.btn_ok), null)
                .show();
    }
}
