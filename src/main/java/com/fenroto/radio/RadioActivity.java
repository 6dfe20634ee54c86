/*
 * Plays one radio station, chosen by the intent extras, through the BackgroundPlay service and
 * shows the current track's artist, title and artist picture. onCreate reads the station extras.
 * When opened from the notification it only rebinds to the running service; otherwise it starts
 * playback itself. It then starts a 10-second timer. Each tick, on the main thread, runs a
 * three-step chain: MetadataParseTask refreshes the stream metadata, ParseJson queries the
 * artist.getinfo web API with the artist name, and DownloadImageTask loads the picture into
 * artistImage. isPlaying and timerSet are shared by the button, the phone-call listener and the
 * lifecycle callbacks, which pause playback and the timer during calls and pause the timer while
 * the activity is stopped.
 */
package com.fenroto.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.fastcast4u.radio.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also the click listener for the play/pause button; onClick reacts only to that view.
 */
public class RadioActivity extends AppCompatActivity implements View.OnClickListener{
    private ImageView playPauseBtn, artistImage;
    private TextView isPlayingView, artistPlayingView, titlePlayingView;
    private String streamName, streamImage, streamLink, streamCodec, artist, destination;
    /**
     * Both are set in onCreate. isPlaying mirrors what this activity last asked of the service,
     * and timerSet keeps metaUpdaterSet from scheduling a second Timer.
     */
    private Boolean isPlaying, timerSet;
    private IcyStreamMeta streamMeta;
    private URL radioStreamUrl;
    private Timer timer;
    private ServiceConnection serviceConnection;
    /**
     * artistPictureUrlString keeps its last value when an artist lookup yields no picture, so
     * DownloadImageTask can load the previous artist's picture again.
     */
    private String intentSource, artistPictureUrlString;
    private PhoneCallListener phoneCallListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radio);
        // Both callbacks are empty, so the bound IBinder is never used; the binding only links
        // this activity to the service.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        };
        // With no extras every station field stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            streamLink = extras.getString("stationStreamLink");
            streamName = extras.getString("stationStreamName");
            streamImage = extras.getString("stationStreamImage");
            streamCodec = extras.getString("stationStreamCodec");
            intentSource = extras.getString("intentSource");
            destination = extras.getString("destination");
        }
        setTitle(streamName);
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        phoneCallListener = new PhoneCallListener();
        telephonyManager.listen(phoneCallListener,PhoneStateListener.LISTEN_CALL_STATE);
        initializeUIElements();
        isPlaying = false;
        // From the notification, the UI is put in the playing state and the service is only bound.
        // Flag 0 (no BIND_AUTO_CREATE) means the bind does not create the service, and it is not
        // started again.
        if (intentSource.equals("notification")){
            playPauseBtn.setImageResource(R.drawable.pausebtn);
            artistPlayingView.setVisibility(View.VISIBLE);
            titlePlayingView.setVisibility(View.VISIBLE);
            artistImage.setVisibility(View.VISIBLE);
            isPlaying = true;
            Intent plIntent = new Intent(this, BackgroundPlay.class);
            plIntent.putExtra("stationStreamLink",streamLink);
            plIntent.putExtra("stationStreamName",streamName);
            plIntent.putExtra("stationStreamImage",streamImage);
            plIntent.putExtra("stationStreamCodec",streamCodec);
            plIntent.putExtra("destination",destination);
            bindService(plIntent, serviceConnection, 0);
        }
        // MalformedURLException is an IOException, so a bad link is only logged; radioStreamUrl
        // then stays null and is still handed to IcyStreamMeta.
        try {
            radioStreamUrl = new URL(streamLink);
        } catch (IOException e){
            Log.d("Wrong radioStreamUrl", streamLink);
        }
        streamMeta = new IcyStreamMeta();
        streamMeta.setStreamUrl(radioStreamUrl);
        timerSet = false;
        // isPlaying is false on every path except the notification one, so here the toggle starts
        // playback.
        if (!isPlaying) playPauseMethod();
        metaUpdaterSet();
    }
    /**
     * Creates a new Timer each time timerSet is false. onStop and the call listener cancel the
     * timer and clear timerSet, and a cancelled java.util.Timer cannot schedule again, so a fresh
     * one is needed.
     */
    private void metaUpdaterSet(){
        if (!timerSet){
            timerSet = true;
            // Bound to the calling thread's looper, so the posted runnable runs on that thread and
            // not on the Timer's own background thread, where views and AsyncTask.execute must not
            // be touched.
            final Handler updaterHandler = new Handler();
            timer = new Timer();
            TimerTask updaterTask = new TimerTask() {
                @Override
                public void run () {
                    updaterHandler.post(new Runnable () {
                        public void run() {
                            try {
                                // When BackgroundPlay.isRunning is false while
                                // BackgroundPlay.isPlaying() is true, the toggle is run; whether
                                // it stops or starts depends on this activity's own isPlaying.
                                if (!BackgroundPlay.isRunning && BackgroundPlay.isPlaying()) playPauseMethod();
                                // doInBackground never reads the URL argument; the task works on
                                // the shared streamMeta field.
                                new MetadataParseTask().execute(radioStreamUrl);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            // First run at once, then every 10000 ms.
            timer.schedule(updaterTask,0,10000);
        }
    }
    /**
     * Binds the views and puts them in the stopped look: play icon, with the status, track views
     * and picture hidden.
     */
    private void initializeUIElements(){
        // The flag must equal exactly "yes". rand.nextInt(4) yields 0 to 3, one value per case, so
        // one of the four backgrounds is chosen.
        if (getResources().getString(R.string.set_random_background).equals("yes")) {
            View radioRootLayout = findViewById(R.id.radioRootLayout);
            Random rand = new Random();
            int choice = rand.nextInt(4);
            switch (choice) {
                case 0:
                    radioRootLayout.setBackgroundResource(R.drawable.backplayer1);
                    break;
                case 1:
                    radioRootLayout.setBackgroundResource(R.drawable.backplayer2);
                    break;
                case 2:
                    radioRootLayout.setBackgroundResource(R.drawable.backplayer3);
                    break;
                case 3:
                    radioRootLayout.setBackgroundResource(R.drawable.backplayer5);
                    break;
            }
        }
        isPlayingView = findViewById(R.id.isPlayingView);
        isPlayingView.setVisibility(View.INVISIBLE);
        artistPlayingView = findViewById(R.id.artistView);
        titlePlayingView = findViewById(R.id.titleView);
        artistPlayingView.setVisibility(View.INVISIBLE);
        titlePlayingView.setVisibility(View.INVISIBLE);
        playPauseBtn = findViewById(R.id.playPauseView);
        playPauseBtn.setImageResource(R.drawable.playbtn);
        playPauseBtn.setOnClickListener(this);
        artistImage = findViewById(R.id.artistPictureView);
        artistImage.setVisibility(View.INVISIBLE);
    }
    /**
     * Stops playback while a call rings or is active. It resumes playback once the phone is idle
     * again, but only if this listener was the one that stopped it.
     */
    class PhoneCallListener extends PhoneStateListener {
        private boolean start = false;
        /**
         * Registering with listen() delivers the current call state at once; this flag swallows
         * that first callback so it is not taken as a real change.
         */
        private boolean notRunWhenStart = true;
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (notRunWhenStart) notRunWhenStart = false;
            else {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        try {
                            // start is true only after RINGING or OFFHOOK stopped playback, so an
                            // idle state after a call that interrupted nothing does nothing.
                            if (start) {
                                playerPlay();
                                start = false;
                                isPlaying = true;
                                metaUpdaterSet();
                                Log.d("Continue", "Playing");
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                    // Same steps as RINGING: stop the service, cancel the timer so no metadata is
                    // fetched, and remember to resume. An answered call goes RINGING then OFFHOOK;
                    // the second finds isPlaying false and is skipped.
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            if (isPlaying) {
                                playerStop();
                                isPlaying = false;
                                timer.cancel();
                                timer.purge();
                                timerSet = false;
                                start = true;
                                Log.d("Stopped playing", "OFFHOOK");
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        try {
                            if (isPlaying) {
                                playerStop();
                                isPlaying = false;
                                timer.cancel();
                                timer.purge();
                                timerSet = false;
                                start = true;
                                Log.d("Stopped playing", "Ringing");
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                }
            }
        }
    }
    @Override
    public void onClick (View v){
        if (v == playPauseBtn) playPauseMethod();
    }
    /**
     * Toggles on isPlaying. The flag changes only after the service call returns, so an
     * IllegalStateException leaves it as it was.
     */
    private void playPauseMethod(){
        try {
            if ( isPlaying ) {
                playerStop();
                isPlaying = false;
            } else {
                playerPlay();
                isPlaying = true;
            }
        } catch ( IllegalStateException e ) {
            e.printStackTrace();
        }
    }
    /**
     * startService keeps the service alive apart from the binding. The bind with flag 0 gives the
     * later unbindService in playerStop or onDestroy a binding to release.
     */
    private void playerPlay(){
        Intent plIntent = new Intent(this, BackgroundPlay.class);
        plIntent.putExtra("stationStreamLink",streamLink);
        plIntent.putExtra("stationStreamName",streamName);
        plIntent.putExtra("stationStreamImage",streamImage);
        plIntent.putExtra("stationStreamCodec",streamCodec);
        plIntent.putExtra("destination",destination);
        startService(plIntent);
        bindService(plIntent, serviceConnection, 0);
        playPauseBtn.setImageResource(R.drawable.pausebtn);
    }
    /**
     * Stops the service, then unbinds, then puts the track views, picture and icon back to the
     * stopped look.
     */
    private void playerStop(){
        Intent plIntent = new Intent(this, BackgroundPlay.class);
        stopService(plIntent);
        unbindService(serviceConnection);
        isPlayingView.clearAnimation();
        artistPlayingView.setVisibility(View.INVISIBLE);
        titlePlayingView.setVisibility(View.INVISIBLE);
        artistImage.setVisibility(View.INVISIBLE);
        playPauseBtn.setImageResource(R.drawable.playbtn);
    }
    /**
     * Cancelling the timer halts the metadata chain while the activity is stopped; the service
     * keeps playing, and onRestart schedules the timer again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        timer.cancel();
        timer.purge();
        timerSet = false;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        metaUpdaterSet();
    }
    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneCallListener, PhoneStateListener.LISTEN_NONE);
        try {
            unbindService(serviceConnection);
        } catch (RuntimeException e){
            e.printStackTrace();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Intent plIntent = new Intent(this, BackgroundPlay.class);
        stopService(plIntent);
        if (intentSource.equals("notification")) {
            Intent radioIntent = new Intent(this, RadioStationListActivity.class);
            radioIntent.putExtra("destination", destination);
            startActivity(radioIntent);
            finish();
        }
    }
    /**
     * URLEncoder turns spaces into '+', which are swapped for %20 in the query string; "Daft Punk"
     * becomes "Daft%20Punk".
     */
    private String artistStringFormatter (String dirtyString) throws UnsupportedEncodingException {
        return URLEncoder.encode(dirtyString, "UTF-8").replace("+","%20");
    }
    /**
     * First link of the metadata chain. It refreshes streamMeta off the main thread, then shows
     * artist and title and starts ParseJson.
     */
    protected class MetadataParseTask extends AsyncTask<URL, Void, IcyStreamMeta> {

        @Override
        protected IcyStreamMeta doInBackground(URL... urls) {
            try {
                // A failed refresh is only logged; the same streamMeta is returned, so
                // onPostExecute shows whatever it already held.
                streamMeta.refreshMeta();
            } catch (IOException e) {
                Log.e(MetadataParseTask.class.toString(), e.getMessage());
            }
            return streamMeta;
        }
        @Override
        protected void onPostExecute(IcyStreamMeta streamMeta) {
            try {
                String retrievedTitle = streamMeta.getTitle();
                // artist is a field, read next by ParseJson through artistStringFormatter.
                artist = streamMeta.getArtist();
                Log.e("Retrieved title",retrievedTitle);
                Log.e("Retrieved artist",artist);
                // Decodes percent escapes, e.g. "AC%2FDC" to "AC/DC"; URLDecoder also turns every
                // '+' into a space.
                String title = URLDecoder.decode(retrievedTitle, "UTF-8");
                artist = URLDecoder.decode(artist,"UTF-8");
                Log.e("UTF8 title",title);
                Log.e("UTF8 artist",artist);
                // The track is shown only if both parts are non-empty; otherwise the status text
                // is set and the track views and picture are hidden.
                if (artist.length() > 0 && title.length() > 0){
                    artistPlayingView.setText(artist);
                    titlePlayingView.setText(title);
                    artistPlayingView.setVisibility(View.VISIBLE);
                    titlePlayingView.setVisibility(View.VISIBLE);
                    artistImage.setVisibility(View.VISIBLE);
                } else {
                    isPlayingView.setText("Can't load track data");
                    artistPlayingView.setVisibility(View.INVISIBLE);
                    titlePlayingView.setVisibility(View.INVISIBLE);
                    artistImage.setVisibility(View.INVISIBLE);
                }
            } catch (IOException | IllegalArgumentException e) {
                // URLDecoder throws IllegalArgumentException for a '%' without two hex digits.
                Log.e(MetadataParseTask.class.toString(), e.getMessage());
            }
            // Runs even when decoding threw, so the lookup uses whatever the artist field holds at
            // that point.
            new ParseJson().execute();
        }
    }
    /**
     * Second link: fetches the artist-info JSON for the current artist and hands a picture URL to
     * DownloadImageTask.
     */
    private class ParseJson extends AsyncTask<Void, Void, String> {
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        /**
         * Starts empty, so a failed request returns "" and the JSONObject constructor in
         * onPostExecute throws a JSONException, which is caught.
         */
        String resultJson = "";

        @Override
        protected String doInBackground(Void... params) {
            try {
                // Any exception, such as a null artist or an HTTP error status raised by
                // getInputStream, is printed and leaves resultJson empty.
                URL url = new URL("http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&artist="+artistStringFormatter(artist)+"&limit=1&api_key="+getResources().getString(R.string.lastfm_api_key)+"&format=json");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                InputStream inputStream = urlConnection.getInputStream();
                StringBuilder builder = new StringBuilder();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
                resultJson = builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
            return resultJson;
        }
        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            Log.d("JSONstring",strJson);
            try {
                JSONObject dataJsonObj = new JSONObject(strJson);
                // Only a response containing an "artist" key is read; any other response leaves
                // artistPictureUrlString unchanged.
                if (strJson.contains("\"artist\":")){
                    JSONObject jsonObjectArtist = dataJsonObj.getJSONObject("artist");
                    JSONArray imageArray = jsonObjectArtist.getJSONArray("image");
                    // Index 3 is the fourth image entry; an array with fewer entries throws
                    // JSONException, and the earlier URL is kept.
                    JSONObject jsonObjectImage = imageArray.getJSONObject(3);
                    String url = jsonObjectImage.getString("#text");
                    Log.d("JSONIMAGEurl",url);
                    artistPictureUrlString = url;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Started in every case, with the URL from this or an earlier lookup, or with null if
            // none has succeeded yet.
            new DownloadImageTask(artistImage)
                    .execute(artistPictureUrlString);
        }
    }
    /**
     * Third link: downloads and decodes the picture off the main thread, then sets it on the given
     * view.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            // A null or empty URL gives a null bitmap, and so does an exception while opening or
            // decoding.
            if (urldisplay != null) {
                try {
                    if (!urldisplay.isEmpty()) {
                        InputStream in = new URL(urldisplay).openStream();
                        bitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                return null;
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result clears the view, so a failed download removes the previous picture.
            bmImage.setImageBitmap(result);
        }
    }
    /**
     * Returns true without inflating anything, so the menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
