/*
 * Builds the two payment host calls, VERIFICAPAGA and PAGA, from the customer card stored in the
 * default SharedPreferences and from which activity is calling. It also defines handlers for the
 * two kinds of host reply. Both senders choose the card key the same way and pass an array to
 * HostCaller.callHost, so slot 0 becomes v01, slot 1 becomes v02 and so on. The response classes
 * fill their fields from tags of the parsed application element.
 */
package it.nbf.latuatv;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import it.nbf.applibrary.BaseResponseHandler;
import it.nbf.applibrary.HostActivity;
import it.nbf.applibrary.XmlParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PersUtil {
	
	static String logTag="PersUtil";
	
	
	
	public static void verifyCard(BaseActivity activity){
		//Parametri della chiamata
		String []parameters=new String[2];
		
		//Recupera dalle SharedPreferences la CARD del cliente
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		try{
			// pref_clienteidcard is used when it holds a value. When it is empty or absent, the
			// card is read from pref_clienteidcard00 instead.
			String cardKey=sharedPreferences.getString("pref_clienteidcard","").equals("")?"pref_clienteidcard00":"pref_clienteidcard";
			
			parameters[0]=sharedPreferences.getString(cardKey, "");
		}catch(Exception exception){
			Log.e(logTag, "Errore nel recuperare IDCARD");
			// Without a card, no host call is made.
			return;
		}
		//Valorizza i parametri a seconda dell'activity corrente
		switch(activity.getLocalClassName()){
			// getLocalClassName gives the class name relative to the app package. Only activities
			// with these two names set the page code; from any other activity parameters[1] stays
			// null.
			case "Pers01Activity":
				parameters[1]="01";
				break;
			case "Pers02Activity":
				parameters[1]="02";
				break;
		}
		
		HostCaller.callHost(activity, "VERIFICAPAGA", parameters, true, logTag);
	}
	
	
	
	/**
	 * Sends PAGA with v01 card, v02 page, v03 psp, v04 amount and v05 the PayPal payment id.
	 */
	public static void sendPaga(BaseActivity activity, String psp, String amount, String paymentId){
		//Parametri della chiamata
		String []parameters=new String[5];
		
		//Recupera dalle SharedPreferences la CARD del cliente
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		try{
			String cardKey=sharedPreferences.getString("pref_clienteidcard","").equals("")?"pref_clienteidcard00":"pref_clienteidcard";
			
			parameters[0]=sharedPreferences.getString(cardKey, "");
		}catch(Exception exception){
			Log.e(logTag, "Split login Error");			
			return;
		}
		//Valorizza i parametri a seconda dell'activity corrente
		switch(activity.getLocalClassName()){
			// Page 01 sends an empty psp and only page 02 forwards the psp argument. From any
			// other activity, slots 1 and 2 stay null.
			case "Pers01Activity":
				parameters[1]="01";
				parameters[2]="";
				break;
			case "Pers02Activity":
				parameters[1]="02";
				parameters[2]=psp; 
				break;
		}
		parameters[3]=amount;
		parameters[4]=paymentId;
		
		// true asks the task to keep its dialog open, as in verifyCard.
		HostCaller.callHost(activity, "PAGA", parameters, true, logTag);
	}
	
	
	
	
	
	/**
	 * Holds the AD_messaggio and AD_aggiorna values of a host reply.
	 */
	public static class MessageResponse extends BaseResponseHandler {
		
		private String message;
		private String update;

		public MessageResponse(Document document, HostActivity owner, boolean showError) {
			super(document, owner, showError);
		}

		public String getMessage() {
			return message;
		}

		@Override
		public void onBeforeProcess(HostActivity currentActivity) {
			message="";
			update="";
		}
		
		@Override
		protected void onApplicationParsed(XmlParser parser, Element element) {
			super.onApplicationParsed(parser, element);
			message=parser.getTagValue(element, "AD_messaggio");
			update=parser.getTagValue(element, "AD_aggiorna");
		}
		
		/**
		 * Returns true when AD_aggiorna was s or S. It calls toUpperCase on update, so
		 * onBeforeProcess or onApplicationParsed must have set update first.
		 */
		public boolean isUpdate(){
			return update.toUpperCase().equals("S");
		}
		
	}


	
	/**
	 * Holds four message lines plus the type, code, amount and description of an operation, read
	 * from the AD_ tags below. onBeforeProcess sets all eight fields to empty strings.
	 */
	public static class OperationResponse extends BaseResponseHandler {
		
		private String message1;
		private String message2;
		private String message3;
		private String message4;
		private String operationType;
		private String operationCode;
		private String operationAmount;
		private String operationDescription;

		public OperationResponse(Document document, HostActivity owner, boolean showError) {
			super(document, owner, showError);
		}

		public String getMessage1() {
			return message1;
		}

		@Override
		public void onBeforeProcess(HostActivity currentActivity) {
			message1="";
			message2="";
			message3="";
			message4="";
			operationType="";
			operationCode="";
			operationAmount="";
			operationDescription="";
		}
		
		@Override
		protected void onApplicationParsed(XmlParser parser, Element element) {
			super.onApplicationParsed(parser, element);
			message1=parser.getTagValue(element, "AD_messaggio01");
			message2=parser.getTagValue(element, "AD_messaggio02");
			message3=parser.getTagValue(element, "AD_messaggio03");
			message4=parser.getTagValue(element, "AD_messaggio04");
			operationType=parser.getTagValue(element, "AD_operazionetipo");
			operationCode=parser.getTagValue(element, "AD_operazionecodice");
			operationAmount=parser.getTagValue(element, "AD_operazioneimporto");
			operationDescription=parser.getTagValue(element, "AD_operazionedescr");
		}
		
		public String getMessage2() {
			return message2;
		}
		
		public String getMessage3() {
			return message3;
		}
				
		public String getMessage4() {
			return message4;
		}
		
		public String getOperationCode() {
			return operationCode;
		}
		
		public String getOperationAmount() {
			return operationAmount;
		}
		
		public String getOperationDescription() {
			return operationDescription;
		}
		
	}
}
