/*
 * Runs a payment screen: it shows the outcome of a server check and lets the user pay through
 * PayPal. onCreate styles the views from preferences, sets up the slide menu and calls
 * PersUtil.verifyCard. Server replies come back through onRequestCompletedWithDialog. A
 * "VERIFICAPAGA" reply fills the messages and the pay button. A "PAGA" reply shows a message, and
 * closing that message either resets the app or stops the PayPal service and verifies again. The
 * payment field links startPayment, onActivityResult and onSaveInstanceState, and its operation
 * code survives recreation under the "PAYCODE" key.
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

import it.nbf.slidemenu.SlideMenu;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Locale;
import java.util.Objects;

import org.w3c.dom.Document;

public class Pers02Activity extends BaseActivity
{
	private Button menuButton,payButton;
	/**
	 * errorsText is bound in onCreate and bound again in onResume before use.
	 */
	private TextView titleText,errorsText,message01Text,message02Text;
	private LinearLayout mainLayout,headerLayout;      
	/**
	 * Holds the decoded menu icon, either the file named by pref_menuicon or the bundled ic_menu
	 * fallback.
	 */
	private Bitmap menuIconBitmap;
	private BitmapDrawable menuLogoDrawable;
	private SlideMenu slideMenu;
	private SharedPreferences prefs; 
	/**
	 * onActivityResult reads this launcher's operation code, so it must be set by startPayment or
	 * restored from "PAYCODE" in onCreate before a request-code 1 result arrives.
	 */
	private PayPalLauncher payment;


	/**
	 * Replaces any earlier launcher on each call; request code 1 is the only code onActivityResult
	 * treats as a payment result.
	 */
	private void startPayment(String code, String amount, String description) 
	{
        payment = new PayPalLauncher(this, code, prefs.getString("pref_extraparam01", ""));
        payment.startPayment(1, amount, description);
	}
	
	/**
	 * Wipes every preference except the display id and background image name and url, and forces
	 * Italian. It then deletes app data files, restores login and password, restarts MainActivity
	 * and finishes this screen.
	 */
	private void resetPreferences()
	{                      
		hideMenu();
		String login = "";
        String password = "";

        // The values to keep are read before clear(), because nothing can be read back after the
        // commit.
        SharedPreferences.Editor editor = prefs.edit();  
        String dispId = prefs.getString("s_dispid", "");
        String image = prefs.getString("pref_bg04", "logo");
        String url = prefs.getString("pref_bg04_url", "");      

        login = prefs.getString("pref_login", "");
        password = prefs.getString("pref_password", "");
	
		editor.clear();
		editor.commit();
		
		// A fresh editor writes the kept values on top of the now empty store.
		editor=prefs.edit();
		editor.putString("s_dispid", dispId);	
		editor.putString("pref_lang", "IT");
		editor.putString("pref_bg04", image);
		editor.putString("pref_bg04_url", url);
		editor.commit();
		
		Locale locale = new Locale("IT"); 
		Locale.setDefault(locale);
		// Updating the base context's resources makes strings resolved afterwards use Italian.
		Configuration configuration = new Configuration();
		configuration.locale = locale;
		getBaseContext().getResources().updateConfiguration(configuration, getBaseContext().getResources().getDisplayMetrics());  
		
		//DELETE APP DATA FILES (EXCEPT lib AND THE BACKGROUND IMAGE)
		try
		{
			File cacheDir = getCacheDir();
			// The parent of the cache directory is the app's data directory; each of its
			// subdirectories except lib is emptied.
			File d = new File(cacheDir.getParent());		
			
			if(d.exists())
			{
				String[] children=d.list();				
				
				for(String s : children)
				{
					if (!s.equals("lib"))
					{
						try
						{
						    // Only direct children are removed, and a file whose name equals the
						    // stored background image name is kept. For a plain file listFiles
						    // returns null, the loop throws, and the inner catch skips to the next
						    // entry.
						    File[] f=new File(d,s).listFiles();
				        
							for (File file : f)
							{
								if(!file.getName().equals(image))
						    		file.delete();
							}
						}
						catch (Exception ce){}
					}
				}						
			}
		} 
		catch (Exception e) {}
		
		// Reuses the editor from the second commit; login and password are written only after the
		// file deletion, so they survive the reset.
		editor.putString("pref_login", login);
		editor.putString("pref_password", password);
		// -1 is stored under onServerExpirationTimeMs as part of the reset.
		editor.putLong("onServerExpirationTimeMs", -1L);
		editor.commit();
		
		startActivity(new Intent(this,MainActivity.class));
		finish();
	}    
	
	@Override
	public void onRequestCompletedWithDialog(Boolean success, Document result, String operation, String errorMessage, ProgressDialog progressDialog)
	{	
	    try
	    {
			// A null success unboxes with an exception, which ends in the error dialog below.
			if(success)
			{
				progressDialog.dismiss();
				
				if (operation.equals("VERIFICAPAGA"))
				{       	
					// Final because the click listener captures it; message3 is the button label
					// and message4 an optional confirmation text.
					final PersUtil.OperationResponse operationResponse= new PersUtil.OperationResponse(result,this,true);
					message01Text.setText(operationResponse.getMessage1());
					message02Text.setText(operationResponse.getMessage2());
					
				    if(!operationResponse.getMessage3().equals(""))
				    {
						payButton.setText(operationResponse.getMessage3());
						payButton.setVisibility(View.VISIBLE);
						payButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
							// A non-empty message4 means the user must confirm with OK before the
							// payment starts; Cancel just closes the dialog.
							if (!operationResponse.getMessage4().equals(""))
							{
					            final AlertDialog dialog = new AlertDialog.Builder(Pers02Activity.this).create();
					            
					            dialog.setMessage(operationResponse.getMessage4());
					            dialog.setButton(DialogInterface.BUTTON_POSITIVE, Pers02Activity.this.getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
					            {
					                public void onClick(DialogInterface dialog, int which)
					                {
					                	Pers02Activity.this.startPayment(operationResponse.getOperationCode(),operationResponse.getOperationAmount(),operationResponse.getOperationDescription());
					                }
					            });
		
					            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, Pers02Activity.this.getResources().getString(R.string.btn_annulla), new DialogInterface.OnClickListener() 
					            {
					                public void onClick(DialogInterface dialog, int which)
					                {
					                	dialog.dismiss();
					                }
					            });
		
					            dialog.show();    				
							}
							else
							{
								Pers02Activity.this.startPayment(operationResponse.getOperationCode(),operationResponse.getOperationAmount(),operationResponse.getOperationDescription());
							}
				         }
				     });
				     }
				    else
				    {
						// An empty message3 means there is nothing to pay, so the button stays
						// hidden.
						payButton.setVisibility(View.GONE);
				    }
				}
				
				if (operation.equals("PAGA"))
				{       	
					final PersUtil.MessageResponse messageResponse= new PersUtil.MessageResponse(result,this,true);
					// An empty message leaves the screen unchanged, with no reset and no new
					// verification.
					if(!messageResponse.getMessage().equals(""))
					{
			            final AlertDialog dialog = new AlertDialog.Builder(this).create();
			            
			            dialog.setMessage(messageResponse.getMessage());
			            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.btn_ok), new DialogInterface.OnClickListener() 
			            {
			                public void onClick(DialogInterface dialog, int which)
			                {
			                	dialog.dismiss();
			                }
			            });

						// The dismiss listener runs however the dialog closes, whether by OK or by
						// back, so the follow-up always runs once the message is gone.
						dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
						{				
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								// isUpdate decides between a full reset with restart and a fresh
								// card verification on this same screen after the PayPal service
								// is stopped.
								if(messageResponse.isUpdate())
								{
									resetPreferences();
								}
								else
								{
									stopService(new Intent(Pers02Activity.this, PayPalService.class));
									
									PersUtil.verifyCard(Pers02Activity.this);
								}
							}
						});
	            
			            dialog.show();
					}
				}
			}
		}
	    catch (Exception ex)
	    {
    		// Any exception while parsing or showing a reply falls back to one generic error
    		// dialog.
    		final AlertDialog dialog = new AlertDialog.Builder(this).create();
			
    		dialog.setMessage(getString(R.string.lbl_erroreope));
    		dialog.setButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener()
    		{
			    public void onClick(DialogInterface dlg, int which)
			    {
			    	dlg.cancel();
			    }
			});
	    	
			dialog.show();
		}
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
        super.onActivityResult(requestCode, resultCode, data);
        
        // Code 1 is the one passed by startPayment; any other request code only shows the generic
        // error text.
        if (requestCode == 1)
        {
	        if (resultCode == Activity.RESULT_OK)
	        {
	        	// RESULT_OK without a confirmation extra does nothing.
	        	PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
	            if (confirm != null) 
	            {
	                try 
	                {
	                	String id = confirm.getProofOfPayment().getPaymentId();
	                    // The JSON amount is scaled by 100 and then truncated by toBigInteger, so
	                    // "12.34" becomes "1234" and "12.345" becomes 1234.5, sent as "1234".
	                    BigDecimal value = new BigDecimal(confirm.getPayment().toJSONObject().get("amount").toString()).multiply(new BigDecimal("100"));
	
	                    // The operation code comes from the launcher kept in payment, so the
	                    // server can match this PayPal id to the operation that was verified.
	                    PersUtil.sendPaga(this, payment.getOperationCode(), value.toBigInteger().toString(), id);
	                }
	                catch (Exception e) 
	                {
	                    // Covers a missing proof, a missing "amount" key or an amount BigDecimal
	                    // cannot parse.
	                    Toast.makeText(getApplicationContext(), getString(R.string.lbl_erroreope), Toast.LENGTH_LONG).show();
	                }
	            }
	        }
	        else if (resultCode == Activity.RESULT_CANCELED)
	        {
	            Toast.makeText(getApplicationContext(), getString(R.string.lbl_pagamentoannullato).toUpperCase(), Toast.LENGTH_LONG).show();
	        }
	        else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID)
	        {
	            // payment error reported by PayPal
	            Toast.makeText(getApplicationContext(), getString(R.string.lbl_erroreopepagamento), Toast.LENGTH_LONG).show();
	        }
        }
        else
        {      	
        	errorsText.setVisibility(View.VISIBLE);
    		errorsText.setText(getResources().getString(R.string.lbl_erroreope));
	    }
    }
    
    @Override 
    public void onBackPressed() 
    { 
        handleBackPress();
    }
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // The layout is the pers01 layout, so every view id below uses the pers01 prefix.
        setContentView(R.layout.pers01_layout);  
        
        prefs=PreferenceManager.getDefaultSharedPreferences(this); 

        payButton = findViewById(R.id.pers01_btnPaga);      
        menuButton = findViewById(R.id.pers01_menuButton);    
        titleText = findViewById(R.id.pers01_txtTitle);
        errorsText = findViewById(R.id.pers01_txtErrors);  
        mainLayout = findViewById(R.id.pers01_Layout);    
        headerLayout = findViewById(R.id.pers01_Header);    
        message01Text = findViewById(R.id.pers01_txtMsg01);
        message02Text = findViewById(R.id.pers01_txtMsg02);

        // Starts hidden until a VERIFICAPAGA reply supplies a label.
        payButton.setVisibility(View.GONE);
            
        // A missing title extra throws, and the fallback title is used.
        try
            {titleText.setText(Objects.requireNonNull(getIntent().getStringExtra("TITOLO")));}
        catch (Exception e)
            {titleText.setText(getResources().getString(R.string.title_game));}
        
       	// Each color comes from a preference and falls back to the matching string resource when
       	// unset.
       	setRowColors(headerLayout, titleText , prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)), prefs.getString("pref_fc01", getResources().getString(R.string.lbl_fc01)));
        setLinearLayoutColor(mainLayout , prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
        setLinearLayoutColor(mainLayout , prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
      
        setButtonColors(menuButton, prefs.getString("pref_c01", getResources().getString(R.string.lbl_c01)),prefs.getString("pref_cb06", getResources().getString(R.string.lbl_cb06)));
        setButtonColors(payButton, prefs.getString("pref_bc02", getResources().getString(R.string.lbl_bc02)),prefs.getString("pref_c02", getResources().getString(R.string.lbl_c02)));
       
        // A text label in pref_tb06 takes the place of the icon completely.
        if(!prefs.getString("pref_tb06", "").equals(""))
            menuButton.setText(prefs.getString("pref_tb06", ""));
        else
        {
            // The icon is read from app-private files under the name in pref_menuicon.
            try (FileInputStream iconFile = openFileInput(prefs.getString("pref_menuicon","ic_menu")))
            {
            	menuIconBitmap = BitmapFactory.decodeStream(iconFile);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(),menuIconBitmap),null,null,null);  
            	
                // The custom icon is scaled to the bundled ic_menu size and then tinted with
                // pref_cb06; this tinted drawable replaces the one set just above.
                BitmapDrawable d = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(menuIconBitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getWidth(), BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu).getHeight(), true));
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);
            }
            catch(Exception ex)
            {
            	// Reached on a missing file, or when the decoded bitmap is null and scaling
            	// throws; the bundled icon is tinted the same way.
            	menuIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_menu);
            	menuButton.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), menuIconBitmap), null, null, null);
            	BitmapDrawable d = new BitmapDrawable(getResources(), menuIconBitmap);
                menuButton.setCompoundDrawablesWithIntrinsicBounds(tintDrawable(d, prefs.getString("pref_cb06",getString(R.string.lbl_cb06))), null, null, null);
            }
        }
        
        try
        {
	        slideMenu = findViewById(R.id.pers01_slideMenu);
	        
	        try
	        {
	        	// pref_tad03 holds seconds, turned into milliseconds: "0.5" gives 500. An unset or
	        	// non-numeric value throws, and the catch uses MENU_DURATION seconds instead.
	        	slideMenu.init(this, R.menu.activity_menu, this, (int)(1000*Double.parseDouble(prefs.getString("pref_tad03",""))), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
	        }
	        catch(Exception ex)
	        {
	        	slideMenu.init(this, R.menu.activity_menu, this, (1000*it.nbf.applibrary.Constants.Defaults.MENU_DURATION), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));	        	
	        }
	        
	        // A missing or unreadable logo file falls back to the bundled logo_menu.
	        try (FileInputStream logoFile = openFileInput(prefs.getString("pref_menulogo","")))
	        {
	        	Bitmap logoBitmap = BitmapFactory.decodeStream(logoFile);
	        	menuLogoDrawable = new BitmapDrawable(getResources(),logoBitmap);
	        }
	        catch(Exception ex)
	        {
	        	menuLogoDrawable = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.logo_menu));
	        }
	        
	        setSlideMenuStyle(slideMenu, getString(R.string.lbl_prefcolor) + prefs.getString("pref_c03", getResources().getString(R.string.lbl_c03)), menuLogoDrawable.getBitmap());
	        
	        menuButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View view)
				{
					slideMenu.toggle(getString(R.string.lbl_prefcolor) + prefs.getString("pref_cc03", getResources().getString(R.string.lbl_cc03)), getString(R.string.lbl_prefcolor) + prefs.getString("pref_cbc03", getResources().getString(R.string.lbl_cbc03)));
			}});
        }
        catch(Exception ex)
        {
            // INVISIBLE hides the button while keeping its space in the header.
            menuButton.setVisibility(View.INVISIBLE);
        }

        // A payment started before the screen was recreated is reported with the same code.
        if (savedInstanceState != null && savedInstanceState.getString("PAYCODE") != null)
            payment = new PayPalLauncher(this, savedInstanceState.getString("PAYCODE"), prefs.getString("pref_extraparam01", ""));

        // Called last, once every view field and any restored payment is set.
        PersUtil.verifyCard(this);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the operation code is saved; onCreate rebuilds the launcher with the current
        // pref_extraparam01.
        if (payment != null)
            outState.putString("PAYCODE", payment.getOperationCode());
    }
  
    @Override
    public void onDestroy()
    {
        // Stops the PayPal service when the screen goes away, matching the stop done after a
        // non-update PAGA reply.
        stopService(new Intent(this, PayPalService.class));
        super.onDestroy();
    }
    
	@Override
	public void onResume()
	{ 
	    super.onResume();
	    // updateNetworkState sets networkConnected, which the check below reads.
	    updateNetworkState();

	    // Nothing here hides the offline text when the connection returns.
	    if (!networkConnected)
	    {  	 
	        errorsText = findViewById(R.id.pers01_txtErrors);  
	        errorsText.setVisibility(View.VISIBLE);
			errorsText.setText(getResources().getString(R.string.msg_alert_offline_ko));
		}
	}
	
	/**
	 * Any touch that reaches the activity closes the slide menu and is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		hideMenu();
		return true;
	}
}
