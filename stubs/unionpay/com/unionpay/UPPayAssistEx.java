// Stand-in for UnionPay's payment SDK class com.unionpay.UPPayAssistEx (UPPayPluginEx), which no registry serves.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Billing: the UnionPay pay plugin is never installed here, so checkInstalled answers false and the app asks to
 * install it. Only a test's own call to setInstalled may change that answer.
 */
public class UPPayAssistEx {

    private static boolean installed;

    public static void setInstalled(boolean value) {
        installed = value;
    }

    public static boolean checkInstalled(Context context) {
        // Ignores the context and returns the flag, false until setInstalled; UnionPay's SDK
        // instead checks the device for the plugin.
        return installed;
    }

    /** The plugin cannot be installed here. */
    public static boolean installUPPayPlugin(Context context) {
        return false;
    }

    /** Starts the plugin's pay screen for result (request code 10); it answers with the extra "pay_result". */
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        Intent intent = new Intent().setClassName("com.unionpay.uppay", "com.unionpay.uppay.PayActivity")
                .putExtra("tn", orderInfo).putExtra("mode", mode);
        ((Activity) context).startActivityForResult(intent, 10);
        return 0;
    }
}
