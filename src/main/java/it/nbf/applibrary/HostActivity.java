/*
 * Gives every host activity an empty hook for answers that arrive while the progress dialog stays
 * open.
 */
package it.nbf.applibrary;

import android.app.ProgressDialog;

import org.w3c.dom.Document;

/**
 * An activity that talks to the host web service. ServerRequestTask calls
 * onRequestCompletedWithDialog when the dialog was kept open; it does nothing here.
 */
public class HostActivity extends BaseActivity {

    public void onRequestCompletedWithDialog(Boolean iok, Document idoc, String ioperation, String ierror, ProgressDialog idialog) {

    }
}
