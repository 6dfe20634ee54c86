/*
 * Stand-in for the AAC decoder library's MultiPlayer (no registry serves that library). It decodes
 * nothing and plays no sound: playAsync reads the stream on a thread of its own and reports through
 * the callback as the decoder would, started once the stream opens, the buffer filling as data
 * arrives (counted at 128 kbit/s up to the buffer's capacity), an exception when the stream can't
 * be read, and stopped when the stream ends or stop() is called.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;

public class MultiPlayer {
    private static final int BYTES_PER_MS = 128 * 1000 / 8 / 1000;
    private final PlayerCallback callback;
    private final int audioBufferCapacityMs;
    private volatile Thread playerThread;

    /**
     * decodeBufferCapacityMs is ignored here, whereas the library sizes its decoding buffer from
     * it.
     */
    public MultiPlayer(PlayerCallback callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
    }

    public void playAsync(final String url) {
        playerThread = new Thread(new Runnable() {
            public void run() {
                play(url);
            }
        });
        playerThread.start();
    }

    public void stop() {
        playerThread = null;
    }

    /**
     * Never calls playerMetadata or playerAudioTrackCreated, which the library uses to report
     * stream titles and its AudioTrack.
     */
    private void play(String url) {
        try {
            InputStream in = new URL(url).openStream();
            callback.playerStarted();
            byte[] buffer = new byte[4096];
            long received = 0;
            int n;
            while (playerThread == Thread.currentThread() && (n = in.read(buffer)) != -1) {
                received += n;
                callback.playerPCMFeedBuffer(true, (int) Math.min(audioBufferCapacityMs, received / BYTES_PER_MS),
                        audioBufferCapacityMs);
            }
            in.close();
        } catch (Exception e) {
            callback.playerException(e);
        }
        callback.playerStopped(0);
    }
}
