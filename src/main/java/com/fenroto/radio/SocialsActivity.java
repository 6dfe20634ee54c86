/*
 * Shows one web page in a WebView, chosen by the destination extra; each known key selects a URL
 * and a title from string resources. JavaScript is enabled. A plain WebViewClient makes followed
 * links load inside the view instead of in another app.
 */
package com.fenroto.radio;

import android.fastcast4u.radio.R;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SocialsActivity extends AppCompatActivity{

    private WebView socialsView;
    private String url, destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socials);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getString("destination");
        }
        // Matching is exact and case-sensitive; a key outside these five leaves url null and keeps
        // the default title.
        switch (destination) {
            case "facebook":
                url = getResources().getString(R.string.facebook_url);
                setTitle(getResources().getString(R.string.title_activity_facebook));
                break;
            case "twitter":
                url = getResources().getString(R.string.twitter_url);
                setTitle(getResources().getString(R.string.title_activity_twitter));
                break;
            case "youtube":
                url = getResources().getString(R.string.youtube_url);
                setTitle(getResources().getString(R.string.title_activity_youtube));
                break;
            case "homepage":
                url = getResources().getString(R.string.homepage_url);
                setTitle(getResources().getString(R.string.title_activity_homepage));
                break;
            case "policy":
                url = getResources().getString(R.string.policy_url);
                setTitle(getResources().getString(R.string.title_activity_policy));
                break;
        }
        socialsView = findViewById(R.id.socialsView);
        socialsView.getSettings().setJavaScriptEnabled(true);
        // Without a WebViewClient, tapped links would be handed to another app; this default one
        // loads them in socialsView.
        socialsView.setWebViewClient(new WebViewClient());
        socialsView.loadUrl(url);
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
