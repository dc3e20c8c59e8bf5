/*
 * Shows a grid of favorites, headed by a tile for the device's own position, until the user types.
 * From then on it swaps the grid for a list of suggestions, fetched from a web API on each text
 * change. Tapping an offer in either view opens AngebotDetailActivity with the offer's URL and
 * details. Tapping a place fetches results around its coordinates in the background and hands the
 * raw reply to SearchResultActivity. The favorite and suggestion lists are fields shared by click
 * handlers, adapters and AsyncTasks, which change them on the UI thread in onPostExecute.
 */
package com.melvotro.rwecard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.melvotro.rwecard.adapters.FavoriteItemAdapter;
import com.melvotro.rwecard.adapters.FavoritesDatabaseAdapter;
import com.melvotro.rwecard.adapters.SuggestionItemAdapter;
import com.melvotro.rwecard.helper.FavoritesDatabaseHelper;
import com.melvotro.rwecard.helper.StringUtils;
import com.melvotro.rwecard.models.FavoriteItem;
import com.melvotro.rwecard.models.SuggestionItem;
import com.melvotro.rwecard.parser.ApiDataParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Empfängt Suchparameter, leitet diese weiter, nimmt JSON als Antwort entgegen
 * 
 */
public class SearchActivity extends Activity implements LocationListener {


	private String LogName = "SearchActivity";
	
	private EditText searchField;
	private ListView suggestionList;
	private GridView favoriteGrid;
	private SuggestionItemAdapter suggestionAdapter;
	private FavoriteItemAdapter favoriteAdapter;
	/**
	 * Backs suggestionAdapter; each suggestion reply clears and refills this same list in place,
	 * so the adapter never needs a new list.
	 */
	private List<SuggestionItem> suggestionData;
	/**
	 * Backs favoriteAdapter; index 0 always holds the own-position tile, which getAddressTask may
	 * overwrite later.
	 */
	private ArrayList<FavoriteItem> favoriteData;
	private ProgressDialog progressBar;
	/**
	 * Last known fix from getLocation, or null when no enabled provider had one.
	 */
	private Location location;
	
