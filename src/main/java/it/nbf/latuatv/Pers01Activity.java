/*
 * Shows the result of a payment check from the server and lets the user pay through PayPal, then
 * sends the confirmation back to the server. onCreate styles the views from preferences, builds
 * the slide menu, restores any pending payment code and calls PersUtil.verifyCard. Server replies
 * arrive in onRequestCompletedWithDialog: "VERIFICAPAGA" fills the messages and may show the pay
 * button, and "PAGA" shows a message and then either resets the app or checks again. The pay
 * button leads to startPayment, and PayPal's result comes back in onActivityResult, which calls
 * PersUtil.sendPaga. The paymentRequest field links startPayment, the saved instance state and
 * onActivityResult.
 */
package it.nbf.latuatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import it.nbf.applibrary.Constants;
import it.nbf.slidemenu.SlideMenu;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;

/**
 * Inherits hideMenu, handleBackPress, the color helpers, tintDrawable, updateNetworkState and
 * networkConnected, and receives server replies through onRequestCompletedWithDialog.
 */
public class Pers01Activity extends BaseActivity {

	private Button menuButton;
	private Button payButton;
	private TextView titleText;
	private TextView msg01Text;
	private TextView msg02Text;
	private TextView errorsText;
	private SharedPreferences preferences;
	private LinearLayout mainLayout;
	private LinearLayout headerLayout;
	private Bitmap menuIconBitmap;
	private BitmapDrawable menuLogo;
	private SlideMenu slideMenu;
	/**
	 * Holds the payment in progress; onActivityResult reads its operation code, and
	 * onSaveInstanceState keeps that code across recreation.
	 */
	private PayPalLauncher paymentRequest;
	

	/**
	 * Esecuzione del pagamento.
	 */
	private void startPayment(String code, String amount, String description) {

		// Richiesta
		paymentRequest = new PayPalLauncher(this, code, preferences.getString("pref_extraparam01", ""));
		// The 1 passed here is the same value onActivityResult checks as requestCode; results with
		// any other code only show the error text.
		paymentRequest.startPayment(1, amount, description);
	}
	
    
    
