/*
 * Keeps the page's slide menu so it can be hidden later, and turns a chosen menu entry into a page
 * change that starts the next activity and finishes this one.
 */
package it.nbf.latuatv;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import it.nbf.applibrary.HostActivity;
import it.nbf.slidemenu.SlideMenu;

/**
 * A page of the app: it styles and closes the slide menu and opens the page that a menu entry
 * names.
 */
public class BaseActivity extends HostActivity {

    /**
     * Set only by setSlideMenuStyle; it stays null until then, which is why hideMenu checks it.
     */
    private SlideMenu slideMenu;

    /**
     * A bad colour falls back to lbl_c03.
     */
    public void setSlideMenuStyle(SlideMenu islideMenu, String ibkgcolor, Bitmap ilogo) {
        slideMenu = islideMenu;
        try {
            islideMenu.setBackgroundColor(Color.parseColor(ibkgcolor));
        } catch (Exception iex) {
            // lbl_prefcolor is joined in front of lbl_c03 to form the fallback, so for example a
            // pref_c03 of "zz" gives the lbl_c03 colour.
            islideMenu.setBackgroundColor(Color.parseColor(getString(R.string.lbl_prefcolor) + getString(R.string.lbl_c03)));
        }
        islideMenu.setLogo(ilogo);
    }

    public void hideMenu() {
        if (slideMenu != null) {
            slideMenu.hide();
        }
    }

    @Override
    public void onMenuAction(int listId, String altLink, String linkKey, String linkValue, String linkData, String linkIcon, String cssBkg, String htmlTitle, String htmlTitleColor, String htmlDescription, String htmlDescriptionColor, String linkId, String status) {
        // Only menu_pers02 opens Pers02Activity; any other id, menu_pers01 included, opens
        // Pers01Activity.
        Intent intent = new Intent(this, listId == R.id.menu_pers02 ? Pers02Activity.class : Pers01Activity.class);
        // Only the title is passed on; the other link fields are ignored.
        intent.putExtra("TITOLO", htmlTitle);
        startActivity(intent);
        finish();
    }
}
