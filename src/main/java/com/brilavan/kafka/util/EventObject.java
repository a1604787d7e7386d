/*
 * Collects events into one JSON batch that carries a shared header of device, app and network
 * fields, and tracks the retry state of that batch. The header is built lazily on the first
 * addEvent, so its timestamp and identifiers reflect when the first event arrived. Each report()
 * call records a send attempt. checkReportEnable turns that count into an exponential back-off or
 * a discard. toString serialises the batch and, after any attempt, adds the retry count and the
 * seconds elapsed since the first attempt.
 */
package com.brilavan.kafka.util;

import android.os.Build;
import android.text.TextUtils;

import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.api.CoreManager;
import com.brilavan.core.kinetic.common.param.Utils;
import com.brilavan.core.kinetic.jni.MmChnlManager;
import com.brilavan.core.kinetic.mdid.MdidManager;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventObject {
    /**
     * Null until the first addEvent; while it is null, size() returns 0 and toString returns an
     * empty string.
     */
    private JSONObject object;
    /**
     * Number of attempts recorded through report(); it drives both the back-off and the discard
     * rule.
     */
    private int errorTimes = 0;

    private long lastReportTime = 0;

    private long firstReportTime = 0;

    public EventObject() {
    }

    /**
     * 初始化json
     */
    private JSONObject initRoot() {
        JSONObject object = new JSONObject();
        try {
            long timestamp = System.currentTimeMillis();
            object.put("idfa", "");
            object.put("oaid", Utils.get_oaid());
            object.put("uuid", Utils.get_uuid());
            object.put("android_id", Utils.get_androidid());
            // These identifiers are read only after core initialization; otherwise they are
            // written as empty strings, so the keys are present either way.
            if (CoreManager.getInstance().isInited()) {
                object.put("lsn", Utils.get_c_lsn());
                object.put("imei", Utils.get_imei());
                String lsnnew = Utils.get_dnid();
                object.put("lsn_new", lsnnew);
                // lsn_model is added only when a dnid value exists, so it can be missing from an
                // initialized header.
                if (!TextUtils.isEmpty(lsnnew)) {
                    object.put("lsn_model", MdidManager.getInstance().getOther());
                }
            } else {
                object.put("lsn", "");
                object.put("imei", "");
                object.put("lsn_new", "");
                object.put("lsn_model", "");
            }
            if (!TextUtils.isEmpty(MmChnlManager.getValueForKey("sid"))) {
                object.put("userTag", MmChnlManager.getValueForKey("sid"));
            } else {
                object.put("userTag", "");
            }
            // New user means within 24 hours (86,400,000 ms) of the stored launch time; with no
            // stored time the default 0 makes the difference the full epoch time, giving "0".
            boolean isNewUser = timestamp - MMKVUtils.getLong("sdk_kafka_launch_time", 0) < 60 * 60 * 24 * 1000;
            object.put("isNewUser", isNewUser ? "1" : "0");
            object.put("appid", Utils.get_appid());
            object.put("channel", Utils.getChannel());
            object.put("sub_channel", Utils.getSubChannel());
            object.put("pid", Utils.get_prjid());
            object.put("ver", Utils.get_app_ver());
            object.put("os", "Android");
            object.put("os_version", Build.VERSION.RELEASE);
            object.put("brand", Build.BRAND);
            object.put("model", Build.MODEL);
            object.put("city", "");
            object.put("country", "");
            object.put("ip", "");
            // These come from whatever was last set on the EventUtil singleton, with defaults of
            // empty strings and "0".
            object.put("wifissid", EventUtil.getInstance().getWifissid());
            object.put("carrier", EventUtil.getInstance().getCarrier());
            object.put("mac", EventUtil.getInstance().getMac());
            object.put("pn", Utils.get_package_name());
            object.put("buy_id", Utils.getNormalBuyID());
            object.put("buy_act", Utils.getNormalBuyAct());
            object.put("is_wifi", EventUtil.getInstance().getIswifi());
            object.put("timestamp", timestamp);
            // A fresh batch has errorTimes 0 here; toString rewrites this key once attempts exist.
            object.put("retrytimes", "" + errorTimes);
            object.put("events", new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }

    public void addEvent(Map<String, Object> map) {
        if (object == null) {
            object = initRoot();
        }
        try {
            // Each map becomes one element of events, and eventsize is kept in step as a string
            // count.
            object.getJSONArray("events").put(new JSONObject(map));
            object.put("eventsize", "" + object.getJSONArray("events").length());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 检查该json是否需要上报  return -1  - 丢弃  0 -- 当前不上报  1 -- 上报
     */
    public int checkReportEnable() {
        // After five recorded attempts the batch is discarded.
        if (errorTimes > 4) {
            return -1;
        }
        //1min 2min 4min 8min
        int waitTime = 0;
        if (errorTimes > 0) {
            // The wait doubles per attempt: errorTimes 1 gives 2^0*60000 = 60000 ms, then 2, 4 and
            // 8 minutes for 2, 3 and 4.
            waitTime = (int) Math.pow(2, errorTimes - 1) * 60 * 1000;
        }
        long currentTime = System.currentTimeMillis();
        // Measured from the last report() call; a batch with no attempts has a wait of 0 and is
        // always allowed.
        long elapsed = currentTime - lastReportTime;
        if (elapsed < waitTime) {
            return 0;
        }
        return 1;
    }


    public void report() {
        // The first call also fixes firstReportTime, which toString uses as the start of the
        // elapsed-seconds count.
        lastReportTime = System.currentTimeMillis();
        if (firstReportTime == 0) {
            firstReportTime = lastReportTime;
        }
        errorTimes++;
    }

    public int size() {
        try {
            if (object != null) {
                JSONArray jsonArray = object.getJSONArray("events");
                return jsonArray.length();
            }
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        return 0;
    }

    @Override
    public String toString() {
        if (object == null) {
            return "";
        }
        // Only batches that have been attempted get retry fields, so a first send carries no
        // subtimes key.
        if (errorTimes > 0) {
            try {
                object.put("retrytimes", "" + errorTimes);
                // The millisecond difference is cast to int and then divided, e.g. 90500 ms gives
                // 90; the result is clamped to 0..960 seconds.
                int subTimes = (int) (System.currentTimeMillis() - firstReportTime) / 1000;
                if (subTimes > 960) {
                    subTimes = 960;
                } else if (subTimes < 0) {
                    subTimes = 0;
                }
                object.put("subtimes", "" + subTimes);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object.toString();
    }
}
