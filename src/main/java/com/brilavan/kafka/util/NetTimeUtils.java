/*
 * Reads the current time from the Date header of an HTTP response to a fixed public address, on a
 * background task, and keeps it for getTime. Until that request completes, or if it fails, getTime
 * returns 0.
 */
package com.brilavan.kafka.util;

import com.brilavan.core.common.pattern.SingletonParent;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.LogUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class NetTimeUtils extends SingletonParent {
    public static NetTimeUtils getInstance() {
        return (NetTimeUtils) getInstance(NetTimeUtils.class);
    }

    /**
     * Volatile, so the value written by the background task is visible to threads that call
     * getTime.
     */
    private volatile long time = 0;

    public long getTime() {
        return time;
    }

    public void init() {
        TaskManager.getInstance().runProxy(new Runnable() {
            @Override
            public void run() {
                LogUtil.i("tj-kafka", "NetTimeUtils");
                try {
                    URL url = new URL("http://www.baidu.com");
                    URLConnection uc = url.openConnection();
                    uc.connect();
                    // Milliseconds since the epoch from the response's Date header, or 0 if the
                    // header is absent.
                    time = uc.getDate();
                    LogUtil.i("tj-kafka", "nettime ："+time);
                    ((HttpURLConnection) uc).disconnect();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
