/*
 * Tests BackgroundPlay under Robolectric against a local StationServer, which is started on port
 * 8000 before each test and stopped after it. play() drives the service through create, start and
 * bind as the system would. The tests read private state by reflection: the wifiLock instance
 * field, and the static mediaPlayer and streamCodec fields. They poll the static isPlaying with
 * waitFor, because playback starts asynchronously.
 */
package com.fenroto.radio;

import static com.fenroto.radio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stationserver.StationServer;

/** Robolectric plays Android's part: it creates the service from the intent RadioActivity starts and binds. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPlayTest {
    private static final String HOUSE = "http://localhost:8000/house/stream";
    private StationServer server;
    private ServiceController<BackgroundPlay> controller;

    @Before
    public void startServer() throws Exception {
        server = StationServer.start(8000, TestSupport.DATA, true);
    }

    @After
    public void stop() throws Exception {
        // Tests that destroy the service themselves set controller to null, so it is never
        // destroyed twice.
        if (controller != null) controller.destroy();
        server.stop();
    }

    /**
     * The intent carries the same extras RadioActivity sends. onStartCommand gets flags 0 and
     * startId 1, then the service is bound, so all three entry points run.
     */
    private BackgroundPlay play(String link, String codec) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BackgroundPlay.class)
                .putExtra("stationStreamLink", link).putExtra("stationStreamName", "House FM")
                .putExtra("stationStreamCodec", codec).putExtra("destination", "house");
        controller = Robolectric.buildService(BackgroundPlay.class, intent).create().startCommand(0, 1).bind();
        return controller.get();
    }

    /** The device's part: MediaPlayer knows this stream. */
    private static void deviceKnows(String stream) {
        // The MediaInfo gives the stream a duration of one hour in milliseconds and no preparation
        // delay, so prepare completes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @Test
    public void postsItsNotificationHoldsAWifiLockAndPlaysAnMp3StationThroughMediaPlayer() throws Exception {
        deviceKnows(HOUSE);
        BackgroundPlay service = play(HOUSE, "mp3");
        // The foreground notification must show the station name and reopen RadioActivity, marked
        // as coming from the notification, with the same stream link.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("House FM", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent reopen = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RadioActivity.class.getName(), reopen.getComponent().getClassName());
        assertEquals("notification", reopen.getStringExtra("intentSource"));
        assertEquals(HOUSE, reopen.getStringExtra("stationStreamLink"));
        Field lockField = BackgroundPlay.class.getDeclaredField("wifiLock");
        lockField.setAccessible(true);
        WifiManager.WifiLock wifiLock = (WifiManager.WifiLock) lockField.get(service);
        assertTrue(wifiLock.isHeld());
        waitFor(BackgroundPlay::isPlaying);
        Field playerField = BackgroundPlay.class.getDeclaredField("mediaPlayer");
        playerField.setAccessible(true);
        // The mediaPlayer field is static, so it is read with a null target.
        MediaPlayer player = (MediaPlayer) playerField.get(null);
        // As on a device, a call in the wrong state is reported as an error.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // Stopped, the player is reset, so playing again prepares the stream anew.
        service.stop();
        service.play();
        waitFor(BackgroundPlay::isPlaying);

        // Destroying the service must stop playback, release the Wi-Fi lock and release the
        // player, which leaves the player in the END state.
        controller.destroy();
        controller = null;
        assertFalse(BackgroundPlay.isPlaying());
        assertFalse(wifiLock.isHeld());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void aPlaylistIsResolvedToItsFirstStream() throws Exception {
        // The device knows only the playlist's first stream, not the playlist itself.
        deviceKnows("http://localhost:8000/deep/stream");
        // The player is handed the .pls address; playback succeeds only if the service resolves it
        // first, since the device knows only the stream.
        play("http://localhost:8000/deep.pls", "mp3");
        waitFor(BackgroundPlay::isPlaying);
    }

    @Test
    public void destroyedWhileAPlaylistLoadsItStopsThere() throws Exception {
        // An array lets the lambda record an exception thrown on any thread, including the thread
        // that loads the playlist after the service is gone.
        final Throwable[] died = {null};
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died[0] = e);
        // A raw socket on port 8003 plays the playlist server, so the test decides when the reply
        // arrives. The service is destroyed after the request is received but before the body is
        // sent.
        try (ServerSocket station = new ServerSocket(8003)) {
            play("http://localhost:8003/slow.pls", "mp3");
            try (Socket playlist = station.accept()) {
                controller.destroy();
                controller = null;
                playlist.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nFile1=http://localhost:8000/house/stream\r\n".getBytes());
            }
            // The pause gives the loader time to read the late reply and act on it before the
            // check.
            Thread.sleep(500);
        } finally {
            // The default handler is restored even if the test fails, so later tests don't report
            // into this array.
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        assertNull(died[0]);
    }

    @Test
    public void anAacStationPlaysThroughTheDecoderOnceItsBufferFills() throws Exception {
        // No deviceKnows call is made, because an aac station is played through the decoder, not
        // through MediaPlayer.
        play("http://localhost:8000/aac/stream", "aac");
        waitFor(BackgroundPlay::isPlaying);
        controller.destroy();
        controller = null;
        waitFor(() -> !BackgroundPlay.isPlaying());
    }

    @Test
    public void isPlayingFollowsTheDecoderBufferForAacAndMediaPlayerOtherwise() throws Exception {
        // The service is created but never started, so nothing plays, and the decoder callback is
        // driven by hand.
        BackgroundPlay service = Robolectric.buildService(BackgroundPlay.class).create().get();
        Field codec = BackgroundPlay.class.getDeclaredField("streamCodec");
        codec.setAccessible(true);
        codec.set(null, "aac");
        // With 2500 as the third argument, 400 does not count as playing and 500 does, so the
        // threshold lies above 400 and at or below 500.
        service.multiPlayerCallback.playerPCMFeedBuffer(true, 400, 2500);
        assertFalse(BackgroundPlay.isPlaying());
        service.multiPlayerCallback.playerPCMFeedBuffer(true, 500, 2500);
        assertTrue(BackgroundPlay.isPlaying());
        // For mp3, isPlaying ignores the decoder buffer even though it was just reported full
        // enough.
        codec.set(null, "mp3");
        assertFalse(BackgroundPlay.isPlaying());
        codec.set(null, "aac");
        // A false first argument means not playing, even with the buffer at 2500 of 2500.
        service.multiPlayerCallback.playerPCMFeedBuffer(false, 2500, 2500);
        assertFalse(BackgroundPlay.isPlaying());
    }
}