	// database
	private FavoritesDatabaseHelper dbHelper;
	private FavoritesDatabaseAdapter dbAdapter;
	private Cursor cursor;
	/**
	 * Loading dialog of getSearchDataTask; it is set to null after dismissal so a later
	 * onPostExecute does not dismiss it again.
	 */
	private ProgressDialog progressDialog;
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// All view setup happens in mainMethod, which checkNetwork also calls once a connection is
		// present.
		mainMethod();
	}

	
	// check network connection
	public void checkNetwork(){
		// When offline, the dialog's retry button calls this method again, so the check repeats
		// until the device is online or the user quits.
		boolean isOnline = isOnline();
		
		if(isOnline == false){
			Log.i(this.LogName,"nicht online");
			alertNetwork();
		}else{
			Log.i(this.LogName,"online");
			mainMethod();
		}
	}

	
	
	/**
	 * The text watcher below uses favoriteGrid and suggestionList, which are assigned further
	 * down; this works because the watcher only fires on a text change, after this method has
	 * returned.
	 */
	public void mainMethod(){
		
		// suchfeld
		this.searchField = (EditText) findViewById(R.id.searchField);
		
		// set focus to suchfeld automatically
		this.searchField.postDelayed(new Runnable() {	        	
    	    // Runs 50 ms after posting, once the field is attached, to take focus and open the
    	    // soft keyboard.
    	    public void run() {
    	    	searchField.requestFocusFromTouch();
    	    	InputMethodManager lManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	    	lManager.showSoftInput(searchField, 0);
    	    }
    	}, 50);
		
		
		// suchfeld: cahnged text
		this.searchField.addTextChangedListener(new TextWatcher(){
		
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {} 
			
			// Only an empty field switches back to the favorites grid; any other change fetches
			// suggestions for the text that remains.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				Log.i(LogName, "s: "+s+"; count: "+count);
				if(s.length() == 0){
					if(favoriteGrid.getVisibility() == View.GONE){
						favoriteGrid.setVisibility(View.VISIBLE);		
						suggestionList.setVisibility(View.GONE);
					}
				}else{
					// The visibility checks make each swap happen only on the first change in that
					// direction, not on every keystroke.
					if(favoriteGrid.getVisibility() == View.VISIBLE){
						favoriteGrid.setVisibility(View.GONE);	
						suggestionList.setVisibility(View.VISIBLE);
					}

					// The resource string serves as a format pattern that takes the encoded text
					// as its one argument; URLEncoder turns "a b" into "a+b".
					String strSuggestionUrlRaw = getResources().getString(R.string.api_suggestions_url);
					
					String sEncoded = "";
					try {
						sEncoded = URLEncoder.encode(s.toString(),"UTF-8");
					} catch (UnsupportedEncodingException e) {						
					}
					String strSuggestionUrl = String.format(strSuggestionUrlRaw, sEncoded);

					// suggestions holen
					getSuggestionsTask suggestionTask = new getSuggestionsTask();
					// A new task starts on each keystroke, and each reply replaces suggestionData
					// wholesale, so the list shows whichever reply arrives last.
					suggestionTask.execute(strSuggestionUrl);
					Log.i(LogName,""+strSuggestionUrl);
				}
			}
						
		});
		
		
		this.favoriteGrid = (GridView) findViewById(R.id.favoriteGrid);
		this.favoriteData = renderFavoriteGrid();
		this.favoriteAdapter = new FavoriteItemAdapter(this, favoriteData);
		this.favoriteGrid.setAdapter(favoriteAdapter);
		this.favoriteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// The position indexes favoriteData directly, because favoriteAdapter is built on that
			// same list.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(LogName,""+favoriteData.get(position).getType());
				
				// callback ermitteln
				switch(favoriteData.get(position).getTypeId()){
					// Type id 3 opens the offer detail; the stored URL gets "?v=" plus the version
					// resource and "&app=" plus the app name appended. Ids other than 3 and 1 are
					// ignored.
					case 3:
						Intent intent = new Intent(SearchActivity.this, AngebotDetailActivity.class);
						intent.putExtra("url", favoriteData.get(position).getUrl()+"?v="+getString(R.string.int_vID)+"&app="+getString(R.string.internal_app_name) );									
						intent.putExtra("angebotId", String.valueOf(favoriteData.get(position).getFavId()));
						intent.putExtra("angebotOrt", favoriteData.get(position).getOrt());
						intent.putExtra("angebotAddress", favoriteData.get(position).getAddress());
						startActivity(intent);
						
						break;
					// Type id 1 loads results around the item's stored latitude and longitude.
					case 1:
						getSearchDataTask searchDataTask = new getSearchDataTask();
						searchDataTask.execute(favoriteData.get(position).getLatitude(), favoriteData.get(position).getLongitude());
						break;
				}
				
				
				
			}
		});
		
		this.suggestionList = (ListView) findViewById(R.id.suggestionList);
		// Starts empty; getSuggestionsTask fills it once the user types.
		this.suggestionData = new ArrayList<SuggestionItem>();
		this.suggestionAdapter = new SuggestionItemAdapter(this, suggestionData);
		this.suggestionList.setAdapter(suggestionAdapter);
		this.suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.i(LogName,""+suggestionData.get(position).getType());
												
				// callback ermitteln
				switch(suggestionData.get(position).getTypeId()){
					// Type id 1 passes every offer detail; id, URL, JSON URL, address and sharing
					// flag are only filled for entries that isAngebot accepted.
					case 1:
						Intent intent = new Intent(SearchActivity.this, AngebotDetailActivity.class);
						intent.putExtra("url", suggestionData.get(position).getUrl()+"?v="+getString(R.string.int_vID)+"&app="+getString(R.string.internal_app_name));									
						intent.putExtra("angebotId", String.valueOf(suggestionData.get(position).getAngebotId()));						
						intent.putExtra("angebotTitle", suggestionData.get(position).getTitle());
						intent.putExtra("angebotLatitude", suggestionData.get(position).getLatitude());
						intent.putExtra("angebotLongitude", suggestionData.get(position).getLongitude());
						intent.putExtra("jsonurl", suggestionData.get(position).getJsonUrl());
																	
						intent.putExtra("angebotOrt", suggestionData.get(position).getCity());
						intent.putExtra("angebotAddress", suggestionData.get(position).getAddress());
						intent.putExtra("angebotSharing", suggestionData.get(position).getSharing());					
						
						startActivity(intent);
						
						break;
						
					// Type id 2 fetches results around the suggestion's coordinates, like favorite
					// type 1.
					case 2:
						getSearchDataTask searchDataTask = new getSearchDataTask();
						searchDataTask.execute(suggestionData.get(position).getLatitude(), suggestionData.get(position).getLongitude());
						break;
				}			
			}
		});
	}
	
	/**
	 * Index 0 is the own-position tile, followed by one hint tile when the database has no rows or
	 * by one tile per row. The method assigns favoriteData itself and also returns that same list.
	 */
	private ArrayList<FavoriteItem> renderFavoriteGrid(){ 
		// fill grid with favorites and position term
		this.favoriteData = new ArrayList<FavoriteItem>();
		
		// first: add own position-data
		this.location = getLocation();
		
		// item for own position
		FavoriteItem itemSearch = new FavoriteItem();
		// With a fix, the tile gets coordinates and placeholder text from resources; without one
		// it only gets a fixed label and no coordinates.
		if(location != null){
			double posLat = location.getLatitude();
			double posLng = location.getLongitude();
			
			itemSearch.setType("position");
			itemSearch.setText(getResources().getString(R.string.own_position_in_queue));
			itemSearch.setLatitude(posLat);
			itemSearch.setLongitude(posLng);
			
			// resolve the address in the background and replace the placeholder text
			getAddressTask addressTask = new getAddressTask();
			addressTask.execute(posLat, posLng);
			
		}else{
			itemSearch.setType("position");
			itemSearch.setText("eigene Position");
		}
		
		this.favoriteData.add(itemSearch);
		
		
		
		// second: add grid-data from favorite-database
		this.dbHelper = new FavoritesDatabaseHelper(this);
		
		// database is empty
		if(this.dbHelper.getCount() == 0){
			FavoriteItem itemFavHint = new FavoriteItem();
			itemFavHint.setType("favHint");
			itemFavHint.setText(getString(R.string.favorite_hint));
			this.favoriteData.add(itemFavHint);
		}else{
			this.dbAdapter = new FavoritesDatabaseAdapter(this);
			this.dbAdapter.open();
		
			this.cursor = dbAdapter.fetchAllFavorites();
			// From here on the activity manages the cursor's lifecycle.
			startManagingCursor(this.cursor);						
			
			int numRows = this.cursor.getCount();
			cursor.moveToFirst();
		
			for(int i = 0; i < numRows; i++) {
				cursor.moveToPosition(i);
				
				FavoriteItem favoriteItem = new FavoriteItem();
				// Rows are read by absolute index i; columns 1, 3, 5, 6 and 4 feed the id, text,
				// URL, address and place.
				favoriteItem.setFavId(cursor.getString(1));
				favoriteItem.setText(cursor.getString(3));
				favoriteItem.setUrl(cursor.getString(5));
				favoriteItem.setAddress(cursor.getString(6));
				favoriteItem.setOrt(cursor.getString(4));
			
				favoriteItem.setType("favorit");
				favoriteData.add(favoriteItem);
				
				cursor.moveToNext();
			}
		}
	
		return this.favoriteData;
	}
	
	
	/**
	 * Fills the results format pattern with 100, then appends the coordinates, fixed category and
	 * field filters and a limit of 300. For example, 51.5 and 7.4 give
	 * "...?lat=51.5&lon=7.4&cattype=cp&withmin=1&limit=300&cat[]=...".
	 */
	public String getUrlForList(Double latitude, Double longitude, String additionalSearchWord){
						
		String strResultsUrlRaw = getString(R.string.api_results_url);
		String strResultsUrl = String.format(strResultsUrlRaw, 100);
		strResultsUrl += "?lat="+latitude;
		strResultsUrl += "&lon="+longitude;
		strResultsUrl += "&cattype=cp&withmin=1&limit=300";
		strResultsUrl += "&cat[]=sport_wellness&cat[]=events&cat[]=freizeiteinrichtungen&cat[]=buehnen_kinos&cat[]=museen&cat[]=gastro&cat[]=reisen_touristik&cat[]=auto_transport&cat[]=bildung_unterricht&cat[]=dienstleistungen&cat[]=sonstiges";
		strResultsUrl += "&fields[]=strasse&fields[]=fb_like";
		
		Log.i(this.LogName,strResultsUrl);
		
		return strResultsUrl;
	}
	

	/**
	 * Fetches one suggestion URL off the UI thread, then rebuilds suggestionData from the JSON
	 * array reply back on the UI thread.
	 */
	private class getSuggestionsTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... url) {
			// Only url[0] is used; the string from getData goes unchanged to onPostExecute.
			ApiDataParser parser = new ApiDataParser(url[0], getBaseContext());
			String data = parser.getData();
			Log.i(LogName,""+data);
			
			return data;
		}				
		
		protected void onPostExecute(String data) {
					
			try {
				// A reply that is not a JSON array throws here, before clear, so the previous
				// suggestions stay shown.
				JSONArray suggestionArray = new JSONArray(data);
				
				suggestionData.clear();
				
				for(int i = 0; i < suggestionArray.length(); i++){
					JSONObject suggestionEntry = suggestionArray.getJSONObject(i);   
					SuggestionItem suggestionItem = new SuggestionItem();
					
					suggestionItem.setTitle(StringUtils.unescapeHTML(suggestionEntry.getString("title")));
					suggestionItem.setType(suggestionEntry.getString("type"));
					suggestionItem.setCity(suggestionEntry.getString("ort"));
					suggestionItem.setLatitude(suggestionEntry.getDouble("latitude"));
					suggestionItem.setLongitude(suggestionEntry.getDouble("longitude"));
					suggestionItem.setCount(suggestionEntry.getInt("count"));
					
					// Offer-specific keys are only read for items that isAngebot accepts, so place
					// entries may leave them out.
					if(suggestionItem.isAngebot()){
						suggestionItem.setAngebotId(suggestionEntry.getInt("id"));
						suggestionItem.setUrl(suggestionEntry.getString("url"));
						suggestionItem.setJsonUrl(suggestionEntry.getString("jsonurl"));
						suggestionItem.setAddress(suggestionEntry.getString("address"));
						suggestionItem.setZipcode(suggestionEntry.getString("zipcode"));
						// shareOnFacebook arrives as an int, and only 1 counts as true.
						suggestionItem.setSharing(suggestionEntry.getInt("shareOnFacebook")==1);
					}					
					suggestionData.add(suggestionItem);
				}
				suggestionAdapter.notifyDataSetChanged();
				suggestionList.setAdapter(suggestionAdapter);				
			} catch (JSONException e) {e.printStackTrace();}
		}	
	}
	
	
	/**
	 * Takes latitude, then longitude. It shows a loading dialog during the fetch, then opens
	 * SearchResultActivity with the unparsed reply as the "data" extra.
	 */
	private class getSearchDataTask extends AsyncTask<Double, Void, String> {

		@Override
		protected String doInBackground(Double... params) {
			String url = getUrlForList(params[0], params[1], "");
			Log.i(LogName,url);
			ApiDataParser parser = new ApiDataParser(url, getBaseContext());
			String data = parser.getData();
			Log.i(LogName,""+data);
			return data;          
		}				
		
		@Override
		protected void onPreExecute(){
		    progressDialog = ProgressDialog.show(SearchActivity.this, null, getString(R.string.progress_dialog_loading));			    
		    // Clearing FLAG_DIM_BEHIND keeps the screen behind the dialog undimmed.
		    progressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}

		protected void onPostExecute(String result) {
			
			// Outer close
			if (progressDialog != null) { 
		    	progressDialog.dismiss();
		    	progressDialog = null;
		    }
		
			Intent intent = new Intent(SearchActivity.this, SearchResultActivity.class);
			intent.putExtra("data", result);
			startActivity(intent);
			
		}	
	}
	

	
	
	/**
	 * Returns the last known fix of the first enabled provider that has one, or null. Updates are
	 * requested on each provider tried and removed once a fix is found, or else in onDestroy.
	 */
	private Location getLocation(){

		Location location = null;
		LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);

		List<String> providers = lm.getProviders(true);
		for (String p : providers) {
		    // Registered with a 0 ms interval and a 1 m distance; onLocationChanged is empty, so
		    // fixes delivered here are ignored.
		    lm.requestLocationUpdates(p, 0, 1.0f, this);
		    location = lm.getLastKnownLocation(p);
		    if (location != null) {
		        lm.removeUpdates(this);
		        return location;
		    }
		}
		return null;
	}
	
	
	/**
	 * Reverse-geocodes with the German locale, asking for at most "results" matches. Returns null
	 * on IOException, otherwise the geocoder's list, which may be empty. It is called only from
	 * getAddressTask's background thread, because getFromLocation can block on a network lookup.
	 */
	private List<Address> geoAddress(double lat, double lng, int results){

		List<Address> myLocation = null;
		Geocoder geocoder = new Geocoder(getBaseContext(), Locale.GERMANY);
		Log.i("MainActivity","geoAddress(): lat="+lat);

		try {
			myLocation = geocoder.getFromLocation(lat, lng, results);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		
		return myLocation;
		
	}
		

		
	/**
	 * Turns the fix coordinates into a position tile with a readable address; a null result leaves
	 * the placeholder tile in place.
	 */
	private class getAddressTask extends AsyncTask<Double, Void, FavoriteItem> {

		@Override
		protected FavoriteItem doInBackground(Double... params) {
			
			List<Address> geoaddress = geoAddress(params[0], params[1], 1);
			FavoriteItem item = null;
			if(geoaddress != null && geoaddress.size() > 0){				
				Log.i(LogName,""+geoaddress);
				Address address = geoaddress.get(0);
							
				// Joins the first two address lines with a comma, or takes the only one.
				String adSearch = address.getAddressLine(0)+(address.getMaxAddressLineIndex() > 0 ? ", "+address.getAddressLine(1) : "");
				
				item = new FavoriteItem();
				item.setType("position");
				item.setText(adSearch);
				item.setLatitude(params[0]);
				item.setLongitude(params[1]);
			}
			
			return item;
		}
		
		
		protected void onPostExecute(FavoriteItem result) {
			Log.i(LogName,"result: "+result);
			if(result != null){
				// Replaces index 0, the own-position tile that renderFavoriteGrid added first.
				favoriteData.set(0, result);
				favoriteAdapter.notifyDataSetChanged();
				favoriteGrid.setAdapter(favoriteAdapter);				
			}
		}
		
	}
	
	
	/**
	 * Stops the updates that getLocation left running and closes the favorites opened for the grid.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((LocationManager) getSystemService(LOCATION_SERVICE)).removeUpdates(this);
		if(this.dbAdapter != null){
			this.dbAdapter.close();
		}
	}


	/**
	 * The activity is its own LocationListener so that getLocation can register it; all four
	 * callbacks are empty.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	
	public void onProviderDisabled(String provider) {
	}
	
	public void onProviderEnabled(String provider) {
	}
	
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	
	/**
	 * Returns true when an active network exists and is connected or still connecting; with no
	 * active network (null) it returns false.
	 */
	public boolean isOnline() {
	    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
	        return true;
	    }
	    return false;
	}
	
	
	/**
	 * The dialog cannot be cancelled, so back does not dismiss it: the positive button runs
	 * checkNetwork again and the negative one closes the activity.
	 */
	public void alertNetwork(){
		// alert popup
		new AlertDialog.Builder(this)
		.setTitle( getString(R.string.dialog_title_connection))
		.setMessage( getString(R.string.dialog_content_connection))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.dialog_button_positive), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				checkNetwork();
			}
		})
		.setNegativeButton(getString(R.string.dialog_button_negative), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();
			}
		}).show();
	}
	
	

}
