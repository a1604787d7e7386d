/*
 * Keeps a list of event names that must not be reported. The list is loaded first from a JSON
 * string saved in local key-value storage. When CfgUtils.isCfgEnable() allows it, a background
 * task then refreshes the list from a remote endpoint. A successful refresh replaces the in-memory
 * list and saves it back, so the next local load starts from it. isBlack applies a fixed
 * name-pattern rule before checking the list.
 */
package com.brilavan.kafka.util;

import android.text.TextUtils;

import com.brilavan.core.common.net.HttpClient;
import com.brilavan.core.common.net.HttpResponse;
import com.brilavan.core.common.pattern.SingletonParent;
import com.brilavan.core.common.task.TaskManager;
import com.brilavan.core.common.utils.Base64Util;
import com.brilavan.core.common.utils.LogUtil;
import com.brilavan.core.common.utils.MMKVUtils;
import com.brilavan.core.kinetic.common.param.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBlack extends SingletonParent {

    public static EventBlack getInstance() {
        return (EventBlack) getInstance(EventBlack.class);
    }

    /**
     * Always replaced as a whole, cleared and then refilled, by both the local load and the remote
     * refresh; it is never merged.
     */
    private ArrayList<String> blackList = new ArrayList<>();
    private static final String url = "https://config.example/getBlackSdkEvent?value=";

    private void initLocal() {
        // The stored value is a JSON array of names; an absent or empty value leaves the current
        // list as it is.
        String keys = MMKVUtils.getString("sdk_kafka_black", "");
        if (!TextUtils.isEmpty(keys)) {
            try {
                JSONArray jsonArray = new JSONArray(keys);
                // An empty stored array does not clear the list, so whatever was already loaded
                // stays in force.
                if (jsonArray.length() > 0) {
                    blackList.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        blackList.add(jsonArray.getString(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The local load runs first and synchronously, so isBlack has the saved list even before the
     * network request finishes or if it never succeeds.
     */
    public void init() {
        initLocal();
        if (CfgUtils.isCfgEnable()) {
            TaskManager.getInstance().runProxy(new Runnable() {
                @Override
                public void run() {
                    LogUtil.i("tj-kafka", "EventBlack ");
                    HttpClient httpClient = new HttpClient();
                    // The request parameters are these app and device identifiers, packed as JSON,
                    // Base64-encoded and appended to the value query parameter.
                    JSONObject object = new JSONObject();
                    try {
                        object.put("appid", Utils.get_appid());
                        object.put("pid", Utils.get_prjid());
                        object.put("cha_id", Utils.getChannel());
                        object.put("Imei", Utils.get_imei());
                        object.put("oaid", Utils.get_oaid());
                        object.put("lsn", Utils.get_c_lsn());
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    HttpResponse response = httpClient.get(url + Base64Util.encode(object.toString()));
                    // Only a 200 response with a non-empty body can change the list; any other
                    // outcome keeps the locally loaded one.
                    if (response.getCode() == 200) {
                        if (!TextUtils.isEmpty(response.getBody())) {
                            try {
                                JSONObject jsonObject = new JSONObject(response.getBody());
                                if (jsonObject.has("names")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("names");
                                    // A missing or empty names array leaves both the in-memory
                                    // list and the stored copy unchanged.
                                    if (jsonArray != null && jsonArray.length() > 0) {
                                        blackList.clear();
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            blackList.add(jsonArray.getString(i));
                                        }
                                        // Saved under the same key initLocal reads, which lets the
                                        // next start use this list without the network.
                                        MMKVUtils.putString("sdk_kafka_black", jsonArray.toString());
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }
    }


    public boolean isBlack(String event) {
        // The pattern rule comes before the list lookup; for example "ad_banner_default_load"
        // returns true even if the list is empty.
        if (event.startsWith("ad_")) {
            if (event.endsWith("_default_load")) {
                LogUtil.i("tj-kafka", "isBlack :  " + event + " remove load event ");
                return true;
            }
        }
        if (blackList != null && blackList.contains(event)) {
            LogUtil.i("tj-kafka", "isBlack  " + event + " is in black ");
            return true;
        }
        return false;
    }
}
