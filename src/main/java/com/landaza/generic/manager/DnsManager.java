/*
 * Resolves named service URLs (API, login, account pages) for the app, starting from built-in
 * defaults and refreshing them from the TXT records of one DNS name. A static key/URL map is
 * seeded with defaults on the first getInstance call. findUrlFromDns answers from that map right
 * away when it can, then always starts a background lookup. DnsSpotifyAsyncTask queries the TXT
 * records, retrying while none come back, and parses each "key|url" record into a map. The
 * anonymous RefreshDnsCallback merges that map into the shared cache and reports to the caller
 * only if nothing was reported yet.
 */
package com.landaza.generic.manager;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import com.landaza.generic.R;
import com.landaza.generic.extensions.LookupExtKt;
import com.landaza.generic.interfaces.GetUrlCallback;
import com.landaza.generic.interfaces.RefreshDnsCallback;
import com.landaza.generic.utils.NetworkUtils;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsManager {

    /**
     * These keys name entries in the default map and must match the left-hand side of the TXT
     * records, or a refresh will never replace the default.
     */
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    private static DnsManager instance;
    
    /**
     * Static and shared by every caller; updateCache is the only writer, so an entry is never set
     * to an empty value.
     */
    private static Map<String, String> cache = new HashMap<>();
    private static final String DNS_URL = "dns-config.example";
    /**
     * Number of extra attempts after the first, so a name with no TXT records costs up to 11
     * lookups.
     */
    private static final int retryCount = 10;

    private DnsManager() {
    }

    /**
     * The defaults are added only when the singleton is first created, so the cache is filled
     * before any caller can read it through the instance.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            DnsManager.addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * A cached URL is delivered at once, and the DNS refresh still runs to update the cache, but
     * the callback is not called a second time. Without a cached value, the callback gets exactly
     * one call from the refresh: the URL, or an error.
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        Boolean finalCompletionCalled;

        if (cache.get(urlKey) == null) {
            finalCompletionCalled = false;
        } else {
            finalCompletionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        RefreshDnsCallback refreshDnsCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> dnsUrls) {
                // The cache is merged only when the requested key came back non-empty, so other
                // keys in the same answer are dropped otherwise.
                if (dnsUrls.containsKey(urlKey) && !TextUtils.isEmpty(dnsUrls.get(urlKey))) {
                    updateCache(dnsUrls);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(dnsUrls.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    // Errors are split by connectivity: code -2 means online but the record lacks
                    // this key, and -1 means no network.
                    if (NetworkUtils.isConnected(context)) {
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, DNS_URL), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };

        Pair<Context, String> pair = new Pair<>(context, DNS_URL);
        new DnsSpotifyAsyncTask(refreshDnsCallback).execute(pair);
    }
    
    /**
     * Each value is stored through updateCache, which keeps the rule that empty strings never
     * enter the cache.
     */
    private static void addDefaultUrlsToCache() {
        Map<String, String> defaultUrl = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.client-portal.example/login_site.php#creation?webViewMode=1")) {
            defaultUrl.put(ACCOUNT_CREATION_URL, "https://www.client-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1")) {
            defaultUrl.put(SERVER_API_URL, "https://www.client-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/")) {
            defaultUrl.put(SERVER_URL, "https://www.client-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/gestion/api/v1.1")) {
            defaultUrl.put(SERVER_API_URL_ANONYMOUS, "https://www.client-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/oublie_login.php?webViewMode=1")) {
            defaultUrl.put(FORGET_PASSWORD_URL, "https://www.client-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/meyclub_autoconnect.php")) {
            defaultUrl.put(MEY_CLUB_URL, "https://www.client-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.client-portal.example/page.php?id=-200")) {
            defaultUrl.put(MY_ACCOUNT_URL, "https://www.client-portal.example/page.php?id=-200");
        }

        updateCache(defaultUrl);
    }
    
    /**
     * Merges without clearing, so keys absent from the new map keep their earlier value.
     */
    private static void updateCache(Map<String, String> urls) {
        for (String key : urls.keySet()) {
            if (!TextUtils.isEmpty(urls.get(key))) {
                cache.put(key, urls.get(key));
            }
        }
    }

    /**
     * Async task reading the TXT records of a DNS name and returning them as a key/url map
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {
        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback refreshDnsCallback) {
            mRefreshDnsCallback = refreshDnsCallback;
        }

        /**
         * An empty map, not null, is returned on failure, because onRefreshFinished calls
         * containsKey on it directly.
         */
        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            String dnsUrl = params[0].second;
            if (dnsUrl == null) {
                return new HashMap<>();
            }

            List<String> records = lookupForTXT(params[0].first, dnsUrl, retryCount);
            if (records == null) {
                return new HashMap<>();
            }

            Map<String, String> outputDnsDomains = new HashMap<>();
            for (String value : records) {
                String[] parts = value.replace("\"", "").split("\\|");
                // Only a record made solely of separators, such as "|", reaches this line, because
                // split drops trailing empty strings and leaves an empty array.
                if (parts.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + value);
                    continue;
                }
                // A key with no URL is stored as "", which the callback then treats the same as a
                // missing key.
                if (parts.length < 2) {
                    outputDnsDomains.put(parts[0], "");
                } else {
                    outputDnsDomains.put(parts[0], parts[1]);
                }
            }
            return outputDnsDomains;
        }

        @Override
        protected void onPostExecute(Map<String, String> records) {
            super.onPostExecute(records);
            // AsyncTask runs this on the main thread, so the callback, and any UI work it does,
            // runs there too.
            mRefreshDnsCallback.onRefreshFinished(records);
        }

        /**
         * Returns null only for a name of three characters or fewer. Every failed lookup is logged
         * and swallowed, giving an empty list that drives the retry.
         */
        private List<String> lookupForTXT(Context context, String urlQuery, int retry) {
            Log.i("DNS", "performLookup for " + urlQuery);
            if (urlQuery.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            List<String> records = new ArrayList<String>();
            // A new Cache for each attempt, cleared afterwards, keeps a retry from reusing an
            // earlier attempt's stored answer.
            Cache lookupCache = new Cache();
            try {
                Lookup lookup = new Lookup(urlQuery, Type.TXT);
                SimpleResolver resolver = new SimpleResolver();
                // The resolver is set to send its queries over TCP rather than UDP.
                resolver.setTCP(true);

                lookup.setCache(lookupCache);
                lookup.setResolver(resolver);
                LookupExtKt.prepare(lookup, context);
                // Run the query
                Record[] txts = lookup.run();

                if (txts != null) {
                    Log.i("DNS", "Number of records found: " + txts.length);
                    for (Record rec : txts) {
                        // TXT Records may consist of multiple elements for a single entry. We just
                        // get the entire rdata still formatted with " marks
                        Log.i("DNS", rec.rdataToString());
                        records.add(rec.rdataToString());
                    }
                }
            } catch (TextParseException tpe) {
                Log.i("DNS", "TextParseException: " + tpe.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            lookupCache.clearCache();
            // Retry until records are found or the retries run out
            if (records.isEmpty() && retry > 0) {
                // Recursion depth equals the retry count. With 10, the last call has retry 0 and
                // returns whatever it found, even if that is empty.
                return lookupForTXT(context, urlQuery, --retry);
            }
            return records;
        }
    }
}
