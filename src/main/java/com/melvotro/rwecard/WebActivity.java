/*
 * Shows a web page in a WebView once a network connection is found, and decides what happens to
 * every link tapped in it. onCreate calls checkNetwork, which either loads the page named by the
 * "url" extra through mainMethod or shows a dialog whose retry button runs checkNetwork again.
 * Phone links open the dialer, links matching the AngebotId pattern start one background lookup
 * per id whose first JSON result opens AngebotDetailActivity, and other web links open
 * ExternWebActivity. The back key walks the WebView history before closing the activity.
 */
package com.melvotro.rwecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvotro.rwecard.parser.ApiDataParser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends Activity
{
	private String LogName 				= "WebActivity";

	private WebView webView;
	
	/**
	 * Created in mainMethod and dismissed when a page finishes loading; it stays null while the
	 * offline dialog is showing.
	 */
	private ProgressDialog progressBar	= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_webview_menu);

		checkNetwork();
	}
	
	
	
	
	/**
	 * Runs at creation and again from the dialog's retry button, so mainMethod only runs once a
	 * connection is reported.
	 */
	public void checkNetwork()
	{
		boolean isOnline = isOnline();
		
		if (false == isOnline)
		{
			Log.i(LogName, "nicht online");
			
			alertNetwork();
		}
		else
		{
			Log.i(LogName, "online");
			mainMethod();
		}
	}

	
	
	
	public void mainMethod() 
	{
		// The starting intent must carry extras holding a "url" string; with no extras getExtras
		// returns null and this line throws.
		final String strUri = this.getIntent().getExtras().getString("url");
		
		Log.i(LogName, "URL: " + strUri);

	    this.webView = (WebView) findViewById(R.id.webView);
		this.webView.setBackgroundColor(Color.TRANSPARENT);
		
		final WebSettings webSettings = this.webView.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
				
		// Show progress dialog while the page is loading
		this.progressBar = ProgressDialog.show(this, null, getString(R.string.progress_dialog_loading));
		// Clearing FLAG_DIM_BEHIND leaves the loading page visible behind the dialog instead of
		// darkened.
		this.progressBar.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		

		
		this.webView.setWebViewClient(new WebViewClient()
		{
		    @Override 
		    public boolean shouldOverrideUrlLoading(WebView view, String url)
		    {
		    	
		    	// Every URL reaches the return true at the end, so the WebView never follows a
		    	// link by itself; each branch decides what happens, and URLs with any other scheme
		    	// do nothing.
		    	if(url.startsWith("tel:"))
		    	{
		    		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
		    		startActivity(intent);
		        }
		    	else if( url.startsWith("http:") || url.startsWith("https:"))
		    	{
		    		// Offer links are opened natively, all other links in the external browser view
		    		boolean isAngebotLink = url.matches("(http:\\/\\/www.cardportal.example)(.*)(AngebotId=\\d*)(.*)");
					if(isAngebotLink)
					{
						// find visits every AngebotId= occurrence, so a URL with two of them
						// starts two tasks. Group 2 can be an empty string when no digits follow,
						// and it is still passed on as the id.
						Pattern pattern = Pattern.compile("(AngebotId=)(\\d*)");
						Matcher matcher = pattern.matcher(url);
						while (matcher.find())
						{
							if(matcher.group(2) != null)
							{
								Log.i(LogName, "" + matcher.group(2));
								getAngebotDataTask angebotDataTask	= new getAngebotDataTask();
								angebotDataTask.execute(matcher.group(2));					
							}
						}					
					}
					else
					{
						// Any other http or https link, including one on the same host without an
						// AngebotId, opens in ExternWebActivity with the link as its "url" extra.
						Intent i = new Intent(WebActivity.this, ExternWebActivity.class);
				    	i.putExtra("url", url);
				    	startActivity(i);					    		
					}
		    	}
		        return true;
		    }
		    
		    @Override
			public void onPageFinished(WebView view, String url)
		    {
				// onPageFinished can fire for several loads; the check limits the dismissal to
				// while the first dialog is still up.
				if(WebActivity.this.progressBar.isShowing())
				{
					WebActivity.this.progressBar.dismiss();
				}
			}
		    
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			{
				// Load errors are only logged; the progress dialog is still left to
				// onPageFinished.
				Log.e(LogName, "Error: " + description);
			}
		});

	    webView.loadUrl(strUri);
	}
	
	
	
	
	
	/**
	 * No active network gives null and counts as offline; a connection that is still being set up
	 * counts as online.
	 */
	public boolean isOnline() 
	{
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	
	
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // Only the press is handled, not the release. Back returns true so the system does not
	    // also close the activity, and other keys fall through to the default handling.
	    if (event.getAction() == KeyEvent.ACTION_DOWN)
	    {
	        switch (keyCode) 
	        {
	            case KeyEvent.KEYCODE_BACK:
	            	
	                if (this.webView.canGoBack())
	                {
	                	this.webView.goBack();
	                }
	                else 
	                {
	                    finish();
	                }
	                
	                return true;
	                
	            default:
	            	
	            	break;
	        }
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	
	
	
	
	/*
	 * Dialog - keine Netzwerkverbindung:
	 * erneut pruefen oder Activity beenden
	 */
	public void alertNetwork()
	{
		// The dialog cannot be dismissed by back or by an outside tap. Retry re-runs checkNetwork,
		// which may show this dialog again, and the other button finishes the activity.
		new AlertDialog.Builder(WebActivity.this)
		.setTitle(getString(R.string.dialog_title_connection))
		.setMessage(getString(R.string.dialog_content_connection))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();

				checkNetwork();
			}
		})
		
		.setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		})


		.show();
	}
	
	
	
	

	
	/**
	 * Looks up the single id given to execute. The request runs off the main thread, while the
	 * dialog and the navigation run on it.
	 */
	private class getAngebotDataTask extends AsyncTask<String, Void, String> 
	{
		// Each lookup keeps its own dialog, so a link with two ids closes both.
		private ProgressDialog progressDialog	= null;

		protected String doInBackground(String... params) 
		{
			final	String strResultsUrlRaw		= getString(R.string.api_results_url);
					// The results URL resource is a format string filled with 150, and the same
					// number is sent again as the limit. For id 42 the query ends in
					// ?limit=150&searchmore[angebot_old_id]=42&fields[]=strasse&fields[]=fb_like.
					String strResultsUrl	 	= String.format(strResultsUrlRaw, 150);
			
					strResultsUrl = strResultsUrl + "?limit=" + 150;
					strResultsUrl = strResultsUrl + "&searchmore[angebot_old_id]=" + params[0];
					strResultsUrl = strResultsUrl + "&fields[]=strasse&fields[]=fb_like";
					
					Log.i(LogName, "" + strResultsUrl);
			
			ApiDataParser parser 		= new ApiDataParser(strResultsUrl, getBaseContext());
						 
			// Whatever getData returns is handed unchanged to onPostExecute as result.
			String 	strResultString			= parser.getData();
			Log.i(LogName, "" + strResultString);
			
			return strResultString;
		}
		

		
		@Override
		protected void onPreExecute()
		{
			// Show progress dialog while the page is loading
			progressDialog = ProgressDialog.show(WebActivity.this, null, getString(R.string.progress_dialog_loading));
			progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		
		
		
		
		@Override
		protected void onPostExecute(String result) 
		{
			if (progressDialog!=null)
			{
				// The dialog is dismissed before parsing, so it also closes when parsing fails.
				progressDialog.dismiss();
				progressDialog=null;
			}			
			
			try
			{
				// Only the first array entry is used. An empty array or a missing key throws
				// JSONException, which is printed and leaves the user on the page.
				JSONArray dataArray = new JSONArray(result);
				
				JSONObject resultEntry = dataArray.getJSONObject(0);

				Intent i = new Intent(WebActivity.this, AngebotDetailActivity.class);
				// The v and app query parameters come from string resources and are appended after
				// a "?".
				i.putExtra("url", resultEntry.getString("url") + "?v=" + getString(R.string.int_vID) + "&app=" + getString(R.string.internal_app_name));
				i.putExtra("angebotId", resultEntry.getString("id"));
				i.putExtra("angebotTitle", resultEntry.getString("title"));
				i.putExtra("angebotLatitude", resultEntry.getDouble("latitude"));
				i.putExtra("angebotLongitude", resultEntry.getDouble("longitude"));
				i.putExtra("angebotOrt", resultEntry.getString("ort"));
				i.putExtra("angebotAddress", resultEntry.getString("strasse"));
				// Sharing is true only when fb_like is "1", compared without regard to case.
				i.putExtra("angebotSharing", resultEntry.getString("fb_like").equalsIgnoreCase("1"));
				i.putExtra("jsonurl", resultEntry.getString("jsonurl"));
				
				startActivity(i);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			
			
			
		}
	}
	
	

}
