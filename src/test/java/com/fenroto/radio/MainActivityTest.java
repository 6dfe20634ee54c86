/*
 * Checks that the main menu shows each title in order and that clicking a row starts the matching
 * screen with its destination extra. Also checks that back from the station list returns to
 * MainActivity carrying "house".
 */
package com.fenroto.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void eachEntryOpensItsScreenWithItsDestination() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(android.fastcast4u.radio.R.id.menuView);
        String[][] entries = {{"House", "house"}, {"Facebook", "facebook"}, {"Twitter", "twitter"},
                {"YouTube", "youtube"}, {"Homepage", "homepage"}, {"Privacy policy", "policy"}};
        assertEquals(entries.length, menu.getAdapter().getCount());
        for (int i = 0; i < entries.length; i++) {
            // The adapter's items are the resolved title strings, so they compare equal to the
            // visible texts.
            assertEquals(entries[i][0], menu.getAdapter().getItem(i));
            shadowOf(menu).performItemClick(i);
            // getNextStartedActivity removes the intent it returns, so each loop pass sees only
            // the intent from its own click.
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(i == 0 ? RadioStationListActivity.class.getName() : SocialsActivity.class.getName(),
                    opened.getComponent().getClassName());
            assertEquals(entries[i][1], opened.getStringExtra("destination"));
        }
    }

    @Test
    public void backFromTheStationListComesHereWithItsDestination() {
        // No server is started, so the list never loads; back navigation is tested independently
        // of loading.
        RadioStationListActivity list = Robolectric.buildActivity(RadioStationListActivity.class,
                new Intent().putExtra("destination", "house")).setup().get();
        list.onBackPressed();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("house", opened.getStringExtra("destination"));
    }
}
