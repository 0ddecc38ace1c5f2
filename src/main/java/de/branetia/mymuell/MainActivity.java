package de.branetia.mymuell;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import de.branetia.mymuell.alarm.AlarmReceiver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;
import pl.aprilapps.easyphotopicker.MediaFile;
import pl.aprilapps.easyphotopicker.MediaSource;

/**
 * Only one instance's WebView is used; every native call made by the page ends up in handleRequest
 * on this activity.
 */
public class MainActivity extends AppCompatActivity {

	// Validity period of a stored registration token
	public static final long REGISTRATION_EXPIRY_TIME_MS = 2078457856L;
	/**
	 * The application context, set near the end of onCreate; handleRequest and registerToken use
	 * it, so they rely on onCreate having finished.
	 */
	Context context;
	AtomicInteger msgId = new AtomicInteger();

	public WebView webView;
	/**
	 * Key/value strings describing the device, filled in onCreate; the "device" and "getRegId"
	 * requests return this object as JSON.
	 */
	public JSONObject deviceData;
	FirebaseMessaging gcm;
	/**
	 * The cached or newly fetched FCM token; it stays empty until registerToken succeeds if no
	 * valid token was stored.
	 */
	public String regid;
	/**
	 * The fragment passed in through the "url" intent extra; it is appended after '#' to the start
	 * page and returned to the page by getHash.
	 */
	public String hashURL;
	public NotificationManager notificationManager;
	/**
	 * Used as the preferences key under which the app version code is stored next to the token,
	 * not as a version value itself.
	 */
	private static final String PROPERTY_APP_VERSION = "1.1";
	private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME =
			"onServerExpirationTimeMs";
	public static final String ACTION = "de.branetia.mymuell.alarm.AlarmReceiver";
	/**
	 * Also used as the request code for MapPointActivity, so onActivityResult sees code 100 for
	 * the map point result.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS = 100;
	private AlarmManager alarmManager;
	final Activity activity = this;
	private EasyImage easyImage;
	private Uri mCapturedImageURI = null;
	private ValueCallback<Uri> mUploadMessage;
	private String mCameraPhotoPath;
	private boolean askedPerms = false;
	private boolean askedPermsNotify = false;

	/**
	 * Keeps EasyImage's saved state only in this field, so it lasts only as long as this handler
	 * instance.
	 */
	private EasyImage.EasyImageStateHandler stateHandler = new EasyImage.EasyImageStateHandler() {
		Bundle b;

		@Override
		public Bundle restoreEasyImageState() {
			return b;
		}

		@Override
		public void saveEasyImageState(Bundle bundle) {
			this.b = bundle;
		}
	};

	/**
	 * Schedules the alerts job on every start and rebuilds the image picker; the picker needs
	 * context, which onCreate sets before onStart runs.
	 */
	protected void onStart() {
		super.onStart();
		AlertsJobService.scheduleJob(this);

		easyImage = new EasyImage.Builder(context)
				.setChooserTitle("Bild w\u00e4hlen")
				.allowMultiple(false)
				.setStateHandler(stateHandler)
				.build();
	}

	protected void onPostResume() {
		super.onPostResume();
		MainActivity.createNotificationChannel(this);
	}

