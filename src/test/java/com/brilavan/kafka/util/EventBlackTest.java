/*
 * Tests EventBlack against a MockWebServer that acts as an HTTPS proxy for the config host. The
 * test names sort so that the case needing an unstarted core runs first. The first case shows the
 * cached list under sdk_kafka_black is read at init and the server is only queried once the core
 * has its config. It also shows the query carries a Base64 JSON of app and device fields, and that
 * a non-empty answer replaces both the list and the cache. Empty or unparsable lists change
 * neither.
 */
package com.brilavan.kafka.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The core can't be stopped once started: the test that runs before its init sorts first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class EventBlackTest {
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh server, which setUp
     * starts and tearDown shuts down.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        // config.example is reached through the server as an HTTPS proxy that trusts its own name.
        HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("config.example").build();
        // With true, the server expects a CONNECT first and then switches the tunnel to TLS using
        // this certificate.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
        // This sets the default for every later HttpsURLConnection in the JVM, so the library's
        // requests trust the server's certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        server.start();
        // With keep-alive off, each query opens a new connection and so sends its own CONNECT,
        // which matches the pair of responses that answer enqueues.
        System.setProperty("http.keepAlive", "false");
        System.setProperty("https.proxyHost", server.getHostName());
        System.setProperty("https.proxyPort", "" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void answer(String body) {
        // The first response answers the CONNECT and upgrades the socket; the second is the body
        // of the actual GET.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END));
        server.enqueue(new MockResponse().setBody(body));
    }

    private RecordedRequest takeQuery() throws Exception {
        // takeRequest gives null on timeout, which fails here. The 200 ms pause lets the library
        // apply the answer before the caller asserts on it.
        assertEquals("CONNECT", server.takeRequest(10, TimeUnit.SECONDS).getMethod());
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        Thread.sleep(200);
        return request;
    }

    /**
     * These keys appear renamed in the encoded query: channel becomes cha_id and imei becomes
     * Imei.
     */
    private static void startCore() {
        Map<String, String> settings = new HashMap<>();
        settings.put("appid", "app-1");
        settings.put("pid", "p-1");
        settings.put("channel", "store");
        settings.put("imei", "imei-1");
        settings.put("oaid", "oaid-1");
        settings.put("lsn", "lsn-1");
        CoreManager.getInstance().init(RuntimeEnvironment.getApplication(), settings);
    }

    @Test
    public void a_cachedNamesAreBlackAndTheServerIsAskedOnceTheCoreHoldsItsConfig() throws Exception {
        MMKVUtils.putString("sdk_kafka_black", "[\"cached_event\"]");
        EventBlack.getInstance().init();
        assertTrue(EventBlack.getInstance().isBlack("cached_event"));
        // The 500 ms gives any background query time to arrive, so a count of 0 shows none was
        // sent before the core started.
        Thread.sleep(500);
        assertEquals(0, server.getRequestCount());

        startCore();
        answer("{\"names\":[\"server_event\"]}");
        EventBlack.getInstance().init();
        RecordedRequest request = takeQuery();
        assertEquals("/getBlackSdkEvent", request.getRequestUrl().encodedPath());
        String value = request.getRequestUrl().queryParameter("value");
        assertEquals("{\"appid\":\"app-1\",\"pid\":\"p-1\",\"cha_id\":\"store\",\"Imei\":\"imei-1\",\"oaid\":\"oaid-1\","
                + "\"lsn\":\"lsn-1\"}", new String(Base64.getDecoder().decode(value), "UTF-8"));
        assertTrue(EventBlack.getInstance().isBlack("server_event"));
        // The server's list replaces the cached one rather than adding to it, and the cache is
        // rewritten as a JSON array.
        assertFalse(EventBlack.getInstance().isBlack("cached_event"));
        assertEquals("[\"server_event\"]", MMKVUtils.getString("sdk_kafka_black", ""));
    }

    @Test
    public void b_emptyOrUnparsableListsLeaveTheListAsItWas() throws Exception {
        startCore();
        answer("{\"names\":[\"kept_event\"]}");
        EventBlack.getInstance().init();
        takeQuery();
        // "[]" and "not json" are each placed in the cache while the server answers with no names.
        // kept_event stays black in both cases, and the final check shows an empty answer does not
        // overwrite the cache either.
        for (String cache : new String[] {"[]", "not json"}) {
            MMKVUtils.putString("sdk_kafka_black", cache);
            answer("{\"names\":[]}");
            EventBlack.getInstance().init();
            takeQuery();
            assertTrue(EventBlack.getInstance().isBlack("kept_event"));
        }
        assertEquals("not json", MMKVUtils.getString("sdk_kafka_black", ""));
    }

    @Test
    public void c_adDefaultLoadEventsAreAlwaysBlack() {
        // This holds with no query made in this test: the default_load form is black without any
        // list.
        assertTrue(EventBlack.getInstance().isBlack("ad_banner_default_load"));
        assertFalse(EventBlack.getInstance().isBlack("ad_banner_load"));
    }
}
