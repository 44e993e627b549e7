/*
 * Sends one form-encoded POST to the host service on a worker thread and hands the parsed XML
 * reply to the caller, either a HostActivity or a BaseActivity. fromOwner records which kind of
 * constructor was used, and every later branch picks that caller's resources and callbacks.
 * onPreExecute shows a progress dialog unless the operation is PUSHREG. doInBackground runs
 * sendRequest, which builds the body from the default SharedPreferences plus any extra parameters,
 * sends it and sets responseDocument, serverOk and errorMessage. onPostExecute passes these to
 * handleResult, which dismisses the dialog or hands it over.
 */
package it.nbf.applibrary;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Document;

/**
 * Async POST request to the host web service. The parsed XML response is
 * handed back to the calling activity.
 */
public class ServerRequestTask extends AsyncTask {

	// //////////////////////////////
	// PROPRIETA'
	// //////////////////////////////
	private BaseActivity owner;
	private HostActivity activity;
	/**
	 * True only for the BaseActivity constructors; then owner is set and activity stays null,
	 * otherwise the reverse.
	 */
	private Boolean fromOwner = false;
	private String operation;
	/**
	 * Gates the network write; it ends false only for PUSHREG when gcmId is empty or storing it
	 * throws.
	 */
	private Boolean success = false;
	/**
	 * Assigned only here, so onPreExecute decides on the operation alone.
	 */
	private Boolean showDialog = true;
	private Boolean showProgress = true;
	/**
	 * True only when a reply was read and parsed into a non-null document.
	 */
	private Boolean serverOk = false;
	/**
	 * Likewise never reassigned, so every request first sleeps one second.
	 */
	private Boolean delayStart = true;
	private String errorMessage = "";
	private String gcmId = "";
	private String requestParams = "";
	private ProgressDialog progressDialog;
	private String dialogMessage;
	private Context appContext;
	/**
	 * Set from the package info only in the PUSHREG branch, just before saveRegistrationId stores
	 * it.
	 */
	private String appVersion;
	private SharedPreferences preferences;
	private String url;
	/**
	 * May be null; each value is URL-encoded in the body but each name is appended as given.
	 */
	private List<RequestParam> _extraParams;
	/**
	 * Stays null when nothing was sent or parsing failed, and is passed to the callbacks as is.
	 */
	protected Document responseDocument;
	
	private String xmlNotification;

	// //////////////////////////////
	// CONSTRUCTOR
	// //////////////////////////////
	public ServerRequestTask(HostActivity _activity, String _operation) {
		initActivityParams(_activity, _operation);
	}
	
	/**
	 * Only this constructor sets gcmId; a PUSHREG task built any other way sends nothing and
	 * reports lbl_erroreopepushreg.
	 */
	public ServerRequestTask(HostActivity _activity, String _operation, String _gcmId) {
		initActivityParamsWithGcm(_activity, _operation, _gcmId);
	}

	public ServerRequestTask(HostActivity _activity, String _operation,
			List<RequestParam> _paramsList) {
		_extraParams = _paramsList;
		initActivityParams(_activity, _operation);
	}

	public ServerRequestTask(HostActivity _activity, String _operation,
			List<RequestParam> _paramsList, Boolean _showProgress) {
		_extraParams = _paramsList;
		initActivityParams(_activity, _operation);
		// true dismisses the dialog and calls handleDocument. false behaves like
		// keepDialogOpen.
		showProgress = _showProgress;
	}

	public ServerRequestTask(BaseActivity _owner, String _operation) {
		initOwnerParams(_owner, _operation);
	}

	public ServerRequestTask(BaseActivity _owner, String _operation,
			List<RequestParam> _paramsList) {
		_extraParams = _paramsList;
		initOwnerParams(_owner, _operation);
	}

