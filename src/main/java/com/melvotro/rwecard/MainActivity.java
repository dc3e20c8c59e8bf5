/*
 * Builds the home screen: a search field that opens SearchActivity, a news list filled by a
 * background fetch, and taps on news rows that are routed by the item's type. onCreate hands
 * newsData to NewsItemAdapter before it starts getNewsTask. The task's onPostExecute then refills
 * that same list on the UI thread and notifies the adapter. A tapped type 1 item opens WebActivity
 * with its link, and a type 2 item opens either the card or the registration, depending on the
 * stored card data.
 */
package com.melvotro.rwecard;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.melvotro.rwecard.adapters.NewsItemAdapter;
import com.melvotro.rwecard.models.NewsItem;
import com.melvotro.rwecard.parser.ApiDataParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home screen: the news feed, the search field and the menu fragment.
 */
public class MainActivity extends FragmentActivity {

	/**
	 * Log tag used when the feed response cannot be parsed.
	 */
	private String LogName = "MainActivity";

	private ListView newsList;
	/**
	 * The adapter gets this list and the click handler indexes it by row position, so the task
	 * only clears and refills it and never replaces it.
	 */
	private List<NewsItem> newsData;
	private NewsItemAdapter newsAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		EditText searchField = (EditText) findViewById(R.id.searchField);
		searchField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clicking the field opens the separate search screen.
				startActivity(new Intent(MainActivity.this, SearchActivity.class));
			}
		});

		newsList = (ListView) findViewById(R.id.newsList);
		newsData = new ArrayList<NewsItem>();
		newsAdapter = new NewsItemAdapter(this, newsData);
		newsList.setAdapter(newsAdapter);
		newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The switch has no default, so ids other than 1 and 2 make a tap do nothing.
				NewsItem item = newsData.get(position);
				switch (item.getTypeId()) {
					case 1:
						Intent intent = new Intent(MainActivity.this, WebActivity.class);
						intent.putExtra("url", item.getLink());
						startActivity(intent);
						break;
					case 2:
						openDigiCard();
						break;
				}
			}
		});

		// The fetch runs off the UI thread, and until it finishes the list shows the empty
		// newsData.
		new getNewsTask().execute(getString(R.string.api_news_url));
	}

	/**
	 * A stored card with number and both names opens the card, anything else the registration,
	 * as the detail screen's card button does.
	 */
	private void openDigiCard() {
		// The three getString calls below exist only to throw JSONException when a key is missing.
		// For example, stored text with a number but no last name leads to the registration, and
		// so does text that is not a JSON object at all.
		String cardData = AngebotDetailActivity.localData(getBaseContext(), "get", "");
		Intent intent;
		try {
			JSONObject jsonCarddata = new JSONObject(cardData);
			jsonCarddata.getString("cardNumber");
			jsonCarddata.getString("cardFirstName");
			jsonCarddata.getString("cardLastName");

			intent = new Intent(this, DigiCardWebActivity.class);
			intent.putExtra("url", "https://digicard.example/card.html");
			// The stored text itself is passed on as the card data, not a rebuilt object.
			intent.putExtra("data", cardData);
		} catch (JSONException e) {
			intent = new Intent(this, DigiCardEditActivity.class);
		}
		startActivity(intent);
	}

	/**
	 * doInBackground does the blocking GET, and onPostExecute parses the result on the UI thread,
	 * where newsData and the adapter may be touched.
	 */
	private class getNewsTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... url) {
			// ApiDataParser returns "" on failure, and new JSONArray rejects that, so a failed
			// request ends in the catch below.
			return new ApiDataParser(url[0], getBaseContext()).getData();
		}

		protected void onPostExecute(String data) {
			try {
				// A response that is not a JSON array leaves the feed as it is.
				JSONArray newsArray = new JSONArray(data);
				newsData.clear();
				for (int i = 0; i < newsArray.length(); i++) {
					JSONObject newsEntry = newsArray.getJSONObject(i);
					NewsItem newsItem = new NewsItem();
					// type and title are required because getString throws without them.
					// description and link fall back to empty through optString, and thumbnail is
					// set only when the key is present.
					newsItem.setType(newsEntry.getString("type"));
					newsItem.setTitle(newsEntry.getString("title"));
					newsItem.setDescription(newsEntry.optString("description"));
					newsItem.setLink(newsEntry.optString("link"));
					if (newsEntry.has("thumbnail")) {
						newsItem.setThumbnailUrl(newsEntry.getString("thumbnail"));
					}
					newsData.add(newsItem);
				}
				// One notification after the whole loop redraws the list once.
				newsAdapter.notifyDataSetChanged();
			} catch (JSONException e) {
				Log.e(LogName, "news feed: " + e);
			}
		}
	}
}
