/*
 * Batches analytics events and posts them to a collection endpoint from one background thread
 * started by the constructor. addEvent appends to the current EventObject. Reaching five events,
 * the midnight window, or the loop's one-minute timer moves that batch to firstReportLists and
 * starts a fresh one. The loop sends each queued batch once and moves failures to retryLists,
 * which it re-sends with each batch's own back-off. onPause makes the next pass flush the current
 * batch and force all retries.
 */
package com.brilavan.kafka.util;

import android.text.TextUtils;

import com.brilavan.core.common.pattern.SingletonParent;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.kinetic.api.CoreManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.net.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

public class EventUtil extends SingletonParent {
    public static EventUtil getInstance() {
        return (EventUtil) getInstance(EventUtil.class);
    }

    public EventUtil() {
        // Field initializers run before this body, so mOkHttpClient and both lists already exist
        // when the client is rebuilt and the thread starts.
        OkHttpClient.Builder builder = mOkHttpClient.newBuilder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        // The client is rebuilt with 10-second connect, read and write timeouts and with no proxy.
        builder.proxy(Proxy.NO_PROXY);
        mOkHttpClient = builder.build();
        start();
    }

    private static final String URL = "https://data.example/v2/postSdkData";
    /**
     * Holds batches whose first send failed. Copy-on-write iteration works on a snapshot, so the
     * loop can remove items while it iterates.
     */
    private final CopyOnWriteArrayList<EventObject> retryLists = new CopyOnWriteArrayList<EventObject>();
    /**
     * Filled by reportEvent from caller threads and drained by the background loop.
     */
    private final CopyOnWriteArrayList<EventObject> firstReportLists = new CopyOnWriteArrayList<EventObject>();
    /**
     * The batch currently being filled; it is swapped only inside the synchronized reportEvent or
     * addEvent.
     */
    EventObject eventObject = new EventObject();
    private String wifissid = "";
    private String carrier = "";
    private String mac = "";
    private String iswifi = "0";
    /**
     * Time of the last batch hand-off; the loop flushes once this is 60 seconds old.
     */
    private long lastQueueTime = System.currentTimeMillis();
    private String url = "";
    private boolean pauseReport = false;
    private OkHttpClient mOkHttpClient = new OkHttpClient();


    public String getCarrier() {
        return carrier;
    }

    public String getIswifi() {
        return iswifi;
    }

    public String getMac() {
        return mac;
    }

