/*
 * Robolectric tests of the list row adapters PremiRowAdapter and ReferenceRowAdapter over lists of
 * PremioItem and ReferenzaItem. Each test stores colour preferences, asks the adapter for rows by
 * position and checks their texts, arrow visibility and colours. An item whose first field is "A"
 * rather than "S" becomes a refresh row that hides the description and shows the refresh label.
 * Rows are passed back as convertView, so the tests also check that a normal row undoes what a
 * refresh row changed. Colour preferences that cannot be parsed fall back to the lbl_c02 and
 * lbl_fc02 strings.
 */
package it.nbf.latuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import it.nbf.applibrary.PremioItem;
import it.nbf.applibrary.ReferenzaItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RowAdaptersTest {

    /**
     * The adapters read their colours from the default preferences of this same application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        // Hidden views read as "", as in Pages.text, so an empty expectation also covers a hidden
        // view.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void premiRowsShowDescriptionPointsAndArrowOrTheRefreshRow() {
        // The colours are stored as hex without '#': pref_c02 becomes the row background and
        // pref_fc02 the text colour, as the assertions on navy and Color.YELLOW show.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_c02", "000080").putString("pref_fc02", "FFFF00").commit();
        ListView list = new ListView(app);
        // The third item, with first field "A", is the refresh row; the "S"/"N" last field of the
        // others decides the arrow.
        PremiRowAdapter adapter = new PremiRowAdapter(app, R.layout.premirow_layout, Arrays.asList(
                new PremioItem("S", "Buono", "100", "S"), new PremioItem("S", "Gadget", "", "N"), new PremioItem("A", "", "", "")));
        list.setAdapter(adapter);

        View row = adapter.getView(0, null, list);
        assertEquals("Buono", text(row, R.id.premirow_txtDescr));
        assertEquals(app.getString(R.string.lbl_puntirichiesti) + " 100", text(row, R.id.premirow_txtNrPunti));
        assertEquals(View.VISIBLE, visibility(row, R.id.premirow_listItemArrow));
        // A shown arrow must also have a background drawable set.
        assertNotNull(row.findViewById(R.id.premirow_listItemArrow).getBackground());
        assertEquals(Color.parseColor("#000080"), ((ColorDrawable) row.getBackground()).getColor());
        assertEquals(Color.YELLOW, ((TextView) row.findViewById(R.id.premirow_txtDescr)).getCurrentTextColor());

        // The first row is passed as convertView to exercise reuse. Empty points hide the points
        // text, and "N" makes the arrow INVISIBLE, so it keeps its space.
        row = adapter.getView(1, row, list);
        assertEquals("", text(row, R.id.premirow_txtNrPunti));
        assertEquals(View.INVISIBLE, visibility(row, R.id.premirow_listItemArrow));

        // In the refresh row the description is GONE and the points view carries the refresh
        // label.
        row = adapter.getView(2, row, list);
        assertEquals(View.GONE, visibility(row, R.id.premirow_txtDescr));
        assertEquals(app.getString(R.string.lbl_aggiornalista), text(row, R.id.premirow_txtNrPunti));
        // A row recycled from the refresh row must get its points view back to WRAP_CONTENT width.
        row = adapter.getView(0, row, list);
        assertEquals(LayoutParams.WRAP_CONTENT, row.findViewById(R.id.premirow_txtNrPunti).getLayoutParams().width);

        // "verde" is not a hex colour, so the text colour falls back to lbl_fc02. A fresh row is
        // built because convertView is null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_fc02", "verde").commit();
        row = adapter.getView(0, null, list);
        assertEquals(View.VISIBLE, visibility(row, R.id.premirow_listItemArrow));
        assertEquals(Color.parseColor("#" + app.getString(R.string.lbl_fc02)), ((TextView) row.findViewById(R.id.premirow_txtDescr)).getCurrentTextColor());
    }

    @Test
    public void referenceRowsJoinCellAndEmailAndFollowTheStatus() {
        // Both values are invalid here, so the background and the text colour both come from the
        // string resources.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_c02", "bad").putString("pref_fc02", "verde").commit();
        ListView list = new ListView(app);
        ReferenceRowAdapter adapter = new ReferenceRowAdapter(app, R.layout.referenzerow_layout, Arrays.asList(
                new ReferenzaItem("S", "Mario Rossi", "333", "m@r.it", "0"), new ReferenzaItem("S", "Anna", "333", "", "1"),
                new ReferenzaItem("S", "Luca", "", "l@b.it", "0"), new ReferenzaItem("S", "Ugo", "", "", "0"),
                new ReferenzaItem("A", "", "", "", "1")));
        list.setAdapter(adapter);
        // Cell and email are joined by lbl_minus with spaces. Either one alone is shown by itself,
        // and with neither the field is empty.
        String[] contacts = {"333 " + app.getString(R.string.lbl_minus) + " m@r.it", "333", "l@b.it", ""};
        // The arrow is INVISIBLE only for the item whose last field is "1" and VISIBLE for "0",
        // the reverse of how the "S"/"N" flag reads in the premi rows.
        int[] arrows = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.VISIBLE};
        for (int i = 0; i < contacts.length; i++) {
            View row = adapter.getView(i, null, list);
            assertEquals(adapter.getItem(i).getDescription(), text(row, R.id.referenzerow_txtClienteDescr));
            assertEquals(contacts[i], text(row, R.id.referenzerow_txtCellEmail));
            assertEquals(arrows[i], visibility(row, R.id.referenzerow_listItemArrow));
            assertEquals(Color.parseColor("#" + app.getString(R.string.lbl_c02)), ((ColorDrawable) row.getBackground()).getColor());
            assertEquals(Color.parseColor("#" + app.getString(R.string.lbl_fc02)), ((TextView) row.findViewById(R.id.referenzerow_txtCellEmail)).getCurrentTextColor());
        }
        // The refresh row hides the description and shows the refresh label in the contact view.
        View refresh = adapter.getView(4, null, list);
        assertEquals(View.GONE, visibility(refresh, R.id.referenzerow_txtClienteDescr));
        assertEquals(app.getString(R.string.lbl_aggiornalista), text(refresh, R.id.referenzerow_txtCellEmail));
        assertEquals(View.INVISIBLE, visibility(refresh, R.id.referenzerow_listItemArrow));
        // Reusing the refresh row for a normal item must restore the contact view's WRAP_CONTENT
        // width.
        refresh = adapter.getView(0, refresh, list);
        assertEquals(LayoutParams.WRAP_CONTENT, refresh.findViewById(R.id.referenzerow_txtCellEmail).getLayoutParams().width);
    }
}
