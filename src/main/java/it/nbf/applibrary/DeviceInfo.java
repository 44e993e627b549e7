/*
 * Gathers app, device, screen and last-known location details and saves them in the default
 * SharedPreferences under s_* keys, where ServerRequestTask reads them as request headers and form
 * fields. The constructor does all of this only when loggedUser is empty; otherwise the fields
 * stay empty and nothing is written. The load order matters: loadUuid must come before
 * loadDisplayId, which falls back to the uuid, and loadAppVersion must come before buildUserAgent,
 * which appends the version.
 */
package it.nbf.applibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Locale;

public class DeviceInfo {
	private String packageName = "";
	private String apiKey = "";
	private String appVersion = "";
	private String cpuAbi = "";
	private String fingerprint = "";
	private String displayId = "";
	private String brand = "";
	private String model = "";
	private String displayName = "";
	private String displayLanguage = "";
	private String serial = "";
	private String environment = "";
	private String latitude = "";
	private String longitude = "";
	private String osName = "";
	private String xmlNotification = "";
	private String secondaryName = "";
	private String osVersion = "";

	
	private String screenDensity = "";
	
	private String screenResolution = "";
	
	private String userAgent = "";
	
	private String uuid = "";
	
	/**
	 * This is a HostActivity rather than a plain Context because the two screen methods call
	 * getWindowManager on it.
	 */
	private HostActivity context = null;

	private SharedPreferences _preferences;

	public DeviceInfo(HostActivity caller, String loggedUser, String applicationKey, String versionName, String xmlNotificationParam) {
		context = caller;

		_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		
		// A non-empty loggedUser skips every load and the save, so values stored by an earlier run
		// stay in preferences unchanged.
		if (loggedUser.equals("")) {
			// CALL METODI
			setApiKey(applicationKey);
			loadPackageName();
			loadAppVersion(versionName);

			loadUuid();
			loadDisplayId();
			loadLanguage();
			loadBrand();
			loadCpuAbi();
			loadSerial();
			loadFingerprint();
			loadModel();
			clearDisplayName();
			buildUserAgent();
			setOsName();
			clearSecondaryName();
			loadOsVersion();
			
			loadScreenDensity();
			loadScreenResolution();
			
			setDefaultUserAgent();
			loadLocation();
			
			setXmlNotification(xmlNotificationParam);
			
		
			saveToPreferences();
	}
	}

	

	/**
	 * Writes every field except secondaryName in one synchronous commit, overwriting s_dispid with
	 * the value loadDisplayId already settled on.
	 */
	private void saveToPreferences()
	{
		SharedPreferences.Editor editor = _preferences.edit();
		editor.putString("s_appid", packageName);
		editor.putString("s_appvers", appVersion);
		editor.putString("s_apikey", apiKey);
		editor.putString("s_dispcpu", cpuAbi);
		editor.putString("s_dispfprint", fingerprint);
		editor.putString("s_dispid", displayId);
		editor.putString("s_displingua", displayLanguage);
		editor.putString("s_dispmarca", brand);
		editor.putString("s_dispmodello", model);
		editor.putString("s_dispnome", displayName);
		editor.putString("s_dispserial", serial);
		editor.putString("s_enviro", environment);
		editor.putString("s_lat", latitude);
		editor.putString("s_lon", longitude);
		editor.putString("s_screen", screenDensity);
		editor.putString("s_screenres", screenResolution);
		editor.putString("s_os", osName);
		editor.putString("s_osvers", osVersion);
		editor.putString("s_useragent", userAgent);
		editor.putString("s_uuid", uuid);
		editor.putString("s_xml_notification", xmlNotification);
		
		editor.commit();
	}
	
	public void loadUuid() {
		uuid = DeviceIdProvider.getDeviceId(context);
	}



