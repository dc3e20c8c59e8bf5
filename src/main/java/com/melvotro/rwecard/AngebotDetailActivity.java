/*
 * Shows the detail page of one offer in a WebView and wires the surrounding buttons: share, mail,
 * digital card, navigation and favorites. onCreate does nothing but call checkNetwork, so
 * mainMethod, and all the wiring, runs only once a connection is found; otherwise a retry dialog
 * loops back into checkNetwork. mainMethod starts a background fetch of the offer's JSON, which
 * later fills angebotDetailObject for the mail text. It also loads the page URL and reads the
 * stored card data from app files. The favorite state is read from the database once and is then
 * kept in step by the toggle.
 */
package com.melvotro.rwecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melvotro.rwecard.adapters.FavoritesDatabaseAdapter;
import com.melvotro.rwecard.helper.StringUtils;
import com.melvotro.rwecard.helper.digiCardData;
import com.melvotro.rwecard.parser.ApiDataParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AngebotDetailActivity extends Activity {

	/**
	 * Log tag used by every Log call in this class.
	 */
	private String LogName = "AngebotDetailActivity";

	private WebView webView;
	private Context mContext;

	private String angebotId;
	private String angebotTitle;
	private String angebotOrt;
	private String angebotUri;
	/**
	 * Read from intent extras with a default of 0 when absent, and stored as text when the offer
	 * is saved as a favorite.
	 */
	private Double angebotLatitude;
	private Double angebotLongitude;
	
	private String angebotJsonUrl;
	/**
	 * Stays null until the background fetch has finished and parsed; the mail button falls back to
	 * angebotTitle until then.
	 */
	private AngebotDetailData angebotDetailObject;
	private String angebotAddress;	
	/**
	 * Decides whether the Facebook share entry is wired up or hidden and the sharing overlay
	 * shrunk.
	 */
	private Boolean angebotSharing;

	private ImageButton btnFavorite;
	/**
	 * Tracks whether the share overlay is open; the share button and the back key both toggle it
	 * back to false.
	 */
	private Boolean detailShareIsActive = false;
	/**
	 * Mirrors whether angebotId has a favorites row; set from the database at start and flipped by
	 * each favorite click.
	 */
	private Boolean isFavorite = false;
	private LinearLayout overlay;
	private RelativeLayout btnOverlayShareFacebook;
	private RelativeLayout btnOverlayShareEmail;
	private ImageButton btnShare;
	private LinearLayout overlaySharing;

	private ProgressDialog progressBar;
	private FavoritesDatabaseAdapter mDbHelper;

	// Digicard
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Static cache of the installation id, shared by all instances once id() has read it.
	 */
	private static String sID = null;
	private static final String CARDDATA = "CARDDATA";
	/**
	 * Static copy of the raw card JSON text last read from or written to the CARDDATA file.
	 */
	private static String cardData = null;
	private digiCardData digiCardData;
	private JSONObject jsonCarddata;
	private String cardNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_angebot_detail);

		// Check if Network is avialable
		checkNetwork();

	}

	public void checkNetwork() {

		// Check Internet
		Boolean isOnline = isOnline();

		// Offline means no view is wired up at all; the user only sees the dialog from
		// alertNetwork.
		if (isOnline == false) {
			Log.i(LogName, "nicht online");

			alertNetwork();

		} else {
			Log.i(LogName, "online");

			// Main Method
			mainMethod();

		}

	}

	public void mainMethod() {

		// Application context, used later for toasts and the favorites database from click
		// handlers.
		mContext = getApplicationContext();

		angebotId = getIntent().getStringExtra("angebotId");
		Log.i(LogName, "ID: " + angebotId);
		angebotTitle = getIntent().getStringExtra("angebotTitle");
		angebotLatitude = getIntent().getDoubleExtra("angebotLatitude", 0);
		angebotLongitude = getIntent().getDoubleExtra("angebotLongitude", 0);
		
		angebotJsonUrl = getIntent().getStringExtra("jsonurl");
		
		Log.i(LogName, "jsonUrl: " + angebotJsonUrl);
		
		// When no explicit JSON URL is passed, it is built from a string-resource template with
		// the offer id inserted by String.format.
		if (angebotJsonUrl == null) {
			String strJsonUrlMask = getString(R.string.api_angebot_json_url);
			angebotJsonUrl = String.format(strJsonUrlMask, angebotId);
		}
		
		// Aufruf der Methode fuer die Daten-Parsing
		new getDetailInfo().execute(angebotJsonUrl);

		angebotOrt = getIntent().getStringExtra("angebotOrt");
		angebotAddress = getIntent().getStringExtra("angebotAddress");
		angebotSharing = getIntent().getBooleanExtra(
				"angebotSharing", false);
		
		EditText searchField = (EditText)findViewById(R.id.searchField);
		searchField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent (AngebotDetailActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});

		Bundle bundle = getIntent().getExtras();
		// The page shown in the WebView; it is also the value stored, cut before its query, when
		// the offer becomes a favorite.
		angebotUri = bundle.getString("url");

		webView = (WebView) findViewById(R.id.webView);
		webView.setBackgroundColor(Color.TRANSPARENT);

		WebSettings webSettings = webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		// progress-bar with message
		progressBar = ProgressDialog.show(AngebotDetailActivity.this, null,
				getString(R.string.progress_dialog_loading));

		// allows spinner to work
		progressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL is handled here and true is returned, so the WebView never navigates
				// on its own. tel: opens the dialer, http and https open ExternWebActivity, and
				// any other scheme is dropped.
				if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(intent);
				} else if (url.startsWith("http:") || url.startsWith("https:")) {
					Intent intent = new Intent(AngebotDetailActivity.this,
							ExternWebActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (progressBar.isShowing()) {
					progressBar.dismiss();
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.e(LogName, "Error: " + description);
			}

		});

		Log.i(LogName, "Angebot-Url: " + angebotUri);
		webView.loadUrl(angebotUri);

		// Digicard
		digiCardData = new digiCardData(this);
		sID = id(this);
		cardData = localData(getBaseContext(), "get", "");

		// Set latest card-data
		try {
			// If the stored text does not parse or a key is missing, the JSONException is
			// swallowed and jsonCarddata stays null or incomplete. The digital card button then
			// opens the edit screen instead.
			jsonCarddata = new JSONObject(cardData);

			// Set latest cardnumber if available
			if ((jsonCarddata.getString("cardNumber") != null)
					&& (jsonCarddata.getString("cardFirstName") != null)
					&& (jsonCarddata.getString("cardLastName") != null)) {

				if ((cardNo != null) && (!cardNo.equals(jsonCarddata.getString("cardNumber")))
					   ) {
					jsonCarddata.put("cardNumber", cardNo);
					cardData = localData(getBaseContext(), "set", jsonCarddata.toString());
				}
			}

		} catch (JSONException e1) {

		}

		// Social-Media
		overlay = (LinearLayout) findViewById(R.id.overlay);
		overlaySharing = (LinearLayout) findViewById(R.id.overlaySharing);
		btnShare = (ImageButton) findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap flips between open and closed, keeping the button's selected state and
				// the overlay visibility in line with detailShareIsActive.
				if (detailShareIsActive ){
					
					btnShare.setSelected(false);
					detailShareIsActive = false;
					overlay.setVisibility(View.GONE);

				}else{

					btnShare.setSelected(true);
					detailShareIsActive = true;
					overlay.setVisibility(View.VISIBLE);

				}
			}
		});

		// Social-Media - Fecebook
		btnOverlayShareFacebook = (RelativeLayout) findViewById(R.id.overlayShareFacebook);
		if (angebotSharing) {

			btnOverlayShareFacebook.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");

					// Fill it with Data
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Example Card mobil");
					shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.melvotro.rwecard");

					// Check
					PackageManager pm = v.getContext().getPackageManager();
					// Lists the activities that accept a plain-text send and picks the first one
					// whose class name contains facebook. The intent is then aimed at that
					// component explicitly, so no chooser appears.
					List<ResolveInfo> activityList = pm.queryIntentActivities(shareIntent, 0);
					Boolean facebookAvailable = false;
					for (final ResolveInfo app : activityList) {

						if ((app.activityInfo.name).contains("facebook")) {

							final ActivityInfo activity = app.activityInfo;
							final ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

							shareIntent.addCategory(Intent.CATEGORY_LAUNCHER);
							shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
							shareIntent.setComponent(name);
							v.getContext().startActivity(shareIntent);

							// If Facebook
							facebookAvailable = true;
							break;

						}
					}

					// Ausblenden Overlay
					overlay.setVisibility(View.GONE);

					// If Facebook not available
					if (!facebookAvailable) {
						// Shown only when no matching activity was found in the loop above.
						Toast.makeText(mContext,
								getString(R.string.no_facebook),
								Toast.LENGTH_LONG).show();
					}

				}
			});
		} else {
			btnOverlayShareFacebook.setVisibility(View.GONE);
			
			// Scale Facebook Overlay hinside
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			// Converts 70 dp to pixels with rounding: at density 2.0, 140 plus 0.5 gives 140.5,
			// truncated to 140; at 1.5 it gives 105.5, truncated to 105.
			float fpixels = metrics.density * 70;
			int heightPixel = (int) (fpixels + 0.5f);
			overlaySharing.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightPixel));
			
		}
		
		btnOverlayShareEmail = (RelativeLayout) findViewById(R.id.overlayShareEmail);

		btnOverlayShareEmail.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("plain/text");
				intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.detail_advice_permail_subject));
				
				
				// prepare content
				String adviceString;
				// Uses the parsed details once the background task has set them, otherwise only
				// the intent title with three blank fields, so the format string always gets four
				// arguments.
				if (angebotDetailObject != null){
					adviceString = String.format(
							getString(R.string.detail_advice_permail_content),
							angebotDetailObject.angebotDetailTitel, 
							angebotDetailObject.angebotDetailPartner, 
							angebotDetailObject.angebotDetailVorteil, 
							angebotDetailObject.angebotDetailLongtext
					);
				}else{					
					adviceString = String.format(
							getString(R.string.detail_advice_permail_content),
							angebotTitle, 
							"", 
							"", 
							""
					);
					
				}
				
				
				intent.putExtra(Intent.EXTRA_TEXT, adviceString);
				AngebotDetailActivity.this.startActivity(Intent.createChooser(intent, "Send mail..."));

			}
		});

		// Open Digicard
		ImageButton btnShowDigitalCard = (ImageButton) findViewById(R.id.btnShowDigitalCard);
		btnShowDigitalCard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Check Digital.Card data
				try {
					// Opens the web card only if all three keys are present, passing the raw
					// stored JSON along. Without them, or on a parse error, the user goes to the
					// edit screen to enter card data.
					if ( (jsonCarddata != null) &&
						 (jsonCarddata.getString("cardNumber") != null) &&
						 (jsonCarddata.getString("cardFirstName") != null) &&
						 (jsonCarddata.getString("cardLastName") != null)) {

						// Open digicard with data
						Intent intentDigicard = new Intent(AngebotDetailActivity.this, DigiCardWebActivity.class);

						String url = "https://digicard.example/card.html";

						intentDigicard.putExtra("url", url);
						intentDigicard.putExtra("data", cardData);
						startActivity(intentDigicard);

					} else {

						Intent intentEdit = new Intent(
								AngebotDetailActivity.this,
								DigiCardEditActivity.class);

						startActivity(intentEdit);

					}

				} catch (JSONException e) {
					e.printStackTrace();

					Intent intentEdit = new Intent(AngebotDetailActivity.this,
							DigiCardEditActivity.class);

					startActivity(intentEdit);
				}

			}
		});

		// Navigate
		ImageButton btnNavigate = (ImageButton) findViewById(R.id.btnNavigate);
		btnNavigate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both parts are needed to build the query; with address "Street 1" and place
				// "Town" the URI becomes google.navigation:q=Street 1 Town.
				if (angebotAddress == null || angebotOrt == null) {
					Toast.makeText(
							mContext,
							"Navigation konnte nicht aktiviert werden",
							Toast.LENGTH_LONG).show();
				} else {
					String location = angebotAddress + " " + angebotOrt;
					Intent intent = new Intent(
							android.content.Intent.ACTION_VIEW, Uri
									.parse("google.navigation:q=" + location));
					startActivity(intent);
				}
			}
		});

		// Add remove to favorites
		btnFavorite = (ImageButton) findViewById(R.id.btnFavorite);
		
		// Opened only for this lookup and closed right after, so no database connection stays open
		// while the screen is shown.
		FavoritesDatabaseAdapter dbHelper = new FavoritesDatabaseAdapter(this);
		dbHelper.open();
		Cursor c = dbHelper.fetchFavoriteByOpenId(angebotId);
		if (c.getCount() > 0) {

			btnFavorite.setSelected(true);
			isFavorite = true;

		} else {

			btnFavorite.setSelected(false);
			isFavorite = false;

		}
		c.close();
		dbHelper.close();

		btnFavorite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each click opens its own adapter and closes it at the end of the handler, in
				// both branches.
				mDbHelper = new FavoritesDatabaseAdapter(mContext);
				mDbHelper.open();
				if (isFavorite) {
					mDbHelper.deleteFavoriteByOpenId(angebotId);

					Toast.makeText(mContext, "Favorit wurde entfernt", Toast.LENGTH_LONG).show();

					btnFavorite.setSelected(false);
					isFavorite = false;

				} else {
					// Create; the url is stored without the query, which the search grid appends again
					mDbHelper.createFavorite(angebotId, "", "", angebotOrt,
							Double.toString(angebotLatitude),
					        Double.toString(angebotLongitude), angebotTitle, "",
							"", angebotAddress, "", angebotUri.split("\\?")[0]);

					Toast.makeText(mContext, "Favorit wurde hinzugefügt", Toast.LENGTH_LONG).show();

					btnFavorite.setSelected(true);
					isFavorite = true;

				}
				mDbHelper.close();

			}
		});

	}

	/**
	 * Returns a per-installation id. On first use it writes a random UUID to the INSTALLATION file
	 * in app storage, and afterwards it reads that file. The result is cached in sID. Synchronized
	 * so two callers cannot both create the file; any I/O failure is rethrown unchecked.
	 */
	public static synchronized String id(Context context) {
		if (sID == null) {
			File installation = new File(context.getFilesDir(), INSTALLATION);
			try {
				if (!installation.exists())
					writeInstallationFile(installation);
				sID = readInstallationFile(installation);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return sID;
	}

	private static String readInstallationFile(File installation)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(installation, "r");
		// Sizes the buffer from the file length so the whole file is read in one readFully call;
		// bytes are decoded with the platform default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeInstallationFile(File installation)
			throws IOException {
		FileOutputStream out = new FileOutputStream(installation);
		String id = UUID.randomUUID().toString();
		out.write(id.getBytes());
		out.close();
	}

	/**
	 * A method of get returns the CARDDATA file contents, or an empty string if the file does not
	 * exist. A method of set overwrites the file with data and returns what was read back. Any
	 * other method returns an empty string; I/O errors surface as RuntimeException.
	 */
	public static synchronized String localData(Context context,
			String method, String data) {
		String jsonString = "";
		File localdatafile = new File(context.getFilesDir(), CARDDATA);

		try {
			if (method.equals("get") &&  localdatafile.exists()){
				jsonString = readLocaldataFile(localdatafile);
			}

			if (method.equals("set")){
				writeLocaldataFile(localdatafile, data);
				jsonString = readLocaldataFile(localdatafile); //set new data
			}

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return jsonString;
	}

	private static String readLocaldataFile(File filename)
			throws IOException {
		RandomAccessFile f = new RandomAccessFile(filename, "r");
		// Same whole-file read as readInstallationFile, decoded with the default charset.
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();
		return new String(bytes);
	}

	private static void writeLocaldataFile(File filename, String data)
			throws IOException {
		FileOutputStream out = new FileOutputStream(filename);
		// Replaces any earlier contents, since FileOutputStream is opened without append.
		out.write(data.getBytes());
		out.close();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Counts a network that is still connecting as online, and no active network as offline.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			// Back first steps back in WebView history, then closes an open share overlay, and
			// only then finishes. The key is consumed in every case; other keys go to the default
			// handling.
			case KeyEvent.KEYCODE_BACK:
				if (webView.canGoBack()) {
					webView.goBack();
				}else if (detailShareIsActive){

					btnShare.setSelected(false);
					detailShareIsActive = false;
					overlay.setVisibility(View.GONE);

				}else{

					finish();

				}
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void alertNetwork() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getString(R.string.dialog_title_connection));
		// Not cancelable, so the user must pick a button. Retry re-runs checkNetwork, which may
		// show this dialog again, and the negative button closes the screen.
		dialog.setMessage(getString(R.string.dialog_content_connection))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_button_positive),
					new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog,
								final int id) {
							dialog.cancel();
							checkNetwork();
						}
					})
				.setNegativeButton(getString(R.string.dialog_button_negative),
				    new DialogInterface.OnClickListener() {
					    public void onClick(final DialogInterface dialog,
						    final int id) {
							dialog.cancel();
							finish();
						}
					}).show();
	}

	/**
	 * Fetches the offer JSON through ApiDataParser off the main thread; onPostExecute then runs on
	 * the UI thread and fills angebotDetailObject.
	 */
	private class getDetailInfo extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {

			ApiDataParser parser = new ApiDataParser(params[0], getBaseContext());
			String jsonStr = parser.getData();
			Log.i(LogName, "" + jsonStr);

			return jsonStr;
		}

		/* Nach dem Parsen */
		protected void onPostExecute(String jsonStr) {


			JSONObject detailObject;


			try {

				// The object is assigned before its fields, so a missing key leaves it holding
				// only the fields set before the exception.
				detailObject = new JSONObject(jsonStr);
				angebotDetailObject = new AngebotDetailData();
				angebotDetailObject.angebotDetailTitel = StringUtils.unescapeHTML(StringUtils.stripLinebreaks(StringUtils.stripTags(detailObject.getString("title"))));
				angebotDetailObject.angebotDetailPartner = StringUtils.unescapeHTML(StringUtils.stripLinebreaks(StringUtils.stripTags(detailObject.getString("partner"))));
				angebotDetailObject.angebotDetailVorteil = StringUtils.unescapeHTML(StringUtils.stripLinebreaks(StringUtils.stripTags(detailObject.getString("vorteil"))));
				angebotDetailObject.angebotDetailLongtext = StringUtils.unescapeHTML(StringUtils.stripLinebreaks(StringUtils.stripTags(detailObject.getString("langbeschreibung"))));
				

			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

	}

	/**
	 * Holds the offer texts for the mail share, each passed through stripTags, then
	 * stripLinebreaks, then unescapeHTML.
	 */
	public class AngebotDetailData{
		public String angebotDetailTitel;
		public String angebotDetailPartner;
		public String angebotDetailVorteil;
		public String angebotDetailLongtext;
		
	}

}
