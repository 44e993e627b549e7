/*
 * Checks the status codes of a parsed server reply and turns them into hook calls or alerts. It
 * needs exactly one HostData element with HD_stato "0", then exactly one ApplicationData element.
 * With AD_stato "0" it calls onApplicationParsed and, if showError is set, onSuccess. A non-zero
 * status stores the HD_descr or AD_descr text and, if showError is set, shows it through
 * AlertUtil. Every hook runs from inside the constructor, so a subclass's own field initializers
 * have not yet run when its overrides execute.
 */
package it.nbf.applibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Checks the HostData and ApplicationData status of a server response and
 * shows the error description on the HostActivity when requested.
 */
public class BaseResponseHandler {

	
	private String hostDescription = "";
	private String appDescription = "";
	protected HostActivity context;
	
	private SharedPreferences preferences;
	

	public BaseResponseHandler()
	{}
	
	public BaseResponseHandler(
			Document response,
			HostActivity activity) {
		this(response, activity, true);
	}
		
	public BaseResponseHandler(
			Document response,
			HostActivity activity,
			boolean showError) {
		context = activity;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		XmlParser parser = new XmlParser();
		NodeList nl = response.getElementsByTagName("HostData");
    	if (nl.getLength()==1)
    	{
    		Element e = (Element) nl.item(0);
    			if (parser.getTagValue(e, "HD_stato").equals("0"))
				{
					NodeList nlapp = response.getElementsByTagName("ApplicationData");
					parser = new XmlParser();
    			if (nlapp.getLength()==1)
    				{
        				// Runs before the AD_stato check, so it fires on application errors too.
        				onBeforeProcess(context);
    					Element elap = (Element) nlapp.item(0);
    			
    					if (parser.getTagValue(elap, "AD_stato").equals("0"))
    					{
							onApplicationParsed(parser, elap);
							if (showError) {
								onSuccess(context);
							}
							
    					}
    					else {
    						appDescription = parser.getTagValue(elap, "AD_descr");
    						if (showError) {
	    						AlertUtil.showAlert(context,appDescription);
    						}
    						
    					}
    				}
				}
				else{
					hostDescription = parser.getTagValue(e, "HD_descr");
					if (showError) {
						AlertUtil.showAlert(context,hostDescription);
					}
					
				}
    		}
	}

	public void onBeforeProcess(HostActivity currentActivity) {
		
	}

	protected void onApplicationParsed(XmlParser parser, Element elap)
	{
		
	} 
	
	protected void onSuccess(HostActivity currentActivity) {
		
	}

	protected HostActivity getContext()
	{
		return context;
	}
}
