package com.brilavan.kafka.util;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetTimeUtilsTest {
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
    }

    @Test
    public void timeStaysZeroWhenTheRequestFailsThenIsTheDateOfTheAnswer() throws Exception {
        // Binding port 0 gives a free port, and closing it at once leaves nothing listening there,
        // so the proxied request is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            proxyTo(closed.getLocalPort());
        }
        NetTimeUtils.getInstance().init();
        Thread.sleep(1000);
        assertEquals(0, NetTimeUtils.getInstance().getTime());

        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().addHeader("Date", "Sat, 12 Dec 2026 08:00:00 GMT"));
        server.start();
        proxyTo(server.getPort());
        NetTimeUtils.getInstance().init();
        assertEquals("www.baidu.com", server.takeRequest(10, TimeUnit.SECONDS).getHeader("Host"));
        Thread.sleep(500);
        // This is the Date header above expressed as epoch milliseconds.
        assertEquals(1797062400000L, NetTimeUtils.getInstance().getTime());
        server.shutdown();
    }
}