    public String getWifissid() {
        return wifissid;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setIswifi(String iswifi) {
        this.iswifi = iswifi;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setWifissid(String wifissid) {
        this.wifissid = wifissid;
    }

    private String getUrl() {
        // The bigData config value is cached on its first non-empty read; until then, each call
        // falls back to the default URL.
        if (TextUtils.isEmpty(url) && CoreManager.getInstance().getMMConfig() != null && !TextUtils.isEmpty(CoreManager.getInstance().getMMConfig().getValue("bigData", ""))) {
            url = CoreManager.getInstance().getMMConfig().getValue("bigData", "");
        }
        if (TextUtils.isEmpty(url)) {
            return URL;
        }
        return url;
    }

    public void start() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Counts 50 ms ticks; the timed checks run when the count reaches 5000 ms.
                int sleepTimes = 0;
                int result = 0;
                while (true) {
                    try {
                        Thread.sleep(50);
                        // Reset each tick, so only a send made in this tick can trigger the fast
                        // path below.
                        result = ERROR;
                        //首次上报
                        for (final EventObject item : firstReportLists) {
                            // report is synchronous and calls back before it returns. A failed
                            // batch gets errorTimes 1, so its first retry waits one minute.
                            result = report(item.toString(), new HttpResult() {
                                @Override
                                public void onResult(boolean isSuccess) {
                                    if (!isSuccess) {
                                        item.report();
                                        retryLists.add(item);
                                    }
                                }
                            });
                            // Removed whether the send succeeded or failed; failures already sit
                            // in retryLists.
                            firstReportLists.remove(item);
                        }
                        //检查是否需要进行上报
                        sleepTimes += 50;
                        // The checks run every 5 seconds, right after a pause, or when the last
                        // send in this tick finished within 2 seconds.
                        if (sleepTimes >= 5000 || pauseReport || result == FINISH) {
                            sleepTimes = 0;
                            //超过1分才填充
                            if (System.currentTimeMillis() - lastQueueTime < 0 || System.currentTimeMillis() - lastQueueTime >= 1000 * 60 || pauseReport) {
                                reportEvent();
                            }
                            if (retryLists.size() > 0) {
                                // Retries are forced when pausing or when the endpoint just
                                // answered quickly.
                                checkAndReport(pauseReport || result == FINISH);
                            }
                            // Cleared after one pass, so a single onPause causes exactly one
                            // forced flush.
                            pauseReport = false;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    interface HttpResult {
        void onResult(boolean isSuccess);
    }

    /**
     * 检查重试列表并上报
     */
    private void checkAndReport(boolean force) {
        LogUtil.i("tj-kafka", "checkAndReprot   ： fouce  =  " + force);
        for (final EventObject item : retryLists) {
            int checkResult = item.checkReportEnable();
            if (checkResult == -1) {
                retryLists.remove(item);
            } else if (checkResult == 1 || force) {
                report(item.toString(), new HttpResult() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        if (isSuccess) {
                            retryLists.remove(item);
                        }
                    }
                });
                if (!force) {
                    item.report();
                }
            }
        }
    }

    protected static final int ERROR = 0;
    protected static final int SUCCESS = 1;
    protected static final int FINISH = 2;

    /**
     * Posts the string's bytes as octet-stream. It returns FINISH for a 200 response within 2
     * seconds, SUCCESS for a slower 200, and ERROR otherwise. The callback gets false on any
     * exception or non-200 code.
     */
    private int report(String data, HttpResult result) {
        boolean isSuccess = false;
        long startTime = System.currentTimeMillis();
        int report = ERROR;
        try {
            LogUtil.d("tj-kafka", "report ");
            MediaType mediaType = MediaType.parse("application/octet-stream");
            RequestBody requestBody = RequestBody.create(mediaType, data.getBytes());
            Request.Builder builder = new Request.Builder();
            builder.url(getUrl());
            builder.post(requestBody);
            Request request = builder.build();
            Response response = mOkHttpClient.newCall(request).execute();

            int code = response.code();//返回code
            String body = response.body().string();
            response.close();
            LogUtil.d("tj-kafka", "reportKafka   data  ： " + data);
            LogUtil.d("tj-kafka", "reportKafka   body  ： " + body);
            if (code == 200) {
                isSuccess = true;
                report = SUCCESS;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        if (result != null) {
            result.onResult(isSuccess);
        }
        if (report == SUCCESS) {
            if (System.currentTimeMillis() - startTime < 2000) {
                report = FINISH;
            }
        }
        return report;
    }


    private synchronized void reportEvent() {
        // Reset even when the batch is empty, which restarts the one-minute flush timer.
        lastQueueTime = System.currentTimeMillis();
        if (eventObject.size() > 0) {
            firstReportLists.add(eventObject);
            eventObject = new EventObject();
        }
    }

    /**
     * 添加事件，满5条或处于跨天时间段时加入上报队列
     */
    public synchronized void addEvent(Map<String, Object> map) {


        try {
            // A report config value of "0" drops every incoming event without queuing it.
            if (CoreManager.getInstance().getMMConfig() != null && CoreManager.getInstance().getMMConfig().getValue("report", "").equals("0")) {
                return;
            }
            LogUtil.i("tj-kafka", "addEvent " + map.toString());
            eventObject.addEvent(map);
            if (isRealTime()) {
                reportEvent();
            } else if (eventObject.size() >= 5) {
                reportEvent();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public boolean isRealTime() {
        // Local time as an HHmm integer: 23:57 gives 2357 and 00:03 gives 3, both true; 00:06
        // gives 6, false. So the window runs from 23:55 through 00:05.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HHmm");//获取当前时间
        Date date = new Date();
        return Integer.parseInt(simpleDateFormat.format(date)) >= 2355 || Integer.parseInt(simpleDateFormat.format(date)) <= 5;
    }


    /**
     * Only sets a flag; the background loop acts on it within about 50 ms.
     */
    public void onPause() {
        pauseReport = true;
    }
}
