package it.nbf.latuatv;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

/** Reads and prints the texts that a page shows. */
class PageTexts {

    static String text(Activity page, int id) {
        TextView view = page.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static void print(Activity page) {
        int[] ids = {R.id.pers01_txtTitle, R.id.pers01_txtErrors, R.id.pers01_txtMsg01, R.id.pers01_txtMsg02, R.id.pers01_btnPaga};
        for (int id : ids) {
            System.out.println(page.getResources().getResourceEntryName(id) + ": " + text(page, id));
        }
    }
}
