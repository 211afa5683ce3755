/*
 * Gives notification-aware screens shared state and storage for the push opt-in. Two flags live in
 * one private preferences file and are loaded and stored through paired restore and save methods.
 * Saving an opt-out also unregisters the device from the server on a worker thread. A receiver
 * field turns pushed messages into toasts, and onDestroy unregisters it whether or not a subclass
 * registered it. checkNotNull lets subclasses fail early when a configuration value is missing.
 */
package com.zalsanix.milan.ui.notifications;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gcm.ServerUtilities;
import com.zalsanix.milan.api.utils.UrlUtil;
import com.zalsanix.milan.ui.R;

/**
 * Base of the screens that handle push notifications: keeps the user's choice (notifications on,
 * and whether the question was already asked) and shows pushed messages while the screen lives.
 */
public class MilanNotificationsRootActivity extends Activity {

    /**
     * One private preferences file holds both flags under the two keys below.
     */
    private static final String NOTIFICATIONS_PREFERENCES = "milan_notifications_pref";
    private static final String NOTIFICATIONS_PREFERENCE = "NotificationsPreference";
    private static final String REGISTER_PREFERENCE = "RegisterPreference";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * Stays false until restoreNotificationsPreference reads it; both flags read as false when the
     * file has no value.
     */
    protected boolean isNotificationsOn = false;
    // True once the user has answered the notifications question.
    protected boolean isWarned = false;

    /**
     * Shows each message broadcast as "com.zalsanix.android.gcm.DISPLAY_MESSAGE" as a toast.
     */
    protected final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getStringExtra(EXTRA_MESSAGE);
            Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onDestroy() {
        // The subclass registers the receiver on some paths only.
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that was never
            // registered; the exception is swallowed so super.onDestroy is still reached.
            unregisterReceiver(mHandleMessageReceiver);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    private SharedPreferences getNotificationsPreferences() {
        // MODE_PRIVATE keeps the file to this app.
        return getSharedPreferences(NOTIFICATIONS_PREFERENCES, MODE_PRIVATE);
    }

    protected void restoreNotificationsPreference() {
        isNotificationsOn = getNotificationsPreferences().getBoolean(NOTIFICATIONS_PREFERENCE, false);
    }

    protected void restoreRegisterPreference() {
        // Without a saved value the question counts as not yet asked.
        isWarned = getNotificationsPreferences().getBoolean(REGISTER_PREFERENCE, false);
    }

    protected void saveRegisterPreference() {
        // commit writes synchronously on the calling thread and returns whether it worked; that
        // result is not used.
        getNotificationsPreferences().edit().putBoolean(REGISTER_PREFERENCE, isWarned).commit();
    }

    /**
     * Stores the choice. Turning notifications off also tells the server, in the background, to stop
     * sending alerts to this device.
     */
    protected void saveNotificationsPreference() {
        // The flag is stored first, so it persists whatever happens in the server call below.
        getNotificationsPreferences().edit().putBoolean(NOTIFICATIONS_PREFERENCE, isNotificationsOn).commit();

        if (!isNotificationsOn) {
            // These values are read on the UI thread and captured as finals, so the worker thread
            // uses only them and the application context.
            final Context context = getApplicationContext();
            final String regId = GCMRegistrar.getRegistrationId(context);
            final String loginName = getString(R.string.configurable_login_name);
            final String loginPassword = getString(R.string.configurable_login_password);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Once the server has dropped the device, a later opt-in registers it again.
                    if (ServerUtilities.unregister(context, regId, UrlUtil.getApiUrl(context), loginName, loginPassword,
                            UrlUtil.getCampaignId(context))) {
                        // Only a successful unregister clears the registered-on-server mark;
                        // otherwise the mark stays set.
                        GCMRegistrar.setRegisteredOnServer(context, false);
                    }
                }
            }).start();
        }
    }

    /**
     * Fails with the configuration message when a required setting is missing.
     */
    protected void checkNotNull(Object reference, String name) {
        if (reference == null) {
            // The name is filled into the error_config format, so the message names the setting
            // that was missing.
            throw new NullPointerException(getString(R.string.error_config, name));
        }
    }
}