	/**
	 * Code 100 is the map-point picker started by launchMapPoint. Every result is also handed to
	 * EasyImage, which handles only its own request codes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, final Intent intent) {
		Log.d("onActivityResult", requestCode + ":" + resultCode);

		if (requestCode == 100) {
			if (resultCode == RESULT_OK) {
				// JSONObject.quote turns the position into an escaped JS string literal, so quotes
				// in it cannot break the javascript: call.
				String pos = intent.getStringExtra("pos");
				webView.loadUrl("javascript:setPos(" + JSONObject.quote(pos) + ")");
			}
		}
		easyImage.handleActivityResult(requestCode, resultCode, intent, this, new DefaultCallback() {
			@Override
			public void onImagePickerError(@NonNull Throwable error, @NonNull MediaSource source) {
				Log.e("onActivityResult", error.getMessage(), error);
			}

			@Override
			public void onMediaFilesPicked(@NonNull MediaFile[] imageFiles, @NonNull MediaSource source) {

				// The picker is built with allowMultiple(false), so this loop normally runs once.
				// A file that cannot be read or decoded leaves bitmap null and is skipped without
				// telling the page.
				for (MediaFile f : imageFiles) {
					Log.d("fds", f.getFile().getAbsolutePath());

					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;

					Bitmap bitmap = null;
					try (FileInputStream in = new FileInputStream(f.getFile())) {
						bitmap = BitmapFactory.decodeStream(in, null, options);
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (bitmap != null) {

						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						// Quality 10 keeps the JPEG small, because the Base64 text is embedded
						// directly in a javascript: URL.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 10, baos);
						String imgStr = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

						Log.d("receivePicture", imgStr);
						webView.loadUrl("javascript:receivePicture('file.jpg', '" + imgStr + "')");

					}
				}
			}

			@Override
			public void onCanceled(@NonNull MediaSource source) {
				Log.i("MainActivity", "onActivityResult - onCanceled");
			}
		});
	}

	/**
	 * Sets up identity and device data, configures the WebView and its bridge, loads the start
	 * page, then obtains the push token and pings the server.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.i("MainActivity", "oncreate");
		SharedPreferences pr = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);
		// The installation id is created once as a random UUID and kept under "instId"; later it
		// is sent as devId on API calls.
		installationId = pr.getString("instId", "");

		if (installationId.length() == 0) {
			installationId = UUID.randomUUID().toString();
			SharedPreferences.Editor ed = pr.edit();
			ed.putString("instId", installationId);
			ed.apply();
		}

		deviceData = new JSONObject();

		addDeviceData("SDK_INT", "" + Build.VERSION.SDK_INT);
		addDeviceData("manufacturer", Build.MANUFACTURER);
		addDeviceData("model", Build.MODEL);

		try {
			// A failed lookup only leaves "app_version" out of deviceData.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			addDeviceData("app_version", pInfo.versionName);
		} catch (Exception e) {
		}

		if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
			addDeviceData("GooglePlayEnabled", "1");
		} else {
			addDeviceData("GooglePlayEnabled", "0");
		}

		addDeviceData("HardwareAccelerated", "0");

		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		addDeviceData("HardwareAccelerated", "1");

		setContentView(R.layout.activity_main);
		getSupportActionBar().hide();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		hashURL = "";
		boolean noback = false;
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// "noback" adds ?noback=true to the start URL; "url" becomes the fragment.
				noback = extras.getBoolean("noback", false);
				hashURL = extras.getString("url");
				Log.i("MainActivty", "URL: " + hashURL);
			}
		} catch (Exception ex) {
		}

		try {
			File httpCacheDir = new File(getCacheDir(), "http");
			long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
			// Installs the platform HTTP response cache (10 MiB under cache/http) by reflection,
			// so a missing class is only logged and startup goes on.
			Class.forName("android.net.http.HttpResponseCache")
					.getMethod("install", File.class, long.class)
					.invoke(null, httpCacheDir, httpCacheSize);
		} catch (Exception httpResponseCacheNotAvailable) {
			Log.i("CACHE", "HTTP response cache installation failed:" + httpResponseCacheNotAvailable);
		}

		// The extras may lack "url", and the fragment must not read "null", so null becomes the
		// empty string.
		if (hashURL == null)
			hashURL = "";
		Log.d("HASHURL", hashURL);



		Window window = activity.getWindow();
// clear FLAG_TRANSLUCENT_STATUS flag:
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

// add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

// finally change the color
		window.setStatusBarColor(ContextCompat.getColor(activity, R.color.statusbar_color));

		webView = findViewById(R.id.webView);
		webView.setVisibility(View.INVISIBLE);

		// Page caching is turned off and the old cache is cleared, so the bundled pages and server
		// responses are fetched fresh on each launch.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);

		webView.setBackgroundColor(Color.TRANSPARENT);


		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setDefaultTextEncodingName("utf-8");
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setDatabasePath(getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath());

		webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);

		webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		webView.requestFocusFromTouch();

		// The page reaches JavaScriptInterface through the global name "jsinterface"; the name
		// must match what the bundled scripts call.
		webView.addJavascriptInterface(new JavaScriptInterface(), "jsinterface");

		webView.getSettings().setAllowUniversalAccessFromFileURLs(false);


		// Replaces the WebView's default alert with a native dialog that renders the message as
		// HTML.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(MainActivity.this)
						.setTitle("Hinweis")
						.setMessage(Html.fromHtml(message))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog cannot be cancelled, so OK is the only way out and
								// confirm() always runs, which lets the page's blocked alert call
								// return.
								result.confirm();
							}
						})
						.setCancelable(false)
						.create()
						.show();


				// Returning true tells the WebView that the alert was handled here and no default
				// dialog should appear.
				return true;
			}

		});


		webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				if (url.startsWith("mm://")) {
					int code;
					String body;
					// handleRequest writes the shared response field, so the call and the read of
					// response happen under one lock and another thread cannot overwrite the body
					// in between.
					synchronized (MainActivity.this) {
						code = handleRequest(url);
						body = response;
					}

					// A 200 result becomes a JSON body. Any other code, or a failure to build the
					// body, gives an empty text response carrying that status code.
					if (code == 200) {
						try {
							Log.d("RESPONSENOW", body);
							InputStream is = new ByteArrayInputStream(body.getBytes("UTF-8"));
							return new WebResourceResponse("application/json", "utf-8", is);
						} catch (Exception ex) {
							Log.d("WHAT", ex.getMessage());
						}
					}
					InputStream is = new ByteArrayInputStream(new byte[0]);
					return new WebResourceResponse("text/plain", "UTF-8", code, "" + code, null, is);

				}
				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Toast.makeText(view.getContext(), "Verbindungsfehler", Toast.LENGTH_SHORT).show();
			}
		});

		// Example: with noback true and hashURL "news", the page loaded is
		// index.html?noback=true#news.
		webView.loadUrl("file:///android_asset/htdocs/index.html" + (noback ? "?noback=true" : "") + "#" + hashURL);

		Log.i("MainActivity", "Start URL: " + webView.getUrl());
		webView.setVerticalScrollBarEnabled(false);
		webView.setVisibility(View.VISIBLE);

		// Remote WebView debugging is enabled only for builds flagged as debuggable.
		if ((0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE))) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				WebView.setWebContentsDebuggingEnabled(true);
			}
		}

		context = getApplicationContext();
		// An empty result means no usable token (none stored, app version changed, or expired), so
		// a new one is requested below and stored by registerToken.
		regid = getRegistrationId(context);

		if (regid.length() == 0) {
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(@NonNull Task<String> task) {
							registerToken(task);
						}
					});
		}
		gcm = FirebaseMessaging.getInstance();


		// The ping runs on its own thread because Android forbids network calls on the main
		// thread; the response is closed at once and its content is ignored.
		Thread thr = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					new OkHttpClient().newCall(new Request.Builder()
							.url(getString(R.string.base_domain) + "/mmapp/api.php?r=ping")
							.build()).execute().close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		thr.start();
	}

	protected void onDestroy() {
		Log.i("MainActivity", "onDestroy");
		// The WebView is destroyed before super.onDestroy so its resources are released while the
		// activity still exists.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	/**
	 * Creates a uniquely named temporary JPEG in the app-specific pictures directory;
	 * createTempFile adds a random part after the timestamp prefix.
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		File imageFile = File.createTempFile(
				imageFileName,  /* prefix */
				".jpg",         /* suffix */
				storageDir      /* directory */
		);
		return imageFile;
	}

	/**
	 * JSON errors are swallowed, so a bad entry is simply missing from deviceData. Putting an
	 * existing key again replaces its value.
	 */
	public void addDeviceData(String key, String value) {
		try {
			deviceData.put(key, value);
		} catch (Exception e) {
		}
	}


	private String installationId;

	/**
	 * Returns the stored token only if it exists, was saved under the current app version code,
	 * and has not passed its expiry time; otherwise it returns "".
	 */
	private String getRegistrationId(Context context)

	{

		String prefsKey = getString(R.string.preferences_name);

		SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

		String firebase_id = prefs.getString("firebase_id", "");

		if (firebase_id.length() == 0) {

			Log.v("REGIS", "Registration not found.");

			return "";

		}

		// Check if app was updated or the stored registration expired

		int oldVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);

		int currentVersion = getAppVersion(context);

		if (oldVersion != currentVersion || isRegistrationExpired()) {

			Log.v("REGIS", "App version changed or registration expired.");

			return "";

		}

		return firebase_id;

	}


	/**

	 * Stores the registration id the app version code in the application's

	 * shared preferences.

	 *

	 * @param context

	 * application's context.

	 * @param firebase_id

	 * registration id

	 */

	private void setRegistrationId(Context context, String firebase_id)

	{

		String prefsKey = getString(R.string.preferences_name);

		SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

		int appVersion = getAppVersion(context);

		Log.v("REGIS", "Saving regId on app version " + appVersion);

		SharedPreferences.Editor editor = prefs.edit();

		editor.putString("firebase_id", firebase_id);

		editor.putInt(PROPERTY_APP_VERSION, appVersion);

		long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

		Log.v("REGIS", "Setting registration expiry time to " +

				new Timestamp(expirationTime));

		editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);

		editor.apply();

	}

	/**
	 * Called when the asynchronous token request from onCreate completes; a failed task only logs,
	 * and regid stays empty.
	 */
	private void registerToken(@NonNull Task<String> task) {
		if (!task.isSuccessful()) {
			Log.w("MESSAGE", "Fetching FCM registration token failed", task.getException());
			return;
		}

		// Get new FCM registration token
		regid = task.getResult();

		setRegistrationId(context, regid);

		Log.d("MESSAGE", "Device registered, registration id=" + regid);
	}

	/**

	 * @return Application's version code.

	 */

	private static int getAppVersion(Context context)

	{

		try

		{

			PackageInfo packageInfo = context.getPackageManager()

					.getPackageInfo(context.getPackageName(), 0);

			return packageInfo.versionCode;

		}

		catch (Exception e)

		{

			// Should never happen

			throw new RuntimeException("Could not get package name: " + e);

		}

	}


	/**
	 * If no expiry was stored, the default is -1, and the current time is always greater, so a
	 * missing expiry counts as expired.
	 */
	private boolean isRegistrationExpired() {

		String prefsKey = getString(R.string.preferences_name);

		SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);

		long expirationTime =

				prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1 /* default */);

		return System.currentTimeMillis() > expirationTime;

	}


	/**
	 * Both keyboard methods call toggleSoftInput, which switches the keyboard's current state
	 * rather than setting a fixed one.
	 */
	public void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}

	public void showKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
	}

	/**
	 * The body of the last handleRequest call. It is shared between the WebView's request thread
	 * and getData threads, so readers take it under the activity's lock.
	 */
	private String response;

	public int handleRequest(String url) {

		Log.d("MainActivity", "URL: " + url);

		if (!url.startsWith("mm://")) {
			response = "{}";
			return 200;
		}

		response = "{}";

		String[] parts = url.substring(5).split("/");

		// ok is set to false in every handled branch, so the final server fetch runs only for
		// names that no earlier branch matches.
		boolean ok = true;

		String func = parts[0];

		JSONObject jd = new JSONObject();

		// With no '/' part, or a part that is not a JSON object, jd stays an empty object and
		// every field lookup below falls back to its default.
		try {
			jd = new JSONObject(URLDecoder.decode(parts[1]));
		} catch (Exception ex) {
		}

		Log.d("FUNC", func);
		Log.d("PARAMS", jd.toString());

		if ("getLocation".equals(func)) {
			ok = false;
		} else if ("energy".equals(func)) {
			ok = false;
			showEnergySavings();
		} else if ("sharing".equals(func)) {
			ok = false;

			Log.d("sharing", parts[1]);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);

			String text = null;
			String title = null;
			try {
				text = jd.getString("value");
				title = jd.getString("title");
			} catch (JSONException e) {
			}

			// If "value" is missing, the app's default sharing text is used; if "title" is
			// missing, the chooser gets a null title.
			sendIntent.putExtra(Intent.EXTRA_TEXT, text != null ? text : getString(R.string.sharing_msg));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, title));
		} else if ("launchMap".equals(func)) {
			ok = false;

			Log.d("markers", parts[1]);
			Intent mapIntent = new Intent(this, MapActivity.class);
			SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE).edit();
			// The decoded marker data is passed through preferences under "map" instead of as an
			// intent extra.
			editor.putString("map", URLDecoder.decode(parts[1]));
			editor.apply();
			startActivity(mapIntent);
		} else if ("launchMapPoint".equals(func)) {
			ok = false;

			Intent mapIntent = new Intent(this, MapPointActivity.class);

			// The chosen position comes back in onActivityResult under request code 100 and is
			// pushed to the page's setPos.
			startActivityForResult(mapIntent, 100);
		} else if ("hideKeyboard".equals(func)) {
			ok = false;
			hideKeyboard();
		} else if ("showKeyboard".equals(func)) {
			ok = false;
			showKeyboard();
		} else if ("getRegId".equals(func)) {
			// The current token is added to deviceData before it is returned, so later "device"
			// requests include it as well.
			addDeviceData("devicetoken", regid);
			response = deviceData.toString();
			Log.d("getRegId", response);
			return 200;
		} else if ("launchBrowser".equals(func)) {
			ok = false;
			try {
				String url_browser = jd.getString("url");
				// This special URL opens the battery optimisation settings instead of a browser.
				if (url_browser.equals("mm://energy-settings")) {
					showEnergySavings();
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url_browser));
					startActivity(i);
				}
			} catch (Exception e) {

				Log.e("launchBrowser", e.getMessage());
			}
		} else if ("addDates".equals(func)) {
			ok = false;
			try {

				JSONArray dates = new JSONArray(URLDecoder.decode(parts[1]));
				SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("_dates", dates.toString());
				editor.apply();

				Intent msgIntent = new Intent(context, SetAlarmsService.class);
				// Example: an empty list "[]" sends clearFirst false; any non-empty list sends
				// true. Parse or service errors are swallowed and the result is still 200 with
				// "{}".
				msgIntent.putExtra("clearFirst", !dates.toString().equals("[]"));

				context.startService(msgIntent);
			} catch (Exception ex) {

			}
		} else if ("clearDates".equals(func)) {
			ok = false;
			SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("_dates", "[]");
			editor.apply();
			AlarmHelper.removeScheduledNotifications(getApplicationContext());
			// Resets the stored dates to an empty array and removes the scheduled notifications
			// through AlarmHelper.
			response = "{}";
			return 200;

		} else if ("close".equals(func)) {
			ok = false;
			finish();
			Log.d("CLOSE", "FINISH");
			return 200;
		} else if ("saveData".equals(func)) {

			ok = false;
			try {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);
				// Both "key" and an object "value" are required. If either is missing, nothing is
				// stored, but the result is still 200 with "{}".
				String key = jd.getString("key");
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(key, jd.getJSONObject("value").toString());
				editor.apply();
				Log.d("saveData", key + " : " + jd.getJSONObject("value").toString());
			} catch (Exception e) {

				Log.d("saveData", e.getMessage());
			}
			return 200;
		} else if ("simAlarm".equals(func)) {

			// Builds an intent with the given message and date and calls AlarmReceiver directly,
			// so the alarm path runs at once without AlarmManager.
			try {
				Intent msgIntent = new Intent();

				msgIntent.putExtra("message", jd.getString("message"));
				msgIntent.putExtra("date", jd.getString("date"));
				AlarmReceiver ar = new AlarmReceiver();
				ar.onReceive(this, msgIntent);

			} catch (Exception e) {

				Log.d("simAlarm", e.getMessage());
			}
			return 200;
		} else if ("simPN".equals(func)) {


			// Calls GcmBroadcastReceiver's createPN directly with a hand-built intent; missing
			// fields are only logged, and the result is 200 either way.
			try {
				Intent msgIntent = new Intent();

				msgIntent.putExtra("message", jd.getString("message"));
				msgIntent.putExtra("url", jd.getString("url"));
				msgIntent.putExtra("title", jd.getString("title"));
				GcmBroadcastReceiver gbr = new GcmBroadcastReceiver();

				gbr.createPN(getApplicationContext(), msgIntent);

			} catch (Exception e) {

				Log.d("simPN", e.getMessage());
			}
			return 200;
		} else if ("loadData".equals(func)) {


			try {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);
				String key = jd.getString("key");
				Object data = null;
				// If the stored value is absent or is not a JSON object, the exception is
				// swallowed and the result carries a JSON null value. Example:
				// {"key":"a","value":null}.
				try {
					data = new JSONObject(prefs.getString(key, null));
				} catch (Exception ex) {
				}
				if (data == null) data = JSONObject.NULL;
				JSONObject ret = new JSONObject();

				ret.put("key", key);
				ret.put("value", data);

				response = ret.toString();
				Log.d("loadData", key + ": " + response);
			} catch (Exception e) {
				Log.d("loadData", e.getMessage());
				// Only a missing "key" in the parameters reaches this branch and gives 400.
				return 400;
			}
			return 200;
		} else if ("delData".equals(func)) {
			ok = false;
			try {
				SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences_name), Context.MODE_PRIVATE);
				String key = jd.getString("key");
				SharedPreferences.Editor editor = prefs.edit();
				editor.remove(key);
				editor.apply();
				Log.d("delData", key);
			} catch (Exception e) {

				Log.d("delData", e.getMessage());
			}
			return 200;
		} else if ("device".equals(func)) {
			response = deviceData.toString();
			return 200;
		} else if ("getPicture".equals(func)) {
			// getImg only opens the picker and always returns true, so this answers 200 at once;
			// the picture reaches the page later through receivePicture.
			return getImg() ? 200 : 400;
		} else if ("pushregister".equals(func)) {
			// POSTs proto, token, city_id and area_id as a form to the pushregister endpoint, and
			// passes the server's status code and body back to the page.
			String u = getString(R.string.base_domain) + "/mmapp/api.php?devId=" + installationId + "&r=pushregister";
			try {



				List<String> keys = new ArrayList<String>();
				List<String> values = new ArrayList<String>();
				keys.add("proto");
				keys.add("token");
				keys.add("city_id");
				keys.add("area_id");
				values.add(jd.getString("proto"));
				values.add(jd.getString("token"));
				values.add(jd.getString("city_id"));
				// Any of the four fields missing throws JSONException, which leads to 400 without
				// a request being sent.
				values.add(jd.getString("area_id"));
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url(u)
						.post(new FormBody(keys, values))
						.build();
				Response httpResponse = client.newCall(request).execute();
				response = httpResponse.body().string();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

					// On API 33 and above the notification permission is requested at most once
					// per activity instance, because the flag is kept only in memory.
					if (!askedPermsNotify) {
						requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE_ASK_PERMISSIONS);
						askedPermsNotify = true;
					}
				}

				Log.d("RESPONSE_HTTP", response);
				return httpResponse.code();
			} catch (Exception e) {
				Log.d("HTTP", e.getMessage());
			}
			return 400;
		} else if (ok) {

			// Every lookup below is optional. A missing field leaves "" or null, and a null form
			// field is not added to the URL.
			String id = "";
			try {
				id = jd.getString("city_id");
			} catch (Exception ex) {
			}

			String streetid = "";
			try {
				streetid = URLEncoder.encode(jd.getString("id"));
			} catch (Exception ex) {
			}

			String aid = "";
			try {
				aid = jd.getString("area_id");
			} catch (Exception ex) {
			}

			String form_id = null;
			try {
				form_id = jd.getString("form_id");
			} catch (Exception ex) {
			}
			String form_id_calc = null;
			try {
				form_id_calc = jd.getString("form_id_calc");
			} catch (Exception ex) {
			}

			String street_name = "";
			try {
				street_name = jd.getString("street_name");
			} catch (Exception ex) {
			}

			String hn = "";
			try {
				hn = jd.getString("housenr");
			} catch (Exception ex) {
			}

			String u = getString(R.string.base_domain) + "/mmapp/api.php?r=";

			// Example: func "calendar" with id "12", city_id "3" and area_id "4" gives
			// ...api.php?r=calendar/12&city_id=3&area_id=4, then &devId=..., &street_name= and
			// &housenr= are added.
			u = u + func + "/" + streetid + "&city_id=" + id + "&area_id=" + aid;
			if (form_id != null) {
				u += "&form_id=" + form_id;
			}

			if (form_id_calc != null) {
				u += "&form_id_calc=" + form_id_calc;
			}

			// The "pushregister" test here never matches, since that name is handled by its own
			// branch above.
			if (func.equals("abc") || func.equals("calendar") || func.equals("news") || func.equals("places") || func.equals("pushregister")) {
				u += "&devId=" + installationId;
			}
			// street_name and housenr start as "" and are never null, so both parameters are
			// always added, empty if they were missing.
			if (street_name != null)
				u += "&street_name=" + URLEncoder.encode(street_name);
			if (hn != null) {
				u += "&housenr=" + URLEncoder.encode(hn);
			}
			Log.d("FETCH URL", u);
			try {
				OkHttpClient client = new OkHttpClient();
				Request request = new Request.Builder()
						.url(u)
						.build();
				Response httpResponse = client.newCall(request).execute();
				response = httpResponse.body().string();
				Log.d("RESPONSE_HTTP", response);
				return httpResponse.code();
			} catch (Exception e) {
				Log.d("HTTP", e.getMessage());
			}
			return 400;
		}
		return 200;
	}

	private static final int INPUT_FILE_REQUEST_CODE = 2999;
	private static final int FILECHOOSER_RESULTCODE = 2888;

	/**
	 * Opens EasyImage's chooser; the picked file is handled in onActivityResult.
	 */
	private boolean getImg() {
		easyImage.openChooser(this);
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		Log.d("onRequestPermissions", "" + requestCode);
		if (requestCode == REQUEST_CODE_ASK_PERMISSIONS) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {

				askedPerms = true;
				getImg();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override

	public void onBackPressed() {


		// While the page is on a sub-view (not #home), Back clicks the page's .header-close
		// element through jQuery instead of leaving the activity.
		if (webView.canGoBack() && (!webView.getUrl().endsWith("#home"))) {
			webView.loadUrl("javascript:$('.header-close').click();");
		} else if (!webView.canGoBack() && (!webView.getUrl().endsWith("#home") && !webView.getUrl().endsWith("html"))) {
			webView.loadUrl("javascript:$('.header-close').click();");
		} else {
			// On the home view, or on the bare page with no history, Back closes the activity.
			finish();
			super.onBackPressed();

		}
	}

	/**
	 * Channel id shared by code that posts notifications; createNotificationChannel registers it.
	 */
	public static final String CHANNEL_ID = "MyMuellDefault";

	/**
	 * Creates a notification channel if Android is Oreo or higher.
	 * Calling this method more than once does not affect the channel if it already exists.
	 */
	public static void createNotificationChannel(Context context) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = context.getString(R.string.channel_name);
			String description = context.getString(R.string.channel_description);
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}


	/**
	 * Helpers that mirror JavaScript's URI component encoding and decoding.
	 */
	public class EncodingUtil {


		public EncodingUtil() {
		}

		/**
		 * Returns null for null. If UTF-8 were unsupported, the input would come back unchanged.
		 */
		public String decodeURIComponent(String s) {
			if (s == null) {
				return null;

			}

			try {
				s = URLDecoder.decode(s, "UTF-8");
			} catch (UnsupportedEncodingException e) { // This exception should
				// never occur.
			}

			return s;

		}

		/**
		 * URLEncoder encodes a space as '+' and escapes ! ' ( ) ~, which JavaScript's
		 * encodeURIComponent leaves alone, so these are put back. Example: "a b!" becomes "a+b%21"
		 * and then "a%20b!".
		 */
		public String encodeURIComponent(String s) {
			try {
				s = URLEncoder.encode(s, "UTF-8")
						.replaceAll("\\+", "%20")
						.replaceAll("\\%21", "!")
						.replaceAll("\\%27", "'")
						.replaceAll("\\%28", "(")
						.replaceAll("\\%29", ")")
						.replaceAll("\\%7E", "~");
			} catch (UnsupportedEncodingException e) { // This exception should
				// never occur.
			}

			return s;

		}

	}

	// Bridge exposed to the page as "jsinterface"
	final class JavaScriptInterface {
		@JavascriptInterface
		final public void getData(final String url) {


			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						int code;
						String body;
						synchronized (MainActivity.this) {
							code = handleRequest(url);
							body = response;
						}

						if (code == 200){
							EncodingUtil encodingUtil = new MainActivity.EncodingUtil();
							encodingUtil.encodeURIComponent(body);
							String b64 = URLEncoder.encode(body, "UTF-8");

							String urlLiteral = JSONObject.quote(url);

							Log.d("JS", "javascript:receive(" + urlLiteral + ", \"" + b64 + "\")");
							// loadUrl must run on the UI thread, so the callback is posted there.
							runOnUiThread(() -> webView.loadUrl("javascript:receive(" + urlLiteral + ", \"" + b64 + "\")"));
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

		@JavascriptInterface
		public String getHash() {
			return hashURL;
		}

		@JavascriptInterface
		public String registerDevice() {
			return hashURL;
		}
	}

	/**
	 * If the app is not yet exempt from battery optimisation, this shows the system request for
	 * this package; otherwise it opens the general optimisation settings list.
	 */
	private void showEnergySavings() {
		Intent intent = new Intent();
		String pkg = getPackageName();
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		if (!pm.isIgnoringBatteryOptimizations(pkg)) {
			intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
			intent.setData(Uri.parse("package:" + pkg));
			startActivity(intent);
		} else {
			startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
		}
	}

	/**
	 * Posts the dialog to the UI thread, so it can be called from background threads. OK only
	 * dismisses it.
	 */
	void showDialog(String message) {


		runOnUiThread(() -> new AlertDialog.Builder(MainActivity.this)
				.setTitle("Hinweis")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.create()
				.show());


	}
}
