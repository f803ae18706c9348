/*
 * Integration test that starts a local dnsmasq process once for the class and clears the
 * DnsManager singleton before each test. Each lookup goes through a helper that records every
 * callback answer, waits for AsyncTask's serial executor, then runs the main looper. The tests
 * expect a defaults value first and values read from DNS afterwards. Missing or empty urls should
 * end in code -2, and a lost network in code -1.
 */
package com.landaza.generic.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.landaza.generic.interfaces.GetUrlCallback;

import java.lang.reflect.Field;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs findUrlFromDns against dnsmasq serving src/test/resources/dnsmasq.conf on 127.0.0.1:5353.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsManagerTest {

    private static Process dnsServer;

    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startDnsServer() throws Exception {
        // The dnsmasq binary path is absolute but the config path is relative, so the tests must
        // run with the module directory as the working directory.
        dnsServer = new ProcessBuilder("/usr/sbin/dnsmasq", "-C", "src/test/resources/dnsmasq.conf").inheritIO().start();
        // Polls by opening a TCP connection to port 5353 every 100 ms. It rethrows after attempt
        // 50 (about five seconds), or at once if the process has exited.
        for (int attempt = 0; ; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", 5353)) {
                return;
            } catch (Exception e) {
                if (attempt == 50 || !dnsServer.isAlive()) throw e;
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopDnsServer() {
        dnsServer.destroy();
    }

    @Before
    public void resetCache() throws Exception {
        // Setting the private static instance field to null by reflection stops one test's cached
        // urls from leaking into the next.
        Field instance = DnsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Answers, as the url or "code message", that the callback got by the end of the lookup; an answer given at once stays the only one. */
    private List<String> find(String urlKey) throws InterruptedException {
        List<String> answers = new ArrayList<>();
        DnsManager.getInstance().findUrlFromDns(context, urlKey, new GetUrlCallback() {
            @Override
            public void onUrlFound(String url) {
                answers.add(url);
            }

            @Override
            public void onError(String message, int code) {
                answers.add(code + " " + message);
            }
        });
        // Snapshot of answers delivered synchronously, before any background work runs.
        List<String> atOnce = new ArrayList<>(answers);
        CountDownLatch lookupDone = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in submission order, so this countdown follows
        // any task queued on it earlier.
        AsyncTask.SERIAL_EXECUTOR.execute(lookupDone::countDown);
        assertTrue(lookupDone.await(60, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        // Once an answer has arrived synchronously, no further answer may follow it.
        if (!atOnce.isEmpty()) assertEquals(atOnce, answers);
        return answers;
    }

    @Test
    public void findsUrlsFromDefaultsThenDns() throws Exception {
        assertEquals(List.of("https://www.company-portal.example/gestion/api/v1"), find(DnsManager.SERVER_API_URL));
        assertEquals(List.of("https://news.dns-config.example/"), find("newsUrl"));
        // The same key now expects the DNS value, since the earlier newsUrl lookup filled the
        // cache.
        assertEquals(List.of("https://api.dns-config.example/v2"), find(DnsManager.SERVER_API_URL));
    }

    @Test
    public void missingUrlEndsInError() throws Exception {
        String missing = find("unknownUrl").get(0);
        // The error text must name both the missing key and the queried domain.
        assertTrue(missing, missing.startsWith("-2 ") && missing.contains("unknownUrl") && missing.contains("urls.dns-config.example"));
        assertTrue(find("emptyUrl").get(0).startsWith("-2 "));
        find(DnsManager.SERVER_API_URL); // the DNS's map, with its empty URL, becomes the cache
        assertTrue(find("emptyUrl").get(0).startsWith("-2 "));

        // With no active network info, NetworkUtils.isConnected returns false.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(List.of("-1 " + context.getString(com.landaza.generic.R.string.networking_noInternet_message)), find("unknownUrl"));
    }
}