    /**
	 * Reset dell'applicazione.
	 */
	private void resetApp() {
	
		hideMenu();
		
	    // These values are read before the clear so they can be written back; login and password
	    // are restored only after the file cleanup below.
	    SharedPreferences.Editor e = preferences.edit();
	    String disp = preferences.getString("s_dispid", "");
	    String bg04 = preferences.getString("pref_bg04", "logo");
	    String bg04url = preferences.getString("pref_bg04_url", "");
	    String login = preferences.getString("pref_login", "");
	    String password = preferences.getString("pref_password", "");
	    // commit is synchronous, so the wipe is finished before the second editor writes.
	    e.clear();
	    e.commit();
		
	    SharedPreferences.Editor e2 = preferences.edit();
		e2.putString("s_dispid", disp);
		// The language is always set back to IT, whatever it was before.
		e2.putString("pref_lang", "IT");
		e2.putString("pref_bg04", bg04);
		e2.putString("pref_bg04_url", bg04url);
	    e2.commit();
		
	    // Applies the Italian locale to the resources now, so the restarted MainActivity loads
	    // Italian strings.
	    Locale locale = new Locale("IT");
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    getBaseContext().getResources().updateConfiguration(config,
	        getBaseContext().getResources().getDisplayMetrics());
		
		try {
	        File cache = this.getCacheDir();
	        // The parent of the cache directory is the app's data directory; each entry except
	        // "lib" is emptied one level deep.
	        File appDir = new File(cache.getParent());
	        if (appDir.exists()) {
	            String[] children = appDir.list();
	            for (String s : children) {
	            	if (!s.equals("lib")) {
		                try {
		                	File child = new File(appDir, s);
		                	// For a plain file, listFiles returns null, so the loop throws and the
		                	// inner catch skips that entry.
		                	File files[] = child.listFiles();
		    				for (int i = 0; i < files.length; i++) {
			            		// Files whose name equals the bg04 value are kept in every
			            		// subdirectory; with the default "logo", any file named "logo"
			            		// survives.
			            		if (!files[i].getName().equals(bg04)) {
			            			files[i].delete();
			            		}
		    				}
		                } catch (Exception e1) {
		                }
	            	}
	            }
	        }
	    } catch (Exception ex) {

		}
	    
	    // The same editor is reused after its earlier commit; the expiration time -1 is written
	    // together with the restored credentials.
	    e2.putString("pref_login", login);
	    e2.putString("pref_password", password);
	    e2.putLong("onServerExpirationTimeMs", -1L);
	    e2.commit();
	    
	    // Starts MainActivity and finishes this screen, so the user does not return to the old
	    // state.
	    Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}

    
	/**
	 * Ritorno dal server
	 */
	@Override
	public void onRequestCompletedWithDialog(Boolean status, Document result, final String operation, 
								  String errorMessage, final ProgressDialog progressDialog) {

	    // Only successful replies are handled; errorMessage is never read.
	    try {
		    if (status) {

		    	/* Fase 1: ritorno dalla verifica del pagamento */
		    	progressDialog.dismiss();
			    if (operation.equals("VERIFICAPAGA")) {
		
			    	// Declared final so the click listeners can read the code, amount and
			    	// description when the user presses the button, not when the reply arrives.
			    	final PersUtil.OperationResponse operationResponse = new PersUtil.OperationResponse(result, this, true);
			    	msg01Text.setText(operationResponse.getMessage1());
			    	msg02Text.setText(operationResponse.getMessage2());
			    	
			    	// A non-empty third message becomes the button label; an empty one hides the
			    	// button, so no payment can start.
			    	if (!operationResponse.getMessage3().equals("")) {
			    		payButton.setText(operationResponse.getMessage3());
			    		payButton.setVisibility(View.VISIBLE);
			    		payButton.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								// A non-empty fourth message is shown as a confirmation first; OK
								// starts the payment and Cancel only closes the dialog.
								if (!operationResponse.getMessage4().equals("")) {
									
									final AlertDialog alert = new AlertDialog.Builder(Pers01Activity.this).create();
									alert.setMessage(operationResponse.getMessage4());
									alert.setButton(AlertDialog.BUTTON_POSITIVE,
													getResources().getString(R.string.btn_ok),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
								
															startPayment(operationResponse.getOperationCode(),
																		 operationResponse.getOperationAmount(),
																		 operationResponse.getOperationDescription());
														}
													});
									alert.setButton(AlertDialog.BUTTON_NEGATIVE, 
													getResources().getString(R.string.btn_annulla),
													new DialogInterface.OnClickListener() {
														@Override
														public void onClick(DialogInterface dialog, int which) {
															alert.dismiss();
														}
													});
		
									alert.show();
		        		    		
		        		    	} else {
		        		    		
		    			    		startPayment(operationResponse.getOperationCode(),
					 		   									operationResponse.getOperationAmount(),
					 		   									operationResponse.getOperationDescription());
		        		    	}

				    		}
			    		});
			    		
			    	} else {
			    		
			    		payButton.setVisibility(View.GONE);
			    	}
		    	}
		    	
		    	/* Fase 2: ritorno dall'invio dati di conferma pagamento */
		    	if (operation.equals("PAGA")) {

		    		// If the message is empty, nothing is shown, and neither the reset nor the new
		    		// check happens.
		    		final PersUtil.MessageResponse res = new PersUtil.MessageResponse(result, this, true);
		    		if (!res.getMessage().equals("")) {

						final AlertDialog alert = new AlertDialog.Builder(this).create();
						alert.setMessage(res.getMessage());
						alert.setButton(AlertDialog.BUTTON_POSITIVE, 
										getResources().getString(R.string.btn_ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												alert.dismiss();
											}
										});
							
						// Runs on every dismissal, including the OK button and the back key, so
						// the next step does not depend on how the dialog closes.
						alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface arg0) {
									
									// An update reply wipes and restarts the app; otherwise the
									// PayPal service is stopped and the card is checked again,
									// which brings a new reply here.
									if (res.isUpdate()) {
										resetApp();
									} else {
										
										stopService(new Intent(Pers01Activity.this, PayPalService.class));
										PersUtil.verifyCard(Pers01Activity.this);
									}
								}
							});
							
		    		    alert.show();

		    		}
		    	}
	    	}
	    	
	    } catch (Exception e1) {

			// Any exception while reading the reply, for example a missing element, ends here with
			// the generic error message.
			AlertDialog alert = new AlertDialog.Builder(this).create();
			alert.setMessage(getString(R.string.lbl_erroreope));
			alert.setButton(getString(R.string.btn_ok),
								new DialogInterface.OnClickListener() {
			        				public void onClick(DialogInterface dialog, int id) {
			        					dialog.cancel();
			        			}
			        		});
			alert.show();
	    }
	}
	
	
	/**
	 * Ritorno da PayPal
	 */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    	if (requestCode == 1) {
    		
            if (resultCode == Activity.RESULT_OK) {
    			
                // A missing confirmation returns silently, with no toast and nothing sent to the
                // server.
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm == null)
                	return;
                
                try {
                    
    	        	// Recupera dati richiesti
    	    		String paykey = confirm.getProofOfPayment().getPaymentId();
					// Converts the amount to hundredths; "12.50" becomes 1250.00 and then "1250",
					// and toBigInteger drops any remainder, so "12.505" gives "1250".
					String amount = new BigDecimal(confirm.getPayment().toJSONObject().get("amount").toString()).multiply(new BigDecimal("100")).toBigInteger().toString();

					// paymentRequest is set by startPayment, or rebuilt when the screen is recreated.
					// If it is null here, the exception lands in the catch below and the error
					// toast is shown.
					PersUtil.sendPaga(this, paymentRequest.getOperationCode(), amount, paykey);

                } catch (Exception e) {
        			
                	Toast.makeText(getApplicationContext(), getString(R.string.lbl_erroreope), Toast.LENGTH_LONG).show();
                }
                
            } else if (resultCode == Activity.RESULT_CANCELED) {
    			// The cancellation text is shown in upper case.
    			Toast.makeText(getApplicationContext(), getString(R.string.lbl_pagamentoannullato).toUpperCase(), Toast.LENGTH_LONG).show();

            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
    			Toast.makeText(getApplicationContext(), getString(R.string.lbl_erroreopepagamento), Toast.LENGTH_LONG).show();
            }
    	    	
    	} else {

			// Any request code other than 1 shows the error text instead of a toast.
			errorsText.setVisibility(TextView.VISIBLE);
    		errorsText.setText(getResources().getString(R.string.lbl_erroreope));
    	}
    }


	
	/**
	 * Va indietro
	 */
	@Override
	public void onBackPressed() {

		 // Delegates to the inherited handler.
		 handleBackPress();
	}
	
	
	/**
	 * Creazione della videata
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.pers01_layout);
		// Must be set before the styling and menu code below, which all read from it.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		payButton = findViewById(R.id.pers01_btnPaga);
		menuButton = findViewById(R.id.pers01_menuButton);
		titleText = findViewById(R.id.pers01_txtTitle);
		errorsText = findViewById(R.id.pers01_txtErrors);
		mainLayout = findViewById(R.id.pers01_Layout);
		headerLayout = findViewById(R.id.pers01_Header);
		msg01Text = findViewById(R.id.pers01_txtMsg01);
		msg02Text = findViewById(R.id.pers01_txtMsg02);
		// Stays hidden until a VERIFICAPAGA reply supplies a label.
		payButton.setVisibility(View.GONE);
		
		try {
			// requireNonNull throws when the TITOLO extra is missing, so the catch falls back to
			// the default title.
			titleText.setText(Objects.requireNonNull(getIntent().getStringExtra("TITOLO")));
		} catch (Exception e) {
			titleText.setText(getResources().getString(R.string.title_game));
		}
		
		setRowColors(headerLayout,
						 titleText,
				 		 preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
				 		 preferences.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
		
		setLinearLayoutColor(mainLayout,
		               preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

		setLinearLayoutColor(mainLayout,
					   preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
		
		setButtonColors(menuButton,
				 		 preferences.getString("pref_c01", getResources().getString(R.string.lbl_c01)),
				 		 preferences.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
		
 		setButtonColors(payButton,
				 		 preferences.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)),
				 		 preferences.getString("pref_c02", getResources().getString(R.string.lbl_c02)));

		// A text in pref_tb06 replaces the menu icon entirely.
		if (!preferences.getString("pref_tb06", "").equals("")) {
			
			menuButton.setText(preferences.getString("pref_tb06", ""));
		
		} else {
			
			// The icon is read by name from the app's private files, scaled to the size of the
			// bundled ic_menu and tinted with pref_cb06; the tinted drawable is the one left on
			// the button.
			try (FileInputStream iconFile = openFileInput(preferences.getString("pref_menuicon", "ic_menu"))) {
				menuIconBitmap = BitmapFactory.decodeStream(iconFile);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), menuIconBitmap), null, null, null);
				BitmapDrawable menuIcon = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(menuIconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true)); 
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(menuIcon, 
																								   preferences.getString("pref_cb06",
																										   				 getString(R.string.lbl_cb06))), null, null, null);
			} catch (Exception e) {
				// If the file is missing or cannot be decoded, the bundled icon is used unscaled
				// and tinted the same way.
				menuIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
				menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), menuIconBitmap), null, null, null);
				BitmapDrawable menuIcon = new BitmapDrawable(getResources(), menuIconBitmap); 
				menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(menuIcon, 
						   														preferences.getString("pref_cb06",
						   																			  getString(R.string.lbl_cb06))), null, null, null);
			}
		}
				
		try {
			slideMenu = findViewById(R.id.pers01_slideMenu);
			try {
				// pref_tad03 is in seconds; "0.4" gives 400 ms, while an empty or non-numeric
				// value throws and the catch uses MENU_DURATION seconds instead.
				slideMenu.init(this, 
							R.menu.activity_menu,
			    		    this,
			    		    (int)(Double.parseDouble(preferences.getString("pref_tad03", ""))*1000),
			    		    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03",
												    						getResources().getString(R.string.lbl_cc03)),
	    				    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03",
	    								    						getResources().getString(R.string.lbl_cbc03)));
				
			} catch (Exception e) {
			
				slideMenu.init(this, 
						R.menu.activity_menu,
			    		    this,
			    		    Constants.Defaults.MENU_DURATION.intValue() * 1000,
			    		    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03",
												    						getResources().getString(R.string.lbl_cc03)),
	    				    getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03",
	    								    						getResources().getString(R.string.lbl_cbc03)));
			}
			
			// An empty or missing pref_menulogo file name makes openFileInput throw, and the
			// bundled logo_menu is used.
			try (FileInputStream logoFile = openFileInput(preferences.getString("pref_menulogo", ""))) {
				Bitmap bmp = BitmapFactory.decodeStream(logoFile);
				menuLogo = new BitmapDrawable(getResources(), bmp);
			} catch (Exception e) {
				menuLogo = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
			}
			
			setSlideMenuStyle(slideMenu,
								getString(R.string.lbl_prefcolor) + preferences.getString("pref_c03",
			   																			  getResources().getString(R.string.lbl_c03)),
			   					menuLogo.getBitmap());

			// Pressione del pulsante
	    	menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					slideMenu.toggle(getString(R.string.lbl_prefcolor) + preferences.getString("pref_cc03",
							   															  	  getResources().getString(R.string.lbl_cc03)),
								getString(R.string.lbl_prefcolor) + preferences.getString("pref_cbc03",
							   															  	  getResources().getString(R.string.lbl_cbc03)));
				}
			});
	    	
		} catch (Exception e) {
			// Menu non contemplato
			menuButton.setVisibility(View.INVISIBLE);
		}
		
		
		// A payment started before the screen was recreated is reported with the same code.
		if (savedInstanceState != null && savedInstanceState.getString("PAYCODE") != null) {
			// Only the operation code is restored, which is what onActivityResult reads.
			paymentRequest = new PayPalLauncher(this, savedInstanceState.getString("PAYCODE"), preferences.getString("pref_extraparam01", ""));
		}
		
		// Runs on every creation, including after a screen rotation, so the server is asked again
		// each time.
		PersUtil.verifyCard(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The code is saved only after a payment has been started in this instance or restored
		// from an earlier one.
		if (paymentRequest != null) {
			outState.putString("PAYCODE", paymentRequest.getOperationCode());
		}
	}

	
	/**
	 * Distruzione della videata
	 */
	@Override
	public void onDestroy() {
		// Stops the PayPal service before the activity goes away.
		stopService(new Intent(this, PayPalService.class));
		super.onDestroy();
	}
	
	
	/**
	 * Resume della videata
	 */
	@Override
	public void onResume() {
		
		super.onResume();
		updateNetworkState();
		// When offline, the error text is shown; it is not hidden again here when the connection
		// returns.
		if (networkConnected == false) {

			errorsText = findViewById(R.id.pers01_txtErrors);
			errorsText.setVisibility(TextView.VISIBLE);
			errorsText.setText(getResources().getString(R.string.msg_alert_offline_ko));
		}
	}
	
	
	/**
	 * Nasconde il menu
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event){
		
		// Any touch that reaches the activity closes the menu and is marked as consumed.
		hideMenu();
		return true;
	}
}
