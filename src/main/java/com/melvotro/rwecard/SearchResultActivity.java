/*
 * Shows a list of offers passed in as a JSON array string under the intent extra "data", grouped
 * under one header per segment, plus the same offers as markers on a Google map and a panel of
 * category toggles. mainMethod parses the JSON into angebotData, sorts it by segment id, fills an
 * AngebotAdapter and draws the markers from it. filterData later builds a fresh adapter from the
 * same angebotData, using the persisted per-category inactive flags and the radius slider, then
 * redraws the markers from that adapter. Three image buttons switch which of the list, map and
 * category panel is visible. Tapping an offer in the list or a marker's info window opens another
 * activity with the offer's URL and data.
 */
package com.melvotro.rwecard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melvotro.rwecard.helper.StringUtils;
import com.melvotro.rwecard.models.AngebotItem;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so getLocation can pass this activity to requestLocationUpdates; the
 * listener callbacks at the end of the class are empty.
 */
public class SearchResultActivity extends FragmentActivity implements LocationListener {
	/**
	 * Tag used by the Log.i calls in checkNetwork and generateGoogleMapsMarker.
	 */
	private static String LogName = "SearchActivity";
	/**
	 * Application context, assigned in onCreate before mainMethod runs; header titles, list
	 * distance text and segment colors are all read through it, so it must be set before parsing
	 * or list drawing.
	 */
	private Context mContext;

	/** Angebote */
	private HashMap<Integer, AngebotItem> headerData;

	/**
	 * Every parsed offer, kept for the life of the activity; filterData always rebuilds the
	 * visible list from this full list, so hidden items come back when a filter is relaxed.
	 */
	private List<AngebotItem> angebotData;
	/**
	 * Replaced by a new instance on each filterData call; list clicks and markers always read
	 * whichever adapter is current.
	 */
	private AngebotAdapter angebotAdapter;

	private ListView angebotList;
	private GoogleMap angeboteMap;
	private TextView radiusValue;
	/**
	 * Maps a Google Maps marker id to the offer it shows, so an info-window click can find its
	 * AngebotItem; rebuilt on each marker pass.
	 */
	private HashMap<String, AngebotItem> markerInfo;
	private LinearLayout layoutMap;
	private ScrollView layoutCategories;
	private ImageButton listButton;
	private ImageButton mapButton;
	private ImageButton categoriesButton;
	private View mapView;
	/**
	 * Bounds camera update from the last marker pass, kept so the map button can apply it once the
	 * hidden map becomes visible.
	 */
	private CameraUpdate angeboteMapCamera;

	/** Categories button */
	private ImageView checkCategoryFreizeit;
	private ImageView checkCategorySportWellness;
	private ImageView checkCategoryBuehnenKinos;
	private ImageView checkCategoryMuseen;
	private ImageView checkCategoryAusgehen;
	private ImageView checkCategoryEvents;
	private ImageView checkCategoryReisenTouristik;
	private ImageView checkCategoryAutoTransport;
	private ImageView checkCategoryBildungUnterricht;
	private ImageView checkCategorySonstiges;

	private RelativeLayout btnCategoryAll;
	private RelativeLayout btnCategoryFreizeit;
	private RelativeLayout btnCategorySportWellness;
	private RelativeLayout btnCategoryBuehnenKinos;
	private RelativeLayout btnCategoryMuseen;
	private RelativeLayout btnCategoryAusgehen;
	private RelativeLayout btnCategoryEvents;
	private RelativeLayout btnCategoryReisenTouristik;
	private RelativeLayout btnCategoryAutoTransport;
	private RelativeLayout btnCategoryBildungUnterricht;
	private RelativeLayout btnCategorySonstiges;

	/**
	 * Exactly one of these three view flags is true at a time; each panel button sets its own flag
	 * and clears the other two.
	 */
	private Boolean listIsActive = true;
	private Boolean mapIsActive = false;
	/**
	 * True until the stored bounds camera has been applied once by the map button.
	 */
	private Boolean mapMustBound = true;
	private Boolean categoriesIsActive = false;

	/**
	 * Current radius in km from the slider, read by filterData; starts at 10 to match the slider's
	 * initial progress.
	 */
	private Integer radiusProgress = 10;

