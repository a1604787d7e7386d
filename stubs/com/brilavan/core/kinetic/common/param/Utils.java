// Stand-in for the core SDK, which can't be had here: app and device values from the settings
// given to CoreManager.init, "" when absent.
package com.brilavan.core.kinetic.common.param;

import android.content.Context;

import com.brilavan.core.kinetic.api.CoreManager;

public class Utils {
    private static String get(String key) {
        return CoreManager.getInstance().getSetting(key);
    }

    public static String get_appid() {
        return get("appid");
    }

    public static String get_prjid() {
        return get("pid");
    }

    public static String getChannel() {
        return get("channel");
    }

    public static String getSubChannel() {
        return get("sub_channel");
    }

    public static String get_imei() {
        return get("imei");
    }

    public static String get_oaid() {
        return get("oaid");
    }

    public static String get_c_lsn() {
        return get("lsn");
    }

    public static String get_dnid() {
        return get("lsn_new");
    }

    public static String get_uuid() {
        return get("uuid");
    }

    public static String get_androidid() {
        return get("android_id");
    }

    public static String get_app_ver() {
        return get("ver");
    }

    public static String get_package_name() {
        Context context = CoreManager.getInstance().getContext();
        return context == null ? "" : context.getPackageName();
    }

    public static String getNormalBuyID() {
        return get("buy_id");
    }

    public static String getNormalBuyAct() {
        return get("buy_act");
    }
}
