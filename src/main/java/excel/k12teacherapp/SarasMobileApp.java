/*
 * Hosts the Cordova web front end of the teacher app and relays native events into it as
 * JavaScript calls. onCreate resets the session tokens, runs a root check that wipes app data when
 * it fails, picks a start page from the launching intent's extras, configures the WebView and
 * installs a WebViewClient that routes report, survey and player URLs. Handlers and a broadcast
 * receiver turn connectivity, socket, database and server-sync events into appView.sendJavascript
 * calls. Usage time per screen is kept in the ApplicationUsageTracking table: onResume inserts a
 * row for the current module, and onPause or report navigation stamps an end time on open rows.
 * Static fields such as mThis, active and isLiveClassRequired expose the running instance and its
 * state to other classes.
 */
package excel.k12teacherapp;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.excel.launcherconstants.LauncherConstant;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import excel.native_course_player.networkoperation.ScoDataSyncManager;
import excel.webservice.WebServiceBroadcastInterface;
import excel.webservice.WebServiceBroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SarasMobileApp extends CordovaActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback, WebServiceBroadcastInterface {
	/**
	 * Only used in onCreate to create wakeLock.
	 */
	PowerManager powerManager = null;
	/**
	 * Static handle to the live activity, set in onCreate and onResume and cleared in onDestroy;
	 * displayToast and the decrypt helpers rely on it being non-null.
	 */
	public static SarasMobileApp mThis = null;
	ExitAppPlugin exitAppPluginObj;
	/**
	 * Partial wake lock, acquired when the socket reports a connection (message 5) and released on
	 * disconnect (message 6) or in onDestroy.
	 */
	PowerManager.WakeLock wakeLock = null;

	/**
	 * Holds the intent of the most recently started usage-tracking upload service.
	 */
	Intent trackingIntent;
	private WebServiceBroadcastReceiver syncResultReciever;

	/**
	 * Set to 1 by onPause; onResume reads it to refetch server time and then resets it to 0.
	 */
	static int appEnteredBackground = 0;
	/**
	 * Static gate for live-class features: when true, a connected network starts the socket
	 * WorkerThread and registerForTeacherConnect sends a register message. onCreate resets it to
	 * false.
	 */
	private static boolean isLiveClassRequired;
	/**
	 * True after onCreate so the first "connected" message skips the usage-tracking and progress
	 * upload.
	 */
	private boolean isNetworkConnectionFirstTime = false;
	/**
	 * True between onStart and onStop.
	 */
	static boolean active = false;
	/**
	 * Set by onCreate so the first onResume skips the background root check; onResume clears it so
	 * every later resume runs the check.
	 */
	private boolean isDeviceRootChecked = false;

	String TAG = "com.excel.k12teacherapp.SarasMobileApp";

	private WebView appWebView = null;

	public static int DisableButtonsFlag = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored statically before anything else so static helpers can reach a Context.
		applicationContext = getApplication().getApplicationContext();
		FirebaseApp.initializeApp(this);
		FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		mThis = this;
		// Both tokens start empty; only the TokenID launch branch below fills them.
		Constants.erpTokenId = "";
		Constants.OrgCode = "";
		isDeviceRootChecked = true;
		// Synchronous check on the UI thread; on a rooted device clearAppData(false) runs the
		// clearing command directly, without posting to the UI thread.
		boolean rooted = RootUtil.isDeviceRooted(this);
		if (rooted) {
			System.out.println("Root Check: rooted");
			clearAppData(false);
		} else {
			System.out.println("Root Check: not rooted");
		}
		// the app key is only checked on non-debuggable builds
		boolean isdebugenabled = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
		if (!isdebugenabled) {
			// The result comes back as message 1 on handler, which clears the app data when it is
			// true.
			WERSIG.checkAppKey(this, handler);
		}
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// Created here but held only while the socket is connected.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PartialWakeLock");
		isLiveClassRequired = false;
		syncResultReciever = new WebServiceBroadcastReceiver(this);
		// The receiver is registered as not exported, so only broadcasts sent from inside the app
		// reach onWebServiceBroadcastReceived.
		if (Build.VERSION.SDK_INT >= 26) {
			registerReceiver(syncResultReciever,
					new IntentFilter(excel.serversync.Constants.SERVER_SYNC_BROADCAST), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(syncResultReciever,
					new IntentFilter(excel.serversync.Constants.SERVER_SYNC_BROADCAST));
		}

		Intent myIntent = new Intent(SarasMobileApp.this, MyClassService.class);
		Log.i("onNewIntent", "onCreate1");
		Intent intent = getIntent();

		// The first matching extra decides the start page: PST opens the dashboard; TokenID stores
		// the token and OrgCode (defaulting to "0") and opens the splash page; a "message" extra
		// is handled as a push notification; otherwise the splash page loads after stale tracking
		// rows are removed.
		if (intent.getStringExtra("PST") != null) {
			super.loadUrl("file:///android_asset/www/layout/corporate/Dashboard.html");
		} else if (intent.getStringExtra("TokenID") != null) {
			Constants.erpTokenId = intent.getStringExtra("TokenID");
			if (intent.getStringExtra("OrgCode") != null) {
				Constants.OrgCode = intent.getStringExtra("OrgCode");
			} else {
				Constants.OrgCode = "0";
			}
			super.loadUrl("file:///android_asset/www/layout/corporate/splash.html");
		} else if (intent.getExtras() != null && intent.getExtras().get("message") != null) {
			Log.i("onNewIntent", "pushnotification");
			Log.i("onNewIntent", "intent.getExtras() = " + intent.getExtras());
			Log.i("onNewIntent", "intent.getExtras() = " + intent.getExtras().get("message"));
			handlePushNotification(intent.getExtras().get("message").toString());
		} else {
			try {
				// Deletes this user's still-open rows (EndDateTime empty, trackingStatus '1'); any
				// such row left here would be stamped by the next close update with a later end
				// time.
				JSONObject serviceUrlAndUserIdJsonObj = excel.serversync.Constants
						.getServiceAndUserDetailsDecrypt(mThis);
				String userId = serviceUrlAndUserIdJsonObj.optString("UserId", "");
				if (userId != "") {
					sqliteHelper helper = new sqliteHelper(getApplication().getApplicationContext());
					String deletequery = "delete from ApplicationUsageTracking where UserId" + " = " + userId
							+ " and EndDateTime" + " ='' and trackingStatus" + " ='1'";
					helper.ExecQuery(deletequery);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.loadUrl("file:///android_asset/www/layout/corporate/splash.html");
		}
		// For an action intent the stored assetId is always cleared first. It is rewritten only
		// when the URI carries action=passData, e.g. a link with ?action=passData&data=X stores X
		// under "assetId" in the Scanner preferences.
		if (intent != null && intent.getAction() != null) {

			Uri data = intent.getData();
			getSharedPreferences("Scanner", Context.MODE_PRIVATE).edit().remove("assetId").commit();
			// when app make call from QR code to open SarasApp
			if (data != null && "passData".equals(data.getQueryParameter("action"))) {
				String fromScanned = data.getQueryParameter("data");
				Log.i("fromScanned assetId", "fromScanned = " + fromScanned);
				SharedPreferences settings1 = getSharedPreferences("Scanner", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor1 = settings1.edit();
				editor1.putString("assetId", "");
				editor1.putString("assetId", fromScanned);
				editor1.commit();
			}
		}
		// Replacing the intent stops onResume, which reads getIntent(), from handling the launch
		// extras a second time.
		setIntent(new Intent());
		// Cordova's system engine wraps a plain WebView, so its settings and listeners can be
		// changed directly.
		appWebView = (WebView) appView.getEngine().getView();
		appWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		appWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		isNetworkConnectionFirstTime = true;
		connectivityListener = new NetworkConnectivityListener();
		connectivityListener.registerHandler(mHandler, CONNECTIVITY_MSG);
		connectivityListener.startListening(this.getApplicationContext());
		// Registers mDBCallbackHandler, whose messages are passed to the page's onDBRefresh.
		HandlerManagerSingleton.getInstance(mDBCallbackHandler);
		System.out.println("MCorpActivity1");
		exitAppPluginObj = new ExitAppPlugin(mThis, appWebView);

		System.out.println("MCorpActivity2");
		System.out.println("MCorpActivity3");

		appWebView.getSettings().setJavaScriptEnabled(true);

		System.out.println("MCorpActivity4");
		appWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		appWebView.getSettings().setAllowContentAccess(true);
		appWebView.getSettings().setAllowFileAccess(true);

		appWebView.getSettings().setDomStorageEnabled(true);
		// Clearing first and then choosing LOAD_CACHE_ELSE_NETWORK means entries cached later in
		// this session are reused even when stale.
		appWebView.clearCache(true);
		appWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

		System.out.println("MCorpActivity5");
		SystemWebViewEngine swe = (SystemWebViewEngine) appView.getEngine();

		// Extends Cordova's client so that URLs for which this method returns false still get
		// Cordova's default handling.
		appWebView.setWebViewClient(new SystemWebViewClient(swe) {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// http, https and file urls are handled in the webview, anything else
				// is handed to an external activity

				mThis = SarasMobileApp.this;
				String url1 = url;

				// Only the http test is case-insensitive. Example: "tel:123" matches none of the
				// prefixes, so it goes to an ACTION_VIEW activity and true is returned, whether or
				// not an activity was found.
				if (url.toLowerCase().startsWith("http") || url.startsWith("https") || url.startsWith("file")) {

				} else {
					try {
						Uri uri = Uri.parse(url1);
						Intent i = new Intent("android.intent.action.VIEW", uri);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(i);
					} catch (Exception e) {
						Log.d("JSLogs", "Webview Error:" + e.getMessage());
					}
					return true;
				}

				try {

					// Report URLs are built from stored redirection data; missing fields leave
					// empty strings, so the prefixes still build but seldom match.
					JSONObject storeRedirectionDataJsonObj = excel.serversync.Constants
							.getStoreRedirectionDataDecrypt(mThis);
					String redirectedFrom = "";
					String serviceUrl = "";
					String reportsVD = "";

					if (storeRedirectionDataJsonObj != null) {
						redirectedFrom = storeRedirectionDataJsonObj.optString("redirectedFrom", "");
						serviceUrl = storeRedirectionDataJsonObj.optString("serverIp", "");
						reportsVD = storeRedirectionDataJsonObj.optString("reportsVD", "");
					}
					String userId = "";
					JSONObject serviceUrlAndUserIdJsonObj = excel.serversync.Constants
							.getServiceAndUserDetailsDecrypt(mThis);
					if (serviceUrlAndUserIdJsonObj != null) {
						userId = serviceUrlAndUserIdJsonObj.optString("UserId", "");

					}
					String reportsPath = "";

					// With serviceUrl S and reportsVD R the prefix becomes "s/r/mobilereports/",
					// and the back, home, profile and openPage URLs append their lowercased
					// suffix. Because they are lowercased, each test below compares them with
					// url.toLowerCase().
					reportsPath = reportsVD + "/MobileReports";

					reportsPath = serviceUrl + "/" + reportsPath + "/";
					reportsPath = reportsPath.toLowerCase();
					String reportsBackURL = (reportsPath + "back").toLowerCase();
					String reportsHomeURL = (reportsPath + "home").toLowerCase();
					String reportsProfileURL = (reportsPath + "profile").toLowerCase();
					String reportsOpenPageURL = (reportsPath + "openPage").toLowerCase();
					sqliteHelper helper = new sqliteHelper(getApplication().getApplicationContext());
					// Back must be tested before the plain reportsPath branch, because every back
					// URL also starts with reportsPath. This branch also catches URLs that contain
					// advantage_return_url other than as "&returnurl=advantage_return_url", and
					// survey back URLs, which always return to DashboardNew.html.
					if (url.toLowerCase().contains(reportsBackURL)
							|| (!url.contains("&returnurl=advantage_return_url")
									&& url.contains("advantage_return_url"))
							|| url.contains("/MobileSurvey/back")) {
						if (url.contains("/MobileSurvey/back")) {
							redirectedFrom = "DashboardNew.html";
						}
						System.out.println("inside else if>>>" + url);

						// Leaving the reports closes the open usage row by stamping the current
						// time as its end time and setting trackingStatus to '0'.
						String endTime = LauncherConstant.getDbFormatedCurrentTime();
						String updatequery = "update ApplicationUsageTracking SET EndDateTime" + " = '"
								+ endTime + "' , trackingStatus" + " = '0' where UserId = " + userId
								+ " and EndDateTime" + " ='' and trackingStatus" + " ='1'";
						helper.ExecQuery(updatequery);
						// Back on a local page, the offline check attached for report pages is no
						// longer needed.
						appWebView.setOnTouchListener(null);
						view.loadUrl("file:///android_asset/www/layout/corporate/" + redirectedFrom);
					} else if (url.toLowerCase().contains(reportsHomeURL)) {
						String endTime = LauncherConstant.getDbFormatedCurrentTime();
						String updatequery = "update ApplicationUsageTracking SET EndDateTime" + " = '"
								+ endTime + "' , trackingStatus" + " = '0' where UserId = " + userId
								+ " and EndDateTime" + " ='' and trackingStatus" + " ='1'";
						helper.ExecQuery(updatequery);
						appWebView.setOnTouchListener(null);
						// Same row closing as the back branch, then the dashboard loads.
						view.loadUrl("file:///android_asset/www/layout/corporate/DashboardNew.html");
					} else if (url.toLowerCase().contains(reportsProfileURL)) {
						String endTime = LauncherConstant.getDbFormatedCurrentTime();
						String updatequery = "update ApplicationUsageTracking SET EndDateTime" + " = '"
								+ endTime + "' , trackingStatus" + " = '0' where UserId = " + userId
								+ " and EndDateTime" + " ='' and trackingStatus" + " ='1'";
						helper.ExecQuery(updatequery);
						appWebView.setOnTouchListener(null);
						view.loadUrl("file:///android_asset/www/layout/corporate/Profile.html");
					}  else if (url.toLowerCase().contains(reportsOpenPageURL)) {
						System.out.println("openPage");
						String OP1orOP2 = storeRedirectionDataJsonObj.optString("OP1orOP2", "");
						String schoolcode = storeRedirectionDataJsonObj.optString("schoolcode", "");
						String UserName = storeRedirectionDataJsonObj.optString("UserName", "");
						String Service_Url = storeRedirectionDataJsonObj.optString("Service_Url", "");
						String WebUserID = storeRedirectionDataJsonObj.optString("WebUserID", "");
						String bookid = storeRedirectionDataJsonObj.optString("bookid", "");
						System.out.println("OP1orOP2>>>"+OP1orOP2+"schoolcode"+schoolcode+"UserName"+UserName+"Service_Url"+Service_Url+"WebUserID"+WebUserID+"bookid"+bookid);
						if (OP1orOP2.equalsIgnoreCase("OP1")) {
							System.out.println("if");
							view.loadUrl("openpage://?org=" + schoolcode + "&user=" + UserName + "&bookId=" + bookid + "&altServiceURL=" + Service_Url);
						} else if (OP1orOP2.equalsIgnoreCase("OP2")) {
							System.out.println("else");
							view.loadUrl("op2://?org=" + schoolcode + "&userId=" + WebUserID + "&bookId=" + bookid + "&authenticationToken=" + Service_Url+"&altServiceURL=" + Service_Url);

						}
					}else if (url.toLowerCase().contains(reportsPath) || url.contains("advantage_return_url")|| url.contains("/OxfordSurvey/")) {
                        appWebView.setOnTouchListener(null);
                        appWebView.setOnTouchListener(reportURLOnTouchListener);
                        view.loadUrl(url);
                    } else if (url.contains("/MobileScoPlayer/www/localScripts/loader.html") || url.contains("/layout/corporate/ScoPlayerLoader.html"))  {
						// Saves the page shown before entering the player so that a later
						// onBackFromScoPlayer URL can return to it.
						SharedPreferences.Editor editor = getSharedPreferences("ScoPlayer", Context.MODE_PRIVATE).edit();
						editor.putString("onBackFromScoPlayer", appWebView.getUrl());
						editor.commit();
						view.loadUrl(url);
					} else if (url.contains("onBackFromScoPlayer"))  {
						SharedPreferences scoPlayerFromSharedPreferences
								= getSharedPreferences("ScoPlayer", Context.MODE_PRIVATE);
						// Falls back to DashboardNew.html when no page was saved.
						String waoperationurl = scoPlayerFromSharedPreferences.getString("onBackFromScoPlayer",
								"file:///android_asset/www/layout/corporate/DashboardNew.html");
						view.loadUrl(waoperationurl);
					}

					else {

						// Remaining non-file URLs open in an external app and return true. File
						// and empty URLs return false, so the WebView loads them itself.
						if (url.length() != 0 && !url.startsWith("file://")) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(i);
						} else {
							appWebView.setOnTouchListener(null);
							return false;
						}
					}

				} catch (Exception e) {
					// Any exception falls through to return true, so the URL is consumed without
					// loading.
					e.printStackTrace();
				}
				return true;
			}

		});

	}

	// receives the result of the app key check
	private Handler handler = new Handler() {
		// Only message 1 is handled: a Boolean true runs "pm clear" on this package, which wipes
		// its data. false, null or other types do nothing, and a cast failure is caught.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1:
					if (msg.obj != null) {
						try {
							boolean a = (Boolean) msg.obj;
							if (a) {
								// pm clear. wipeout the existing contents

								String cmd = "";
								String packageName = getApplicationContext().getPackageName();
								cmd = "pm clear " + packageName;
								Runtime.getRuntime().exec(cmd);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;
			}
		}
	};
	/**
	 * Checks connectivity on every touch. When offline it loads NetworkError.html and detaches
	 * itself, so the error page loads only once. Returning false lets the WebView still receive
	 * the touch.
	 */
	View.OnTouchListener reportURLOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (connectivityListener.getNetworkInfo().isConnected()) {
				Log.i("SarasMobileApp", "network connected");

			} else {
				Log.i("SarasMobileApp", "network not connected");
				appWebView.loadUrl("file:///android_asset/www/layout/corporate/NetworkError.html");
				appWebView.setOnTouchListener(null);
			}
			return false;
		}
	};

	/**
	 * Created in onCreate and stopped in onDestroy; the handlers below read its current network
	 * state.
	 */
	NetworkConnectivityListener connectivityListener;
	public static final int CONNECTIVITY_MSG = 0;
	public static Context applicationContext;

	/**
	 * Runs on the UI thread for CONNECTIVITY_MSG. When connected it shows a toast, may start the
	 * socket listener, and, except for the first message after onCreate, starts the usage-tracking
	 * upload service and uploads course-player progress. When disconnected it resets the progress
	 * upload status.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CONNECTIVITY_MSG) {
				if (connectivityListener.getNetworkInfo().isConnected()) {
					Context context = getApplicationContext();
					CharSequence text = "Connected to network";
					int duration = Toast.LENGTH_SHORT;

					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					if (isLiveClassRequired) {
						// The socket listener runs on its own thread; its events come back through
						// mSocketHandler.
						new Thread(new WorkerThread(context)).start();
					}

					// The first connected message returns here, after the toast and socket start
					// but before any upload.
					if (isNetworkConnectionFirstTime) {
						isNetworkConnectionFirstTime = false;
						return;
					}
					IntentFilter intentFilter = new IntentFilter("SendApplictionUsageTrackingDetails");
					trackingIntent = new Intent(context, SendApplictionUsageTrackingDetails.class);
					// ResponseHandler is set before startService, so the service has a handler for
					// its reply.
					SendApplictionUsageTrackingDetails.setHandler(new ResponseHandler(context));
					startService(trackingIntent);
					Log.i("SarasMobileApp", "network connected");

					// isScoProgressProgressTableExists always returns true, so the progress sync
					// calls run on every connectivity change after the first.
					boolean isExist = isScoProgressProgressTableExists();
					if(isExist){
						ScoDataSyncManager.getInstance(SarasMobileApp.this).uploadProgressData();
					}

				} else {

					boolean isExist = isScoProgressProgressTableExists();
					if(isExist){
						ScoDataSyncManager.getInstance(SarasMobileApp.this).resetUploadstatus();
					}

					Log.i("SarasMobileApp", "network not connected");
				}

			}
		}
	};
	/**
	 * msg.obj must be non-null, and its text is inserted unquoted as the onDBRefresh argument, so
	 * it has to be a valid JavaScript literal such as JSON.
	 */
	public Handler mDBCallbackHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int iAction = msg.what;
			String response = msg.obj.toString();
			appView.sendJavascript("javascript:onDBRefresh(" + response + ")");
		}
	};
	/**
	 * Maps socket events to page callbacks: 1 data received, 2 data sent, 3 error (passed quoted),
	 * 5 connected, 6 disconnected, 7 connecting. Codes 5, 6 and 7 also store the status in
	 * preferences. Other codes are ignored.
	 */
	public Handler mSocketHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {


			int iAction = msg.what;

			switch (iAction) {
				case 1:
					appView.sendJavascript("javascript:onDataReceived(" + msg.obj.toString() + ")");
					break;
				case 2:
					appView.sendJavascript("javascript:onDataSent(" + msg.obj.toString() + ")");
					break;
				case 5:
					System.out.println("Message from server == " + msg.obj.toString());
					setSocketConnStatusToSharedPref("Connected");
					appView.sendJavascript("javascript:onConnectionStatusReceived(\"Connected\")");
					// On connect the server's message is used as the client identifier for
					// registration, and the wake lock keeps the CPU running while connected.
					registerForTeacherConnect(msg.obj.toString(), getApplicationContext());
					wakeLock.acquire();
					break;
				case 7:
					System.out.println("Connecting to server");
					setSocketConnStatusToSharedPref("Connecting");
					appView.sendJavascript("javascript:onConnectionStatusReceived(\"Connecting\")");
					break;
				case 3:
					appView.sendJavascript("javascript:onDataError(\"" + msg.obj.toString() + "\")");
					break;
				case 6:
					System.out.println("Disconnected from server");
					setSocketConnStatusToSharedPref("Disconnected");
					appView.sendJavascript("javascript:onConnectionStatusReceived(\"Disconnected\")");
					// Guarded because a disconnect can arrive without an earlier connect, and
					// releasing an unheld lock throws.
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					break;

			}
		}
	};

	/**
	 * Does nothing unless live classes are required. Otherwise it stores the identifier in
	 * AutoSyncSingleton before bindBusinessIdOnServer reads UNIQUE_ID from it.
	 */
	public static void registerForTeacherConnect(String uniqueIdentifier, Context context) {

		if (isLiveClassRequired) {
			AutoSyncSingleton.setUniqueIdentifier(uniqueIdentifier);
			bindBusinessIdOnServer(context);
		}
	}

	public static void displayToast(String message) {
		Toast.makeText(mThis, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Sends a register message with userRole 1 and the stored business and user identifiers, each
	 * defaulting to "dummy". If a put throws, the partly filled object is still sent.
	 */
	public static void bindBusinessIdOnServer(Context context) {
		JSONObject jsonObject = new JSONObject();
		try {
			SharedPreferences sharedPreferences = context.getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE);
			String businessIdentifier = sharedPreferences.getString("TeacherConnect_BusinessIdentifier", "dummy");
			String teacherId = sharedPreferences.getString("TeacherConnect_UserId", "dummy");
			jsonObject.put("action", "register");
			jsonObject.put("clientId", AutoSyncSingleton.UNIQUE_ID);
			jsonObject.put("businessIdentifier", businessIdentifier);
			jsonObject.put("userRole", 1);
			jsonObject.put("userId", teacherId);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		AutoSyncSingleton.getInstance(context, null).sendMessage(jsonObject.toString());
	}

	@Override
	public void onWebServiceBroadcastReceived(Intent data) {
		// A new task per broadcast, because an AsyncTask can run only once. Each case below
		// executes it at most once.
		KillBackgroundProcessesTask killBackGroundProcessesTask = new KillBackgroundProcessesTask();
		excel.serversync.Constants.ServerSyncBroadcastAction broadcastAction =
				(excel.serversync.Constants.ServerSyncBroadcastAction) data.getExtras().get("status");
		switch (broadcastAction) {
			// Success, failure, exception log and network warning all end by killing the separate
			// server-sync process after notifying the page.
			case SYNC_SUCCESS:
				appView.sendJavascript("javascript:syncCompleted()");
				try {
					killBackGroundProcessesTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SYNC_FAILED:
				appView.sendJavascript("javascript:syncFailed()");
				try {
					killBackGroundProcessesTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SYNC_INPROGRESS:
				appView.sendJavascript("javascript:syncInProgress()");
				break;
			case LICENSE_IN_GRACE_PERIOD:
				appView.sendJavascript("javascript:syncLicenseInGracePeriod()");
				break;
			case LICENSE_SCHOOL_NOT_STARTED:
				appView.sendJavascript("javascript:syncLicenseSchoolNotStarted()");
				break;
			case LICENSE_EXPIRED:
				appView.sendJavascript("javascript:syncLicenseExpired()");
				break;
			case DEVICE_TIME_CHANGED:
				appView.sendJavascript("javascript:syncDeviceTimeChanged()");
				break;
			case LOGIN_AUTH_FAILED:
				appView.sendJavascript("javascript:syncLoginAuthFailed()");
				break;
			case LOGIN_PASS_AUTH_FAILED:
				appView.sendJavascript("javascript:syncLoginPasswordChanged()");
				break;
			case USER_DETAILS_PROMOTED:
				appView.sendJavascript("javascript:syncUserPromoted()");
				break;
			case USER_DETAILS_DEMOTED:
				appView.sendJavascript("javascript:syncUserDemoted()");
				break;
			case SYNC_PROGRESS_UPDATE:
				int syncTillProgress = data.getExtras().getInt("serverSyncItemProgress");
				int total = data.getExtras().getInt("serverSyncTotal");
				int currentExecutionPosition = data.getExtras().getInt("serverSyncItemIndex");
				String planClassID = data.getExtras().getString("planClassID");
				int subjectPercentage = data.getExtras().getInt("subjectCompletion");

				String syncingContentName = data.getExtras().getString("serverSyncItemProgressName");
				// The double percentage is truncated, e.g. 42.9 becomes 42.
				int totalPercentageAction = Double.valueOf(data.getExtras().getDouble("totalPercentageAction"))
						.intValue();
				boolean isAppSyncLoading = data.getExtras().getBoolean("isAppInitialization");
				appView.sendJavascript("javascript:syncProgressUpdate(" + syncTillProgress + "," + total + ","
						+ currentExecutionPosition + ",'" + syncingContentName + "','" + totalPercentageAction + "')");
				// During app initialization the subject and overall charts are updated from the
				// same broadcast.
				if (isAppSyncLoading) {
					appView.sendJavascript("javascript:updateSubjectPercentage('" + planClassID + "','" +subjectPercentage+ "')");
					appView.sendJavascript("javascript:updateOverallPercentageChart('" +syncTillProgress+ "')");
				}
				break;

			case NETWORK_SPEED:
				String networkSpeedMessage = data.getExtras().getString("networkSpeed");
				Double networkSpeedInKBPS = data.getExtras().getDouble("networkSpeedInKBPS");
				appView.sendJavascript(
						"javascript:networkDownLinkSpeed('" + networkSpeedMessage + "','" + networkSpeedInKBPS + "')");
				appView.sendJavascript("javascript:networkSpeedTest('" + networkSpeedInKBPS + "')");
				break;

			case EXCEPTION_LOG:
				try {
					// The error JSON is passed to errorLogPopUp inside single quotes next to its
					// Error_Message.
					String exeptionobject = data.getExtras().getString("errorLogInformation");
					JSONObject excepmessage = new JSONObject(exeptionobject);
					String msg = excepmessage.optString("Error_Message", "");
					String popupString = "javascript:errorLogPopUp('" + msg + "','" + exeptionobject + "')";
					appView.sendJavascript(popupString);
					killBackGroundProcessesTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case NETWORK_WARNING:
				try {
					String exeptionobject = data.getExtras().getString("errorLogInformation");
					JSONObject excepmessage = new JSONObject(exeptionobject);
					String msg = excepmessage.optString("Error_Message", "");
					String type = excepmessage.optString("Type_of_error", "");
					// A null server response is shown to the page as a network error.
					if (type.equals("serverNullResponse")) {
						type = "network";
					}
					String popup =  "javascript:errorLogPopUp('" + msg + "','" + type + "')";
					appView.sendJavascript(popup);
					killBackGroundProcessesTask.execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case LESSON_PLAN_PROGRESS:
				try {
					String downloadProg = data.getExtras().getString("downloadProgress");
					appView.sendJavascript("javascript:updateLessonPlanProgress('" +downloadProg+ "')");
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Granted storage access is reported to the page. A denial, or an empty result from a
		// cancelled request, closes the activity.
		if (requestCode == Constants.REQUEST_EXTERNAL_STORAGE_ACCESS_PLUGIN) {
			boolean status = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			if (status) {
				appView.sendJavascript("javascript:storageAccessPermisionGranted()");
			} else {
				//exit app
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		mThis = SarasMobileApp.this;

		if(!isDeviceRootChecked) { // onCreate already did the check on first start; otherwise check in the background
			DeviceRootCheckAndHandle deviceRootCheckAndHandle = new DeviceRootCheckAndHandle();
			deviceRootCheckAndHandle.execute();
		}
		isDeviceRootChecked = false;
		// After a pause, the page is asked to fetch server time again.
		if (appEnteredBackground == 1) {
			setServerTime();
		}
		appEnteredBackground = 0;

		// Read the intent, then blank it, so its extras are handled only once even if onResume
		// runs again.
		Intent intent = getIntent();
		setIntent(new Intent());

		JSONObject serviceUrlAndUserIdJsonObj = excel.serversync.Constants.getServiceAndUserDetailsDecrypt(mThis);
		String url = appWebView.getUrl();


		try {
			// Maps the current page to a module. Text after "/corporate/" (11 characters) is
			// taken, e.g. ".../corporate/Profile.html" gives "Profile.html", which maps to
			// "editProfile.html". A URL containing "/R/" for reportsVD R becomes
			// intermediate_page.html, which maps to reports.html.
			if (!url.isEmpty()) {

				JSONObject storeRedirectionDataJsonObj = excel.serversync.Constants
						.getStoreRedirectionDataDecrypt(mThis);
				String reportsVD = storeRedirectionDataJsonObj.optString("reportsVD", "");
				String fullurl = url;
				if (fullurl.contains("/corporate/")) {
					int indexof = fullurl.indexOf("/corporate/") + 11;
					fullurl = fullurl.substring(indexof, fullurl.length());
				} else if (fullurl.contains("/" + reportsVD + "/")) {
					fullurl = "intermediate_page.html";
				}
				Log.i("url", fullurl);
				if (!fullurl.isEmpty()) {
					SharedPreferences settings = mThis.getSharedPreferences("ModuleCodes", Context.MODE_PRIVATE);
					String moduleCodeJsonString = settings.getString("ModuleCodeJSON", "");
					if (moduleCodeJsonString != "") {
						// ModuleCodeJSON maps each module code to a JSON string holding moduleId,
						// moduleName and parentId; codes without an entry are not tracked.
						JSONObject moduleCodeJsonObj = new JSONObject(moduleCodeJsonString);
						String code = getModuleCodeName(fullurl);
						if (!code.isEmpty()) {
							String av = moduleCodeJsonObj.optString(code);
							if (!av.isEmpty()) {
								JSONObject aj = new JSONObject(av);
								String moduleId = aj.optString("moduleId");
								String moduleName = aj.optString("moduleName");
								String parentId = aj.optString("parentId");
								String userId = serviceUrlAndUserIdJsonObj.optString("UserId", "");
								if (userId != "") {
									sqliteHelper helper = new sqliteHelper(getApplication().getApplicationContext());
									String startTime = LauncherConstant.getDbFormatedCurrentTime();
									// Opens a usage row for this module with the current start
									// time, an empty end time and trackingStatus '1'.
									String insertquery = "insert into ApplicationUsageTracking"
											+ "(UserId , ModuleId ,ModuleName ,ParentId,StartDateTime ,EndDateTime,trackingStatus)"
											+ " values" + "('" + userId + "','" + moduleId + "','" + moduleName
											+ "','" + parentId + "','" + startTime + "','','1')";
									helper.ExecQuery(insertquery);
									String updatequery = "update ApplicationUsageTracking SET StartDateTime" + " = '"
											+ startTime + "' , trackingStatus" + " = '0' where UserId = " + userId
											+ " and EndDateTime" + " ='' and trackingStatus" + " ='1'";
									helper.ExecQuery(updatequery);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Extras set by onNewIntent are handled here: fromSecureBrowser "1" opens the named page
		// under layout/corporate, and a "message" extra is handled as a push notification.
		if (intent.getStringExtra("fromSecureBrowser") != null) {
			Log.i("onNewIntent", "fromSecureBrowser1");
			String securebrowser = intent.getStringExtra("fromSecureBrowser");
			if (securebrowser.equalsIgnoreCase("1")) {
				Log.i("onNewIntent", "fromSecureBrowser2= ");
				String secureBrowserPage = intent.getStringExtra("page");
				Log.i("onNewIntent", "fromSecureBrowser3= " + secureBrowserPage);
				super.loadUrl("file:///android_asset/www/layout/corporate/" + secureBrowserPage);
			}
		} else if (intent.getExtras() != null && intent.getExtras().get("message") != null) {
			Log.i("onNewIntent", "resume pushnotification");
			Log.i("onNewIntent", "resume intent.getExtras() = " + intent.getExtras());
			Log.i("onNewIntent", "resume intent.getExtras() = " + intent.getExtras().get("message"));
			handlePushNotification(intent.getExtras().get("message").toString());
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Only the page call has an effect; the page fetches server time itself.
	 */
	private void setServerTime() {
		try {
			SharedPreferences prefs = getSharedPreferences("Timer", 0);
			String serverTime = prefs.getString("ServerTime", "");
			long initialElapsedTime = prefs.getLong("InitialElapsedTime", 0);
			long previousElapsedTime = prefs.getLong("PreviousElapsedTime", 0);
			long shutdownPeriod = prefs.getLong("ShutdownPeriod", 0);
			long elapsedTime = SystemClock.elapsedRealtime();
			appView.sendJavascript("fetchServerTimeWhenDeviceInBackground();");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Status is written with commit, so other readers of TeacherConnectPreference see it as soon
	 * as this returns.
	 */
	private void setSocketConnStatusToSharedPref(String status) {
		SharedPreferences.Editor editor = getSharedPreferences("TeacherConnectPreference", Context.MODE_PRIVATE).edit();
		editor.putString("SOCKET_SERVER_CONNECTION_STATUS", status);
		editor.commit();
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			JSONObject serviceUrlAndUserIdJsonObj = excel.serversync.Constants.getServiceAndUserDetailsDecrypt(mThis);
			// getString throws when UserId is missing; the exception is caught and no row is
			// closed.
			String userId = serviceUrlAndUserIdJsonObj.getString("UserId");
			if (userId != "") {
				sqliteHelper helper = new sqliteHelper(getApplication().getApplicationContext());
				String endTime = LauncherConstant.getDbFormatedCurrentTime();
				System.out.println("trackingEndTime -----onPause----trackingEndTime----" + endTime);
				String updatequery = "update ApplicationUsageTracking SET EndDateTime" + " = '" + endTime
						+ "' , trackingStatus" + " = '0' where UserId = " + userId + " and EndDateTime" + " ='' "
						+ "and trackingStatus" + " ='1'";
				helper.ExecQuery(updatequery);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Stops the page's server timer; onResume asks for a fresh server time once
		// appEnteredBackground is 1.
		appView.sendJavascript("removeServerTimerInterval();");


		appEnteredBackground = 1;

	}

	/**
	 * Runs the given JavaScript in the page.
	 */
	public void informFrontEnd(String strJavascript) {
		appView.sendJavascript(strJavascript);
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Stored so that onResume, which runs after this, handles the new extras.
		setIntent(intent);

		Uri data = intent.getData();

		// Same QR handling as in onCreate, except that a scanned value also launches the content
		// straight away.
		getSharedPreferences("Scanner", Context.MODE_PRIVATE).edit().remove("assetId").commit();
		// when app make call from QR code to open SarasApp
		if (data != null && "passData".equals(data.getQueryParameter("action"))) {
			String fromScanned = data.getQueryParameter("data");
			Log.i("onNewIntent", "assetId=" + fromScanned);
			SharedPreferences settings1 = getSharedPreferences("Scanner", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor1 = settings1.edit();
			editor1.putString("assetId", "");
			editor1.putString("assetId", fromScanned);
			editor1.commit();
			if (fromScanned != "" && fromScanned != null) {
				// The stored id is read back through Constants and any "assetID=" text is
				// stripped, e.g. "assetID=X" becomes "X".
				String assetId = Constants.getAssetId(getApplication().getApplicationContext());
				assetId = assetId.replaceAll("assetID=", "");
				appView.sendJavascript("javascript:launchQRCodeContent('" + assetId + "')");
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cleared first so static helpers stop using this instance while it is torn down.
		mThis = null;
		connectivityListener.stopListening();
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
		// An unregister failure is only logged.
		if (syncResultReciever != null) {
			try {
				unregisterReceiver(syncResultReciever);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
		active = true;

	}

	@Override
	public void onStop() {
		super.onStop();

		active = false;
	}

	/**
	 * Only logs the From and Action entries; a null bundle or a missing From logs nothing.
	 */
	public void PeriodTimeReached(Bundle onElapsedTime) {

		if (onElapsedTime != null) {
			String from = onElapsedTime.getString("From");
			String action = onElapsedTime.getString("Action");
			if (from != null) {
				Log.i("PeriodTimeReached", "From= " + from);
				Log.i("PeriodTimeReached", "Action= " + action);
			}
		}

	}

	/**
	 * Maps a page file name to its module-code key. LessonPlans and LessonPreview share
	 * lessonPlan.html, and unknown pages return "", which onResume treats as untracked.
	 */
	public String getModuleCodeName(String fullurl) {
		String code = "";
		switch (fullurl) {
			case "DashboardNew.html": code = "dashboard.html";
				break;
			case "Profile.html": code = "editProfile.html";
				break;
			case "AssignedDataDetails.html": code = "manageSchedules.html";
				break;
			case "Tests.html": code = "testpage.html";
				break;
			case "LessonPlans.html": code = "lessonPlan.html";
				break;
			case "LessonPreview.html": code = "lessonPlan.html";
				break;
			case "LearningResourcedata.html": code = "learningResources.html";
				break;
			case "notification.html": code = "notification.html";
				break;
			case "intermediate_page.html" : code = "reports.html";
				break;
			default:;
		}

		return code;
	}

	/**
	 * The payload must be JSON with userId. If it matches the logged-in user and isUserLoggedIn is
	 * "1", the notification page opens. Otherwise a dialog names the target user, looked up with
	 * an escaped query, and the splash page loads. JSON errors are silently ignored.
	 */
	public void handlePushNotification(String pushnotificationmessage) {
		Log.i("onNewIntent", "handlePushNotification");

		try {
			JSONObject pushnotification = new JSONObject(pushnotificationmessage);
			String rUserId;
			rUserId = pushnotification.getString("userId");
			JSONObject obj = excel.serversync.Constants.getUserLoginDetailsDataDecrypt(mThis);
			String userId = obj.getString("UserId");
			String isUserLoggedIn = obj.getString("isUserLoggedIn");
			if (userId.equalsIgnoreCase(rUserId) && isUserLoggedIn.equalsIgnoreCase("1")) {
				Log.i("onNewIntent", "pushnotification2= ");
				Log.i("onNewIntent", "fromSecureBrowser3= " + "notification.html");
				super.loadUrl("file:///android_asset/www/layout/corporate/notification.html");
			} else {
				sqliteHelper helper = new sqliteHelper(getApplication().getApplicationContext());
				JSONArray jsArrayLocation = new JSONArray();
				String usernamequery = "select UserName from UserDetails where UserId = "
						+ DatabaseUtils.sqlEscapeString(rUserId);
				jsArrayLocation = helper.ExecQuery(usernamequery);
				String UserName = "";
				// With several rows the last name wins; with none the generic message is used.
				for (int i = 0; i < jsArrayLocation.length(); i++) {
					Object g = jsArrayLocation.get(i);
					JSONObject obj1 = new JSONObject(g.toString());
					UserName = obj1.getString("UserName");
				}
				String Information = "";
				if (UserName == "") {
					Information = "Please login to view the notification";
				} else {
					Information = "Please login as " + UserName + "  to view the notification";
				}

				Log.i("onNewIntent", "else of pushnotification");

				AlertDialog.Builder dialogBuilderTeacherForParent = new AlertDialog.Builder(SarasMobileApp.this);
				dialogBuilderTeacherForParent.setTitle("Information");
				dialogBuilderTeacherForParent.setMessage(Information);

				dialogBuilderTeacherForParent.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				AlertDialog alertDialogTeacherForParent = dialogBuilderTeacherForParent.create();
				alertDialogTeacherForParent.show();

				super.loadUrl("file:///android_asset/www/layout/corporate/splash.html");

			}

		} catch (JSONException e) {

		}
	}

	/**
	 * Read by other classes to decide whether socket features run.
	 */
	public static boolean isLiveClassRequired() {
		return isLiveClassRequired;
	}

	/**
	 * Sets the static gate read by mHandler and registerForTeacherConnect.
	 */
	public static void setLiveClassRequired(boolean after9pm9am) {
		isLiveClassRequired = after9pm9am;
	}

	/**
	 * Looks for this package's ":serverSyncProcess" process and kills the first match; no match or
	 * a null list (caught) does nothing.
	 */
	private class KillBackgroundProcessesTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected Integer doInBackground(Void... inputParams) {
			try {
				ActivityManager activityManager =
						(ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);
				List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo info : procInfos) {
					if (info.processName.equals(getApplication().getPackageName() + ":serverSyncProcess")) {
						android.os.Process.killProcess(info.pid);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}
	}

	/**
	 * Runs the socket listen loop away from the UI thread. mSocketHandler was created on the UI
	 * thread, so socket events are delivered there.
	 */
	public class WorkerThread implements Runnable {
		Context context = null;

		public WorkerThread(Context context) {
			this.context = context;
		}

		public void run() {
			AutoSyncSingleton autoSyncSingleton = AutoSyncSingleton.getInstance(context, mSocketHandler);
			autoSyncSingleton.listenToServer();
		}
	}

	/**
	 * Background root check used on later resumes; a rooted result clears data and posts the
	 * clearing command to the UI thread.
	 */
	private class DeviceRootCheckAndHandle extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... inputParams) {
			boolean rooted = RootUtil.isDeviceRooted(SarasMobileApp.this);
			if (rooted) {
				System.out.println("Root Check: rooted");
				clearAppData(true);
			} else {
				System.out.println("Root Check: not rooted");
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voi) {
			super.onPostExecute(voi);
		}


	}

	//the below method is to clear app data and exit the app when device is rooted
	private void clearAppData(boolean isDeviceCheckedinBG) {
		// Deletes the cache, shared_prefs and app_webview folders under the app's data directory
		// and all table rows, then runs the clearing command. Any exception stops the remaining
		// steps.
		try {
			Constants.deleteFiles("/data/data/" + getPackageName() + "/cache/");
			Constants.deleteFiles("/data/data/" + getPackageName() + "/shared_prefs/");
			Constants.deleteFiles("/data/data/" + getPackageName() + "/app_webview/");
			Constants.deleteRecordsInAllTables(SarasMobileApp.this);
			if (isDeviceCheckedinBG) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showDeviceRootedMessageDialogAndClearAppData();
					}
				});
			} else {
				showDeviceRootedMessageDialogAndClearAppData();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// clears the app data with "pm clear"; exits the process if that fails
	private void showDeviceRootedMessageDialogAndClearAppData() {
		try {
			String cmd = "";
			String packageName = getApplicationContext().getPackageName();
			cmd = "pm clear " + packageName;
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			e.printStackTrace();
			// If the clearing command cannot be started, the process exits instead.
			System.exit(0);
		}
	}

	/**
	 * Empties every user table in the K12MyClass database. Names are collected first, rows are
	 * deleted after, and sqlite_ internal tables are skipped. The cursor is closed in finally even
	 * if a delete throws.
	 */
	private void deleteRecordsInAllTables() {
		sqliteHelper helper = new sqliteHelper(SarasMobileApp.this);
		SQLiteDatabase sqliteDB = helper.getDBBackgroundProcess("K12MyClass", SarasMobileApp.this);
		Cursor c = sqliteDB.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		try {
			List<String> tables = new ArrayList<String>(c.getCount());
			while (c.moveToNext()) {
				tables.add(c.getString(0));
			}
			for (String table : tables) {
				// don't process tables of internal use
				if (table.startsWith("sqlite_")) continue;
				sqliteDB.execSQL("DELETE FROM " + table);
			}
		} finally {
			c.close();
		}
	}

	/**
	 * Does nothing; the String overload sends JavaScript.
	 */
	public void informFrontEnd() {
	}

	/**
	 * Always true, so mHandler's progress upload and reset always run.
	 */
	public boolean isScoProgressProgressTableExists() {

		return true;
	}
}
