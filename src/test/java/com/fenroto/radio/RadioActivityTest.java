/*
 * Tests RadioActivity under Robolectric: the service intents it starts, stops and binds, the
 * play/pause drawable, the artist, title and picture loaded from local StationServers, call-state
 * handling, back navigation and the background. open() builds and sets up a screen and records its
 * controller. @After destroys every recorded screen before stopping every server, so no screen is
 * still polling a stopped server while the servers shut down.
 */
package com.fenroto.radio;

import static com.fenroto.radio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.fastcast4u.radio.R;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephonyManager;

import stationserver.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    private static final String HOUSE = "http://localhost:8000/house/stream";
    private final List<StationServer> servers = new ArrayList<>();
    private final List<ActivityController<RadioActivity>> screens = new ArrayList<>();

    @After
    public void close() throws Exception {
        // Screens go through pause, stop and destroy in the order the system uses. A test that
        // tears a screen down itself removes it from the list first.
        for (ActivityController<RadioActivity> screen : screens) screen.pause().stop().destroy();
        for (StationServer server : servers) server.stop();
    }

    /**
     * intentSource tells the screen who opened it: "stationlist" starts the service, while
     * "notification" only binds to a service that is already playing.
     */
    private RadioActivity open(String link, String intentSource) {
        Intent intent = new Intent().putExtra("stationStreamLink", link).putExtra("stationStreamName", "House FM")
                .putExtra("stationStreamCodec", "mp3").putExtra("intentSource", intentSource)
                .putExtra("destination", "house");
        screens.add(Robolectric.buildActivity(RadioActivity.class, intent).setup());
        return screens.get(screens.size() - 1).get();
    }

    /**
     * The drawable's source resource ID is what tells playbtn apart from pausebtn.
     */
    private static int imageOf(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void assertShows(final RadioActivity radio, String artist, String title) throws Exception {
        final TextView artistView = radio.findViewById(R.id.artistView);
        // The artist view becomes visible only after the track data arrives, which happens
        // asynchronously, hence the wait.
        waitFor(() -> artistView.getVisibility() == View.VISIBLE);
        assertEquals(artist, artistView.getText().toString());
        assertEquals(title, ((TextView) radio.findViewById(R.id.titleView)).getText().toString());
    }

    @Test
    public void openingAStationPlaysItAClickStopsItAndBackStopsIt() {
        // No server is needed here; only the service intents and the button are checked.
        RadioActivity radio = open(HOUSE, "stationlist");
        Intent started = shadowOf(radio).getNextStartedService();
        assertEquals(BackgroundPlay.class.getName(), started.getComponent().getClassName());
        assertEquals(HOUSE, started.getStringExtra("stationStreamLink"));
        assertEquals("House FM", started.getStringExtra("stationStreamName"));
        assertEquals("mp3", started.getStringExtra("stationStreamCodec"));
        assertEquals("house", started.getStringExtra("destination"));
        assertEquals(1, shadowOf(radio.getApplication()).getBoundServiceConnections().size());
        ImageView button = radio.findViewById(R.id.playPauseView);
        assertEquals(R.drawable.pausebtn, imageOf(button));

        // A click while playing stops the service and shows playbtn. A second click starts the
        // service again and shows pausebtn.
        button.performClick();
        assertEquals(BackgroundPlay.class.getName(), shadowOf(radio).getNextStoppedService().getComponent().getClassName());
        assertEquals(R.drawable.playbtn, imageOf(button));
        button.performClick();
        assertNotNull(shadowOf(radio).getNextStartedService());
        assertEquals(R.drawable.pausebtn, imageOf(button));

        // Back from a screen opened from the station list stops the service.
        radio.onBackPressed();
        assertNotNull(shadowOf(radio).getNextStoppedService());
    }

    @Test
    public void showsArtistAndTitleFromTheStatusPageOrElseFromTheStream() throws Exception {
        // The server on port 8000 serves the status page and the one on port 8001 does not, so
        // each screen exercises a different source for the title.
        servers.add(StationServer.start(8000, TestSupport.DATA, true));
        servers.add(StationServer.start(8001, TestSupport.DATA, false));
        // A playlist's address holds no ICY stream: its title can only come from /7.html.
        assertShows(open("http://localhost:8000/deep.pls", "stationlist"), "Daft Punk", "One More Time");
        assertShows(open("http://localhost:8001/house/stream", "stationlist"), "Daft Punk", "One More Time");
    }

    @Test
    public void anEmptyTitleHidesArtistAndTitle() throws Exception {
        // An empty title must show "Can't load track data" and keep both text views invisible. The
        // wait is for the status text, because the views never become visible.
        servers.add(StationServer.start(8000, TestSupport.dataWith("title.txt", ""), true));
        RadioActivity radio = open(HOUSE, "stationlist");
        final TextView status = radio.findViewById(R.id.isPlayingView);
        waitFor(() -> status.getText().length() > 0);
        assertEquals("Can't load track data", status.getText().toString());
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.artistView).getVisibility());
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.titleView).getVisibility());
    }

    @Test
    public void showsTheArtistsPictureFromLastFm() throws Exception {
        servers.add(StationServer.start(8000, TestSupport.DATA, true));
        final ImageView picture = open(HOUSE, "stationlist").findViewById(R.id.artistPictureView);
        waitFor(() -> picture.getDrawable() != null);
        assertEquals(64, picture.getDrawable().getIntrinsicWidth());
        assertEquals(View.VISIBLE, picture.getVisibility());
    }

    @Test
    public void aPercentSignInTheTitleStillLetsThePictureLoad() throws Exception {
        // The title goes into the picture request, where a bare '%' starts a percent escape. The
        // test passes only if the picture still loads.
        servers.add(StationServer.start(8000, TestSupport.dataWith("title.txt", "Daft Punk - 100% Pure"), true));
        final ImageView picture = open(HOUSE, "stationlist").findViewById(R.id.artistPictureView);
        waitFor(() -> picture.getDrawable() != null);
    }

    @Test
    public void aCallStopsPlaybackAndPollingAndIdleResumesThem() throws Exception {
        RadioActivity radio = open(HOUSE, "stationlist");
        assertNotNull(shadowOf(radio).getNextStartedService());
        ImageView button = radio.findViewById(R.id.playPauseView);
        // timerSet is the private flag that tells whether metadata polling is scheduled.
        Field timerSet = RadioActivity.class.getDeclaredField("timerSet");
        timerSet.setAccessible(true);
        // The shadow TelephonyManager delivers each setCallState to the listeners the screen
        // registered.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) radio.getSystemService(Context.TELEPHONY_SERVICE));

        // A ringing call stops the service, shows playbtn and cancels polling. Returning to idle
        // restarts the service, shows pausebtn and schedules polling again.
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNotNull(shadowOf(radio).getNextStoppedService());
        assertEquals(R.drawable.playbtn, imageOf(button));
        assertFalse((Boolean) timerSet.get(radio));

        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(shadowOf(radio).getNextStartedService());
        assertEquals(R.drawable.pausebtn, imageOf(button));
        assertTrue((Boolean) timerSet.get(radio));

        // Once the screen is destroyed, its listener no longer stops the service.
        screens.remove(0).pause().stop().destroy();
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
        // No stop is recorded, which shows that the listener was unregistered when the screen was
        // destroyed.
        assertNull(shadowOf(radio).getNextStoppedService());
    }

    @Test
    public void fromTheNotificationItStartsPlayingAndBackOpensTheStationList() {
        RadioActivity radio = open(HOUSE, "notification");
        // Robolectric records a bind among the started services too: one record, the bind.
        assertNotNull(shadowOf(radio).getNextStartedService());
        assertNull(shadowOf(radio).getNextStartedService());
        assertNull(shadowOf(radio).getNextStoppedService());
        assertEquals(1, shadowOf(radio.getApplication()).getBoundServiceConnections().size());
        assertEquals(R.drawable.pausebtn, imageOf(radio.findViewById(R.id.playPauseView)));

        // Back from a notification-opened screen stops the service, opens the station list with
        // the same destination and finishes this screen.
        radio.onBackPressed();
        assertNotNull(shadowOf(radio).getNextStoppedService());
        Intent list = shadowOf(radio).getNextStartedActivity();
        assertEquals(RadioStationListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("house", list.getStringExtra("destination"));
        assertTrue(radio.isFinishing());
    }

    @Test
    public void theBackgroundIsOneOfTheFour() {
        // Any of the four drawables passes; the test doesn't depend on which one is chosen.
        View root = open(HOUSE, "stationlist").findViewById(R.id.radioRootLayout);
        assertTrue(Arrays.asList(R.drawable.backplayer1, R.drawable.backplayer2, R.drawable.backplayer3,
                R.drawable.backplayer5).contains(shadowOf(root.getBackground()).getCreatedFromResId()));
    }
}
