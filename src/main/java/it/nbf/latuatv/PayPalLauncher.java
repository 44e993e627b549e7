/*
 * Builds a PayPal configuration from a packed account string and starts the PayPal service with it
 * at construction time. startPayment later opens PaymentActivity with the same configuration for a
 * single sale in euros. The operation code is only stored so that callers can read it back.
 */
package it.nbf.latuatv;

import android.content.Intent;
import android.util.Log;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

public class PayPalLauncher {
	
	private final BaseActivity activity;
	private final PayPalConfiguration payPalConfig;
	private final String operationCode;
	
	public PayPalLauncher(BaseActivity activity, String operationCode, String payPalAccount){
		// Sandbox and an empty client id are the defaults. They stay in place when payPalAccount
		// is empty, or when it is null and the exception is swallowed.
		String ambiente=PayPalConfiguration.ENVIRONMENT_SANDBOX;
		String clientId="";
		
		this.activity = activity;
		this.operationCode = operationCode;
		
		try{
			if(!payPalAccount.equals("")){
				// The string is split on the pipe character, keeping empty fields. Field 0 is the
				// client id and field 2 chooses SANDBOX or LIVE; any other value keeps sandbox.
				// With fewer than three fields, the index error is swallowed after the client id
				// has already been taken.
				String[]payPalParams = payPalAccount.split("\\|", -1);
				clientId=payPalParams[0];
				if(payPalParams[2].equals("SANDBOX")){
					ambiente=PayPalConfiguration.ENVIRONMENT_SANDBOX;
				}else if(payPalParams[2].equals("LIVE")){
					ambiente=PayPalConfiguration.ENVIRONMENT_PRODUCTION;
				}
			}
		}catch(Exception exception){			
		}
		//Inizializzazione di PayPal
		payPalConfig = new PayPalConfiguration().environment(ambiente)
			    .clientId(clientId)
			    .acceptCreditCards(false);
		
		//Avvia il servizio di PayPal
		Intent intent = new Intent(activity, PayPalService.class);
		intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
		activity.startService(intent);
	}
	
	public String getOperationCode(){
		return operationCode;
	}	
	
	
	public void startPayment(int activityResultCode, String amount, String description){
		try{
			Intent intent = new Intent(activity, PaymentActivity.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, payPalConfig);
	
			// amount is given in hundredths, so "1250" becomes 12.5. A string BigDecimal cannot
			// parse throws here; the error is logged and no activity starts.
			BigDecimal priceValue=(new BigDecimal(amount)).divide(new BigDecimal("100"));
			
			intent.putExtra(PaymentActivity.EXTRA_PAYMENT, 
					new PayPalPayment(priceValue, "EUR", description, 
							PayPalPayment.PAYMENT_INTENT_SALE));
			
			// The activity receives the result in onActivityResult under activityResultCode.
			activity.startActivityForResult(intent, activityResultCode);
		}catch(Exception exception){
			Log.e("SP_PayPalClass", exception.toString());
		}             
	}	
}
