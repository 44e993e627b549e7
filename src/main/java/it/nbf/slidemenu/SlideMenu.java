/*
 * Builds a vertical menu view: child 0 is the logo, and each later child is a text row for one
 * item of an inflated menu resource. init must run before toggle, because it stores the callback
 * and slide time and creates the rows. Tapping a row hides the menu and reports the item to the
 * callback. Each call to toggle either slides the menu in, repainting the rows, or hides it.
 */
package it.nbf.slidemenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import it.nbf.slidemenu.menu.SlideMenuCallback;

/**
 * A menu that slides in from the left with a logo on top and one row for each item of a menu
 * resource. It is hidden until toggle() shows it.
 */
public class SlideMenu extends LinearLayout {

    private final ImageView logo;
    private SlideMenuCallback callback;
    private int slideMillis;

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Starts hidden, so the first toggle shows it.
        setVisibility(GONE);
        logo = new ImageView(context);
        addView(logo);
    }

    public void init(Activity activity, int menuResource, SlideMenuCallback callback, int slideMillis, String textColour, String backgroundColour) {
        this.callback = callback;
        this.slideMillis = slideMillis;
        // The PopupMenu only supplies an empty Menu to inflate into; it is never shown.
        Menu menu = new PopupMenu(activity, this).getMenu();
        activity.getMenuInflater().inflate(menuResource, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            TextView row = new TextView(activity);
            row.setText(item.getTitle());
            row.setPadding(30, 30, 30, 30);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    hide();
                    // Only the item id and title are passed; every other field is an empty string.
                    SlideMenu.this.callback.onMenuAction(item.getItemId(), "", "", "", "", "", "", item.getTitle().toString(), "", "", "", "", "");
                }
            });
            addView(row);
        }
        setColours(textColour, backgroundColour);
    }

    public void setLogo(Bitmap bitmap) {
        logo.setImageBitmap(bitmap);
    }

    /**
     * Slides the menu in, in the given colours, or hides it when it is shown.
     */
    public void toggle(String textColour, String backgroundColour) {
        if (getVisibility() == VISIBLE) {
            hide();
            return;
        }
        setColours(textColour, backgroundColour);
        setVisibility(VISIBLE);
        // Starts one screen width to the left and ends in place; on a 320-pixel screen, for
        // example, it moves from -320 to 0 over slideMillis.
        TranslateAnimation slide = new TranslateAnimation(-getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
        slide.setDuration(slideMillis);
        startAnimation(slide);
    }

    public void hide() {
        // Clearing the animation stops a slide that is still running when the menu closes.
        clearAnimation();
        setVisibility(GONE);
    }

    private void setColours(String textColour, String backgroundColour) {
        // Starts at 1 to skip the logo ImageView, which is not a TextView. Color.parseColor throws
        // on an unknown colour and nothing here catches it.
        for (int i = 1; i < getChildCount(); i++) {
            TextView row = (TextView) getChildAt(i);
            row.setTextColor(Color.parseColor(textColour));
            row.setBackgroundColor(Color.parseColor(backgroundColour));
        }
    }
}
