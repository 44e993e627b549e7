/*
 * Robolectric tests of the two payment pages, Pers01Activity and Pers02Activity, run against the
 * host web service. A page asks the host what a card owes and shows it. Confirming its pay button
 * starts PayPal's PaymentActivity. The tests drive this through Pages, then fake PayPal's result
 * with a PaymentConfirmation built by reflection, and check the host's reply and what the page
 * shows after it. Paying lowers what the host holds for a card, so every paying test uses a card
 * of its own.
 */
package it.nbf.latuatv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.paypal.android.sdk.payments.ProofOfPayment;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The payments pages against the host web service stand-in: each card of stubs/host/cards.txt
 * that a test pays is paid by that test alone.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentPagesTest {

    @Test
    public void firstPageShowsWhatTheCardOwesAndNoButtonWhenNothingIs() {
        // startApp is given an empty card while 1005 is stored under pref_clienteidcard00. The
        // assertions expect card 1005, so the page must fall back to this key when
        // pref_clienteidcard is empty.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_clienteidcard00", "1005").commit();
        Pers01Activity page = Pages.openFirstPage("");
        // The host answers asynchronously, so the test waits until the first message is filled
        // before asserting.
        Pages.await(() -> !Pages.text(page, R.id.pers01_txtMsg01).equals(""));
        assertEquals("Carta 1005: Abbonamento saldato", Pages.text(page, R.id.pers01_txtMsg01));
        assertEquals("Nessun importo da pagare", Pages.text(page, R.id.pers01_txtMsg02));
        // text returns "" for a hidden view, so this asserts that the pay button is not shown when
        // nothing is owed.
        assertEquals("", Pages.text(page, R.id.pers01_btnPaga));
    }

    @Test
    public void unknownCardShowsTheHostReasonAndNoPayButton() {
        Pers01Activity page = Pages.openFirstPage("9999");
        // The host refuses an unknown card with a reason. The page shows that reason as an alert
        // rather than in the message fields, so the test waits on lastAlert.
        Pages.await(() -> !Pages.lastAlert().equals(""));
        assertEquals("Carta 9999 sconosciuta", Pages.lastAlert());
        assertEquals("", Pages.text(page, R.id.pers01_btnPaga));
        assertEquals("", Pages.text(page, R.id.pers01_txtMsg01));
    }

    @Test
    public void secondPageOpensFromTheMenuAndShowsWhatTheCardOwes() {
        Pers02Activity page = Pages.openSecondPage("1001");
        // The second page reuses the pers01 view ids but shows its own title string.
        assertEquals(page.getString(R.string.menu_pers02), Pages.text(page, R.id.pers01_txtTitle));
        Pages.await(() -> !Pages.text(page, R.id.pers01_txtMsg01).equals(""));
        assertEquals("Carta 1001: Abbonamento mensile", Pages.text(page, R.id.pers01_txtMsg01));
        // The host formats cents in the Italian locale, so 2500 cents reads as "25,00 EUR" with a
        // comma.
        assertEquals("Paga 25,00 EUR", Pages.text(page, R.id.pers01_btnPaga));
    }

    @Test
    public void payingOnTheFirstPageLowersWhatIsOwed() throws Exception {
        // The assertions below show that the page takes the PayPal client id and the live
        // environment from this preference, split on "||".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pref_extraparam01", "client-01||LIVE").commit();
        Pers01Activity page = Pages.openFirstPage("1002");
        Intent paypal = startPayPal(page);

        // Besides the PaymentActivity, the page starts PayPalService and passes the configuration
        // as an extra.
        Intent service = shadowOf(page).getNextStartedService();
        assertEquals(PayPalService.class.getName(), service.getComponent().getClassName());
        String configuration = service.getParcelableExtra("com.paypal.android.sdk.paypalConfiguration").toString();
        assertTrue(configuration, configuration.contains("client-01") && configuration.contains("live"));
        // BigDecimal.equals also compares scale, so the payment's amount must be written exactly
        // as 12.5, not 12.50.
        assertEquals(new BigDecimal("12.5"), new BigDecimal(((PayPalPayment) paypal.getParcelableExtra("com.paypal.android.sdk.payment")).toJSONObject().getString("amount")));

        payAndDismiss(page, paypal, "Pagamento di 12,50 EUR registrato per la carta 1002 (pagina 01, PAY-1)");
        // After the payment the page asks the host again. The whole 12,50 was owed, so nothing is
        // left and the pay button goes.
        Pages.await(() -> Pages.text(page, R.id.pers01_txtMsg02).equals("Nessun importo da pagare"));
        assertEquals("", Pages.text(page, R.id.pers01_btnPaga));
    }

    @Test
    public void payingOnTheSecondPageLowersWhatIsOwed() throws Exception {
        Pers02Activity page = Pages.openSecondPage("1003");
        // "OP1003-02" is the operation code the host gave for card 1003 on page 02. The second
        // page sends it back with the payment, while the first page's messages show it sends none.
        payAndDismiss(page, startPayPal(page), "Pagamento di 40,00 EUR registrato per la carta 1003 (pagina 02, OP1003-02, PAY-1)");
        Pages.await(() -> Pages.text(page, R.id.pers01_txtMsg02).equals("Nessun importo da pagare"));
    }

    @Test
    public void aPaymentConfirmedAfterThePageWasRecreatedIsStillReported() throws Exception {
        // The controller is kept so the page can be recreated between starting PayPal and
        // receiving its result.
        ActivityController<Pers01Activity> first = Pages.firstPage("1006");
        Intent paypal = startPayPal(first.get());
        // recreate builds a new instance, and the old PayPal intent is delivered to it. The
        // expected host message shows the pending payment's details survive recreation.
        payAndDismiss(first.recreate().get(), paypal, "Pagamento di 5,00 EUR registrato per la carta 1006 (pagina 01, PAY-1)");

        // The same check on the second page, whose message also carries the operation code.
        ActivityController<Pers02Activity> second = Pages.secondPage("1007");
        paypal = startPayPal(second.get());
        payAndDismiss(second.recreate().get(), paypal, "Pagamento di 15,00 EUR registrato per la carta 1007 (pagina 02, OP1007-02, PAY-1)");
    }

    @Test
    public void aPaymentThatAsksToUpdateResetsTheAppAndRestartsAtMainActivity() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // These two values are set first so that the reset can be seen clearing them.
        prefs.edit().putString("pref_login", "").putString("pref_tb06", "Menu").commit();
        Pers01Activity page = Pages.openFirstPage("1004");
        // The device id is read before paying to check that the reset keeps it.
        String deviceId = prefs.getString("s_dispid", "");
        payAndDismiss(page, startPayPal(page), "Pagamento di 9,90 EUR registrato per la carta 1004 (pagina 01, PAY-1)");

        // The host's answer for card 1004 asks the app to update. The page then starts
        // MainActivity and finishes, after resetting the preferences checked below.
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        assertEquals(deviceId, prefs.getString("s_dispid", ""));
        assertEquals("IT", prefs.getString("pref_lang", ""));
        assertEquals("", prefs.getString("pref_clienteidcard", ""));
        assertEquals("", prefs.getString("pref_tb06", ""));
    }

    @Test
    public void cancelledAndFailedPaymentsShowTheirToasts() {
        Pers01Activity page = Pages.openFirstPage("1001");
        // Request code 1 is the one the page handles. RESULT_CANCELED gives the upper-cased
        // "payment cancelled" toast.
        page.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertEquals(page.getString(R.string.lbl_pagamentoannullato).toUpperCase(), ShadowToast.getTextOfLatestToast());
        // A result code that is neither RESULT_OK nor RESULT_CANCELED is treated as a failed
        // payment.
        page.onActivityResult(1, 2, null);
        assertEquals(page.getString(R.string.lbl_erroreopepagamento), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offlinePageShowsTheOfflineMessage() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info the app sees itself as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Pers01Activity page = Pages.openFirstPage("1001");
        // No await is needed because the offline message is already shown once setup has finished.
        assertEquals(page.getString(R.string.msg_alert_offline_ko), Pages.text(page, R.id.pers01_txtErrors));
    }

    /** Waits for the pay button, confirms message 4 and returns the PayPal screen it starts. */
    private static Intent startPayPal(Activity page) {
        // The pay button is only visible once the host reports that the card owes something.
        Pages.await(() -> !Pages.text(page, R.id.pers01_btnPaga).equals(""));
        ((Button) page.findViewById(R.id.pers01_btnPaga)).performClick();
        // The confirmation alert carries the host's fourth message, "Confermi il pagamento di
        // ...".
        assertTrue(Pages.lastAlert().startsWith("Confermi il pagamento di"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the positive click run, so that PaymentActivity has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent paypal = shadowOf(page).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), paypal.getComponent().getClassName());
        return paypal;
    }

    /** Delivers PayPal's confirmation, waits for the host's message and dismisses it. */
    private static void payAndDismiss(Activity page, Intent paypal, String hostMessage) throws Exception {
        PayPalPayment payment = paypal.getParcelableExtra("com.paypal.android.sdk.payment");
        // PaymentConfirmation and ProofOfPayment have no public constructors for this, so they are
        // reached by reflection with setAccessible. The expected host messages end with "PAY-1",
        // the id given here.
        Constructor<ProofOfPayment> proof = ProofOfPayment.class.getDeclaredConstructor(String.class, String.class, String.class, String.class, String.class);
        proof.setAccessible(true);
        Constructor<PaymentConfirmation> confirmation = PaymentConfirmation.class.getDeclaredConstructor(String.class, PayPalPayment.class, ProofOfPayment.class);
        confirmation.setAccessible(true);
        Intent data = new Intent().putExtra("com.paypal.android.sdk.paymentConfirmation",
                confirmation.newInstance("sandbox", payment, proof.newInstance("approved", "PAY-1", "2026-12-15T10:00:00Z", "sale", "TX-1")));
        // receiveResult hands the result to the page as if the PaymentActivity it started had
        // returned RESULT_OK with this data.
        shadowOf(page).receiveResult(paypal, Activity.RESULT_OK, data);
        // The test waits for the exact host message, which also proves the right card, amount and
        // page were sent.
        Pages.await(() -> Pages.lastAlert().equals(hostMessage));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
