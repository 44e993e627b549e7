/*
 * Base activity for the app's screens, supplying color helpers, a network check, a private-file
 * reader and a double-press exit. Each color helper prefixes the lbl_prefcolor string resource to
 * the caller's value, parses it with Color.parseColor, and on a parse failure applies a fallback
 * color taken from other string resources. onMenuAction and handleDocument do nothing here;
 * subclasses can override them.
 */
package it.nbf.applibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.w3c.dom.Document;

import it.nbf.slidemenu.menu.SlideMenuCallback;

public class BaseActivity extends android.app.Activity implements SlideMenuCallback  {

    /**
     * Static, so one timestamp is shared by every instance of this class and its subclasses.
     */
    private static long lastBackPressTime;
    /**
     * Changed only by updateNetworkState; false until that is called.
     */
    protected boolean networkConnected = false;
    protected SharedPreferences preferences;

    /**
     * Tints the drawable in place and also returns it; SRC_ATOP keeps its alpha. A bad value falls
     * back to lbl_bc02.
     */
    public Drawable tintDrawable(Drawable idrawable, String color) {
        try {
            idrawable.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + color), PorterDuff.Mode.SRC_ATOP);
        }catch (Exception iex){
            idrawable.setColorFilter(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_bc02)), PorterDuff.Mode.SRC_ATOP);
        }
        return idrawable;
    }

    /**
     * Line breaks are dropped and each #|# becomes a newline, so lines "a#|#b" and "c" give
     * "a\nbc". Any error, such as a missing file, returns an empty string.
     */
    protected String readFile(String fileName) {
        String ret = "";

        try {
            InputStream inputStream = openFileInput(fileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString.replace("#|#","\n"));
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (Exception e) {
        }

        return ret;
    }

    /**
     * Recomputed on each call; a network still connecting counts as connected, and no active
     * network leaves it false.
     */
    protected void updateNetworkState(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();

        networkConnected = false;

        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            networkConnected = true;
        }
    }

    @Override
    public void onMenuAction(int listId, String altLink, String linkKey, String linkValue, String linkData, String linkIcon, String cssBkg, String htmlTitle, String htmlTitleColor, String htmlDescription, String htmlDescriptionColor, String linkId, String status) {

    }

    /**
     * Background and text are parsed separately, so a bad background falls back to lbl_c01 while a
     * valid text color still applies.
     */
    public void setButtonColors(Button ibtn, String ibkgcolor, String ifntcolor) {

        try {
            ibtn.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ibkgcolor));
        }catch (Exception iex){
            ibtn.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c01)));
        }

        try {
            ibtn.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ifntcolor));
        }catch (Exception iex){
            ibtn.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_fc01)));
        }
    }

    /**
     * One try covers all three, so a single bad value resets all of them to the lbl_c01 and
     * lbl_fc01 fallbacks.
     */
    public void setRowColors(LinearLayout ill, TextView itxt, String ibkgcolor, String ifntcolor) {

        try {
            ill.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ibkgcolor));
            itxt.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ibkgcolor));
            itxt.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ifntcolor));
        }catch (Exception iex){
            ill.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c01)));
            itxt.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c01)));
            itxt.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_fc01)));
        }
    }

    /**
     * Falls back to lbl_c02 when the value does not parse.
     */
    public void setLinearLayoutColor(LinearLayout ill,String ibkgcolor) {
        try {
            ill.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ibkgcolor));
        }catch (Exception iex){
            ill.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c02)));
        }
    }

    public void setRelativeLayoutColor(RelativeLayout ill,String ibkgcolor) {
        try {
            ill.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + ibkgcolor));
        }catch (Exception iex){
            ill.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c02)));
        }
    }

    /**
     * Falls back to lbl_fc02.
     */
    public void setTextViewColor(TextView itxt, String ifntcolor) {
        try {
            itxt.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+ifntcolor));
        }catch (Exception iex){
            itxt.setTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_fc02)));
        }
    }

    public void handleDocument(Boolean iok, Document idoc, String ioperation, String ierror){

    }

    /**
     * A second press within 2000 ms closes this activity and those below it with the same
     * affinity, then ends the process. Otherwise it shows the exit hint and records the time;
     * since the field starts at 0, the first press always shows it.
     */
    public void handleBackPress() {
        if (lastBackPressTime + 2000 > System.currentTimeMillis()) {

            finishAffinity();
            System.exit(0);

        } else {
            Toast.makeText(getBaseContext(), getResources().getString(R.string.msg_alert_exit), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Falls back to lbl_fc02.
     */
    public void setLinkColor(TextView itxt, String ifntcolor) {
        try {
            itxt.setLinkTextColor(Color.parseColor(getString(R.string.lbl_prefcolor)+ifntcolor));
        }catch (Exception iex){
            itxt.setLinkTextColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_fc02)));
        }
    }
}
