/*
 * Robolectric tests of the video guide screen, which loads a list of videos over HTTP from a
 * ServerStandIn on port 18765. The first test shows the error state while nothing listens on the
 * port. It then shows the no-data state once the server is up and empty. Finally it shows a list
 * of project 7's videos after a retry by tapping the empty view, and a tapped row opens
 * KdBrowsersActivity with that video's URL. The second test passes DATA_FLAG 8 and gets project
 * 8's video. Loads are awaited on the views with awaitMain rather than idle().
 */
package com.torrorix.pkekey;

import static com.torrorix.pkekey.BoxTestSupport.awaitMain;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.torrorix.pkekey.page.common.KdBrowsersActivity;
import com.torrorix.pkekey.page.guide.VideGuideActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ServerStandIn;

/** The service videos of project 7 (or of the launch's data flag) from the server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceVideosTest {
    /**
     * Kept as a field so tearDown can stop the server even after a failed assertion. It stays null
     * if the test fails before starting one.
     */
    private ServerStandIn server;

    @After
    public void tearDown() {
        // Both tests bind port 18765, so the server must be stopped before the next test starts.
        // Glide.tearDown resets Glide's shared instance between tests.
        if (server != null) server.stop();
        Glide.tearDown();
    }

    @Test
    public void videosLoadRetryAndOpen() throws Exception {
        VideGuideActivity screen = Robolectric.buildActivity(VideGuideActivity.class).setup().get();
        String error = screen.getString(R.string.EMPTY_ERROR);
        // Nothing listens on 18765 yet, so the first load fails and the empty view shows the error
        // text.
        awaitMain(() -> error.contentEquals(screen.binding.emptyText.getText()));

        // The server starts only after the first load, so the failure path above can be seen.
        // Tapping the empty view then retries the load.
        server = new ServerStandIn(18765).start();
        screen.binding.emptyView.performClick();
        String noData = screen.getString(R.string.EMPTY_NODATA);
        awaitMain(() -> noData.contentEquals(screen.binding.emptyText.getText()));

        server.addVideo("7", "Fitting the box", "http://127.0.0.1:18765/fitting", "");
        server.addVideo("7", "Pairing a phone", "http://127.0.0.1:18765/pairing", "");
        // The project 8 video must be left out, which the count of 2 below checks.
        server.addVideo("8", "Another project", "http://127.0.0.1:18765/other", "");
        screen.binding.emptyView.performClick();
        awaitMain(() -> screen.binding.emptyView.getVisibility() == View.GONE);
        RecyclerView list = screen.binding.recyclerView;
        // Rows exist only after measure and layout, so the list is laid out at 1080x1920 before
        // reading its children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 1 is the second video added for project 7, so the server's order is kept.
        assertEquals("Pairing a phone", ((TextView) list.getChildAt(1).findViewById(R.id.name_text)).getText().toString());

        list.getChildAt(1).performClick();
        Intent browser = shadowOf(screen).getNextStartedActivity();
        assertEquals(KdBrowsersActivity.class.getName(), browser.getComponent().getClassName());
        // The browser intent carries the video's URL in the "url" extra.
        assertEquals("http://127.0.0.1:18765/pairing", browser.getStringExtra("url"));
    }

    @Test
    public void theDataFlagChoosesTheProject() throws Exception {
        server = new ServerStandIn(18765).start();
        server.addVideo("7", "Fitting the box", "http://127.0.0.1:18765/fitting", "");
        server.addVideo("8", "Another project", "http://127.0.0.1:18765/other", "");
        // DATA_FLAG is passed as the int 8, so the screen asks for project 8 instead of project 7.
        Intent intent = new Intent(MApplication.getInstance(), VideGuideActivity.class).putExtra(VideGuideActivity.DATA_FLAG, 8);
        VideGuideActivity screen = Robolectric.buildActivity(VideGuideActivity.class, intent).setup().get();
        awaitMain(() -> screen.binding.emptyView.getVisibility() == View.GONE);
        assertEquals("Another project", screen.adapter.videos.get(0).getName());
    }
}
