/*
 * Checks the title page as the launcher opens it. The launch intent resolved for the package must
 * name TitlePageActivity, and both buttons must be visible with their labels. Their clicks must
 * start the reader or a VIEW intent for the market URL. The reader tests share launch, so they
 * begin from this same page.
 */
package com.dalsafen.ninjasamp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TitlePageActivityTest {

    /** Starts the app as the launcher does, from the package manager's launch intent. */
    static Activity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.dalsafen.ninjasamp");
        // Fails at once if another activity is the launcher entry; a missing launch intent throws
        // here instead.
        assertEquals(TitlePageActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(TitlePageActivity.class, launch).setup().get();
    }

    @Test
    public void launcherShowsTitlePageWithItsTwoButtons() {
        Activity title = launch();
        Button read = title.findViewById(R.id.btnReadComic);
        Button more = title.findViewById(R.id.btnGetMoreComics);
        assertEquals(View.VISIBLE, read.getVisibility());
        assertEquals(View.VISIBLE, more.getVisibility());
        assertEquals("Read", read.getText().toString());
        assertEquals("Get more", more.getText().toString());
    }

    @Test
    public void readOpensReaderAndGetMoreOpensStoreLink() {
        Activity title = launch();
        // Clicks only record intents here, and getNextStartedActivity reads them back in order.
        title.findViewById(R.id.btnReadComic).performClick();
        assertEquals(ReadComicActivity.class.getName(),
                shadowOf(title).getNextStartedActivity().getComponent().getClassName());

        title.findViewById(R.id.btnGetMoreComics).performClick();
        Intent view = shadowOf(title).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(title.getString(R.string.market_url)), view.getData());
    }
}
