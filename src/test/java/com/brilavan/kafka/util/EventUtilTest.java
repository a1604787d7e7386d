/*
 * Tests EventUtil's posting to the URL in the bigData setting. Five events make a JSON batch that
 * is posted at once, carrying eventsize, events, app and network fields, and retrytimes. Fewer
 * than five wait for onPause. A batch refused with 500 is resent on the next onPause, and a report
 * setting of "0" stops posting. tearDown checks that no further post arrives within a second,
 * which is how the cases that must send nothing are asserted.
 */
package com.brilavan.kafka.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brilavan.core.kinetic.api.CoreManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventUtilTest {
    // EventUtil keeps the first "bigData" address it finds, so one server serves every test.
    private static final MockWebServer server = new MockWebServer();
    private final Map<String, String> settings = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Around midnight every event is queued at once: run at local noon.
        int hour = Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY);
        // This sets local time to noon. For example, GMT hour 20 gives 12 - 20 = -8 and
        // "GMT-08:00", while hour 3 gives "GMT+09:00"; across hours 0 to 23 the offsets run from
        // +12 to -11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - hour)));
        settings.put("appid", "app-1");
        settings.put("channel", "store");
        settings.put("bigData", server.url("/v2/postSdkData").toString());
        // init runs again in every test, which also replaces any config left by the report-off
        // case.
        CoreManager.getInstance().init(RuntimeEnvironment.getApplication(), settings);
        // These appear in each batch as wifissid, carrier, mac and is_wifi.
        EventUtil.getInstance().setWifissid("home");
        EventUtil.getInstance().setCarrier("carrier-1");
        EventUtil.getInstance().setMac("02:00:00:00:00:01");
        EventUtil.getInstance().setIswifi("1");
    }

    @After
    public void tearDown() throws Exception {
        // A null result means no unexpected or extra post arrived after the test's own steps.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }

    private static void addEvents(int count) {
        for (int i = 0; i < count; i++) {
            Map<String, Object> event = new HashMap<>();
            event.put("event", "event_" + i);
            EventUtil.getInstance().addEvent(event);
        }
    }

    private static JSONObject takeBatch() throws Exception {
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/v2/postSdkData", request.getPath());
        return new JSONObject(request.getBody().readUtf8());
    }

    @Test
    public void fiveEventsArePostedAsOneBatchUnlessReportIsOff() throws Exception {
        // Only one response is queued because the report-off events below must not be posted at
        // all.
        server.enqueue(new MockResponse());
        addEvents(5);
        JSONObject batch = takeBatch();
        assertEquals("5", batch.getString("eventsize"));
        // Events keep the order in which they were added, so index 4 is event_4.
        assertEquals("event_4", batch.getJSONArray("events").getJSONObject(4).getString("event"));
        assertEquals("app-1", batch.getString("appid"));
        assertEquals("store", batch.getString("channel"));
        assertEquals("home", batch.getString("wifissid"));
        assertEquals("carrier-1", batch.getString("carrier"));
        assertEquals("02:00:00:00:00:01", batch.getString("mac"));
        assertEquals("1", batch.getString("is_wifi"));
        assertEquals("0", batch.getString("retrytimes"));

        settings.put("report", "0");
        // Calling init again with report set to "0" makes the core see the new setting.
        CoreManager.getInstance().init(RuntimeEnvironment.getApplication(), settings);
        addEvents(5);
        EventUtil.getInstance().onPause();
    }

    @Test
    public void refusedBatchIsSentAgainOnPauseUntilAccepted() throws Exception {
        // The first post is refused and the resend is accepted.
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse());
        addEvents(5);
        assertEquals("0", takeBatch().getString("retrytimes"));
        EventUtil.getInstance().onPause();
        JSONObject retry = takeBatch();
        assertEquals("1", retry.getString("retrytimes"));
        // A resent batch has retrytimes raised to "1" and gains a subtimes field.
        assertTrue(retry.has("subtimes"));
        // After the retry is accepted, this onPause must send nothing, which tearDown checks.
        EventUtil.getInstance().onPause();
    }

    @Test
    public void fewerThanFiveEventsArePostedOnPause() throws Exception {
        server.enqueue(new MockResponse());
        addEvents(3);
        // No post within 500 ms shows that three events stay queued below the batch size of five.
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS));
        EventUtil.getInstance().onPause();
        assertEquals("3", takeBatch().getString("eventsize"));
    }
}
