/*
 * Supplies the broadcast action names that HttpManager sends and LoginActivity registers for, each
 * made by appending a fixed suffix to the prefix set by GlobalConst.InitGlobalConst. Its own
 * onReceive only toasts the "name" extra.
 */
package com.example.summonpluaclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class HttpRecieverBroadcast extends BroadcastReceiver {
    private static String FAILTO_ACCESS_ADULT = "FAILTO_ACCESS_ADULT";
    private static String LOGIN_CALLBACK = "LOGIN_CALLBACK";
    private static String RESIGN_CALLBACK = "RESIGN_CALLBACK";
    private static String VERIFY_CALLBACK = "VERIFY_CALLBACK";
    /**
     * Null until InitGlobalConst sets it; before then the getters return actions starting with
     * "null".
     */
    public static String baseConst;
    /**
     * Used both when sending and when registering, so these broadcasts pass only between holders
     * of this permission.
     */
    public static final String CALLBACK_PERMISSION = "com.example.summonpluaclient.permission.CALLBACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        Toast.makeText(context, intent.getStringExtra("name"), Toast.LENGTH_LONG).show();
    }

    public static String getResignCallback() {
        return baseConst + RESIGN_CALLBACK;
    }

    public static String getLoginCallback() {
        return baseConst + LOGIN_CALLBACK;
    }

    public static String getVerifyCallback() {
        return baseConst + VERIFY_CALLBACK;
    }

    public static String getFailtoAccessAdult() {
        return baseConst + FAILTO_ACCESS_ADULT;
    }
}
