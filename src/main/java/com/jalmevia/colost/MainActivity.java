/*
 * Hosts a web app in a full-screen WebView and turns the page's custom-scheme links into native
 * actions: dialing, mail, maps, calendar events, beacon settings, device-token upload and in-app
 * modal browser dialogs. Page commands arrive through shouldOverrideUrlLoading, and native code
 * answers by loading javascript: URLs into the main WebView. Beacon definitions sent by the page
 * are kept in beaconsMap, and the Kontakt BeaconManager listener reads them to raise local
 * notifications, limited per beacon by a time window, a delay and a message count. Modal
 * navigation events are buffered in trackURLs and posted by a background task when a modal closes.
 * Static fields such as nid, deviceUUID and deviceToken are set by page commands and lifecycle
 * code and feed the query strings of the API posts.
 */
package com.jalmevia.colost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.kontakt.sdk.android.configuration.ForceScanConfiguration;
import com.kontakt.sdk.android.configuration.MonitorPeriod;
import com.kontakt.sdk.android.connection.OnServiceBoundListener;
import com.kontakt.sdk.android.device.BeaconDevice;
import com.kontakt.sdk.android.device.Region;
import com.kontakt.sdk.android.manager.BeaconManager;
import com.parse.ParseAnalytics;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.SaveCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The anonymous WebView clients and the AsyncTask inner classes read and write this activity's
 * fields directly, so those fields are touched from the UI thread and, for trackURLs, also from
 * background threads.
 */
public class MainActivity extends Activity {

	private final static int REQUEST_CODE_ENABLE_BLUETOOTH = 1;
	
	/**
	 * Set to false just before a file or camera picker is launched, so the following onResume
	 * skips the page refresh; onResume then sets it back to true, so each picker launch skips one
	 * refresh.
	 */
	public Boolean shouldRefreshOnReturn = true;

	/**
	 * Created only on API 18 and up by startBeacons; on older versions it stays null, which is why
	 * every use sits behind a JELLY_BEAN_MR2 check. After onDestroy it is null again.
	 */
	private BeaconManager beaconManager;
	public int beaconActivePeriod = 5000;
	public int beaconPassivePeriod = 15000;
	
	/**
	 * The WebView inside the most recently opened modal dialog; the back key, navigation buttons
	 * and reload of whichever modal is showing all act on this one field, so opening a new modal
	 * retargets them.
	 */
	WebView wb;	
	/**
	 * Main WebView holding the web app; native code calls page functions by loading javascript:
	 * URLs into it.
	 */
	WebView engine;
	
	public static double chlatitude = 38.240439447179185;
	public static double chlongitude = -85.7248262969589;	
	public static double chaccuracy = 10;
	
	/**
	 * Holds Settings.Secure.ANDROID_ID, read in loadWebView and sent as the uuid query parameter
	 * of the page URLs.
	 */
	public static String deviceUUID;	
	
	/**
	 * Base URL of the web app pages; loadWebView and the notification modals build URLs on it, and
	 * the modal client compares navigations against prefixes of it.
	 */
	public static String rooturl = "https://sites.fanapp.example/rewards/4.0.5/";
    
	/**
	 * Read from the current Parse installation in onCreate; updateAPID posts it and skips the post
	 * while it is null.
	 */
	public static String deviceToken = null;
	/**
	 * apiRoot, apiVersion and apiString are joined with slashes ahead of each endpoint file name
	 * in the background posts; updateAPID puts "exec" in place of apiString.
	 */
	public static String apiRoot = "https://api.fanapp.example";
	public static String apiVersion = "3.6.0";
	public static String apiString = "gen";
	
	/**
	 * nid is set by the updateapid: and heartbeat: page commands and appended as the nid query
	 * parameter of every API post; eid and vid are set only by heartbeat:.
	 */
	public static String nid;
	public static String vid;
	public static String eid;
	
	/**
	 * Beacon definitions from addbeacon: commands, keyed by lowercased proximity UUID. Each inner
	 * map holds the string fields major, minor, bid, bmessage, starttime, endtime, delay and
	 * maxmessages, plus the counters totalmessages, lasttx and entered that onBeaconAppeared
	 * updates.
	 */
	HashMap<String,HashMap<String,String>> beaconsMap = new HashMap<String,HashMap<String,String>>();
	
	/**
	 * URL the modal WebView last navigated to, without any "modal:" prefix; the reload and export
	 * buttons reuse it.
	 */
	public String currentURL = "";
	
	/**
	 * Buffer of modal navigation events keyed by a millisecond timestamp string, each holding
	 * type, url and tx. trackURL writes it on the UI thread and sendURLTrack copies and prunes it
	 * on a background thread, so all access locks on this activity.
	 */
	HashMap<String,HashMap<String,String>> trackURLs = new HashMap<String,HashMap<String,String>>();
	
	/**
	 * When the model already begins with the manufacturer text only the model is used,
	 * capitalized; otherwise both are joined, e.g. "samsung" and "SM-G900" give "Samsung SM-G900".
	 */
	public String getDeviceName() {
	  String manufacturer = Build.MANUFACTURER;
	  String model = Build.MODEL;
	  if (model.startsWith(manufacturer)) {
	    return capitalize(model);
	  } else {
	    return capitalize(manufacturer) + " " + model;
	  }
	}


	/**
	 * Uppercases only the first character and leaves the rest untouched, so "htc one" becomes "Htc
	 * one"; null or empty input returns an empty string, and an already uppercase first letter
	 * returns the string as is.
	 */
	private String capitalize(String s) {
	  if (s == null || s.length() == 0) {
	    return "";
	  }
	  char first = s.charAt(0);
	  if (Character.isUpperCase(first)) {
	    return s;
	  } else {
	    return Character.toUpperCase(first) + s.substring(1);
	  }
	}
	
	
	/**
	 * Reports true whenever the ALLOW_MOCK_LOCATION secure setting is anything other than "0"; the
	 * result is sent to the web app as the isJailbroken parameter.
	 */
	private Boolean is_jailbroken() {
		String isMock = Settings.Secure.getString(getContentResolver(),Settings.Secure.ALLOW_MOCK_LOCATION);
		if(isMock.equals("0")) {
			return false;
		} else {
			return true;
		}
	}

    
    /**
     * Both picker request codes equal 1; onActivityResult tells the two flows apart by SDK level
     * rather than by code.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;
    private ValueCallback<Uri> mUploadMessage;
    
    protected static final int INPUT_FILE_REQUEST_CODE = 1;
    /**
     * Pending Lollipop-style file callback from onShowFileChooser; it must be answered once
     * through onReceiveValue, after which it is cleared.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    /**
     * "file:" URI string of the temporary camera image; used as the result when the picker returns
     * OK with no intent data.
     */
    private String mCameraPhotoPath;
	
