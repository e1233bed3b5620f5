/*
 * Shows notifications as JobIntentService background work: enqueueWork queues an intent under
 * JOB_ID, and onHandleWork later passes it to PushNotificationsUtils on a worker thread.
 */
package com.raldatix.omgfortune.push;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

/**
 * Shows a notification for each enqueued intent as background work.
 */
public class FcmIntentService extends JobIntentService {

    public static final int JOB_ID = 1;

    public static void enqueueWork(Context context, Intent intent) {
        enqueueWork(context, FcmIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        new PushNotificationsUtils().showNotification(intent);
    }
}
