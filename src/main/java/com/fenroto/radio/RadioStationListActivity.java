/*
 * Loads the station list for the destination passed in the intent and shows it in a list view;
 * tapping a station opens RadioActivity with that station's fields. onCreate maps the destination
 * to a feed URL. fetchStationList downloads and parses the feed on a background thread through
 * loadXmlFromNetwork, downloadUrl and StationListXmlParser, then sets up the list on the main
 * thread. A null list from any of these steps shows a no-connection toast. On the first load in
 * the process, a feed holding exactly one station opens that station at once.
 */
package com.fenroto.radio;

import android.content.Intent;
import android.fastcast4u.radio.R;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RadioStationListActivity extends AppCompatActivity {
    private String destination;
    private String url;
    /**
     * Static, so once the single-station jump has happened it stays false for the rest of the
     * process, and later list screens only show the list.
     */
    static boolean firstRun = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getString("destination");
        }
        // Only "house" is mapped. Any other or a missing destination leaves url null, which
        // downloadUrl turns into a null stream and then the no-connection toast.
        switch (destination != null ? destination : "") {
            case "house":
                url = getResources().getString(R.string.house_station_url);
                setTitle(getResources().getString(R.string.title_activity_house));
                break;
        }
        new fetchStationList().execute(url);
    }
    private class fetchStationList extends AsyncTask<String, Void, List<StationListXmlParser.Item>>{

        @Override
        protected List<StationListXmlParser.Item> doInBackground(String... urls) {
            try {
                return loadXmlFromNetwork(urls[0]);
            } catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(final List<StationListXmlParser.Item> stList) {
            try {
                if (stList == null){
                    Toast.makeText(getApplicationContext(),"No Internet connection found", Toast.LENGTH_LONG).show();
                    return;
                } else if (firstRun){
                    if (stList.size() == 1) {
                        firstRun = false;
                        Intent radioIntent = new Intent(RadioStationListActivity.this, RadioActivity.class);
                        radioIntent.putExtra("stationStreamLink", stList.get(0).link);
                        radioIntent.putExtra("stationStreamName", stList.get(0).title);
                        radioIntent.putExtra("stationStreamCodec", stList.get(0).codec);
                        radioIntent.putExtra("intentSource", "stationlist");
                        radioIntent.putExtra("destination", destination);
                        startActivity(radioIntent);
                    }
                }
                ListView stationsListView = findViewById(R.id.stationListView);
                ArrayAdapter <StationListXmlParser.Item> stationArrayAdapter = new StationsListAdapter(getApplicationContext(),stList);
                stationsListView.setAdapter(stationArrayAdapter);
                // The handler reads the final stList captured here, so position indexes the same
                // list the adapter shows.
                stationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                        Intent radioIntent = new Intent(RadioStationListActivity.this, RadioActivity.class);
                        radioIntent.putExtra("stationStreamLink",stList.get(position).link);
                        radioIntent.putExtra("stationStreamName",stList.get(position).title);
                        radioIntent.putExtra("stationStreamImage",stList.get(position).image);
                        radioIntent.putExtra("stationStreamCodec",stList.get(position).codec);
                        radioIntent.putExtra("intentSource","stationlist");
                        radioIntent.putExtra("destination",destination);
                        startActivity(radioIntent);
                    }
                });
            } catch (NullPointerException e){
                Toast.makeText(getApplicationContext(),"No Internet connection found", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Returns null when no stream could be opened, or else the parsed items; the finally block
     * closes the stream even if parsing throws.
     */
    private List<StationListXmlParser.Item> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        StationListXmlParser stationListXmlParser = new StationListXmlParser();
        List<StationListXmlParser.Item> items = null;

        try {
            stream = downloadUrl(urlString);
            if (stream != null) items = stationListXmlParser.parse(stream);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return items;
    }

    /**
     * Returns null instead of throwing for an empty URL or any failure. A null urlString throws
     * NullPointerException inside the try and is caught the same way. Read timeout is 30 s and
     * connect timeout 45 s.
     */
    private InputStream downloadUrl(String urlString) throws IOException {
        try {
            if (!urlString.isEmpty()) {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(30000 /* milliseconds */);
                conn.setConnectTimeout(45000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();
                return conn.getInputStream();
            } else {
                return null;
            }
        } catch (Exception e){
            return null;
        }
    }
    /**
     * Back opens MainActivity with the same destination, not the previous screen, and finishes
     * this one.
     */
    @Override
    public void onBackPressed() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.putExtra("destination", destination);
        startActivity(mainIntent);
        finish();
    }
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
