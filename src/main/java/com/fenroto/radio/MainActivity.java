/*
 * Builds the app's main menu from resource titles and opens the screen for the tapped row.
 * DESTINATIONS and TITLES are parallel arrays, so row i shows TITLES[i] and sends DESTINATIONS[i]
 * as the "destination" extra. Position 0 opens RadioStationListActivity, and every other position
 * opens SocialsActivity, which then picks its page from that extra.
 */
package com.fenroto.radio;

import android.content.Intent;
import android.fastcast4u.radio.R;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Main menu: one entry a destination. "house" opens the station list, the others a page in
 * SocialsActivity; each screen gets the destination as its extra.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Both arrays must keep the same length and order. Index 0 must stay the station-list entry,
     * because the click handler tests the position, not the string.
     */
    private static final String[] DESTINATIONS = {"house", "facebook", "twitter", "youtube", "homepage", "policy"};
    private static final int[] TITLES = {R.string.title_activity_house, R.string.title_activity_facebook,
            R.string.title_activity_twitter, R.string.title_activity_youtube,
            R.string.title_activity_homepage, R.string.title_activity_policy};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The titles are resolved to plain strings once, so the adapter's items are the visible
        // texts that getItem returns.
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getResources().getString(TITLES[i]);
        }
        ListView menuView = findViewById(R.id.menuView);
        menuView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
        menuView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, position 2 starts SocialsActivity with "twitter", and position 0
                // starts RadioStationListActivity with "house".
                Intent intent = new Intent(MainActivity.this,
                        position == 0 ? RadioStationListActivity.class : SocialsActivity.class);
                intent.putExtra("destination", DESTINATIONS[position]);
                startActivity(intent);
            }
        });
    }
}