	// //////////////////////////////
	// PRIVATE METHODS
	// //////////////////////////////
	private void saveRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = preferences;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		editor.putString("appVersion", appVersion);
		// Preferenze valide 7 giorni
		editor.putLong("onServerExpirationTimeMs",
				System.currentTimeMillis() + 604800000L);
		editor.commit();
	}

	/**
	 * The three init methods do the same setup and differ only in which caller field they fill,
	 * whether gcmId is set and whether fromOwner becomes true.
	 */
	private void initActivityParams(HostActivity caller,
			String operationParam) {
		// Reads the same default preferences file that DeviceInfo writes.
		preferences = PreferenceManager.getDefaultSharedPreferences(caller);
		
		activity = caller;
		// Creating a dialog needs a thread with a Looper, so the task has to be constructed on the
		// UI thread, which AsyncTask also requires.
		progressDialog = new ProgressDialog(activity);
		url = "https://app.host.example:9443/hostapp.op";
		operation = operationParam;

		// progress dialog
		progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			

	}
	
	private void initActivityParamsWithGcm(HostActivity caller,
			String operationParam, String gcm) {
		preferences = PreferenceManager.getDefaultSharedPreferences(caller);
		activity = caller;
		progressDialog = new ProgressDialog(activity);
		url = "https://app.host.example:9443/hostapp.op";
		operation = operationParam;

		// progress dialog
		progressDialog.setCancelable(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		gcmId = gcm;


	}

	private void initOwnerParams(BaseActivity caller,
			String operationParam) {
		preferences = PreferenceManager.getDefaultSharedPreferences(caller);
		
		owner = caller;
		progressDialog = new ProgressDialog(owner);
		url = "https://app.host.example:9443/hostapp.op";
		operation = operationParam;

		// progress dialog
		progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			

		fromOwner = true;
	}

	// //////////////////////////////
	// PROTECTED METHODS
	// //////////////////////////////
	protected Boolean sendRequest(String... uri) {
		// The pause runs on the worker thread, so it delays the request but not the UI; an
		// interrupt is caught and ignored.
		if (delayStart) {
			try {
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.getLocalizedMessage();
			}

		}

		serverOk = false;

		if (fromOwner) {
			appContext = owner.getApplicationContext();
			dialogMessage = owner.getResources().getString(
					R.string.alert_caricamentodati);
		} else {
			appContext = activity.getApplicationContext();
			dialogMessage = activity.getResources().getString(
					R.string.alert_caricamentodati);
		}

		HttpURLConnection connection = null;
		try {
			// Connection
			connection = (HttpURLConnection) new URL(url)
					.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(60000);
			connection.setReadTimeout(60000);

			connection.setDoInput(true);
			// Redirects are not followed, so a redirect reply is read as the response itself.
			connection.setInstanceFollowRedirects(false);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");
			connection.setRequestProperty("charset", "utf-8");
			// Both headers use values DeviceInfo saved; they are empty strings when it never ran.
			connection
					.setRequestProperty("User-Agent", preferences
							.getString("s_useragent", ""));

			connection.setRequestProperty("API-Key",
					preferences.getString("s_apikey", ""));
			connection.setUseCaches(false);

			// "x-www-form-urlencoded": the keys and values are encoded in key-value
			// tuples separated by '&', with a '=' between the key and the value.

			requestParams = "ope="
					+ operation
					+ "&user="
					+ URLEncoder.encode(
							preferences.getString("pref_login", ""), "utf-8")
					+ "&pwd="
					+ URLEncoder.encode(preferences.getString("pref_password",
							preferences.getString("pref_pwd", "")), "utf-8")
					+ "&dispid="
					+ preferences.getString("s_dispid", "")
					+ "&appid="
					+ preferences.getString("s_appid", "")
					+ "&appvers="
					+ preferences.getString("s_appvers", "")
					+ "&os="
					+ preferences.getString("s_os", "")
					+ "&osnome="
					+ preferences.getString("s_osnome", "")
					+ "&osvers="
					+ preferences.getString("s_osvers", "")
					+ "&dispmarca="
					+ preferences.getString("s_dispmarca", "")
					+ "&dispcpu="
					+ preferences.getString("s_dispcpu", "")
					+ "&dispserial="
					+ preferences.getString("s_dispserial", "")
					+ "&dispfprint="
					+ preferences.getString("s_dispfprint", "")
					+ "&dispmodello="
					+ preferences.getString("s_dispmodello", "")
					+ "&dispnome="
					+ preferences.getString("s_dispnome", "")
					+ "&displingua="
					+ preferences.getString("s_displingua", "")
					+ "&dispscreen="
					+ preferences.getString("s_screen", "")
					+ "&dispres="
					+ preferences.getString("s_screenres", "")
					+ "&denv="
					+ preferences.getString("s_enviro", "")
					+ "&lat="
					+ preferences.getString("s_lat", "")
					+ "&lon="
					+ preferences.getString("s_lon", "");

			// In the body above only user and password are URL-encoded; the other values go in as
			// stored, which is why DeviceInfo pre-encodes brand, model and OS version. The
			// password comes from pref_password, or from pref_pwd when that key is absent. The
			// language defaults to the device language upper-cased, so "en" becomes "EN", with IT
			// as the fallback if that lookup throws.
			try {
				requestParams = requestParams
						+ "&lingua="
						+ preferences.getString("pref_lang",
								Locale.getDefault().getLanguage()).toUpperCase();
			} catch (Exception ex) {
				requestParams = requestParams + "&lingua=IT";
			}

			// Switch by operation
			if (operation.equals("PUSHREG")) {
				xmlNotification = preferences.getString("s_xml_notification", "");

				try {
					appVersion = appContext.getPackageManager().getPackageInfo(
							appContext.getPackageName(), 0).versionName;
				} catch (PackageManager.NameNotFoundException e5) {
				}

				try {

					if (gcmId.equals("") == false) {
						// Salvo il registration id nelle preferenze
						saveRegistrationId(appContext, gcmId);

						// For example, gcmId abc123 appends &v01=GCM&v02=abc123, with the id not
						// encoded.
						requestParams = requestParams + "&"
								+ "v01" + "=" + "GCM&"
								+ "v02" + "=" + gcmId;
						success = true;
					} else {
						// Restituisco il messaggio di errore dalla
						// stringresource
						if (fromOwner) {
							errorMessage = owner
									.getResources()
									.getString(
											R.string.lbl_erroreopepushreg);
						} else {
							errorMessage = activity.getResources()
									.getString(
											R.string.lbl_erroreopepushreg);
						}
						success = false;
					}
				} catch (Exception e3) {
					if (fromOwner) {
						errorMessage = owner
								.getResources()
								.getString(
										R.string.lbl_erroreopepushreg);
					} else {
						errorMessage = activity
								.getResources()
								.getString(
										R.string.lbl_erroreopepushreg);
					}
					success = false;
				}
			} else {
				success = true;
			}

			// Extra parameters follow the PUSHREG fields. An exception while encoding, such as a
			// null value, ends the loop, keeping the parameters appended before it and dropping
			// the rest.
			try {
				if (!(_extraParams == null)) {
					if (_extraParams.size() > 0) {
						for (RequestParam param : _extraParams) {
							requestParams = requestParams
									+ "&"
									+ param.getName()
									+ "="
									+ URLEncoder.encode(
											param.getValue(),
											"utf-8");
						}
					}
				}
			} catch (Exception e2) {
			}

			
			
			// Next if depends on pushreg response.
			// If pushreg operation, success is true only if registration
			// string is correctly retrieved
			if (success) {
				
				// Opening the output stream connects and sends the body. getInputStream then waits
				// for the reply within the 60-second timeouts and throws for an HTTP error status,
				// which lands in the IOException handler.
				DataOutputStream dos = new DataOutputStream(
						connection.getOutputStream());

				// output params
				dos.writeBytes(requestParams);

				dos.flush();
				dos.close();
				InputStream responseStream = connection.getInputStream();

			
				XmlParser parser = new XmlParser();
				responseDocument = parser.parseDocument(responseStream);
				responseStream.close();
			
				// A null parse result counts as a failed exchange and gets the connection message.
				if (responseDocument == null) {
					serverOk = false;
					if (fromOwner) {
						errorMessage = owner.getResources().getString(
								R.string.str_dialog_connessione);
					} else {
						errorMessage = activity.getResources().getString(
								R.string.str_dialog_connessione);
					}
				} else {
					serverOk = true;
					errorMessage = "";
				}
			} else {
				serverOk = false;
				// Keeps a PUSHREG error text when one was set and otherwise uses the generic
				// connection message.
				if (errorMessage.equals("")) {
					if (fromOwner) {
						errorMessage = owner.getResources().getString(
								R.string.str_dialog_connessione);
					} else {
						errorMessage = activity.getResources().getString(
								R.string.str_dialog_connessione);
					}
				}
			}

		} catch (MalformedURLException e) {
			// Every failure, whether a malformed URL, an I/O error or anything else, ends the same
			// way: serverOk false and the connection message.
			serverOk = false;
			if (fromOwner) {
				errorMessage = owner.getResources().getString(
						R.string.str_dialog_connessione);
			} else {
				errorMessage = activity.getResources().getString(
						R.string.str_dialog_connessione);
			}
		} catch (IOException e) {
			serverOk = false;
			if (fromOwner) {
				errorMessage = owner.getResources().getString(
						R.string.str_dialog_connessione);
			} else {
				errorMessage = activity.getResources().getString(
						R.string.str_dialog_connessione);
			}
		} catch (Exception e) {
			serverOk = false;
			if (fromOwner) {
				errorMessage = owner.getResources().getString(
						R.string.str_dialog_connessione);
			} else {
				errorMessage = activity.getResources().getString(
						R.string.str_dialog_connessione);
			}
		} finally {
			// Runs on every path, so the connection is released after failures too.
			if (connection != null) {
				connection.disconnect();
			}
		}

		// We don't care for the return value
		return true;
	}

	/**
	 * Keeps the progress dialog open when the request ends; it is then
	 * passed to the activity, which dismisses it itself. A task built from a
	 * BaseActivity still dismisses it.
	 */
	public void keepDialogOpen() {
		// Must be called before the task finishes, since handleResult reads showProgress only at
		// the end.
		showProgress = false;
	}
	
	/**
	 * Dismiss the progress dialog and pass the response coming from the
	 * server to the calling activity.
	 * 
	 * The responseDocument has already been loaded in sendRequest.
	 * 
	 * @param result
	 *            The result of the doInBackground method. Basically this
	 *            value does not influence the behaviour because all the
	 *            following steps depend on inner variables.
	 */
	protected void handleResult(Boolean result) {
		// When showProgress is false on the activity path, the dialog stays up and is handed to
		// onRequestCompletedWithDialog, which must dismiss it. The owner path always dismisses it.
		if (progressDialog.isShowing() && (showProgress || fromOwner)) {
			// dismiss can throw when the window is already gone; the exception is ignored so the
			// callback below still runs.
			try {
				progressDialog.dismiss();
			} catch (Exception ex) {
			}
		}

		if (!fromOwner) {
			if (showProgress) {
				activity.handleDocument(serverOk, responseDocument, operation, errorMessage);
			}
			else {
				activity.onRequestCompletedWithDialog(serverOk, responseDocument, operation, errorMessage, progressDialog);
			}
		} else {
			// The owner path always calls handleDocument, whatever showProgress is, with the dialog
			// already dismissed.
			owner.handleDocument(serverOk, responseDocument, operation,
					errorMessage);
		}
	}

	// //////////////////////////////
	// PUBLIC METHODS
	// //////////////////////////////

	public void dismissDialog() {
		// Closes the task's dialog for a caller that kept it open; errors from a dialog that is
		// already gone are ignored.
		try {
			progressDialog.dismiss();
		} catch (Exception exMissingDialog) {
		}
	}

	// //////////////////////////////
	// OVERRIDDEN METHODS
	// //////////////////////////////
	@Override
	protected Object doInBackground(Object... uri) {
		// Arguments given to execute are ignored; sendRequest reads everything from fields and
		// preferences.
		return sendRequest();
	}

	@Override
	protected void onPostExecute(Object result) {
		// sendRequest has a single return true, so the cast always succeeds and the value carries
		// no outcome.
		handleResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		// PUSHREG shows no dialog, so handleResult finds it not showing and skips the dismiss.
		if (showDialog && operation.equals("PUSHREG") == false) {
			if (fromOwner) {
				// RICHIEDIPREMIO, CONCORSOGIOCA and SIGNUPREG each get their own text, and any
				// other operation gets the generic loading text. The same choice is repeated below
				// for the activity path.
				if (operation.equals("RICHIEDIPREMIO")) {
					dialogMessage = owner.getResources().getString(
							R.string.str_richiesta);
				} else {
					if (operation.equals("CONCORSOGIOCA")) {
						dialogMessage = owner.getResources().getString(
								R.string.str_dialog_giocata);
					} else {
						if (operation.equals("SIGNUPREG")) {
							dialogMessage = owner.getResources().getString(
								R.string.str_registrazione);
						} else {
						dialogMessage = owner.getResources().getString(
								R.string.str_dialog_caricamento);
						}
					}
				}
			} else {
				if (operation.equals("RICHIEDIPREMIO")) {
					dialogMessage = activity.getResources().getString(
							R.string.str_richiesta);
				} else {
					if (operation.equals("CONCORSOGIOCA")) {
						dialogMessage = activity.getResources().getString(
								R.string.str_dialog_giocata);
					} else {
						if (operation.equals("SIGNUPREG")) {
							dialogMessage = activity.getResources().getString(
								R.string.str_registrazione);
						} else {
						dialogMessage = activity.getResources().getString(
								R.string.str_dialog_caricamento);
						}
					}
				}
			}
			
			progressDialog.setCancelable(false);
			// show comes before setContentView so the custom layout replaces the one
			// ProgressDialog installs when first shown, and findViewById can then find its views.
			progressDialog.show();
			// Contenuto della dialog
							
			progressDialog.setProgressStyle(android.R.attr.progressBarStyleSmall);
			progressDialog.setContentView(R.layout.activity_dialog);
			TextView txtDescr = progressDialog
					.findViewById(R.id.dialog_txtDescr);
			txtDescr.setText(dialogMessage);
			ProgressBar progressBar;
			LinearLayout pbLayout = progressDialog
					.findViewById(R.id.dialog_layoutProgressBar);
			
			// pref_ais10 selects the spinner: absent, "0" or "1" give the standard size, "2" gives
			// the large one, and any other value leaves the dialog with text only.
			if (preferences.getString("pref_ais10", "0").equals("0")) {

				LinearLayout.LayoutParams lp;
				if (!fromOwner) {
					// The spinner is built on whichever caller is set, activity or owner, since
					// the other is null.
					progressBar = new ProgressBar(activity, null,
							android.R.attr.progressBarStyle);
					lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				} else {
					progressBar = new ProgressBar(owner, null,
							android.R.attr.progressBarStyle);
					lp = new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				progressBar.setLayoutParams(lp);
				// Adds 10 pixels of bottom padding below the spinner.
				progressBar.setPadding(0, 0, 0, 10);
				pbLayout.addView(progressBar);
			} else {
				if (preferences.getString("pref_ais10", "1").equals("1")) {
					LinearLayout.LayoutParams lp;
					if (!fromOwner) {
						progressBar = new ProgressBar(activity, null,
								android.R.attr.progressBarStyle);
						lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					} else {
						progressBar = new ProgressBar(owner, null,
								android.R.attr.progressBarStyle);
						lp = new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT);
					}
					progressBar.setLayoutParams(lp);
					progressBar.setPadding(0, 0, 0,
							10);
					pbLayout.addView(progressBar);
				} else {
					if (preferences.getString("pref_ais10", "").equals("2")) {
						LinearLayout.LayoutParams lp;
						if (!fromOwner) {
							progressBar = new ProgressBar(activity, null,
									android.R.attr.progressBarStyleLarge);
							lp = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
						} else {
							progressBar = new ProgressBar(owner, null,
									android.R.attr.progressBarStyleLarge);
							lp = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT);
						}
						progressBar.setLayoutParams(lp);
						progressBar.setPadding(0, 0, 0,
								10);
						pbLayout.addView(progressBar);
					} else {
						// Returning leaves the dialog showing with its text alone; handleResult
						// still dismisses it as usual.
						return;
					}
				}
			}

		}
	}
}
