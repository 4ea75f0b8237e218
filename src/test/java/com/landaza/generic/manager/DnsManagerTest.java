/*
 * Drives DnsManager.findUrlFromDns against dnsmasq with AsyncTask work held on a paused executor,
 * recording each callback as a string so the order and count of answers can be asserted. A known
 * key answers at once; running the queued work and idling the main looper then lets DNS answers or
 * errors arrive.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.landaza.generic.DnsStandIn;
import com.landaza.generic.interfaces.GetUrlCallback;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {
    @ClassRule
    public static final DnsStandIn DNS = new DnsStandIn();

    /**
     * JUnit makes a new instance per test, so each test gets its own executor and answer list.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();

    @Before
    public void runAsyncTasksOnDemand() {
        ShadowPausedAsyncTask.overrideExecutor(background);
    }

    @Test
    public void cachedKeyAnswersAtOnceThenFromDnsRecordsOrDefaults() {
        find(DnsManager.SERVER_URL);
        assertEquals(List.of("https://www.client-portal.example/"), answers);
        // The list below holds four entries, so completing the lookup does not call the first
        // callback again.
        awaitDns();
        find(DnsManager.SERVER_URL);
        find(DnsManager.MEY_CLUB_URL);
        find(DnsManager.FORGET_PASSWORD_URL);
        // After DNS, SERVER_URL takes the dnsmasq value, while the other two keys keep URLs under
        // the default host.
        assertEquals(List.of("https://www.client-portal.example/", "https://www.dns-stand-in.example/",
                "https://www.client-portal.example/meyclub_autoconnect.php",
                "https://www.client-portal.example/oublie_login.php?webViewMode=1"), answers);
    }

    @Test
    public void unknownKeyGivesMissingUrlError() {
        find("unknownUrl");
        awaitDns();
        // A single entry: an unknown key gives no immediate answer, only the -2 error after DNS
        // runs.
        assertEquals(List.of("-2 No URL for unknownUrl in the DNS records of dns-config.example"), answers);
    }

    @Test
    public void unknownKeyWithoutNetworkGivesNoInternetError() {
        // Clearing the active network turns the unknown-key outcome from -2 into -1.
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        find("unknownUrl");
        awaitDns();
        assertEquals(List.of("-1 No internet connection"), answers);
    }

    private void find(String key) {
        DnsManager.getInstance().findUrlFromDns(context, key, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                // Errors are recorded as code then message, e.g. "-1 No internet connection".
                answers.add(code + " " + message);
            }
        });
    }

    private void awaitDns() {
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