    /**
     * Delivers the picker result to whichever WebView callback is waiting. On Lollipop and later
     * an OK result yields the data URI, or the camera file when no intent came back, and a cancel
     * delivers null, which ends the page's pending chooser. Older versions pass the single URI
     * from intent.getData() to mUploadMessage. Either callback is cleared afterwards so a later
     * chooser starts fresh.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent intent) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Results for other request codes, or arriving with no callback waiting, go to the
            // default handling.
            if(requestCode != INPUT_FILE_REQUEST_CODE || mFilePathCallback == null) {
                super.onActivityResult(requestCode, resultCode, intent);
                return;
            }

            Uri[] results = null;

            // Check that the response is a good one
            if(resultCode == Activity.RESULT_OK) {
                if(intent == null) {
                    // If there is not data, then we may have taken a photo
                    if(mCameraPhotoPath != null) {
                        results = new Uri[]{Uri.parse(mCameraPhotoPath)};
                    }
                } else {
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    }
                }
            }

            // Called even when results is null so the WebView is not left waiting for a file.
            mFilePathCallback.onReceiveValue(results);
            mFilePathCallback = null;
        } else {
            if(requestCode != FILECHOOSER_RESULTCODE || mUploadMessage == null) {
                return;
            }

            Uri result = null;

            if( intent != null && resultCode == RESULT_OK ) {
                result = intent.getData();
            }

            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        }
    }
    
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The Parse calls run before the layout and page load; deviceToken read here is what
		// updateAPID later uploads.
		ParseAnalytics.trackAppOpenedInBackground(getIntent());
		
		deviceToken = ParseInstallation.getCurrentInstallation().getString("deviceToken"); 
		
		setContentView(R.layout.activity_main);

		engine = (WebView) findViewById(R.id.web_engine);
		// Chrome client: file pickers for old and new WebView versions, geolocation, and native
		// dialogs for the page's alert() and confirm().
		engine.setWebChromeClient(
				new WebChromeClient(){

				    // The three openFileChooser overloads carry no @Override because
				    // WebChromeClient exposes no public method with these signatures; older
				    // WebViews call them directly. Each suppresses the next resume refresh and
				    // opens a GET_CONTENT picker whose result returns through onActivityResult
				    // with FILECHOOSER_RESULTCODE.
				    public void openFileChooser( ValueCallback<Uri> uploadMsg ) {
				        shouldRefreshOnReturn = false;
				    	mUploadMessage = uploadMsg;
				        Intent i = new Intent( Intent.ACTION_GET_CONTENT );
				        i.addCategory( Intent.CATEGORY_OPENABLE );
				        i.setType("image/*");
				        startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
				    }

				    // This overload accepts any MIME type, while the other two restrict the picker
				    // to images.
				    public void openFileChooser( ValueCallback uploadMsg, String acceptType ) {
				        shouldRefreshOnReturn = false;
				    	mUploadMessage = uploadMsg;
				        Intent i = new Intent( Intent.ACTION_GET_CONTENT );
				        i.addCategory( Intent.CATEGORY_OPENABLE );
				        i.setType("*/*");
				        startActivityForResult( Intent.createChooser( i, "File Browser" ), FILECHOOSER_RESULTCODE );
				    }

				    public void openFileChooser( ValueCallback<Uri> uploadMsg,  String acceptType,  String capture) {
				        shouldRefreshOnReturn = false;
				    	mUploadMessage = uploadMsg;
				        Intent i = new Intent( Intent.ACTION_GET_CONTENT );
				        i.addCategory( Intent.CATEGORY_OPENABLE );
				        i.setType("image/*");
				        startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );
				    }

				    //Setting Geolocation
				    @Override
				    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
				        // Grants geolocation to every requesting origin without retaining the
				        // grant, so the prompt callback fires again on later requests.
				        callback.invoke(origin, true, false);
				    }

					@Override
					public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
				    	shouldRefreshOnReturn = false;
						// A chooser still pending from an earlier call is answered with null
						// first, since the WebView expects every callback to be completed.
						if(mFilePathCallback != null) {
			                mFilePathCallback.onReceiveValue(null);
			            }
			            mFilePathCallback = filePathCallback;

			            // Set up the intent to take a photo into a new file
			            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			            File photoFile = null;
			            try {
			                // createImageFile may throw; the camera option is then dropped and
			                // only the image picker is offered.
			                photoFile = createImageFile();
			                takePictureIntent.putExtra("PhotoPath", mCameraPhotoPath);
			            } catch (IOException ex) {
			                System.out.println("Unable to create Image File: " + ex);
			            }

			            if (photoFile != null) {
			                // Stored with a "file:" prefix so onActivityResult can parse it
			                // straight into a Uri.
			                mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
			                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
			            } else {
			                takePictureIntent = null;
			            }

			            // Set up the intent to get an existing image
                        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
                        contentSelectionIntent.setType("image/*");

                        // Set up the intents for the Intent chooser
                        Intent[] intentArray;
                        // The camera intent goes in as an extra initial intent while the chooser's
                        // main intent is the image picker, so with no camera file the user still
                        // gets the picker.
                        if (takePictureIntent != null)
                        {
                            intentArray = new Intent[1];
                            intentArray[0] = takePictureIntent;
                        } else
                        {
                            intentArray = new Intent[0];
                        }
                        Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
                        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent);
                        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Take or Choose Image");
                        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);

                        // Launch the Intent Chooser
                        startActivityForResult(chooserIntent, INPUT_FILE_REQUEST_CODE);

						// true tells the WebView the chooser is handled and mFilePathCallback will
						// be answered through onActivityResult.
						return true;
					}


				    @Override
				    public boolean onJsAlert(WebView view, String url, String message,
				    		final android.webkit.JsResult result) {
				        // The alert is shown natively, and result.confirm() runs right away, so
				        // the page script continues without waiting for OK.
				        new AlertDialog.Builder(MainActivity.this)
				                .setCancelable(false)
				                .setIcon(R.drawable.ic_launcher)
				                .setTitle(R.string.app_name)
				                .setMessage(message).setNegativeButton("OK",
				                        new DialogInterface.OnClickListener() {
				                            @Override
				                            public void onClick(DialogInterface dialog,
				                            		int id) {
				                                dialog.dismiss();
				                            }
				                        }).show();
				        result.confirm();
				        return true;
				    }

				    @Override
				    public boolean onJsConfirm(WebView view, String url,
				            String message, final JsResult result) {

				        // Unlike the alert, the confirm result waits for a button: OK confirms and
				        // Later cancels; since the dialog is not cancelable, a button is the only
				        // way out.
				        new AlertDialog.Builder(MainActivity.this).setCancelable(false)
				                .setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
				                .setMessage(message)
				                .setPositiveButton("OK",
				                        new DialogInterface.OnClickListener() {

				                            @Override
				                            public void onClick(DialogInterface dialog,
				                                    int which) {
				                                result.confirm();
				                            }
				                        })
				                .setNegativeButton("Later",
				                        new DialogInterface.OnClickListener() {

				                            @Override
				                            public void onClick(DialogInterface dialog,
				                                    int which) {
				                                result.cancel();
				                            }
				                        }).create().show();

				        return true;
				    }

				});
		// Main page client: routes custom-scheme navigations to native actions and shows a local
		// error page when loading fails.
		engine.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				System.out.println("Network Error: " + errorCode + " - " + description);
				// Any load error replaces the page with the bundled nonetwork.htm asset.
				view.loadUrl("file:///android_asset/nonetwork.htm");
			}
			@SuppressLint("NewApi")
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, String url) {
				System.out.println("URL is: " + url);
				if(url.startsWith("tel:")) { 
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url)); 
					startActivity(intent); 
				} else if(url.startsWith("mailto:")) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
				    Uri data = Uri.parse(url);
				    intent.setData(data);
				    startActivity(intent); 
				} else if(url.startsWith("map:")) {
					// Expects "map:/lat/lon/label"; e.g. "map:/38.2/-85.7/Gate A" becomes
					// "geo:38.2,-85.7?q=38.2,-85.7(Gate A)", which a maps app shows as a labelled
					// pin. Fewer than four tokens throws ArrayIndexOutOfBoundsException.
					String[] tokens = url.split("/");
					String latitude = tokens[1]; 
					String longitude = tokens[2];
					String label = tokens[3];
					String uriBegin = "geo:" + latitude + "," + longitude;
					String query = latitude + "," + longitude + "(" + label + ")";
					String uriString = uriBegin + "?q=" + query;
					Uri uri = Uri.parse(uriString);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} else if(url.startsWith("addtocalendar:")) {
				
					// Expects name, description, notes and location, each URL-encoded, followed by
					// start and end times in epoch seconds; the seconds are multiplied by 1000
					// because the calendar extras take milliseconds, e.g. 3600 becomes 3600000.
					String[] tokens = url.split("/");
					
					String eventName = null;
					try {
						eventName = URLDecoder.decode(tokens[1], "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
					String eventDescription = null;
					try {
						eventDescription = URLDecoder.decode(tokens[2], "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
					String eventNotes = null;
					try {
						eventNotes = URLDecoder.decode(tokens[3], "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
					String eventLocation = null;
					try {
						eventLocation = URLDecoder.decode(tokens[4], "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					
					Calendar.getInstance();
					
					// ACTION_EDIT with the event item type opens a calendar new-event editor
					// prefilled with these extras; the title joins name and description with " -
					// ".
					Intent intent = new Intent(Intent.ACTION_EDIT);
					intent.setType("vnd.android.cursor.item/event");
					intent.putExtra("beginTime", Long.parseLong(tokens[5])*1000);
					intent.putExtra("endTime",  Long.parseLong(tokens[6])*1000);
					intent.putExtra("title", eventName + " - " + eventDescription);
					intent.putExtra("description", eventNotes);
					intent.putExtra("eventLocation", eventLocation);
					
					startActivity(intent);
	            } else if(url.startsWith("updateapid:")) {
	            	System.out.println("Updating FanApp APID: " + deviceToken);
	            	// The nid from "updateapid:/nid" is stored before the task starts because
	            	// updateAPID reads it for its query string.
	            	nid = url.split("/")[1];
	            	new updateAPID().execute();
	            } else if(url.startsWith("restartapp:")) {
	            	// Reloads the start page; by now firstLoad is already stored as "false".
	            	loadWebView();
	            } else if(url.startsWith("heartbeat:")) {
	            	System.out.println("Setting heartbeat: " + url);
	            	// "heartbeat:/nid/eid/vid" only stores the three values for later requests.
	            	String[] tokens = url.split("/");
	            	nid = tokens[1];
	            	eid = tokens[2];
	            	vid = tokens[3];
	            } else if(url.startsWith("beacons:")) {
	            	
	            	// Only logs the stored flag; an unset flag counts as not false.
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            	String canUseBeacon = prefs.getString("canUseBeacon", "");
	            	
	            	if("false".equals(canUseBeacon)) {
	            		System.out.println("CANUSEBEACON is false");
	            	} else {
	            		System.out.println("CANUSEBEACON is not false");
	            	}
	            	
	            	
	            } else if(url.startsWith("getbeacontog:")) {
	            		            	
	            	// Reports the beacon toggle to the page, defaulting to "true" when never set.
	            	// On Android below 4.3 the flag is stored as "false" for good and the page
	            	// first gets an explanatory message. Otherwise monitoring is started or
	            	// restarted before answering.
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            	String canUseBeacon = prefs.getString("canUseBeacon", "true");
	            	
	            	if("true".equals(canUseBeacon)) {
		            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		            	    System.out.println("is not at least jelly bean, so forget about iBeacons");
		            	    prefs.edit().putString("canUseBeacon", "false").commit();
		            	    canUseBeacon = "false";
		            	    engine.loadUrl("javascript:setCanUseBeaconToggle('false', 'Your version of Android does not support context notifications (minimum 4.3)')");
		            	} else {
		            	
			        		// A disconnected manager goes through beaconConnect, which checks
			        		// Bluetooth itself; an already connected one is reconnected only when
			        		// Bluetooth is on.
			        		if( !beaconManager.isConnected() ) {
			        			beaconConnect();
			    			} else if( beaconManager.isBluetoothEnabled() ) {
			    				try {
									beaconManager.connect(new OnServiceBoundListener() {
										@Override
										public void onServiceBound() {
											
											try {
												beaconManager.startMonitoring();
											} catch (RemoteException e) {
												e.printStackTrace();
											}
										}
									});
								} catch (RemoteException e) {
									throw new IllegalStateException(e);
								}
			    			}
		            	}
	            	}
	            	
	            	// Always sent, so on old versions the page receives the explanatory call and
	            	// then this one with an empty message.
	            	engine.loadUrl("javascript:setCanUseBeaconToggle('" + canUseBeacon + "', '')");
	            
	            } else if(url.startsWith("updatecanusebeacon:")) {
	            	
	            	// Expects "updatecanusebeacon:/true" or "updatecanusebeacon:/false"; any other
	            	// value changes nothing on 4.3 and later.
	            	String[] tokens = url.split("/");
	            	
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            	System.out.println("CANUSEBEACON is now " + tokens[1]);
	            	
	            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	            	    System.out.println("is not at least jelly bean, so forget about iBeacons");
	            	    prefs.edit().putString("canUseBeacon", "false").commit();
	            	    engine.loadUrl("javascript:setCanUseBeaconToggle('false', 'Your version of Android does not support context notifications (minimum 4.3)')");
	            	} else {
	            	
		            	// "true" is stored even with Bluetooth off, so onStart and onResume start
		            	// monitoring later once Bluetooth is enabled.
		            	if( tokens[1].equals("true") ) {
		            		
		            		prefs.edit().putString("canUseBeacon", "true").commit();
		
		            		if( beaconManager.isBluetoothEnabled() ) {
		            		
			            		if( !beaconManager.isConnected() ) {
			            			
			            			beaconConnect();
			            			
				    			} else {
				    				
				    				try {
										beaconManager.connect(new OnServiceBoundListener() {
											@Override
											public void onServiceBound() {
												
												try {
													beaconManager.startMonitoring();
												} catch (RemoteException e) {
													e.printStackTrace();
												}
											}
										});
									} catch (RemoteException e) {
										throw new IllegalStateException(e);
									}
				    				
				    			}
		            		}
		            		
		            	} else if( tokens[1].equals("false") ) {
		            		prefs.edit().putString("canUseBeacon", "false").commit();
		            		// Stops monitoring but keeps the service connection.
		            		beaconManager.stopMonitoring();
		            	}
	            	}
	            
	            } else if(url.startsWith("addbeacon:")) {
	            	System.out.println("Adding Beacon: " + url);
	            
	            	// Expects "addbeacon:/uuid/major/minor/bid/message/start/end/delay/max"; the
	            	// message is URL-decoded, and start and end are epoch seconds compared in
	            	// onBeaconAppeared. Returning false on a decoding exception hands the URL back
	            	// to the WebView to load.
	            	String[] tokens = url.split("/");
	            	
	            	String message = "";
	            	try {
	            	message = URLDecoder.decode(tokens[5], "UTF-8");
	            	} catch (UnsupportedEncodingException e1) {
	            		return false;
	            	}
	            	
	            	// Keys are lowercased so repeated adds for the same UUID in any letter case
	            	// reach one entry.
	            	if( !beaconsMap.containsKey(tokens[1].toLowerCase()) ) {
	            		beaconsMap.put(tokens[1].toLowerCase(), new HashMap<String, String>());
	            	}
	            	
	            	// Fields and counters are reset only when the message text changes; re-adding
	            	// a beacon with the same message keeps its sent count and last send time and
	            	// ignores any other changed fields, so the page can repeat the command without
	            	// refilling notifications already used up.
	            	if( !message.equals(beaconsMap.get(tokens[1].toLowerCase()).get("bmessage")) ) {
	            	
			            	beaconsMap.get(tokens[1].toLowerCase()).put("major", tokens[2]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("minor", tokens[3]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("bid", tokens[4]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("bmessage", message);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("starttime", tokens[6]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("endtime", tokens[7]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("delay", tokens[8]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("maxmessages", tokens[9]);
			            	beaconsMap.get(tokens[1].toLowerCase()).put("totalmessages", "0");
			            	beaconsMap.get(tokens[1].toLowerCase()).put("lasttx", "0");
			            	beaconsMap.get(tokens[1].toLowerCase()).put("entered", "0");
	            	
	            	}
	            	
	            	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	            	String canUseBeacon = prefs.getString("canUseBeacon", "true");
            	
            		// Adding a beacon also makes sure monitoring runs, under the same flag,
            		// version and Bluetooth checks as the toggle commands.
            		if("true".equals(canUseBeacon)) {
		            	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
		            	    System.out.println("is not at least jelly bean, so forget about iBeacons");
		            	} else {
		            	
				            if( beaconManager.isBluetoothEnabled() ) {
				            		
					            if( !beaconManager.isConnected() ) {
					            			
					            	beaconConnect();
					            			
									} else {
				    				
										try {
											beaconManager.connect(new OnServiceBoundListener() {
												@Override
												public void onServiceBound() {
													
													try {
														beaconManager.startMonitoring();
													} catch (RemoteException e) {
														e.printStackTrace();
													}
												}
											});
										} catch (RemoteException e) {
											throw new IllegalStateException(e);
										}
				    				
				   					}
				            	}
		            	}
            		}
		        } else if( url.startsWith("modal:") || url.startsWith("https://twitter.com/intent/") ) {
		            	
		            	
		            	// A bare "modal:" has no target, so the navigation is swallowed.
		            	if( url.equals("modal:") ) {
		            		System.out.println("There was no modal URL");
		            		return true;
		            	}
		            	
		            	System.out.println("Attemping modal on: " + url);
		            	
		    			// Builds a non-cancelable dialog around web_modal's WebView; the back key
		    			// steps back in its history and otherwise does nothing, so the dialog
		    			// closes only through its close button or a closing URL.
		    			final Dialog dialog = new Dialog(MainActivity.this);
		    			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		    			dialog.setContentView(R.layout.web_modal);
		    			dialog.setTitle(R.string.app_name);
		    			dialog.setCancelable(false);
		    			
		    			// Intent share URLs reach here unchanged, since the replace only strips a
		    			// "modal:" prefix.
		    			currentURL = url.replace("modal:", "");
		    			
		    			// Each modal session starts with an "open" event in the tracking buffer,
		    			// flushed when the close button runs sendURLTrack.
		    			trackURL("open", currentURL);
		    			
		    			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
	    			        
	    			        @Override
	    			        public boolean onKey(DialogInterface arg0, int keyCode,
	    			                KeyEvent event) {
	    			            boolean result = false;
	    			            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && wb.canGoBack()) {
	    			                wb.goBack();
	    			                result = true;
	    			            }
	    			            return result;
	    			        }
	    			    });

		    			dialog.show();
		    			wb = (WebView) dialog.findViewById(R.id.webview);
		    			wb.getSettings().setJavaScriptEnabled(true);
		    			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
		    				CookieManager.getInstance().setAcceptThirdPartyCookies(wb, true);
		    			}
		    			wb.getSettings().setLoadWithOverviewMode(true);
		    			wb.getSettings().setUseWideViewPort(true);
		    			wb.getSettings().setBuiltInZoomControls(true);
		    			// The modal client intercepts closing URLs: each one dismisses the dialog
		    			// and, for the fb-closewindow, fb-close-sharewindow and tweet, retweet and
		    			// favorite completion pages, reports the outcome by calling the main
		    			// page's JavaScript functions; other navigations are logged, tracked and
		    			// loaded inside the modal.
		    			wb.setWebViewClient(new WebViewClient() {

		    				@Override
		    				public boolean shouldOverrideUrlLoading(WebView modalview, String modalurl) {
		    						    					
		    					if( modalurl.startsWith("modalclose:") ) {
		    						dialog.dismiss();
		    						// "modalclose:<url>" loads the remainder into the main
		    						// WebView, but only while the modal is showing a page under
		    						// rooturl.
		    						if( modalview.getUrl() != null && modalview.getUrl().startsWith(rooturl) ) {
		    							view.loadUrl(modalurl.replace("modalclose:", ""));
		    						}
		    					} else if(modalurl.startsWith(rooturl+"assets/scripts/fb-closewindow.php")) {
		    						MainActivity.this.engine.loadUrl("javascript:fbLoginResponse()");
						            dialog.dismiss();
		    					} else if(modalurl.startsWith(rooturl+"assets/scripts/fb-close-sharewindow.php")) {
		    						String postedToFB = "false";
		    						// A post_id query parameter is taken as a completed share and
		    						// reported as 'true'.
		    						if( modalurl.contains("?post_id=") ) {
		    							postedToFB = "true";
		    						}
		    						MainActivity.this.engine.loadUrl("javascript:closedShareWindow('"+postedToFB+"')");
						            dialog.dismiss();
		    					} else if (modalurl.startsWith("https://twitter.com/intent/tweet/complete")) {
						            // jsString quotes the URL as a JavaScript string literal so it
						            // can be passed straight into the call.
						            MainActivity.this.engine.loadUrl("javascript:closedTwitterShareWindow('true', 'tweet', "+jsString(modalurl)+")");
						            dialog.dismiss();
						        } else if (modalurl.startsWith("https://twitter.com/intent/retweet/complete")) {
						            MainActivity.this.engine.loadUrl("javascript:closedTwitterShareWindow('true', 'retweet', "+jsString(modalurl)+")");
						            dialog.dismiss();
						        } else if (modalurl.startsWith("https://twitter.com/intent/favorite/complete")) {
						            MainActivity.this.engine.loadUrl("javascript:closedTwitterShareWindow('true', 'favorite', "+jsString(modalurl)+")");
						            dialog.dismiss();
						        } else {
		    						System.out.println("updatedURL: " + modalurl);
						        	MainActivity.this.currentURL = modalurl;
						        	ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
						        	webviewSpinner.setIndeterminate(true);
						        	webviewSpinner.setVisibility(View.VISIBLE);
						        	// Tracked as "beforeload" here and as "loaded" in
						        	// onPageFinished, so each intercepted navigation inside the
						        	// modal records two events.
						        	trackURL("beforeload", modalurl);
						        	
						        	modalview.loadUrl(modalurl);
						        }	    					
		    					
					            return true;
		    				}	    				
		    				
		    				@Override
		    		        public void onPageFinished(WebView modalview, String modalurl) {

		    					trackURL("loaded", modalurl);
		    					ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
		    					webviewSpinner.setVisibility(View.GONE);
		    				
		    		        }	    			        
		    			});
		    			
		    			wb.setWebChromeClient(new WebChromeClient() {
			                
							@Override
			                public void onProgressChanged(WebView modalview, int progress) {
			                	// Progress switches the spinner from indeterminate to a
			                	// percentage, shows it again if a new load starts after it was
			                	// hidden, and hides it at 100.
			                	ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
			                	webviewSpinner.setIndeterminate(false);
			                	if( progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE ) {
			                		webviewSpinner.setVisibility(ProgressBar.VISIBLE);
			                	}
		                        webviewSpinner.setProgress(progress);
		                        if (progress == 100) {
		                            webviewSpinner.setVisibility(ProgressBar.GONE);
		                        }
							}
		            	});
		    			
		    			wb.loadUrl(url.replace("modal:", ""));
		    			
		    			((ProgressBar)dialog.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
		    			
						Button backBtn  = (Button)dialog.findViewById(R.id.backBtn);
						backBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(wb.canGoBack() == true){
				                    wb.goBack();
				                }
				            }
						});
		    			
		    			Button forwardBtn  = (Button)dialog.findViewById(R.id.forwardBtn);
		    			forwardBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if(wb.canGoForward() == true){
				                    wb.goForward();
				                }
				            }
						});

		    			Button reloadBtn  = (Button)dialog.findViewById(R.id.reloadBtn);
		    			reloadBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Reloads currentURL, which follows the last intercepted
								// navigation rather than the URL the modal opened with.
								wb.loadUrl(currentURL.replace("modal:", ""));
				            }
						});

		    			Button exportBtn  = (Button)dialog.findViewById(R.id.exportBtn);
		    			exportBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								System.out.println("currentURL: " + currentURL.replace("modal:", ""));
								// Opens the current page in whatever external app handles
								// ACTION_VIEW for the URL.
								Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
								startActivity(browserIntent);
				            }
						});
		    			
						Button closeBtn  = (Button)dialog.findViewById(R.id.closeBtn);
						closeBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Closing flushes the tracking buffer in the background and tells
								// the page the share window closed without posting.
								dialog.dismiss();
								new sendURLTrack().execute();
								engine.loadUrl("javascript:closedShareWindow('false')");
				            }
						});
						
		            } else {
		            	view.loadUrl(url);
		            }
				return true;
			}	
			
			@Override
	        public void onPageFinished(WebView webView, String url) {

				// Hides the imagebutton view once any page in the main WebView finishes; later
				// loads hide it again with no further effect.
				findViewById(R.id.imagebutton).setVisibility(View.GONE);
				
	        }
		});
		
		// JavaScript must be on because native code reaches the page through javascript: URLs; the
		// third-party cookie setting exists only from Lollipop.
		engine.getSettings().setJavaScriptEnabled(true);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			CookieManager.getInstance().setAcceptThirdPartyCookies(engine, true);
		}
		engine.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		// The page loads only after both clients are attached, so its commands and load errors are
		// handled from the first load.
		loadWebView();
		
	    // startBeacons creates beaconManager here, before onStart and onResume use it.
	    startBeacons();
	    		
	    /*
	     * If the app was opened from a beacon or push notification,
	     * show the matching notification page in a modal
	     */

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	System.out.println("extras:");
        	System.out.println(extras);
        	if( extras.containsKey("bid") || extras.containsKey("mid") || extras.containsKey("com.parse.Data") ) {

		        String url = "";

		    	if( extras.containsKey("bid") ) {
		    		url = rooturl+"individual-beacon-notification.php?uuid="+deviceUUID+"&platform=Android&bid="+extras.getString("bid");
		    	}

		    	if( extras.containsKey("mid") ) {
		    		url
		    		= rooturl+"individual-push-notification.php?uuid="+deviceUUID+"&platform=Android&mid="+extras.getString("mid");
		    	}
		    	
        		if( extras.containsKey("com.parse.Data") ) {
		    		JSONObject json;
					try {
						// A payload without "mid" throws JSONException, which is caught and leaves
						// url as set by the earlier checks.
						json = new JSONObject(extras.getString("com.parse.Data"));
						String mid = json.getString("mid");
						if( mid != null && !mid.equals("") ) {
			    			System.out.println(rooturl+"individual-push-notification.php?uuid="+deviceUUID+"&platform=Android&mid="+mid);
			    			url = rooturl+"individual-push-notification.php?uuid="+deviceUUID+"&platform=Android&mid="+mid;
			    		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    	}

		    	// Tracking starts even when no URL was found.
		    	currentURL = url;
    			
    			trackURL("open", currentURL);
    			
    			// Same dialog setup as the modal: command, but its WebView client has no special
    			// closing URLs and records no load events.
    			final Dialog dialog = new Dialog(MainActivity.this);
    			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    			dialog.setContentView(R.layout.web_modal);
    			dialog.setTitle(R.string.app_name);
    			dialog.setCancelable(false);
    			
    			dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			        
			        @Override
			        public boolean onKey(DialogInterface arg0, int keyCode,
			                KeyEvent event) {
			            boolean result = false;
			            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && wb.canGoBack()) {
			                wb.goBack();
			                result = true;
			            }
			            return result;
			        }
			    });

    			// The dialog is shown and loaded only when one of the extras produced a URL;
    			// otherwise it is built but stays hidden.
    			if( url != "" ) {
    				dialog.show();
    			}
    			wb = (WebView) dialog.findViewById(R.id.webview);
    			wb.getSettings().setJavaScriptEnabled(true);
    			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
    				CookieManager.getInstance().setAcceptThirdPartyCookies(wb, true);
    			}
    			wb.getSettings().setLoadWithOverviewMode(true);
    			wb.getSettings().setUseWideViewPort(true);
    			wb.getSettings().setBuiltInZoomControls(true);
    			wb.setWebViewClient(new WebViewClient() {

    				@Override
    				public boolean shouldOverrideUrlLoading(WebView modalview, String modalurl) {
    					System.out.println("updatedURL: " + modalurl);
			        	MainActivity.this.currentURL = modalurl;
			        	ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
			        	webviewSpinner.setIndeterminate(true);
			        	webviewSpinner.setVisibility(View.VISIBLE);
			        	
				        modalview.loadUrl(modalurl);
			            return true;
    				}	    				
    				
    				@Override
    		        public void onPageFinished(WebView modalview, String modalurl) {

    					ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
    					webviewSpinner.setVisibility(View.GONE);
    				
    		        }	    			        
    			});
    			
    			wb.setWebChromeClient(new WebChromeClient() {
    			    @Override
					public void onProgressChanged(WebView modalview, int progress) {
	                	ProgressBar webviewSpinner = (ProgressBar)dialog.findViewById(R.id.progress_bar);
	                	webviewSpinner.setIndeterminate(false);
	                	if( progress < 100 && webviewSpinner.getVisibility() == ProgressBar.GONE ) {
	                		webviewSpinner.setVisibility(ProgressBar.VISIBLE);
	                	}
                        webviewSpinner.setProgress(progress);
                        if (progress == 100) {
                            webviewSpinner.setVisibility(ProgressBar.GONE);
                        }
					}
            	});
    			
    			if( url != "" ) {
    				wb.loadUrl(url);
    			}
    			
    			((ProgressBar)dialog.findViewById(R.id.progress_bar)).setVisibility(View.VISIBLE);
    			
				Button backBtn  = (Button)dialog.findViewById(R.id.backBtn);
				backBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(wb.canGoBack() == true){
		                    wb.goBack();
		                }
		            }
				});
    			
    			Button forwardBtn  = (Button)dialog.findViewById(R.id.forwardBtn);
    			forwardBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if(wb.canGoForward() == true){
		                    wb.goForward();
		                }
		            }
				});

    			Button reloadBtn  = (Button)dialog.findViewById(R.id.reloadBtn);
    			reloadBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						wb.loadUrl(currentURL.replace("modal:", ""));
		            }
				});

    			Button exportBtn  = (Button)dialog.findViewById(R.id.exportBtn);
    			exportBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						System.out.println("currentURL: " + currentURL.replace("modal:", ""));
						// Export is skipped for the beacon notification page, so that page opens
						// only inside the modal.
						if( !currentURL.contains(rooturl + "individual-beacon-notification.php") ) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(currentURL.replace("modal:", "")));
							startActivity(browserIntent);
						}
		            }
				});
    			
				Button closeBtn  = (Button)dialog.findViewById(R.id.closeBtn);
				closeBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						dialog.dismiss();
						new sendURLTrack().execute();
						engine.loadUrl("javascript:closedShareWindow('false')");
		            }
				});

        	}
        }
			
						
	}

	/**
	 * On 4.3 and later, connects the beacon service when the stored flag allows it ("true" when
	 * unset) and Bluetooth is on. It then saves the Parse installation in the background and logs
	 * its device token when the save completes.
	 */
	@Override
	protected void onStart() {
	    super.onStart();
	    System.out.println("onStart");
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
    	    System.out.println("is not at least jelly bean, so forget about iBeacons");
    	} else {

	    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    	String canUseBeacon = prefs.getString("canUseBeacon", "true");
	    	System.out.println("canUseBeacon = " + canUseBeacon);
	    	
	    	if( "true".equals(canUseBeacon) ) {
		    	if( beaconManager.isBluetoothEnabled() ) {
		    		System.out.println("ok - let's beacon connect");
			    	beaconConnect();
		    	}
	    	} else {
	    		System.out.println("canUseBeacon = " + canUseBeacon);
	    	}
    	}

		ParseInstallation.getCurrentInstallation().saveInBackground(new SaveCallback() {
		  public void done(ParseException e) {
			 System.out.println("is this it? " + ParseInstallation.getCurrentInstallation().get("deviceToken")); 
		  }
		});

	}
    
	/**
	 * Asks the page to refresh through onAndroidResume unless the resume follows a file or camera
	 * picker, then restarts beacon monitoring under the same flag and Bluetooth checks as onStart,
	 * connecting first when needed.
	 */
	@SuppressLint("NewApi")
	public void onResume(){
	    super.onResume();
	    
	    if( shouldRefreshOnReturn ) {
		    System.out.println("resumed: we should refresh everything");
		    engine.loadUrl("javascript:onAndroidResume()");
	    } else {
	    	shouldRefreshOnReturn = true;
	    }
	    
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
    	    System.out.println("is not at least jelly bean, so forget about iBeacons");
    	} else {
		    if( "true".equals(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("canUseBeacon", "true")) && beaconManager.isBluetoothEnabled() ) {
		    	
				if( !beaconManager.isConnected() ) {
					
					beaconConnect();
					
				} else {
					
					try {
						beaconManager.connect(new OnServiceBoundListener() {
							@Override
							public void onServiceBound() {
								
								try {
									beaconManager.startMonitoring();
								} catch (RemoteException e) {
									e.printStackTrace();
								}
							}
						});
					} catch (RemoteException e) {
						throw new IllegalStateException(e);
					}
					
				}
		    }
    	}
		
	}

	protected void onStop() { 
	   super.onStop();    
	}


	/**
	 * Stops monitoring and releases the service connection, then drops beaconManager.
	 */
	protected void onDestroy() { 
	   super.onDestroy();
	   if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
	   	    System.out.println("is not at least jelly bean, so forget about iBeacons");
	   } else {
		   beaconManager.stopMonitoring();
		   beaconManager.disconnect();
		   beaconManager = null;
	   }
	}

	/**
	 * Reads ANDROID_ID into deviceUUID and loads the start page with device details in the query.
	 * firstLoad is "true" only on the first call until app data is cleared, because the preference
	 * is written as "false" right after the load request; restartapp: calls always see "false".
	 */
	private void loadWebView() {
		
	    /*
		 * Get Unique Device Identifier - UUID
		 */

		deviceUUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
    	String firstLoad = prefs.getString("firstLoad", "true");

    	// The device name and os.arch are URL-encoded since they may contain spaces; the other
    	// values are sent as they are.
    	engine.loadUrl(rooturl + "index.php?uuid="+deviceUUID+"&platform=Android&platformVersion="+android.os.Build.VERSION.RELEASE+"&phoneModel="+URLEncoder.encode(getDeviceName())+"&architecture="+URLEncoder.encode(System.getProperty("os.arch"))+"&isJailbroken="+is_jailbroken()+"&firstLoad="+firstLoad);

		prefs.edit().putString("firstLoad", "false").commit();
	    
		
	}

    /**
     * Creates an empty uniquely named JPEG file in the public Pictures directory for the camera to
     * write into; the name is "JPEG_" plus the local time as yyyyMMdd_HHmmss, a random suffix from
     * createTempFile, and ".jpg". Throws IOException when the file cannot be created.
     */
    private File createImageFile() throws IOException {
    	String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".jpg", storageDir);
        return imageFile;
    }

    /**
     * Adds one event to trackURLs. The key is the current millisecond count cast to int and
     * printed as a string; tx is whole seconds with "000" appended, so a clock at 1234567 ms gives
     * tx "1234000". Synchronized on the activity, the same lock sendURLTrack takes.
     */
    private synchronized void trackURL(String type, String url) {
    	
    	// Cast mSecsSinceEpoch to int
    	int ctm = (int)System.currentTimeMillis();
    	String ctms = Integer.toString(ctm);
    	
    	int cts = (int)Math.floor(System.currentTimeMillis()/1000);

    	String ctss = Integer.toString(cts) + "000";
    	
    	trackURLs.put(ctms, new HashMap<String, String>());
		
    	trackURLs.get(ctms).put("type", type);
    	trackURLs.get(ctms).put("url", url);
    	trackURLs.get(ctms).put("tx", ctss);
		
    	return;
    	
    }
    
    /**
     * Binds the beacon service and starts monitoring once it is bound; skipped below 4.3 and when
     * Bluetooth is off. A RemoteException from connect is rethrown unchecked, while one from
     * startMonitoring is only logged.
     */
    private void beaconConnect() {
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
   	    	System.out.println("is not at least jelly bean, so forget about iBeacons");
   	    } else {
		    
		    if( beaconManager.isBluetoothEnabled() ) {
		    	
			    try {
			    	beaconManager.connect(new OnServiceBoundListener() {
			    			@Override
			    			public void onServiceBound() {
			    				try {
			    					beaconManager.startMonitoring();		
			    				} catch (RemoteException e) {
			    					System.out.println("error:" + e);	    					
			    					e.printStackTrace();
			    				}
			    			}		    		
			    	});
			    } catch (RemoteException e) {
			    	throw new IllegalStateException(e);
			    }
		    	
		    }
   	    }
    	return;
    }
    
    /**
     * Creates beaconManager on 4.3 and later with the minimal monitor period and default
     * forced-scan settings, and registers the listener that raises notifications. It does not
     * connect; onStart, onResume and the page commands do that.
     */
    private void startBeacons() {
    	
    	System.out.println("startBeacons()");

   	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
   	    	System.out.println("is not at least jelly bean, so forget about iBeacons");
   	    } else {


	        beaconManager = BeaconManager.newInstance(MainActivity.this);
	         
	        beaconManager.setMonitorPeriod(MonitorPeriod.MINIMAL);
	        beaconManager.setForceScanConfiguration(ForceScanConfiguration.DEFAULT);
	
	        // Only onBeaconAppeared acts; the other callbacks just log, and onBeaconsUpdated does
	        // nothing.
	        beaconManager.registerMonitoringListener(new BeaconManager.MonitoringListener() {	            
	        	         
	        	@Override
	            public void onMonitorStart() {
	                System.out.println("iBeacon monitoring started.");
	            }
	            
	            @Override
	            public void onMonitorStop() {
	                System.out.println("iBeacon monitoring stopped.");
	            }
	        	
	            @Override
	            public void onRegionEntered(final Region region) {
	                System.out.println("iBeacon region entered: " + region.getProximity());
	            }
	           
	            @Override
	            public void onRegionAbandoned(final Region region) {
	                System.out.println("iBeacon region abondoned: " + region);
	            }
	            
	            @Override
	            public void onBeaconsUpdated(final Region region, final List<BeaconDevice> beacons) {
	            	
	            }
	            
	            // A notification is raised only for a UUID present in beaconsMap, while the
	            // current epoch second lies strictly between starttime and endtime, more than
	            // delay seconds have passed since lasttx, and fewer than maxmessages have been
	            // sent. For example lasttx 1000, delay 300 and a time of 1250 give 250, which is
	            // not more than 300, so nothing is sent. A non-numeric field throws
	            // NumberFormatException here.
	            @Override
	            public void onBeaconAppeared(final Region region, final BeaconDevice beacon) {	            	
	                
	                System.out.println("iBeacon appeared: " + beacon.getProximityUUID());
	            		                
	                if( beaconsMap.get(beacon.getProximityUUID().toString()) != null ) {
	                
						
						int currenttime = (int)Math.floor(System.currentTimeMillis()/1000);
						  
		                long starttime = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("starttime"));
	                	long endtime = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("endtime"));
	                	
		                if( starttime < currenttime && currenttime < endtime ) {
	            		
		                	long lasttx = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("lasttx"));
	                	
		                	long delay = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("delay"));
	                	
			                if( ((currenttime - lasttx) > delay) ) {
			                	
			                	long totalmessages = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("totalmessages"));
			                	long maxmessages = Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("maxmessages"));
			                	
				                if( totalmessages < maxmessages ) {
				                	
			                		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			                		String MyText = getString(R.string.app_name) + "\n" + beaconsMap.get(beacon.getProximityUUID().toString()).get("bmessage");

									Notification mNotification = new Notification(R.drawable.ic_launcher,MyText,System.currentTimeMillis());
								     
									String MyNotificationTitle = getString(R.string.app_name);
									String MyNotificationText = beaconsMap.get(beacon.getProximityUUID().toString()).get("bmessage");
								     
									// Tapping launches MainActivity with the beacon's bid extra,
									// which onCreate turns into the beacon notification modal. The
									// bid's hash is the request code, so each bid keeps its own
									// PendingIntent and FLAG_UPDATE_CURRENT refreshes its extras.
									Intent MyIntent = new Intent(getBaseContext(), MainActivity.class);
									MyIntent.putExtra("bid", beaconsMap.get(beacon.getProximityUUID().toString()).get("bid"));
									PendingIntent StartIntent = PendingIntent.getActivity(getApplicationContext(), beaconsMap.get(beacon.getProximityUUID().toString()).get("bid").hashCode(),MyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
					
									mNotification.setLatestEventInfo(getApplicationContext(), MyNotificationTitle,MyNotificationText, StartIntent);
				
									mNotification.defaults |= Notification.DEFAULT_SOUND;
									mNotification.defaults |= Notification.DEFAULT_VIBRATE;
					
									Random randomGenerator = new Random();
									int randomInt = 0;
									// The notification id is random in 0 to 999, so most
									// notifications stand side by side instead of replacing one
									// another.
									randomInt = randomGenerator.nextInt(1000);
			                		notificationManager.notify(randomInt, mNotification);
				                	
				                	// Counters move only after a notification is sent, and the
				                	// send is reported to the server through beaconMessage.
				                	beaconsMap.get(beacon.getProximityUUID().toString()).put("totalmessages", Integer.toString(Integer.parseInt(beaconsMap.get(beacon.getProximityUUID().toString()).get("totalmessages"))+1));
				                	
				                	beaconsMap.get(beacon.getProximityUUID().toString()).put("lasttx", Integer.toString(currenttime));
				                	
				                	System.out.println(beaconsMap);
				                	
				                	new beaconMessage().execute(beaconsMap.get(beacon.getProximityUUID().toString()).get("bid"), beaconsMap.get(beacon.getProximityUUID().toString()).get("bmessage"));
				                	
				                } else {
				                	
				                	System.out.println("We already sent too many: " + totalmessages + " >= " + maxmessages);
				                	
				                }
	            	            
			                } else {
			                	
			                	System.out.println("Too recent: " + currenttime + " - " + lasttx + " = " + (currenttime - lasttx) + ", need " + delay + " delay");
			                	
			                }
		                
		                } else {
		                	
		                	System.out.println("Outside our time bounds: " + starttime + " < " + currenttime + " < " + endtime + "?");
		                	
		                }
	                	// entered is stamped in milliseconds on every sighting of a known beacon,
	                	// whether or not a notification went out, unlike the other time fields,
	                	// which hold seconds.
	                	beaconsMap.get(beacon.getProximityUUID().toString()).put("entered", String.valueOf(System.currentTimeMillis()));
	                	
	                } else {
	                	System.out.println(beacon.getProximityUUID() + " was not in beaconsMap");
	                	System.out.println(beaconsMap);
	                }
	                
	            	
	            }

	        });
   	    }
    }
	
	/**
	 * Back steps through the main WebView's history and leaves the default handling, which
	 * finishes the activity, for when there is no history.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && engine.canGoBack()) {
			engine.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
		
	}

	private static String jsString(String value) {
		return JSONObject.quote(value == null ? "" : value).replace("%", "\\u0025");
	}

	/**
	 * If the intent carries a "bid" extra, passes it quoted to the page's
	 * showIndividualBeaconNotfication function.
	 */
	public void checkForIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
        	if( extras.containsKey("bid") ) {
        		engine.loadUrl("javascript:showIndividualBeaconNotfication( " + jsString(extras.getString("bid")) + " )");
        	}
        }
   	}
	
	
	/**
	 * Posts the buffered modal events as one JSON object in the "urls" field. It works on a copy
	 * taken under the activity lock so the UI thread can keep adding events during the request,
	 * and removes only the keys it sent, only after the response has been read; on a network error
	 * nothing is removed and the events go out with the next flush.
	 */
	public class sendURLTrack extends AsyncTask<String, Void, Void> {

	    @Override
	    protected void onPreExecute() { }

	    @Override
	    protected Void doInBackground(String... params) {
		    	
	    	HashMap<String,HashMap<String,String>> sent;
	    	synchronized (MainActivity.this) { sent = new HashMap<String,HashMap<String,String>>(trackURLs); }
	    	JSONObject urlsObject = new JSONObject(sent);

	    	HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(apiRoot+"/"+apiVersion+"/"+apiString+"/internal_url.php?nid="+nid);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                nameValuePairs.add(new BasicNameValuePair("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                nameValuePairs.add(new BasicNameValuePair("eid", "0"));
                nameValuePairs.add(new BasicNameValuePair("urls", urlsObject.toString()));
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                StringBuffer responseString = new StringBuffer("");
                String line;
                while ((line = reader.readLine()) != null)
                {
                	responseString.append(line);
                }
                
                // Events added while the request ran keep their keys and stay for the next flush.
                synchronized (MainActivity.this) { trackURLs.keySet().removeAll(sent.keySet()); }
	            
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            // Runs after success or a caught failure, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
            
            
	        return null;
	    }

	    protected void onProgressUpdate(Void progress) {
	    }

	    @Override
	    protected void onPostExecute(Void result) {}
	}
	
	/**
	 * Posts the beacon id given as the first parameter as "b" to the bexit endpoint, with e and t
	 * fixed at "0", and logs the response; network failures are dropped without notice.
	 */
	public class beaconExit extends AsyncTask<String, Void, Void> {

	    @Override
	    protected void onPreExecute() { }

	    @Override
	    protected Void doInBackground(String... params) {
		    	
	    	String b = params[0];

	    	HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(apiRoot+"/"+apiVersion+"/"+apiString+"/bexit.php?nid="+nid);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                nameValuePairs.add(new BasicNameValuePair("version", android.os.Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                nameValuePairs.add(new BasicNameValuePair("b", b));
                nameValuePairs.add(new BasicNameValuePair("e", "0"));
                nameValuePairs.add(new BasicNameValuePair("t", "0"));                
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                StringBuffer responseString = new StringBuffer("");
                String line;
                while ((line = reader.readLine()) != null)
                {
                	responseString.append(line);
                }
	            System.out.println("Beacon Message Response: " + responseString.toString());
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            httpClient.getConnectionManager().shutdown();
            
            
	        return null;
	    }

	    protected void onProgressUpdate(Void progress) {
	    }

	    @Override
	    protected void onPostExecute(Void result) {}
	}
	
	/**
	 * Reports a sent beacon notification: params[0] is the bid and params[1] the message, posted
	 * as b and bmsg along with the platform, OS version and ANDROID_ID. Network failures are
	 * swallowed and the response body is only logged.
	 */
	public class beaconMessage extends AsyncTask<String, Void, Void> {

	    @Override
	    protected void onPreExecute() { }

	    @Override
	    protected Void doInBackground(String... params) {
		    	
	    	String b = params[0];
	    	String bmsg = params[1];
	    	
	    	HttpClient httpClient = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(apiRoot+"/"+apiVersion+"/"+apiString+"/bmessage.php?nid="+nid);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
                nameValuePairs.add(new BasicNameValuePair("version", android.os.Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                nameValuePairs.add(new BasicNameValuePair("b", b));   
                nameValuePairs.add(new BasicNameValuePair("bmsg", bmsg)); 
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = httpClient.execute(httpPost);
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                StringBuffer responseString = new StringBuffer("");
                String line;
                while ((line = reader.readLine()) != null)
                {
                	responseString.append(line);
                }
	            System.out.println("Beacon Message Response: " + responseString.toString());
            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            }
            httpClient.getConnectionManager().shutdown();
            
            
	        return null;
	    }

	    protected void onProgressUpdate(Void progress) {
	    }

	    @Override
	    protected void onPostExecute(Void result) {}
	}
	
	/**
	 * Uploads deviceToken as apid to the update-apn endpoint under the current nid, doing nothing
	 * while the token is null; the updateapid: command sets nid before starting it.
	 */
	public class updateAPID extends AsyncTask<String, Void, Void> {

	    @Override
	    protected void onPreExecute() { }

	    @Override
	    protected Void doInBackground(String... params) {
	    	if( deviceToken == null ) {
	    		System.out.println("Not updating apid because it's null");					
            } else {
		    	
		    	HttpClient httpClient = new DefaultHttpClient();
	            HttpPost httpPost = new HttpPost(apiRoot+"/"+apiVersion+"/exec/update-apn.php?nid="+nid);
	            try {
	                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
	                nameValuePairs.add(new BasicNameValuePair("platform", "Android"));
	                nameValuePairs.add(new BasicNameValuePair("version", android.os.Build.VERSION.RELEASE));
	                nameValuePairs.add(new BasicNameValuePair("uuid", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
	                nameValuePairs.add(new BasicNameValuePair("apid", deviceToken));                
	                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	                HttpResponse response = httpClient.execute(httpPost);
	                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	                StringBuffer responseString = new StringBuffer("");
	                String line;
	                while ((line = reader.readLine()) != null)
	                {
	                	responseString.append(line);
	                }
		            System.out.println("APID HTTP Response: " + responseString.toString());
	            } catch (ClientProtocolException e) {
	            } catch (IOException e) {
	            }
	            httpClient.getConnectionManager().shutdown();
	            
            }
	            
	        return null;
	    }

	    protected void onProgressUpdate(Void progress) {
	    }

	    @Override
	    protected void onPostExecute(Void result) {}
	}

}
