/*
 * Runs the same HostData and ApplicationData checks as BaseResponseHandler but only records the
 * error text for the getters, with no hooks or alerts.
 */
package it.nbf.applibrary;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ResponseParser {

	
	private String hostDescription = "";
	private String appDescription = "";
	
	private SharedPreferences preferences;
	

	public ResponseParser(
			Document response,
			HostActivity activity) {
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		XmlParser parser = new XmlParser();
		NodeList nl = response.getElementsByTagName("HostData");
    	// Both descriptions stay empty on success and also when either element is missing or
    	// repeated, so empty getters do not prove the reply was valid.
    	if (nl.getLength()==1)
    	{
    		Element e = (Element) nl.item(0);
    			if (parser.getTagValue(e, "HD_stato").equals("0"))
				{
					NodeList nlapp = response.getElementsByTagName("ApplicationData");
					parser = new XmlParser();
    			if (nlapp.getLength()==1)
    				{
    					Element elap = (Element) nlapp.item(0);
    			
    					if (!parser.getTagValue(elap, "AD_stato").equals("0"))
    					{
    						appDescription = parser.getTagValue(elap, "AD_descr");
    						
    					}
    				}
				}
				else{
					hostDescription = parser.getTagValue(e, "HD_descr");
					
				}
    		}
	}
	
	/**
	 * Set only when HD_stato is non-zero; appDescription then stays empty since ApplicationData is
	 * skipped.
	 */
	public String getHostDescription() {
		return hostDescription;
	}

	public String getAppDescription() {
		return appDescription;
	}
		

	


}
