package com.melvotro.rwecard;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * 
 * WebView filled with (Digi-)cards from external Website</br> 
 * 
 */
@SuppressLint("JavascriptInterface")
public class DigiCardWebActivity extends Activity {

	private WebView mWebView;

	private TextView titleText;
	private JSONObject jsonCarddata;
	private String cardChildren;
	private String cardFirstName;
	private String cardLastName;
	private String cardNumber;
	private boolean forceBack;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Call to WebActivity
		setContentView(R.layout.activity_webview_digicard);

		Bundle extras = getIntent().getExtras();

		String strUri = extras.getString("url");
		extras.getString("title");
		String data = extras.getString("data");
		// Assumes the URL has no query yet. ".../card.html" becomes ".../card.html?v=2".
		strUri = strUri + "?v=2";
		// Without "forceBack", the back key behaves normally.
		forceBack = extras.getBoolean("forceBack", false);

		// Read Card-Data
		try {

			// Missing extras or keys end in the catch and leave the later fields null. escapeJs
			// then turns a null field into the text "null".
			jsonCarddata = new JSONObject(data);

			cardNumber = jsonCarddata.getString("cardNumber");
			cardFirstName = jsonCarddata.getString("cardFirstName");
			cardLastName = jsonCarddata.getString("cardLastName");
			cardChildren = jsonCarddata.getString("cardChildren");

		} catch (Exception e) {
			e.printStackTrace();
		}

		// WebView
		mWebView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = mWebView.getSettings();

		// Set globale Allgemeine Webview-Settings
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);

		// Globale
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.addJavascriptInterface(new Object() {

			public void someFunction(String myparam) {
				// fill any javascript endpoint methods that you may have here
			}

			public void showError(String errorMsg) {
			}
		}, "interfaces");

		// Übergebe URL an WevView - DigiCard
		mWebView.loadUrl(strUri);

		// Loading is asynchronous, so this client, installed right after loadUrl, still gets
		// onPageFinished for the first page.
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Inject JavaScript - get account informations
				String jsFunc = "javascript:personalize('" + escapeJs(cardNumber) + "','"
						+ escapeJs(cardFirstName) + " " + escapeJs(cardLastName) + "','"
						+ escapeJs(cardChildren) + "');";
				// Runs after every finished page in this WebView, calling personalize with number,
				// full name and children.
				mWebView.loadUrl(jsFunc);
			}
		});

	}

	// Escapes a value for use inside a single-quoted JavaScript string
	private static String escapeJs(String value) {
		// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
		// again. O'Brien becomes O\'Brien.
		return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
	}

	// Finish the activity with "Back"
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// Only the first back event is handled here, and repeats from a held key go to the default
		// handling. With forceBack, the existing MainActivity (singleTask) comes back and the
		// screens above it close.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {

			if (forceBack) {

				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				result = true;

			} else {
				result = super.onKeyDown(keyCode, event);
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// show alertbox
	protected void alertbox(String title, String mymessage) {
		new AlertDialog.Builder(this)
				.setMessage(mymessage)
				.setTitle(title)
				.setCancelable(true)
				.setNeutralButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						}).show();
	}

	public class JavaScriptInterface {
		Context mContext;

		JavaScriptInterface(Context c) {
			mContext = c;
		}
	}
}
