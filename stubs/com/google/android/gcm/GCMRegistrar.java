/*
 * Stand-in for the GCM client library (com.google.android.gcm), which is not served by any
 * registry. It keeps only the members the app calls. There is no Google service here: register()
 * makes a registration id on this device and hands it to the app's GCMIntentService, as the
 * real service would answer.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.UUID;

public final class GCMRegistrar {
    static final String PREFERENCES = "com.google.android.gcm";
    static final String PROPERTY_REG_ID = "regId";
    static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";

    private GCMRegistrar() {
    }

    /** Throws UnsupportedOperationException where GCM cannot run (below Android 2.2). */
    public static void checkDevice(Context context) {
        // Unlike the library, there is no check that the Google Services Framework is installed.
        if (Build.VERSION.SDK_INT < 8) {
            throw new UnsupportedOperationException("Device must be at least API Level 8 (instead of "
                    + Build.VERSION.SDK_INT + ")");
        }
    }

    /** Throws IllegalStateException when the manifest lacks the C2D_MESSAGE permission or the service. */
    public static void checkManifest(Context context) {
        PackageManager pm = context.getPackageManager();
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        try {
            pm.getPermissionInfo(permission, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        if (pm.resolveService(serviceIntent(context), 0) == null) {
            throw new IllegalStateException("No service " + serviceIntent(context).getComponent().getClassName());
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    /**
     * Unlike the library, nothing reaches Google: senderIds are ignored and the id is made here.
     */
    public static void register(Context context, String... senderIds) {
        Intent intent = serviceIntent(context);
        intent.setAction(INTENT_REGISTRATION);
        intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
        context.startService(intent);
    }

    static void setRegistrationId(Context context, String regId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, regId).commit();
    }

    static Intent serviceIntent(Context context) {
        return new Intent().setClassName(context, context.getPackageName() + ".GCMIntentService");
    }
}