	/**
	 * Prefers the installed package's versionName and uses the passed value only when the lookup
	 * throws.
	 */
	public void loadAppVersion(String defaultAppVersion) {
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			appVersion = defaultAppVersion;
		}
	}



	/**
	 * The built string goes into environment, saved as s_enviro, not into userAgent. For example,
	 * codename REL, release 13, SDK 33 and version 2.1 give ANDROID|REL_13_33|2.1.
	 */
	public void buildUserAgent() {
		StringBuilder userAgent = new StringBuilder("ANDROID|");
		userAgent.append(Build.VERSION.CODENAME).append("_").append(Build.VERSION.RELEASE).append("_").append(Build.VERSION.SDK_INT).append("|").append(appVersion);
		
		environment = userAgent.toString();

	}

	

	public void setXmlNotification(String xml_notification_param) {
		xmlNotification = xml_notification_param;
	}
	
	public void loadDisplayId() {

		// The display id is seeded only once: when s_dispid is empty it gets the current uuid, and
		// later runs keep that first value even if the uuid changes.
		if (_preferences.getString("s_dispid", "").equals(""))
		{
			SharedPreferences.Editor editor = _preferences.edit();
			editor.putString("s_dispid", uuid);
			editor.commit();
		}
		displayId = _preferences.getString("s_dispid", uuid);
		
	}

	

	public void setApiKey(String applicationKey) {
		apiKey = applicationKey;
	}

	

	public void loadPackageName() {
		packageName = context.getApplicationContext().getPackageName();
		
	}

	

	public void setDefaultUserAgent() {
		userAgent = "hostapp";
		
	}

	
	public void setOsName() {
		osName = "Android";
		
	}
	public void clearSecondaryName() {
		secondaryName = "";
	}

	
	public void loadOsVersion() {
		// Encoded with the platform default charset because ServerRequestTask appends osvers to
		// the body without encoding it; the same holds for brand and model.
		osVersion = URLEncoder.encode(Build.VERSION.RELEASE);
		
	}
	public void loadBrand() {
		String brandName = "";
		StringBuilder tmp = new StringBuilder("");
		if (Build.BRAND.toUpperCase().equals(Build.MANUFACTURER.toUpperCase())){
			tmp.append(Build.BRAND);
		}
		else {
			tmp.append(Build.BRAND).append(" - ").append(Build.MANUFACTURER); 
		}
		
		// The removals run on the encoded text. Brand acme with manufacturer unknown becomes "acme
		// - unknown", then "acme+-+unknown", then "acme+-+" once "unknown" is stripped.
		brandName = URLEncoder.encode(tmp.toString());
		
		brandName = brandName.replace("-unknown","");
		brandName = brandName.replace("unknown","");
		brandName = brandName.replace("generic","");
		
		brand = brandName;
	}



	public void loadCpuAbi() {
		try {
			cpuAbi = Build.CPU_ABI;
			
		}
		catch (Exception ex)
		{cpuAbi = "";}
		
	}
	public void loadSerial() {
		try {
			String return_serial_no = "";
			
			// Older releases leave the serial empty.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				return_serial_no = Build.SERIAL;
			}
			serial = return_serial_no;
		}
		catch (Exception ex)
		{serial = "";}
		
	}
	public void loadFingerprint() {
		try {
			fingerprint = Build.FINGERPRINT;
		}
		catch (Exception ex)
		{fingerprint = "";}
		
	}
	
	public void loadModel() {
		model = URLEncoder.encode(Build.MODEL);
	}
	
	public void loadLocation() {
		
		try {
		Location location = null;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (locationManager != null) {
		// Only cached fixes are read, network first and GPS second, and no update is requested.
		// The coordinates are therefore empty when neither provider has a fix or when the call
		// throws, as it does without location permission.
		location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
       
       // Fall back to the GPS provider
       if (location == null) {
               location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
       }
		
		}
		
		
		if (location != null) {
            Double lat = location.getLatitude();
            Double lng = location.getLongitude();
            // Double.toString always uses a dot, e.g. "45.4642", whatever the device locale.
            latitude = lat.toString();
            longitude = lng.toString();
    } else {
   	 latitude = "";
   	 longitude = "";
    }
		}
		catch (Exception ex)
		{latitude = "";
	   	 longitude = "";
		}
	}
    
	
	public void clearDisplayName() {
		displayName = "";
		
	}

	

	public void loadLanguage() {
		// Stores the default locale's name written in Italian, not its code.
		displayLanguage = Locale.getDefault().getDisplayName(Locale.ITALY);
		
	}
	
	public void loadScreenDensity() {
		
		DisplayMetrics metrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		
		Integer density = metrics.densityDpi;
		
		// densityDpi is saved as plain digits, e.g. "480".
		screenDensity = density.toString();
		
	}
	
	public void loadScreenResolution() {
		
		String result = "";
		StringBuilder output = new StringBuilder(result);
			
			DisplayMetrics metrics = new DisplayMetrics();
			context.getWindowManager().getDefaultDisplay().getMetrics(metrics); 
			
			int  height = metrics.heightPixels;
			int width = metrics.widthPixels;
			
			// Width comes first, so 1080 by 2160 pixels gives "1080x2160".
			output.append(width).append("x").append(height);
			
			result = output.toString();
			
			
		
		screenResolution =  result;
		
	}
}
