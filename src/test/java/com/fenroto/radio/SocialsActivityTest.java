/*
 * Opens SocialsActivity once for each destination the main menu sends to it, and checks the
 * WebView's last loaded URL and the screen title for each one.
 */
package com.fenroto.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialsActivityTest {

    @Test
    public void eachDestinationLoadsItsPageUnderItsTitle() {
        String[][] pages = {{"facebook", "https://www.facebook.com/", "Facebook"},
                {"twitter", "https://twitter.com/", "Twitter"}, {"youtube", "https://www.youtube.com/", "YouTube"},
                {"homepage", "https://www.example.com/", "Homepage"},
                {"policy", "https://www.example.com/privacy", "Privacy policy"}};
        // A fresh activity is built each time, because the destination is read from the launching
        // intent during setup.
        for (String[] page : pages) {
            SocialsActivity socials = Robolectric.buildActivity(SocialsActivity.class,
                    new Intent().putExtra("destination", page[0])).setup().get();
            WebView web = socials.findViewById(android.fastcast4u.radio.R.id.socialsView);
            assertEquals(page[1], shadowOf(web).getLastLoadedUrl());
            assertEquals(page[2], socials.getTitle().toString());
        }
    }
}
