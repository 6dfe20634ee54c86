/*
 * Plays one internet radio stream as a foreground Android service. Binding reads the station
 * extras, shows a notification, creates both a MediaPlayer and an AAC MultiPlayer, takes a Wi-Fi
 * lock and starts a thread that calls play. play sends the "aac" codec to MultiPlayer and every
 * other codec to MediaPlayer; prepare resolves playlist links on its own thread first, and
 * onPrepared calls play again to actually start. The static mediaPlayer, streamCodec and
 * isRadioPlaying let the static isPlaying answer without a service instance, and onDestroy stops
 * playback and releases the player and lock.
 */
package com.fenroto.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.fastcast4u.radio.R;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.spoledge.aacdecoder.MultiPlayer;
import com.spoledge.aacdecoder.PlayerCallback;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class BackgroundPlay extends Service implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener  {
	
	private final int NOTIFICATION_ID = 4731; 
	private final int REQUEST_CODE = 1321; 
	private static MediaPlayer mediaPlayer;
	private WifiManager.WifiLock wifiLock;
	private String streamLink;
	private String streamName;
	private String streamImage;
	/**
	 * Static and overwritten by onBind, so isPlaying chooses its branch from the codec of the last
	 * bound station.
	 */
	private static String streamCodec = "mp3";
	private PlsParser parser;
	private Thread backgroundThread;
	private String destination;
	/**
	 * For AAC this flag is the only playback signal isPlaying reads; the MultiPlayer callbacks and
	 * onInfo keep it current.
	 */
	private static Boolean isRadioPlaying = false;
	/**
	 * Set by onPrepared or by the AAC buffer callback, cleared by stop and onCompletion; play
	 * calls start directly only while it is true.
	 */
	private boolean isPrepared = false;
	
	private static final String TYPE_AAC = "aac";
    /**
     * Both capacities are in milliseconds and go to the MultiPlayer constructor in onBind.
     */
    private static final int AAC_BUFFER_CAPACITY_MS = 2500;
    private static final int AAC_DECODER_CAPACITY_MS = 700;
    private MultiPlayer multiPlayer;
    
    /**
     * Created on the thread that builds the service, so the runnables that the MultiPlayer
     * callbacks post run there.
     */
    private final Handler handler = new Handler();
    public static boolean isRunning = false;
    private static final ScheduledExecutorService worker = 
    	     Executors.newSingleThreadScheduledExecutor();
	@Override
	public void onCreate() {		
		super.onCreate();
	}
	@Override
    public void onDestroy() {
        super.onDestroy();
        stop();
        mediaPlayer.release();
        mediaPlayer = null;
        // backgroundThread is set to null before the interrupt; prepare's getter checks for null
        // so it does not touch the player released above.
        if (backgroundThread != null) {
        	Thread moribund = backgroundThread;
        	backgroundThread = null;
        	moribund.interrupt();
        }        
        wifiLock.release();
        isRunning = false;
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// If the process is killed, the system restarts the service with the last intent, but
		// playback itself is only set up in onBind.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// All setup happens on bind, and returning null gives clients no binder to call.
		Bundle extras = intent.getExtras();
        if(extras !=null) {
        	streamLink= extras.getString("stationStreamLink");
        	streamName = extras.getString("stationStreamName");
        	streamImage = extras.getString("stationStreamImage");
        	streamCodec = extras.getString("stationStreamCodec");
        	destination = extras.getString("destination");
        }
		// Built after the extras are read, so its title and its tap intent describe this station.
		Notification notif = getCompatNotification();
		// start as foreground
		startForeground(NOTIFICATION_ID, notif);		
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnInfoListener(this);
			multiPlayer = new MultiPlayer(multiPlayerCallback
					, AAC_BUFFER_CAPACITY_MS, AAC_DECODER_CAPACITY_MS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		WifiManager wManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mPlayerLock");
		wifiLock.acquire();					
		if (backgroundThread != null) {
        	Thread moribund = backgroundThread;
        	backgroundThread = null;
        	moribund.interrupt();
        }
		backgroundThread = new Thread(new Runnable() {  
            public void run() {
				play();		
				isRunning = true;	
			}
        });  
        
        // Rebinding while a stream is already playing leaves it alone instead of starting it
        // again.
        if (!BackgroundPlay.isPlaying()){
        	backgroundThread.start();
        }
		return null;
	}
	 
	/**
	 * Returns true when the server answers with any HTTP status code; an empty link or any
	 * exception gives false.
	 */
	private boolean checkConnection(String link){
        try {
        	if (link.isEmpty()) return false;
			URL url = new URL(link);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5000);
			conn.addRequestProperty("User-Agent", "Mozilla/5.0");
			conn.setInstanceFollowRedirects(true);
			HttpURLConnection.setFollowRedirects(true);
			
			if (conn.getResponseCode() > 0)
				return true;
		} catch (Exception e) {
			Log.w("WARN", "Check connection: " + e.getMessage());
		}
        return false;
    }
	
	public void play(){		
		if (streamCodec.equals(TYPE_AAC)) {
            prepare();
		} else {
			// The first call goes to prepare; the second, from onPrepared, takes this branch and
			// starts the prepared player.
			if (isPrepared) {
				isRadioPlaying = true;            
                mediaPlayer.start();
			} else {
                prepare();
			}
		}
	}
       
    /**
     * Stopping and resetting MediaPlayer returns it to the idle state, so the next prepare can
     * call setDataSource again.
     */
    public void stop(){
    	if (streamCodec.equals(TYPE_AAC)) {
            if (isRadioPlaying) {
            	isRadioPlaying = false;
                    multiPlayer.stop();
            }
    	} else {	    	
    		mediaPlayer.stop();
    		mediaPlayer.reset();
    		isPrepared = false;
    	}
    }
    
    public void prepare(){        
        final Thread getter = new Thread(new Runnable() {
            public void run() {
            	if (streamLink.toLowerCase().contains(".pls") || streamLink.toLowerCase().contains(".m3u") || streamLink.toLowerCase().contains(".m3u8")
            	|| streamLink.toLowerCase().contains(".xspf") || streamLink.toLowerCase().contains(".txt")){
            		parser = new PlsParser(streamLink);
            		ArrayList<String> list = parser.getUrls();
            		if (list == null || list.size() == 0){
            			stop();
            			return;
            		}
            		// Only the first URL of the playlist is played.
            		streamLink = list.get(0);
            	}
            	// Destroyed while the playlist downloaded: onDestroy has released the player.
            	if (backgroundThread == null) return;
                try {
                    if (streamCodec.equals(TYPE_AAC)) {
                    	multiPlayer.playAsync(streamLink);
                    }
                    else {
                    	// prepareAsync returns at once; onPrepared later calls play, which starts
                    	// playback.
                    	mediaPlayer.setDataSource(streamLink);	    				
	    				mediaPlayer.prepareAsync();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    stop();
                }
            }
        });
        getter.start();
    }
    
    @Override
	public void onPrepared(MediaPlayer player) {
		isPrepared = true;		
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {	
		// Resetting here means the next play goes through prepare and reloads the stream.
		isRadioPlaying = false;
		mediaPlayer.stop();
		mediaPlayer.reset();
		isPrepared = false;	
	}

	@Override
	public boolean onInfo(MediaPlayer player, int what, int extra) {
		// The flag tracks buffering stalls so isPlaying-style checks see buffering as not playing.
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START){
			isRadioPlaying = false;
		} else if ( what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			isRadioPlaying = true;
		}		
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning false below makes MediaPlayer also call onCompletion, which stops and resets
		// again.
		isRadioPlaying = false;
		stop(); 
		switch (what) {
        	case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
        		Log.v("ERROR", "MEDIA ERROR NOT VALID FOR PROGRESSIVE PLAYBACK " + extra);
        		break;
        	case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
        		Log.v("ERROR", "MEDIA ERROR SERVER DIED " + extra);
        	    break;
        	case MediaPlayer.MEDIA_ERROR_UNKNOWN:
        		Log.v("ERROR", "MEDIA ERROR UNKNOWN " + extra);
        	    break;
    	}
		return false;
	}
	
	/**
	 * AAC answers from the flag; for other codecs the MediaPlayer is asked directly, and a null
	 * player means not playing.
	 */
	public static boolean isPlaying() {
		if (streamCodec != null && streamCodec.equals(TYPE_AAC)) {
            return isRadioPlaying;
		} else {
	        if (null == mediaPlayer)
	            return false;
	        return mediaPlayer.isPlaying();
		}
	}
	
	public final PlayerCallback multiPlayerCallback = new PlayerCallback() {
		
		@Override
		public void playerStarted() {
		}
		
		@Override
		public void playerStopped(int perfCode) {
			// Posted to the handler so the flag changes on the service's thread rather than on the
			// decoder's thread.
			handler.post(new Runnable() {      
                public void run() {
                	isRadioPlaying = false;
                }
            });
		}
		
		@Override
		public void playerPCMFeedBuffer(final boolean isPlaying, final int bufSizeMs 
				, final int bufCapacityMs) {
			// The percentage is computed in integer arithmetic before the float conversion: 700 ms
			// of 2500 gives 70000 / 2500 = 28, and 1 of 3 gives 0.
			float prBuffer = (bufSizeMs * 100) / bufCapacityMs;
			System.out.println("Buffer = " + prBuffer + "% , " + bufSizeMs + " / " + bufCapacityMs);
			if (isPlaying) {
				isPrepared = true;
				// Less than 500 ms buffered counts as stalled: 400 of 2500 sets the flag false,
				// and 600 sets it true.
				if (bufSizeMs < 500) {					
					isRadioPlaying = false;
				} else {
					isRadioPlaying = true;
				}					
			} else {
				isRadioPlaying = false;
			}
		}

	    @Override
	    public void playerException(final Throwable t) {
	        handler.post(new Runnable() {      
                public void run() {
                	isRadioPlaying = false;
                }
            });	       
	    }
	    
	    @Override
	    public void playerMetadata(final String key, final String value) {}
	    @Override
	    public void playerAudioTrackCreated(AudioTrack atrack) {}

	};
	
	private Notification getCompatNotification() {	
		
		NotificationCompat.Builder notifBuilder = new NotificationCompat.Builder(this);
		notifBuilder.setSmallIcon(R.drawable.logotray)
			.setContentTitle(streamName)
			.setTicker("Music Playing")
			.setWhen(System.currentTimeMillis());
		
		// The extras let RadioActivity reopen the same station when the notification is tapped.
		Intent intent = new Intent(getApplicationContext(), RadioActivity.class);
		intent.putExtra("stationStreamLink", streamLink);
		intent.putExtra("stationStreamName", streamName);
		intent.putExtra("stationStreamImage", streamImage);
		intent.putExtra("stationStreamCodec", streamCodec);
		intent.putExtra("intentSource", "notification");
		intent.putExtra("destination", destination);
		
		// Extras are not part of PendingIntent matching, so with a fixed request code an existing
		// PendingIntent is reused; FLAG_UPDATE_CURRENT replaces its extras with this station's.
		PendingIntent pIntent = PendingIntent.getActivity(
				this, REQUEST_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				notifBuilder.setContentIntent(pIntent);
		
		
		return notifBuilder.build();
	}

}
