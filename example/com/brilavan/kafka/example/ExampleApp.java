/*
 * Runs the library the way an app would, with Robolectric as the Android host, and prints each
 * step instead of asserting. It starts the core with a fixed settings map and hands EventUtil the
 * network fields. It then loads the black list and the network time, and feeds twelve event names
 * through isBlack so that only names that are not black reach addEvent. Finally it calls onPause
 * so that anything still queued is posted.
 */
package com.brilavan.kafka.example;

import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.kafka.util.EventBlack;
import com.brilavan.kafka.util.EventUtil;
import com.brilavan.kafka.util.NetTimeUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does with the library, under Robolectric as the Android host; stubs/run-example.sh
 * runs it against the stub server. It asserts nothing and prints what it does.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        Map<String, String> settings = new HashMap<>();
        settings.put("appid", "demo-app");
        settings.put("pid", "demo-project");
        settings.put("channel", "demo-store");
        settings.put("sub_channel", "spring");
        settings.put("imei", "860000000000001");
        settings.put("oaid", "oaid-0001");
        settings.put("lsn", "lsn-0001");
        settings.put("ver", "1.0.0");
        // The core must hold its config before EventBlack.init, because the black list is only
        // asked of the server once getMMConfig is non-null; the same settings also supply appid
        // and channel to the posted batches.
        CoreManager.getInstance().init(RuntimeEnvironment.getApplication(), settings);
        System.out.println("example: core started with " + settings);

        EventUtil.getInstance().setWifissid("demo-wifi");
        EventUtil.getInstance().setCarrier("demo-carrier");
        EventUtil.getInstance().setMac("02:00:00:00:00:01");
        EventUtil.getInstance().setIswifi("1");
        EventBlack.getInstance().init();
        NetTimeUtils.getInstance().init();
        // The black-list query and the time request complete after init returns, as the tests
        // show, so this pause lets their answers land before isBlack and getTime are used.
        Thread.sleep(2000);

        // Names of the form ad_..._default_load count as black even with no list, as
        // EventBlackTest shows, so ad_splash_default_load is expected to be skipped below.
        String[] names = {"app_start", "login", "page_view", "ad_splash_default_load", "ad_splash_show",
                "heartbeat", "level_start", "level_end", "debug_trace", "purchase_view", "share", "app_exit"};
        for (int i = 0; i < names.length; i++) {
            boolean black = EventBlack.getInstance().isBlack(names[i]);
            System.out.println("example: isBlack(" + names[i] + ") = " + black);
            if (!black) {
                Map<String, Object> event = new HashMap<>();
                event.put("event", names[i]);
                event.put("step", i);
                // Five queued events are posted as one batch. If only the default_load name is
                // black, eleven events are added: two batches of five go out here and one event
                // waits for onPause.
                EventUtil.getInstance().addEvent(event);
            }
        }
        // onPause posts a queue smaller than five and resends any batch the server refused.
        EventUtil.getInstance().onPause();
        System.out.println("example: onPause, waiting for the posts");
        Thread.sleep(3000);
        // getTime stays 0 if the time request failed; otherwise it is the server's Date header in
        // epoch milliseconds.
        System.out.println("example: net time " + NetTimeUtils.getInstance().getTime());
    }
}
