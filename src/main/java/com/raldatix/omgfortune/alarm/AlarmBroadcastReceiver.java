package com.raldatix.omgfortune.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.raldatix.omgfortune.push.FcmIntentService;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    /**
     * The index into this array is the alarm type. A type outside 0..3 uses the first action but
     * keeps its own number as the request code.
     */
    private static String[] actions = {"com.raldatix.omgfortune.alarm.SPECIAL_BONUS_AVAILABLE",
                                       "com.raldatix.omgfortune.alarm.SPECIAL_MEGA_BONUS_AVAILABLE",
                                       "com.raldatix.omgfortune.alarm.SOCIAL_CASHBACK_AVAILABLE",
                                       "com.raldatix.omgfortune.alarm.FRIENDS_VAULT"};

    @Override
    public void onReceive(Context context, Intent intent) {
        // All work is handed to FcmIntentService together with the received action and extras.
        // Nothing is processed here.
        FcmIntentService.enqueueWork(context, intent);
        setResultCode(Activity.RESULT_OK);
    }

    /**
     * Создает сигнал на показ сообщения
     *
     * @param context Android context
     * @param data экстра данные пуша
     * @param time время показа пуша
     * @param type тип сигнала
     */
    public static void SetAlarm(Context context, Bundle data, long time, int type) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent= new Intent(context, AlarmBroadcastReceiver.class);

        if ((type >= 0) && (type < actions.length)) {
            intent.setAction(actions[type]);
        } else {
            intent.setAction(actions[0]);
        }

        intent.putExtras(data);
        // The request code is the type, so one alarm is kept per type. Setting the same
        // PendingIntent again replaces the earlier alarm, and its extras with the new ones, and
        // CancelAlarm must be given the same type to match it.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // The time is wall-clock milliseconds since the epoch. RTC_WAKEUP wakes the device when it
        // fires.
        am.set(AlarmManager.RTC_WAKEUP, time, broadcast);
    }

    /**
     * Отменяет сигнал на показ сообщения
     *
     * @param context Android context
     * @param type тип сигнала
     */
    public static void CancelAlarm(Context context, int type) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);

        if ((type >= 0) && (type < actions.length)) {
            intent.setAction(actions[type]);
        } else {
            intent.setAction(actions[0]);
        }

        // This uses the same action and request code as SetAlarm so the PendingIntents match.
        // Extras take no part in the match.
        PendingIntent sender = PendingIntent.getBroadcast(context, type, intent, PendingIntent.FLAG_MUTABLE);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }

}
