/*
 * Tests RadioStationListActivity: it loads the station list from a local StationServer, shows each
 * station's title, and on a tap opens RadioActivity with that station's extras. It also opens the
 * player by itself for a single-station list on the first run only, and it shows a toast when
 * loading fails or no destination is given.
 */
package com.fenroto.radio;

import static com.fenroto.radio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.fastcast4u.radio.R;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioStationListActivityTest {
    private StationServer server;

    @After
    public void stopServer() throws Exception {
        // Some tests never start a server, hence the null check.
        if (server != null) server.stop();
    }

    private RadioStationListActivity openHouse() {
        return Robolectric.buildActivity(RadioStationListActivity.class,
                new Intent().putExtra("destination", "house")).setup().get();
    }

    @Test
    public void showsTheStationsAndATapOpensThePlayerWithThatStation() throws Exception {
        server = StationServer.start(8000, TestSupport.DATA, true);
        RadioStationListActivity list = openHouse();
        final ListView stations = list.findViewById(R.id.stationListView);
        // The adapter is set only after the list has been fetched and parsed off the main thread,
        // so the test waits for it.
        waitFor(() -> stations.getAdapter() != null);
        assertEquals("House", list.getTitle().toString());
        assertEquals(3, stations.getAdapter().getCount());
        // The row text comes from StationsListAdapter.getView, which shows the station's title.
        assertEquals("Deep House", ((TextView) stations.getAdapter().getView(1, null, stations)).getText().toString());
        // With three stations, nothing opens by itself.
        assertNull(shadowOf(list).getNextStartedActivity());

        shadowOf(stations).performItemClick(0);
        Intent player = shadowOf(list).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("http://localhost:8000/house/stream", player.getStringExtra("stationStreamLink"));
        assertEquals("House FM", player.getStringExtra("stationStreamName"));
        assertEquals("http://localhost:8000/logo.png", player.getStringExtra("stationStreamImage"));
        assertEquals("mp3", player.getStringExtra("stationStreamCodec"));
        assertEquals("stationlist", player.getStringExtra("intentSource"));
        assertEquals("house", player.getStringExtra("destination"));
    }

    @Test
    public void aSingleStationOpensThePlayerByItselfTheFirstTimeOnly() throws Exception {
        server = StationServer.start(8000, TestSupport.dataWith("stations.xml", "<channel><item><title>Solo</title>"
                + "<link>http://localhost:8000/solo/stream</link></item></channel>"), true);
        // firstRun is static, so it is set here rather than assumed to be true from an earlier
        // run.
        RadioStationListActivity.firstRun = true;
        final RadioStationListActivity first = openHouse();
        // The player starts asynchronously once the single-station list has loaded.
        waitFor(() -> shadowOf(first).peekNextStartedActivity() != null);
        Intent player = shadowOf(first).getNextStartedActivity();
        assertEquals("http://localhost:8000/solo/stream", player.getStringExtra("stationStreamLink"));
        assertEquals("Solo", player.getStringExtra("stationStreamName"));

        // On the second open, firstRun has been cleared, so the single station is only listed and
        // no player is started.
        RadioStationListActivity again = openHouse();
        final ListView stations = again.findViewById(R.id.stationListView);
        waitFor(() -> stations.getAdapter() != null);
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void noConnectionOrNoDestinationGivesTheToast() throws Exception {
        // No server is running, so loading fails and the toast appears. The second screen has no
        // destination extra at all and shows the same toast.
        openHouse();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No Internet connection found", ShadowToast.getTextOfLatestToast());
        // The reset makes the second wait see only a new toast, not the first one.
        ShadowToast.reset();
        Robolectric.buildActivity(RadioStationListActivity.class).setup();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No Internet connection found", ShadowToast.getTextOfLatestToast());
    }
}
