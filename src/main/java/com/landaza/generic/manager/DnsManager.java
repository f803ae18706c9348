/*
 * Resolves named URL keys to real URLs, answering first from a static in-memory map seeded with
 * built-in defaults and then refreshing that map from the TXT records of a fixed DNS name.
 * Instances come only from getInstance, which loads the defaults on first use. A call to
 * findUrlFromDns may report a cached URL synchronously, then starts a background task that queries
 * DNS with dnsjava over TCP, retrying while no records come back, and parses each "key|url" record
 * into a map. Back on the main thread, that map replaces the whole cache if it holds the requested
 * key, and the caller's callback fires only if it was not already given a cached value.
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

/**
 * This class is used to convert GENERIC_API Urls into real Urls.
 * It prevent us to hardcode urls in the application and let us modify urls without updating the application.
 */
public class DnsManager {

    /**
     * These key strings must match the text before the "|" in the DNS TXT records, since parsed
     * records are looked up by them.
     */
    public static final String SERVER_API_URL = "serverAPIUrl";
    public static final String SERVER_API_URL_ANONYMOUS = "serverAPIUrl_anonymous";
    public static final String ACCOUNT_CREATION_URL = "accountCreationUrl";
    public static final String SERVER_URL = "serverUrl";
    public static final String FORGET_PASSWORD_URL = "forgetPasswordUrl";
    public static final String MEY_CLUB_URL = "meyclubUrl";
    public static final String MY_ACCOUNT_URL = "myAccountUrl";

    /**
     * Extra attempts after the first one, so a lookup that keeps returning nothing runs up to 11
     * times.
     */
    private static final int retryCount = 10;

    private static DnsManager instance = null;

    /**
     * Shared by every caller and replaced wholesale by updateCache rather than merged into.
     */
    private static Map<String, String> cache = new HashMap<>();

    private DnsManager() {

    }

    /**
     * Lazy creation without locking; the defaults are loaded only on the first call.
     */
    public static DnsManager getInstance() {
        if (instance == null) {
            instance = new DnsManager();
            addDefaultUrlsToCache();
        }
        return instance;
    }

    /**
     * Retrieve real url associated to a given key (defined by public static final strings) using the dns api, or the cache if values are present.
     *
     * @param context An android context. Used for dns initialization phase and to build error messages.
     * @param urlKey  A urlKey defined by public static strings in this class (<b>ACCOUNT_CREATION_URL</b>, <b>SERVER_API_URL</b>...).
     */
    public void findUrlFromDns(final Context context, final String urlKey, final GetUrlCallback callback) {
        // Set when a cached value has already been delivered, so the DNS result later only
        // refreshes the cache instead of calling back a second time.
        Boolean completionCalled = false;
        if (!TextUtils.isEmpty(cache.get(urlKey))) {
            completionCalled = true;
            callback.onUrlFound(cache.get(urlKey));
        }

        // Copied into a final variable because the anonymous callback below can only capture final
        // locals.
        final Boolean finalCompletionCalled = completionCalled;
        RefreshDnsCallback refreshCallback = new RefreshDnsCallback() {
            @Override
            public void onRefreshFinished(Map<String, String> result) {
                // A present but empty value counts as missing; for example, a record "serverUrl"
                // with no "|" parses to an empty string and falls through to the error branch.
                if (result.containsKey(urlKey) && !TextUtils.isEmpty(result.get(urlKey))) {
                    updateCache(result);
                    if (!finalCompletionCalled) {
                        callback.onUrlFound(result.get(urlKey));
                    }
                } else if (!finalCompletionCalled) {
                    if (NetworkUtils.isConnected(context)) {
                        // Code -2 means the device is online but DNS had no usable entry for this
                        // key; -1 means there is no connection.
                        callback.onError(context.getString(R.string.dns_missing_url, urlKey, "urls.dns-config.example"), -2);
                    } else {
                        callback.onError(context.getString(R.string.networking_noInternet_message), -1);
                    }
                }
            }
        };
        DnsSpotifyAsyncTask asyncTask = new DnsSpotifyAsyncTask(refreshCallback);
        // AsyncTask takes a single parameter type, so the context and the DNS name travel together
        // as a pair.
        Pair<Context, String> pairParams = new Pair<>(context, "urls.dns-config.example");
        asyncTask.execute(pairParams);
    }

