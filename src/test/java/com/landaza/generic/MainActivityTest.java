/*
 * Checks that MainActivity first shows the API URL answered at once, and that once the queued DNS
 * work has run, a freshly launched activity shows the URL served by dnsmasq.
 */
package com.landaza.generic;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @ClassRule
    public static final DnsStandIn DNS = new DnsStandIn();

    @Test
    public void showsTheBuiltInApiUrlThenTheOneFromDns() {
        // A paused executor keeps AsyncTask background work queued until runAll, so the first
        // launch sees only the immediate answer.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);

        assertEquals("https://www.client-portal.example/gestion/api/v1", launchAndRead());
        background.runAll();
        // Idling the main looper delivers the results that the background tasks posted back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://api.dns-stand-in.example/v2", launchAndRead());
    }

    private static String launchAndRead() {
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view's first child is the TextView passed to setContentView.
        String text = ((TextView) content.getChildAt(0)).getText().toString();
        System.out.println("MainActivity shows: " + text);
        return text;
    }
}
