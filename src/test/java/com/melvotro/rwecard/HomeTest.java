/*
 * Tests for the home screen's news list and its click targets. Each test starts a fresh
 * MainActivity and calls settle before reading the list, so the rows the server returns are
 * present. The feed holds one headline, two news rows and one digicard row. A headline click
 * starts nothing, and a news row opens its page in WebActivity. The digicard row opens the card
 * editor until the stored card has a number and both names; after that it opens the card view with
 * the stored JSON.
 */
package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.melvotro.rwecard.models.NewsItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    private MainActivity home;
    private ListView news;

    @Before
    public void openHome() {
        home = Robolectric.setupActivity(MainActivity.class);
        settle();
        news = home.findViewById(R.id.newsList);
    }

    @Test
    public void feedShowsTheServersRowsByType() {
        assertEquals(4, news.getAdapter().getCount());
        // Type ids are 0 for a headline, 1 for news and 2 for the digicard row.
        int[] types = {0, 1, 1, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals(Integer.valueOf(types[i]), ((NewsItem) news.getAdapter().getItem(i)).getTypeId());
        }
        // Position 1 is the first news row, directly after the headline at position 0.
        NewsItem first = (NewsItem) news.getAdapter().getItem(1);
        assertEquals("Neue Partner in Bochum", first.getTitle());
        assertEquals("Drei neue Partner warten auf Sie.", first.getDescription());
        // a thumbnail whose address holds a space is shown in its row
        ImageView image = news.getAdapter().getView(2, null, news).findViewById(R.id.imageIcon);
        // The image is set only after settle, so the download finishes after getView returns.
        settle();
        assertTrue(image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void rowsOpenTheirScreens() {
        // Position 0 is the headline, which starts no activity.
        shadowOf(news).performItemClick(0);
        assertEquals(null, shadowOf(home).getNextStartedActivity());

        shadowOf(news).performItemClick(1);
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://www.cardportal.example/news/1.html", page.getStringExtra("url"));

        // Position 3 is the digicard row. No card is stored yet, so it opens the editor.
        shadowOf(news).performItemClick(3);
        assertEquals(DigiCardEditActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // a card with number but no names is not complete
        AngebotDetailActivity.localData(home, "set", "{\"cardNumber\":\"1234 5678 9012\"}");
        shadowOf(news).performItemClick(3);
        assertEquals(DigiCardEditActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // A number plus first and last names make the card complete. The stored string is passed
        // unchanged as the "data" extra.
        String card = "{\"cardNumber\":\"1234 5678 9012\",\"cardFirstName\":\"Anna\",\"cardLastName\":\"Berg\",\"cardChildren\":\"2\"}";
        AngebotDetailActivity.localData(home, "set", card);
        shadowOf(news).performItemClick(3);
        Intent cardScreen = shadowOf(home).getNextStartedActivity();
        assertEquals(DigiCardWebActivity.class.getName(), cardScreen.getComponent().getClassName());
        assertEquals(card, cardScreen.getStringExtra("data"));
    }

    @Test
    public void menuAndSearchFieldOpenTheirScreens() {
        // The change-data menu item and the search field each start one activity.
        home.findViewById(R.id.itemChangeData).performClick();
        assertEquals(DigiCardEditActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.searchField).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
