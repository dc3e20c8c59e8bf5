package com.melvotro.rwecard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import com.melvotro.rwecard.models.NewsItem;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeTest extends AppTestBase {

    @Test
    public void feedShowsTheServersNews() {
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        settle();
        ListView list = home.findViewById(R.id.newsList);
        assertEquals(4, list.getAdapter().getCount());
        NewsItem item = (NewsItem) list.getAdapter().getItem(1);
        assertEquals("Neue Partner in Bochum", item.getTitle());
    }
}