    /**
     * Builds a fresh map of the seven keys with built-in URLs and installs it as the cache, so
     * findUrlFromDns can answer at once before any DNS reply arrives.
     */
    private static void addDefaultUrlsToCache() {
        // Default urls, used until the DNS answers
        Map<String, String> defaultCacheValues = new HashMap<>();
        if (!TextUtils.isEmpty("https://www.company-portal.example/login_site.php#creation?webViewMode=1")) {
            defaultCacheValues.put(DnsManager.ACCOUNT_CREATION_URL, "https://www.company-portal.example/login_site.php#creation?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.company-portal.example/gestion/api/v1")) {
            defaultCacheValues.put(DnsManager.SERVER_API_URL, "https://www.company-portal.example/gestion/api/v1");
        }
        if (!TextUtils.isEmpty("https://www.company-portal.example/")) {
            defaultCacheValues.put(DnsManager.SERVER_URL, "https://www.company-portal.example/");
        }
        if (!TextUtils.isEmpty("https://www.company-portal.example/gestion/api/v1.1")) {
            defaultCacheValues.put(DnsManager.SERVER_API_URL_ANONYMOUS, "https://www.company-portal.example/gestion/api/v1.1");
        }
        if (!TextUtils.isEmpty("https://www.company-portal.example/oublie_login.php?webViewMode=1")) {
            defaultCacheValues.put(DnsManager.FORGET_PASSWORD_URL, "https://www.company-portal.example/oublie_login.php?webViewMode=1");
        }
        if (!TextUtils.isEmpty("https://www.company-portal.example/meyclub_autoconnect.php")) {
            defaultCacheValues.put(DnsManager.MEY_CLUB_URL, "https://www.company-portal.example/meyclub_autoconnect.php");
        }
        if (!TextUtils.isEmpty("https://www.company-portal.example/page.php?id=-200")) {
            defaultCacheValues.put(DnsManager.MY_ACCOUNT_URL, "https://www.company-portal.example/page.php?id=-200");
        }
        updateCache(defaultCacheValues);
    }

    /**
     * Swaps the reference, so after a DNS refresh any key absent from the DNS result loses its
     * default value.
     */
    private static void updateCache(Map<String, String> result) {
        cache = result;
    }

    /**
     * Fetches the TXT records of the DNS and parses them into a map of url keys to urls ("key|url" records).
     */
    private static class DnsSpotifyAsyncTask extends AsyncTask<Pair<Context, String>, Void, Map<String, String>> {

        RefreshDnsCallback mRefreshDnsCallback;

        DnsSpotifyAsyncTask(RefreshDnsCallback callback) {
            super();
            mRefreshDnsCallback = callback;
        }

        @Override
        protected Map<String, String> doInBackground(Pair<Context, String>... params) {
            // Only the first pair is read; any further parameters are ignored.
            final String requestString = params[0].second;
            if (requestString == null) {
                return new HashMap<>();
            }

            List<String> records = lookupForTXT(params[0].first, requestString, retryCount);

            if (records == null) {
                return new HashMap<>();
            }

            Map<String, String> urlsMap = new HashMap<>();
            for (String recordString : records) {
                String[] values = recordString.replace("\"", "").split("\\|");

                // Java's split drops trailing empty strings, so a record made only of pipes such
                // as "|" yields an empty array and lands here.
                if (values.length < 1) {
                    Log.e("DNS", "Incorrect record format : " + recordString);
                } else if (values.length < 2) {
                    urlsMap.put(values[0], "");
                } else {
                    urlsMap.put(values[0], values[1]);
                }
            }
            return urlsMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // Runs on the main thread, so the refresh callback and the caller's callback are
            // delivered there.
            mRefreshDnsCallback.onRefreshFinished(result);
        }

        /**
         * Query DNS with context if defined.
         *
         * @param context A context is necessary to initialize DnsJava.
         * @param query   A domain name whose TXT records are queried
         * @param retry   The number of times the request will be query again if no response
         * @return The data of all TXT records found, or null if the query is too short.
         */
        private List<String> lookupForTXT(final Context context, final String query, int retry) {
            Log.i("DNS", "performLookup for " + query);

            // Returns null only here; every other path returns a list, possibly empty.
            if (query.length() <= 3) {
                Log.e("DNS", "error: Query must be at least 3 chars or more");
                return null;
            }

            final List<String> records = new ArrayList<>();
            // Each attempt gets its own new cache, so an empty answer from one attempt is not
            // reused by the retry that follows.
            final Cache dnsCache = new Cache();
            try {
                Lookup lookup = new Lookup(query, Type.TXT);
                SimpleResolver simpleResolver = new SimpleResolver();
                // Queries go over TCP instead of UDP.
                simpleResolver.setTCP(true);
                lookup.setCache(dnsCache);
                lookup.setResolver(simpleResolver);
                LookupExtKt.prepare(lookup, context);

                Record[] responses = lookup.run();
                // A null answer leaves the list empty, which triggers a retry below.
                if (responses == null) {
                    // cant resolve hostname
                } else {
                    Log.i("DNS", "Number of records found: " + responses.length);
                    for (Record record : responses) {
                        Log.i("DNS", record.rdataToString());
                        records.add(record.rdataToString());
                    }
                }
            } catch (TextParseException e) {
                Log.i("DNS", "TextParseException: " + e.toString());
            } catch (UnknownHostException e) {
                Log.i("DNS", "Resolver not found: " + e.toString());
            } catch (Exception e) {
                Log.i("DNS", "UnknownException: " + e.getMessage());
            }
            dnsCache.clearCache();
            // Recursion counts the retries down; with retry 10 and nothing found, calls run with
            // 10, 9, … 0 and the last returns an empty list.
            if (records.isEmpty() && retry > 0) {
                return lookupForTXT(context, query, retry - 1);
            }
            return records;
        }
    }

}