	/**
	 * Name of the SharedPreferences file that holds one boolean per category, stored under keys
	 * named like the fields below.
	 */
	public static final String CATEGORIES_INACTIVE = "CategoriesPrefFile";
	/**
	 * True means the category is hidden from the list and the map; these flags are loaded in
	 * mainMethod and flipped by the category buttons.
	 */
	private boolean freizeitInactive;
	private boolean sportWellnessInactive;
	private boolean buehnenKinosInactive;
	private boolean museenInactive;
	private boolean ausgehenInactive;
	private boolean eventsInactive;
	private boolean reisenTouristikInactive;
	private boolean autoTransportInactive;
	private boolean bildungUnterrichtInactive;
	private boolean sonstigesInactive;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_result);

		// Must come before mainMethod, which reads resources through mContext while building
		// headers.
		mContext = getApplicationContext();

		// run the main method
		mainMethod();
	}

	/**
	 * If there is no active network, a dialog is shown instead; its retry button calls back into
	 * this method, so it loops until the device is online or the user leaves.
	 */
	public void checkNetwork() {
		Boolean isOnline = isOnline();
		if (!isOnline) {
			Log.i(LogName, "nicht online");
			alertNetwork();
		} else {
			Log.i(LogName, "online");
			mainMethod();
		}
	}

	/*
	 * Diese Methode übernimmt den Haupt-Code.
	 */
	public void mainMethod() {

		// The JSON array text passed by the starting activity; it is parsed further below.
		String listData = this.getIntent().getStringExtra("data");

		// Load preferences for categories
		SharedPreferences categorySettings = getSharedPreferences(CATEGORIES_INACTIVE, Context.MODE_PRIVATE);
		// Every key defaults to false, so with no saved preferences all categories are shown.
		freizeitInactive = categorySettings.getBoolean("freizeitInactive", false);
		sportWellnessInactive = categorySettings.getBoolean("sportWellnessInactive", false);
		buehnenKinosInactive = categorySettings.getBoolean("buehnenKinosInactive", false);
		museenInactive = categorySettings.getBoolean("museenInactive", false);
		ausgehenInactive = categorySettings.getBoolean("ausgehenInactive", false);
		eventsInactive = categorySettings.getBoolean("eventsInactive", false);
		reisenTouristikInactive = categorySettings.getBoolean("reisenTouristikInactive", false);
		autoTransportInactive = categorySettings.getBoolean("autoTransportInactive", false);
		bildungUnterrichtInactive = categorySettings.getBoolean("bildungUnterrichtInactive", false);
		sonstigesInactive = categorySettings.getBoolean("sonstigesInactive", false);

		/** Initalize views */
		btnCategoryAll = (RelativeLayout) findViewById(R.id.categoryAll);
		btnCategoryFreizeit = (RelativeLayout) findViewById(R.id.categoryFreizeit);
		btnCategorySportWellness = (RelativeLayout) findViewById(R.id.categorySportWellness);
		btnCategoryBuehnenKinos = (RelativeLayout) findViewById(R.id.categorySportBuehnenKinos);
		btnCategoryMuseen = (RelativeLayout) findViewById(R.id.categoryMuseen);
		btnCategoryAusgehen = (RelativeLayout) findViewById(R.id.categoryAusgehen);
		btnCategoryEvents = (RelativeLayout) findViewById(R.id.categoryEvents);
		btnCategoryReisenTouristik = (RelativeLayout) findViewById(R.id.categoryReisenTouristik);
		btnCategoryAutoTransport = (RelativeLayout) findViewById(R.id.categoryAutoTransport);
		btnCategoryBildungUnterricht = (RelativeLayout) findViewById(R.id.categoryBildungUnterricht);
		btnCategorySonstiges = (RelativeLayout) findViewById(R.id.categorySonstiges);

		checkCategoryFreizeit = (ImageView) findViewById(R.id.imageCheckFreizeit);
		checkCategorySportWellness = (ImageView) findViewById(R.id.imageCheckSportWellness);
		checkCategoryBuehnenKinos = (ImageView) findViewById(R.id.imageCheckBuehnenKinos);
		checkCategoryMuseen = (ImageView) findViewById(R.id.imageCheckMuseen);
		checkCategoryAusgehen = (ImageView) findViewById(R.id.imageCheckAusgehen);
		checkCategoryEvents = (ImageView) findViewById(R.id.imageCheckEvents);
		checkCategoryReisenTouristik = (ImageView) findViewById(R.id.imageCheckReisenTouristik);
		checkCategoryAutoTransport = (ImageView) findViewById(R.id.imageCheckAutoTransport);
		checkCategoryBildungUnterricht = (ImageView) findViewById(R.id.imageCheckBildungUnterricht);
		checkCategorySonstiges = (ImageView) findViewById(R.id.imageCheckSonstiges);

		// Check categories marks from saved preferences
		if (freizeitInactive) {
			// Only the hidden case is applied here; a shown category keeps its check image as the
			// layout defines it.
			checkCategoryFreizeit.setVisibility(View.GONE);
		}

		if (sportWellnessInactive) {
			checkCategorySportWellness.setVisibility(View.GONE);
		}

		if (buehnenKinosInactive) {
			checkCategoryBuehnenKinos.setVisibility(View.GONE);
		}

		if (museenInactive) {
			checkCategoryMuseen.setVisibility(View.GONE);
		}

		if (ausgehenInactive) {
			checkCategoryAusgehen.setVisibility(View.GONE);
		}

		if (eventsInactive) {
			checkCategoryEvents.setVisibility(View.GONE);
		}

		if (reisenTouristikInactive) {
			checkCategoryReisenTouristik.setVisibility(View.GONE);
		}

		if (autoTransportInactive) {
			checkCategoryAutoTransport.setVisibility(View.GONE);
		}

		if (bildungUnterrichtInactive) {
			checkCategoryBildungUnterricht.setVisibility(View.GONE);
		}

		if (sonstigesInactive) {
			checkCategorySonstiges.setVisibility(View.GONE);
		}

		// Each category button follows the same four steps: flip the flag, show or hide the check
		// image to match, persist the flag, then rebuild list and markers. Tapping Freizeit twice
		// returns its flag to false and its offers reappear.
		btnCategoryFreizeit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freizeitInactive = !freizeitInactive;
				checkCategoryFreizeit.setVisibility(freizeitInactive ? View.GONE : View.VISIBLE);
				setPreference("freizeitInactive", freizeitInactive);
				filterData();
			}
		});

		btnCategorySportWellness.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sportWellnessInactive = !sportWellnessInactive;
				checkCategorySportWellness.setVisibility(sportWellnessInactive ? View.GONE : View.VISIBLE);
				setPreference("sportWellnessInactive", sportWellnessInactive);
				filterData();
			}
		});

		btnCategoryBuehnenKinos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buehnenKinosInactive = !buehnenKinosInactive;
				checkCategoryBuehnenKinos.setVisibility(buehnenKinosInactive ? View.GONE : View.VISIBLE);
				setPreference("buehnenKinosInactive", buehnenKinosInactive);
				filterData();
			}
		});

		btnCategoryMuseen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				museenInactive = !museenInactive;
				checkCategoryMuseen.setVisibility(museenInactive ? View.GONE : View.VISIBLE);
				setPreference("museenInactive", museenInactive);
				filterData();
			}
		});

		btnCategoryAusgehen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ausgehenInactive = !ausgehenInactive;
				checkCategoryAusgehen.setVisibility(ausgehenInactive ? View.GONE : View.VISIBLE);
				setPreference("ausgehenInactive", ausgehenInactive);
				filterData();
			}
		});

		btnCategoryEvents.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eventsInactive = !eventsInactive;
				checkCategoryEvents.setVisibility(eventsInactive ? View.GONE : View.VISIBLE);
				setPreference("eventsInactive", eventsInactive);
				filterData();
			}
		});

		btnCategoryReisenTouristik.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reisenTouristikInactive = !reisenTouristikInactive;
				checkCategoryReisenTouristik.setVisibility(reisenTouristikInactive ? View.GONE : View.VISIBLE);
				setPreference("reisenTouristikInactive", reisenTouristikInactive);
				filterData();
			}
		});

		btnCategoryAutoTransport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoTransportInactive = !autoTransportInactive;
				checkCategoryAutoTransport.setVisibility(autoTransportInactive ? View.GONE : View.VISIBLE);
				setPreference("autoTransportInactive", autoTransportInactive);
				filterData();
			}
		});

		btnCategoryBildungUnterricht.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bildungUnterrichtInactive = !bildungUnterrichtInactive;
				checkCategoryBildungUnterricht.setVisibility(bildungUnterrichtInactive ? View.GONE : View.VISIBLE);
				setPreference("bildungUnterrichtInactive", bildungUnterrichtInactive);
				filterData();
			}
		});

		btnCategorySonstiges.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sonstigesInactive = !sonstigesInactive;
				checkCategorySonstiges.setVisibility(sonstigesInactive ? View.GONE : View.VISIBLE);
				setPreference("sonstigesInactive", sonstigesInactive);
				filterData();
			}
		});

		// Clears all ten inactive flags, shows every check image, saves each flag, then filters
		// once at the end rather than once per category.
		btnCategoryAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				freizeitInactive = false;
				checkCategoryFreizeit.setVisibility(View.VISIBLE);
				setPreference("freizeitInactive", freizeitInactive);

				sportWellnessInactive = false;
				checkCategorySportWellness.setVisibility(View.VISIBLE);
				setPreference("sportWellnessInactive", sportWellnessInactive);

				buehnenKinosInactive = false;
				checkCategoryBuehnenKinos.setVisibility(View.VISIBLE);
				setPreference("buehnenKinosInactive", buehnenKinosInactive);

				museenInactive = false;
				checkCategoryMuseen.setVisibility(View.VISIBLE);
				setPreference("museenInactive", museenInactive);

				ausgehenInactive = false;
				checkCategoryAusgehen.setVisibility(View.VISIBLE);
				setPreference("ausgehenInactive", ausgehenInactive);

				eventsInactive = false;
				checkCategoryEvents.setVisibility(View.VISIBLE);
				setPreference("eventsInactive", eventsInactive);

				reisenTouristikInactive = false;
				checkCategoryReisenTouristik.setVisibility(View.VISIBLE);
				setPreference("reisenTouristikInactive", reisenTouristikInactive);

				autoTransportInactive = false;
				checkCategoryAutoTransport.setVisibility(View.VISIBLE);
				setPreference("autoTransportInactive", autoTransportInactive);

				bildungUnterrichtInactive = false;
				checkCategoryBildungUnterricht.setVisibility(View.VISIBLE);
				setPreference("bildungUnterrichtInactive", bildungUnterrichtInactive);

				sonstigesInactive = false;
				checkCategorySonstiges.setVisibility(View.VISIBLE);
				setPreference("sonstigesInactive", sonstigesInactive);

				filterData();
			}
		});

		/** angeboteData */
		angebotData = new ArrayList<AngebotItem>();
		// Created before parsing so that the adapter exists even if the JSON fails to parse.
		angebotAdapter = new AngebotAdapter();

		// create headerData array for the angeboteList
		headerData = new HashMap<Integer, AngebotItem>();

		// Any JSONException inside the loop ends parsing; items already added stay in angebotData
		// and are still shown.
		try {

			// create JSONArray from the "Bundle Extra"
			JSONArray json = new JSONArray(listData);

			/** Segments for the headers */
			ArrayList<String> lastCategories = new ArrayList<String>();

			for (int i = 0; i < json.length(); i++) {

				// get the JSON object
				String itemString = json.getString(i);

				// and read the JSON object
				JSONObject jsonItem = new JSONObject(itemString);

				// Every item must have segmentalias; a missing key throws and stops the loop at
				// this item.
				String segment = jsonItem.getString("segmentalias");

				// The first item of each segment alias creates that segment's header; later items
				// with the same alias reuse it.
				if (!lastCategories.contains(segment)) {
					lastCategories.add(segment);

					// create the object for the header
					AngebotItem headline = new AngebotItem();
					// The header's segment id comes from AngebotItem after setSegmentalias, so
					// setSegmentalias must run before the switch below reads it.
					headline.setType("headline");
					headline.setSegmentalias(segment);

					// Maps the segment id to a localized header title; an id not in this list
					// leaves the header title unset.
					switch (headline.getSegmentId()) {
					case 1:
						headline.setTitle(mContext.getResources().getString(
								R.string.freizeiteinrichtungen));
						break;
					case 5:
						headline.setTitle(mContext.getResources().getString(
								R.string.sport_wellness));
						break;
					case 10:
						headline.setTitle(mContext.getResources().getString(
								R.string.buehnen_kinos));
						break;
					case 15:
						headline.setTitle(mContext.getResources().getString(
								R.string.museen));
						break;
					case 20:
						headline.setTitle(mContext.getResources().getString(
								R.string.ausgehen));
						break;
					case 25:
						headline.setTitle(mContext.getResources().getString(
								R.string.events));
						break;
					case 30:
						headline.setTitle(mContext.getResources().getString(
								R.string.reisen_touristik));
						break;
					case 35:
						headline.setTitle(mContext.getResources().getString(
								R.string.auto_transport));
						break;
					case 40:
						headline.setTitle(mContext.getResources().getString(
								R.string.bildung_unterricht));
						break;
					case 45:
						headline.setTitle(mContext.getResources().getString(
								R.string.dienstleistungen));
						break;
					case 50:
						headline.setTitle(mContext.getResources().getString(
								R.string.sonstiges));
						break;
					}
					
					// Headers get distance 0.0 so that they carry a defined distance value.
					headline.setDistance(0.0);

					// Keyed by segment id, which is how the list loops look up the header for an
					// offer's segment.
					headerData.put(headline.getSegmentId(), headline);
				}

				// and create the necessary object
				AngebotItem angebotItem = new AngebotItem();
				angebotItem.setType("angebot");
				// Titles may carry HTML escapes, which are decoded before display.
				angebotItem.setTitle(StringUtils.unescapeHTML(jsonItem.getString("title")));
				angebotItem.setDistance(jsonItem.getDouble("distance"));
				angebotItem.setId(jsonItem.getInt("id"));
				angebotItem.setSegmentalias(segment);
				angebotItem.setUrl(jsonItem.getString("url"));
				angebotItem.setLatitude(jsonItem.getDouble("latitude"));
				angebotItem.setLongitude(jsonItem.getDouble("longitude"));
				angebotItem.setAddress(jsonItem.getString("strasse"));
				angebotItem.setOrt(jsonItem.getString("ort"));
				// Sharing is enabled only when fb_like is the text "1" in any case; any other
				// value gives false.
				angebotItem.setSharing(jsonItem.getString("fb_like")
						.equalsIgnoreCase("1"));
				angebotItem.setJsonurl(jsonItem.getString("jsonurl"));

				// and add the object to the List
				angebotData.add(angebotItem);
			}

		} catch (JSONException e) {
			// The error is only printed; the screen still shows whatever was parsed before the
			// failure.
			e.printStackTrace();
		}

		angebotList = (ListView) findViewById(R.id.angeboteList);

		// Sorts by segment id only; Collections.sort is stable, so items inside one segment keep
		// their JSON order. Segments [5, 1, 5] become [1, 5, 5].
		Collections.sort(angebotData, new AngebotComparator());

		// Create AngeboteAdapter object
		Integer lastHeader = 0;
		// Builds the first adapter. Because the list is sorted, each segment's header is inserted
		// once, before its first visible offer.
		for (int i = 0; i < angebotData.size(); i++) {
			// Skips offers of hidden categories. Segment id 45 has no flag here, so its offers are
			// never skipped by category.
			if ((angebotData.get(i).getSegmentId() == 1 && freizeitInactive)
					|| (angebotData.get(i).getSegmentId() == 5 && sportWellnessInactive)
					|| (angebotData.get(i).getSegmentId() == 10 && buehnenKinosInactive)
					|| (angebotData.get(i).getSegmentId() == 15 && museenInactive)
					|| (angebotData.get(i).getSegmentId() == 20 && ausgehenInactive)
					|| (angebotData.get(i).getSegmentId() == 25 && eventsInactive)
					|| (angebotData.get(i).getSegmentId() == 30 && reisenTouristikInactive)
					|| (angebotData.get(i).getSegmentId() == 35 && autoTransportInactive)
					|| (angebotData.get(i).getSegmentId() == 40 && bildungUnterrichtInactive)
					|| (angebotData.get(i).getSegmentId() == 50 && sonstigesInactive)
			)
				continue;

			// Type id 1 is a normal offer filtered by distance; type id 2 is added directly as a
			// separator row.
			switch (angebotData.get(i).getTypeId()) {
			case 1:
				// Uses a fixed 10 km, the same value as the slider's starting position and the
				// initial radiusProgress.
				if (angebotData.get(i).getDistance() < 10) {

					// Adds the header only when the segment changes. For sorted ids [1, 5, 5] with
					// all in range, the rows become header 1, offer, header 5, offer, offer.
					if (lastHeader != angebotData.get(i).getSegmentId()) {
						lastHeader = angebotData.get(i).getSegmentId();
						angebotAdapter.addSeparatorItem(headerData.get(angebotData.get(i).getSegmentId()));
					}

					angebotAdapter.addItem(angebotData.get(i));

				}
				break;
			case 2:
				angebotAdapter.addSeparatorItem(angebotData.get(i));
				break;
			}

		}

		// ... and set the adapter to the angeboteList
		angebotList.setAdapter(angebotAdapter);

		layoutMap = (LinearLayout) findViewById(R.id.layoutMap);
		layoutCategories = (ScrollView) findViewById(R.id.layoutCategories);

		// setup click listeners for the list, map and categories
		listButton = (ImageButton) findViewById(R.id.btnShowList);
		// The list panel is active at start, matching listIsActive.
		listButton.setSelected(true);
		listButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// only if the list wasn't selected
				if (listIsActive) {
					// Tapping the active button again only keeps it selected.
					listButton.setSelected(true);
				} else {

					// Switches to the list: updates all three flags and button states, then shows
					// only the list.
					listIsActive = true;
					mapIsActive = false;
					categoriesIsActive = false;
					listButton.setSelected(true);
					mapButton.setSelected(false);
					categoriesButton.setSelected(false);

					angebotList.setVisibility(View.VISIBLE);
					layoutMap.setVisibility(View.GONE);
					layoutCategories.setVisibility(View.GONE);
				}
			}
		});

		mapButton = (ImageButton) findViewById(R.id.btnShowMap);
		mapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// only if the map wasn't selected
				if (mapIsActive) {
					mapButton.setSelected(true);
				} else {

					// Switches to the map: updates all three flags and button states, then shows
					// only the map layout.
					listIsActive = false;
					mapIsActive = true;
					categoriesIsActive = false;
					listButton.setSelected(false);
					mapButton.setSelected(true);
					categoriesButton.setSelected(false);

					angebotList.setVisibility(View.GONE);
					layoutMap.setVisibility(View.VISIBLE);
					layoutCategories.setVisibility(View.GONE);

					// map is visible we can set the camera position
					if (mapMustBound && angeboteMapCamera != null) {
						// Bounds camera updates need a laid-out map, and the map was hidden until
						// this click, so the move waits 50 ms after it becomes visible.
						layoutMap.postDelayed(new Runnable() {

							@Override
							public void run() {
								angeboteMap.animateCamera(angeboteMapCamera);
							}
						}, 50);

						// Cleared here so the stored bounds are applied only on the first switch
						// to the map.
						mapMustBound = false;
					}
				}
			}
		});

		categoriesButton = (ImageButton) findViewById(R.id.btnSetupCategories);
		categoriesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// only if the categories weren't selected
				if (categoriesIsActive) {
					categoriesButton.setSelected(true);
				} else {

					// Switches to the category panel: updates all three flags and button states,
					// then shows only the category list.
					listIsActive = false;
					mapIsActive = false;
					categoriesIsActive = true;
					listButton.setSelected(false);
					mapButton.setSelected(false);
					categoriesButton.setSelected(true);

					layoutMap.setVisibility(View.GONE);
					angebotList.setVisibility(View.GONE);
					layoutCategories.setVisibility(View.VISIBLE);
				}
			}
		});

		angebotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v,
					int position, long id) {

				// The position indexes into the adapter currently set on the list, which includes
				// header rows.
				AngebotItem currentAngebotItem = angebotAdapter
						.getItem(position);

				// if it is not an filterHeader
				if (currentAngebotItem.getTypeId() == 1) {
					// Only type-1 offers open details; header rows do nothing on click.
					Intent intent = new Intent(SearchResultActivity.this,
							AngebotDetailActivity.class);
					// The detail URL is the offer URL followed by "?v=" with int_vID and "&app="
					// with internal_app_name. A null URL becomes the text "null".
					intent.putExtra("url", currentAngebotItem.getUrl()
							+ "?v=" + getString(R.string.int_vID)
							+ "&app=" + getString(R.string.internal_app_name));
					// The offer id is sent as a String here, unlike the marker click, which sends
					// it as the raw value.
					intent.putExtra("angebotId",
							String.valueOf(currentAngebotItem.getAngebotId()));
					intent.putExtra("angebotTitle",
							currentAngebotItem.getTitle());
					// Coordinates, address, place and sharing flag are passed on so the detail
					// screen can use them.
					intent.putExtra("angebotLatitude", currentAngebotItem.getLatitude());
					intent.putExtra("angebotLongitude", currentAngebotItem.getLongitude());
					intent.putExtra("angebotOrt", currentAngebotItem.getOrt());
					intent.putExtra("angebotAddress", currentAngebotItem.getAddress());
					intent.putExtra("angebotSharing", currentAngebotItem.getSharing());
					intent.putExtra("jsonurl", currentAngebotItem.getJsonUrl());

					startActivity(intent);
				}

			}
		});

		/** maps (google) */
		angeboteMap = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.angeboteMap)).getMap();

		// Draws the first markers from the initial adapter; generateGoogleMapsMarker itself checks
		// whether getMap returned null.
		generateGoogleMapsMarker(angebotAdapter);

		SeekBar radiusBar = (SeekBar) findViewById(R.id.radiusBar);
		// Radius range is 0 to 100 km, starting at 10.
		radiusBar.setMax(100);
		radiusBar.setProgress(10);
		radiusValue = (TextView) findViewById(R.id.radiusValue);
		radiusBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Filtering runs only when the user lets go of the slider, not on every
						// step.
						filterData();
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Updates the km label and stored radius on each step; the list only
						// changes on release.
						radiusValue.setText(Integer.toString(progress)
								+ getResources().getString(R.string.km));
						radiusProgress = progress;
					}
				});

		// Search view
		EditText searchField = (EditText) findViewById(R.id.searchField);
		// The search field does not accept typed input here; a click opens SearchActivity instead.
		searchField.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SearchResultActivity.this,
						SearchActivity.class);

				startActivity(intent);
			}
		});


	}

	/**
	 * Rebuilds the list from angebotData using the same header logic as mainMethod, but with the
	 * slider radius instead of the fixed 10 km, then redraws the markers from the new adapter.
	 */
	private void filterData() {

		// A new adapter is built each time, so the old rows and separator positions are dropped.
		angebotAdapter = new AngebotAdapter();

		// Create AngeboteAdapter object
		Integer lastHeader = 0;
		for (int i = 0; i < angebotData.size(); i++) {
			if ((angebotData.get(i).getSegmentId() == 1 && freizeitInactive)
					|| (angebotData.get(i).getSegmentId() == 5 && sportWellnessInactive)
					|| (angebotData.get(i).getSegmentId() == 10 && buehnenKinosInactive)
					|| (angebotData.get(i).getSegmentId() == 15 && museenInactive)
					|| (angebotData.get(i).getSegmentId() == 20 && ausgehenInactive)
					|| (angebotData.get(i).getSegmentId() == 25 && eventsInactive)
					|| (angebotData.get(i).getSegmentId() == 30 && reisenTouristikInactive)
					|| (angebotData.get(i).getSegmentId() == 35 && autoTransportInactive)
					|| (angebotData.get(i).getSegmentId() == 40 && bildungUnterrichtInactive)
					|| (angebotData.get(i).getSegmentId() == 50 && sonstigesInactive)
			)
				continue;

			switch (angebotData.get(i).getTypeId()) {
			case 1:
				// The radius check is strict: with radius 10, an offer at 9.9 km is kept and one
				// at 10.0 km is dropped. At radius 0 no offer passes, and only type-2 separators
				// remain.
				if (angebotData.get(i).getDistance() < radiusProgress) {

					if (lastHeader != angebotData.get(i).getSegmentId()) {
						lastHeader = angebotData.get(i).getSegmentId();
						angebotAdapter.addSeparatorItem(headerData.get(angebotData.get(i).getSegmentId()));
					}

					angebotAdapter.addItem(angebotData.get(i));

				}
				break;
			case 2:
				angebotAdapter.addSeparatorItem(angebotData.get(i));
				break;
			}

		}

		// Markers are built from the filtered adapter, so the map always shows the same offers as
		// the list.
		generateGoogleMapsMarker(angebotAdapter);

		// ... and set the adapter to the angeboteList
		angebotList.setAdapter(angebotAdapter);

	}

	/**
	 * Save the preference into the SharedPreferences (boolean)
	 * 
	 * @param preferenceKey
	 * @param value
	 */
	private void setPreference(String preferenceKey, boolean value) {
		// commit writes synchronously, so the flag is stored before the list is refiltered.
		SharedPreferences settings = getSharedPreferences(CATEGORIES_INACTIVE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(preferenceKey, value);
		editor.commit();
	}

	/**
	 * Generate and draw markers on google maps
	 */
	private void generateGoogleMapsMarker(AngebotAdapter data) {

		// Logs the row count, headers included, and whether the map object exists.
		Log.i(LogName, "DataCount: " + data.getCount());
		Log.i(LogName, "Map: " + angeboteMap);
		// Without a map object, nothing is drawn and the stored camera is left unchanged.
		if (angeboteMap != null) {

			Boolean hasPoints = false;

			LatLngBounds.Builder builder = new LatLngBounds.Builder();

			// While the map is hidden, the camera is moved to a fixed position at zoom 15 before
			// markers are added.
			if (layoutMap.getVisibility() == View.GONE) {
				angeboteMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(51.5120542, 7.4635729), 15));
			}

			// Enables the built-in my-location layer on every marker pass.
			angeboteMap.setMyLocationEnabled(true);

			// Clear old marker
			if (markerInfo != null && markerInfo.size() > 0)
				angeboteMap.clear();

			// The marker lookup is replaced, so ids from cleared markers are no longer found.
			markerInfo = new HashMap<String, AngebotItem>();

			for (int i = 0; i < data.getCount(); i++) {

				// Only offers get markers; header and separator rows are skipped.
				if (data.getItem(i).getTypeId() == 1) {

					// Default icon, kept for any segment id not in the switch below.
					BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_spiel_spass);

					switch (data.getItem(i).getSegmentId()) {
					case 1:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_spiel_spass);
						break;
					case 5:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_sport_wellness);
						break;
					case 10:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_kino_kultur);
						break;
					case 15:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_lernen_entdecken);
						break;
					case 20:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_essen_trinken);
						break;
					case 25:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_events);
						break;
					case 30:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_reisen_erleben);
						break;
					case 35:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_dies_das);
						break;
					case 40:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_sport_wellness);
						break;
					case 45:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_events);
						break;
					case 50:
						bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.marker_international);
						break;
					}

					// Each marker sits at the offer's latitude and longitude and shows its title
					// in the info window.
					Marker marker = angeboteMap.addMarker(new MarkerOptions()
							.position(
									new LatLng(
											data.getItem(i).getLatitude(),
											data.getItem(i).getLongitude()))
							.title(data.getItem(i).getTitle()).icon(bitmapDescriptor));
					
					// Every marker position widens the bounds used for the camera update below.
					builder.include(marker.getPosition());
					// Stores the offer under the marker id so the info-window listener can map the
					// marker back to its offer.
					markerInfo.put(marker.getId(), data.getItem(i));
					
					hasPoints = true;
				}
			}

			// The listener is set again on each pass and reads the current markerInfo.
			angeboteMap
					.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

						@Override
						public void onInfoWindowClick(Marker marker) {

							// Looks up the offer by marker id; markers from this pass are always
							// present in markerInfo.
							AngebotItem selectedItem = markerInfo.get(marker
									.getId());

							Intent intent = new Intent(SearchResultActivity.this,
									WebActivity.class);
							// Builds the same URL format as the list click, but opens WebActivity
							// instead of the detail screen.
							intent.putExtra("url", selectedItem.getUrl()
									+ "?v=" + getString(R.string.int_vID)
									+ "&app=" + getString(R.string.internal_app_name));
							// The id is passed as the value getAngebotId returns, not converted to
							// a String.
							intent.putExtra("angebotId", selectedItem.getAngebotId());
							intent.putExtra("jsonurl", selectedItem.getJsonUrl());

							startActivity(intent);
						}
					});

			if (hasPoints) {
				// Fits all markers with 100 px padding; the update is stored even when the map is
				// hidden so the map button can apply it later.
				angeboteMapCamera = CameraUpdateFactory.newLatLngBounds(
						builder.build(), 100);

				// Move camera
				if (layoutMap.getVisibility() == View.VISIBLE)
					angeboteMap.animateCamera(angeboteMapCamera);
			}

		}
	}

	/**
	 * Asks each enabled provider in turn for its last known location and returns the first one
	 * that is not null, or null if none has one.
	 */
	private Location getLocation() {
		// Get the location manager
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		List<String> providers = locationManager.getProviders(true);

		Location location = null;

		for (String p : providers) {
			// Registers for updates before reading the last location; the registration is removed
			// only when a location is found and returned.
			locationManager.requestLocationUpdates(p, 0, 1, this);
			location = locationManager.getLastKnownLocation(p);
			if (location != null) {
				locationManager.removeUpdates(this);
				return location;
			}
		}

		// Reached only when no provider had a last known location; updates requested from the
		// providers stay registered.
		return location;
	}

	/**
	 * Counts a network that is still connecting as online; with no active network it returns
	 * false.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	/**
	 * Shows a dialog that cannot be cancelled by tapping outside it, so the user must choose retry
	 * or close.
	 */
	public void alertNetwork() {
		new AlertDialog.Builder(this)
				.setTitle(getString(R.string.dialog_title_connection))
				.setMessage(getString(R.string.dialog_content_connection))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.dialog_button_positive),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Retry checks again, and shows this dialog once more if the
								// device is still offline.
								checkNetwork();
							}
						})
				.setNegativeButton(getString(R.string.dialog_button_negative),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// Closes the activity when the user declines to retry.
								finish();
							}
						}).show();
	}

	/**
	 * Location updates are ignored; getLocation only reads the last known location.
	 */
	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Provider is disabled
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Provider is enabled
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle arg2) {
		// Status of the provider has changed
	}

	/**
	 * List adapter with two row types: normal offers and separator rows. Separator rows are
	 * tracked by their index, so rows must only be appended, never inserted or removed.
	 */
	private class AngebotAdapter extends BaseAdapter {

		/**
		 * All rows in display order, headers included.
		 */
		private ArrayList<AngebotItem> mData = new ArrayList<AngebotItem>();
		/**
		 * Indexes of rows in mData that are separators.
		 */
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		private LayoutInflater mInflater;

		private final static int TYPE_ITEM = 0;
		private final static int TYPE_SEPARATOR = 1;
		/**
		 * Row type count for the list view's view recycling; it must be one more than the highest
		 * type value.
		 */
		private final static int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

		public AngebotAdapter() {

			// Uses the activity's inflater service; the adapter must be created after the activity
			// exists.
			mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final AngebotItem item) {
			mData.add(item);
			// Each add notifies the list, so a list that already uses this adapter redraws after
			// every added row.
			notifyDataSetChanged();
		}

		public void addSeparatorItem(final AngebotItem item) {
			mData.add(item);
			// Records the new row's index. After a header at 0 and offers at 1 and 2, the next
			// header is stored as 3, giving {0, 3}.
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// A row is a separator only if its index was recorded by addSeparatorItem.
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
					: TYPE_ITEM;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_MAX_COUNT;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public AngebotItem getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so an id is not stable across rebuilds.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			// A recycled view always comes from a row of the same type, because the type count and
			// getItemViewType are reported, so its holder fits the row.
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					// Inflates without a parent, so the row uses no layout params from the
					// ListView.
					convertView = mInflater.inflate(R.layout.angebot_list_item, null);
					holder.name = (TextView) convertView.findViewById(R.id.textViewTitle);
					holder.distance = (TextView) convertView.findViewById(R.id.textViewDistance);
					holder.segmentHint = (RelativeLayout) convertView.findViewById(R.id.segmentHint);

					break;
				case TYPE_SEPARATOR:
					// Header rows have no distance view, so holder.distance stays null for them.
					convertView = mInflater.inflate(R.layout.angebot_list_header, null);
					holder.name = (TextView) convertView.findViewById(R.id.textViewTitle);
					holder.segmentHint = (RelativeLayout) convertView.findViewById(R.id.segmentHint);

					break;
				}

				// The holder is stored on the view so that later reuse can skip the findViewById
				// calls.
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.name.setText(mData.get(position).getTitle());

			// Only offer rows show distance, as "distance" text, the rounded-up distance, and the
			// km label.
			if (holder.distance != null) {
				holder.distance.setText(mContext.getString(R.string.distance)
					+ " " + mData.get(position).getDistanceCeiled()
					+ " " + mContext.getString(R.string.km));
			}
			
			// Default color, kept for a segment id not in the switch below.
			int segmentColor = mContext.getResources().getColor(R.color.freizeiteinrichtungen);
			
			switch (mData.get(position).getSegmentId()) {
			case 1:
				segmentColor = mContext.getResources().getColor(R.color.freizeiteinrichtungen);
				break;
			case 5:
				segmentColor = mContext.getResources().getColor(R.color.sport_wellness);
				break;
			case 10:
				segmentColor = mContext.getResources().getColor(R.color.buehnen_kinos);
				break;
			case 15:
				segmentColor = mContext.getResources().getColor(R.color.museen);
				break;
			case 20:
				segmentColor = mContext.getResources().getColor(R.color.gastro);
				break;
			case 25:
				segmentColor = mContext.getResources().getColor(R.color.events);
				break;
			case 30:
				segmentColor = mContext.getResources().getColor(R.color.reisen_touristik);
				break;
			case 35:
				segmentColor = mContext.getResources().getColor(R.color.auto_transport);
				break;
			case 40:
				segmentColor = mContext.getResources().getColor(R.color.bildung_unterricht);
				break;
			case 45:
				segmentColor = mContext.getResources().getColor(R.color.dienstleistungen);
				break;
			case 50:
				segmentColor = mContext.getResources().getColor(R.color.sonstiges);
				break;
			}

			// Colors the segment strip with the row's segment color when the layout has one.
			if (holder.segmentHint != null) {
				holder.segmentHint.setBackgroundColor(segmentColor);
			}

			return convertView;
		}

	}

	/**
	 * Caches the row's child views; distance is null for header rows.
	 */
	public static class ViewHolder {
		TextView name;
		TextView distance;
		RelativeLayout segmentHint;
	}

	/**
	 * Orders offers by segment id only, ascending, so items are grouped for the header logic in
	 * the list loops.
	 */
	private class AngebotComparator implements Comparator<AngebotItem> {

		@Override
		public int compare(AngebotItem o1, AngebotItem o2) {
			return o1.getSegmentId().compareTo(o2.getSegmentId());
		}
	}

}
