/*
 * Drives ServerRequestTask end to end on a fresh RecordingActivity. It checks what reaches
 * handleDocument, what is saved, which progress dialog appears, and how ResponseParser and
 * BaseResponseHandler read each answer shape. Tests that execute a task wait until ok is set,
 * because the answer arrives after execute returns; answer reads one tag from the recorded
 * document.
 */
package it.nbf.applibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import it.nbf.latuatv.Pages;

/** ServerRequestTask's paths against the host web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTaskTest {

    private RecordingActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
    }

    private String answer(String tag) {
        return new XmlParser().getTagValue(activity.document.getDocumentElement(), tag);
    }

    @Test
    public void pushRegistrationWithAnIdIsSavedAndSentAsGcm() {
        new ServerRequestTask(activity, "PUSHREG", "REG-1").execute();
        Pages.await(() -> activity.ok != null);
        assertTrue(activity.ok);
        // The id is echoed in the answer message and saved as registration_id.
        assertEquals("Registrazione GCM REG-1 ricevuta", answer("AD_messaggio"));
        assertEquals("REG-1", PreferenceManager.getDefaultSharedPreferences(activity).getString("registration_id", ""));
    }

    @Test
    public void pushRegistrationWithoutAnIdIsNotSent() {
        new ServerRequestTask(activity, "PUSHREG").execute();
        Pages.await(() -> activity.ok != null);
        // Without an id nothing is sent: the failure comes back with no document and the
        // lbl_erroreopepushreg message.
        assertEquals(false, activity.ok);
        assertNull(activity.document);
        assertEquals(activity.getString(R.string.lbl_erroreopepushreg), activity.error);
    }

    @Test
    public void anOwnerGetsTheAnswerThroughHandleDocumentWithEncodedValues() {
        // The cast selects the constructor for an owning BaseActivity with extra parameters; "a&b
        // c" holds an ampersand and a space.
        ServerRequestTask task = new ServerRequestTask((BaseActivity) activity, "VERIFICAPAGA", Arrays.asList(new RequestParam("v01", "a&b c"), new RequestParam("v02", "01")));
        task.keepDialogOpen();
        task.execute();
        Pages.await(() -> activity.ok != null);
        assertEquals("VERIFICAPAGA", activity.operation);
        // Although keepDialogOpen was called, the dialog is no longer showing once the answer is
        // handled.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The card value comes back whole, so the ampersand and the space were sent as part of one
        // value.
        assertEquals("Carta a&b c sconosciuta", new ResponseParser(activity.document, activity).getAppDescription());
    }

    @Test
    public void progressDialogMessageFollowsTheOperationAndSpinnerFollowsPrefAis10() {
        String[][] cases = {
                {"RICHIEDIPREMIO", "0", "str_richiesta", "1"},
                {"CONCORSOGIOCA", "1", "str_dialog_giocata", "1"},
                {"SIGNUPREG", "2", "str_registrazione", "1"},
                {"VERIFICAPAGA", "9", "str_dialog_caricamento", "0"}};
        for (String[] c : cases) {
            PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("pref_ais10", c[1]).commit();
            // onPreExecute is called directly, so only the dialog is built and no request is sent.
            new ServerRequestTask(activity, c[0]).onPreExecute();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // c[2] names the expected string resource, which is looked up by name.
            int message = activity.getResources().getIdentifier(c[2], "string", activity.getPackageName());
            assertEquals(activity.getString(message), ((TextView) dialog.findViewById(R.id.dialog_txtDescr)).getText().toString());
            // The progress bar layout holds one child in the first three cases and none when
            // pref_ais10 is "9".
            assertEquals(c[0], Integer.parseInt(c[3]), ((LinearLayout) dialog.findViewById(R.id.dialog_layoutProgressBar)).getChildCount());
            dialog.dismiss();
        }
        // Reset so that the null check below sees only what PUSHREG would show.
        ShadowDialog.reset();
        new ServerRequestTask(activity, "PUSHREG").onPreExecute();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void responseStatusShapes() {
        XmlParser parser = new XmlParser();
        // With HD_stato 1 the parser stops at the host description. AD_stato 2 gives the
        // application description and reaches onBeforeProcess but not onApplicationParsed. When
        // both are 0, AD_messaggio is handed to onApplicationParsed. Two HostData blocks without
        // HD_descr give empty descriptions and no processing.
        String[][] cases = {
                // answer, host description, app description, AD_messaggio seen by the handler
                {"<R><HostData><HD_stato>1</HD_stato><HD_descr>giù</HD_descr></HostData></R>", "giù", "", null},
                {"<R><HostData><HD_stato>0</HD_stato></HostData><ApplicationData><AD_stato>2</AD_stato><AD_descr>no</AD_descr></ApplicationData></R>", "", "no", ""},
                {"<R><HostData><HD_stato>0</HD_stato></HostData><ApplicationData><AD_stato>0</AD_stato><AD_messaggio>ok</AD_messaggio></ApplicationData></R>", "", "", "ok"},
                {"<R><HostData><HD_stato>1</HD_stato></HostData><HostData><HD_stato>1</HD_stato></HostData></R>", "", "", null}};
        for (String[] c : cases) {
            Document doc = parser.parseDocument(new ByteArrayInputStream(c[0].getBytes(StandardCharsets.UTF_8)));
            ResponseParser responseParser = new ResponseParser(doc, activity);
            assertEquals(c[0], c[1], responseParser.getHostDescription());
            assertEquals(c[0], c[2], responseParser.getAppDescription());
            // An array, so the anonymous handler can write into it; null means onBeforeProcess
            // never ran.
            String[] seen = {null};
            // The handler does its work in its constructor; nothing else is called before the
            // assertion.
            new BaseResponseHandler(doc, activity, false) {
                @Override
                public void onBeforeProcess(HostActivity currentActivity) {
                    seen[0] = "";
                }

                @Override
                protected void onApplicationParsed(XmlParser parser, Element elap) {
                    seen[0] = parser.getTagValue(elap, "AD_messaggio");
                }
            };
            assertEquals(c[0], c[3], seen[0]);
        }
        // An unclosed root is malformed, so parseDocument returns null.
        assertNull(parser.parseDocument(new ByteArrayInputStream("<R>".getBytes(StandardCharsets.UTF_8))));
    }
}
