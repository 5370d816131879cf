/*
 * Reads the game type and platform numbers from string resources and builds the broadcast action
 * prefix from the calling activity's package name, keeping them in static fields that HttpManager
 * and LoginActivity read later. InitGlobalConst must run before any HttpRecieverBroadcast action
 * getter, since those getters prepend baseConst.
 */
package com.example.summonpluaclient;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GlobalConst {
    public static int GAMETYPE = 1;
    public static String IDCODE = "";
    public static int PLATFORMTYPE = 1;
    public static String SID = "";
    private static String TAG = "GLOBALCONST";
    public static String USERACCOUNT = "";

    public static void InitGlobalConst(Context context) {
        try {
            // The cast requires the context to be an Activity; the looked-up info supplies the
            // packageName used in the prefix.
            ActivityInfo appInfo = context.getPackageManager().getActivityInfo(((Activity) context).getComponentName(), PackageManager.GET_META_DATA);
            if (appInfo == null) {
                Log.e(TAG, "InitGlobalConst: appInfo is null. Fail to initialization");
                return;
            }
            String gameType = context.getResources().getString(R.string.str_typeValue);
            String platForm = context.getResources().getString(R.string.str_platform);
            // Example: package "p", type "1" and platform "2" give the prefix "p_1_2", to which
            // HttpRecieverBroadcast appends names such as LOGIN_CALLBACK.
            HttpRecieverBroadcast.baseConst = appInfo.packageName + "_" + gameType + "_" + platForm;
            // Both resources must hold decimal integers, or parseInt throws NumberFormatException.
            GAMETYPE = Integer.parseInt(gameType);
            PLATFORMTYPE = Integer.parseInt(platForm);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }
}
