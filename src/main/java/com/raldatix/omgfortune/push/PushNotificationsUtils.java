/*
 * Turns an incoming push Intent into a posted Android notification. showNotification pulls a
 * string map out of the Intent extras and checks the user's push preference, then passes the map
 * to sendNotification. sendNotification makes sure the channel exists, builds a launch Intent for
 * OmgFortune and picks a notification id from the "type" field. It then builds either a gift
 * notification or a basic notification, downloading images and sounds on the calling thread;
 * payloads with none of the recognised fields go to the notifications library's
 * NotificationsManager instead. The static id counter and gift counter are shared by every
 * instance, while mNotificationManager, notifyId and currentNotification are set per instance on
 * each push.
 */
package com.raldatix.omgfortune.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.velvitec.utils.Logger;
import com.facebook.notifications.NotificationsManager;
import com.google.firebase.messaging.RemoteMessage;
import com.raldatix.omgfortune.OmgApplication;
import com.raldatix.omgfortune.OmgFortune;
import com.raldatix.omgfortune.R;
import com.raldatix.omgfortune.helper.PreferencesManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Implements specific logic for showing every types of push
 */
public class PushNotificationsUtils {

    /**
     * Every logToFile overload ends up here, always at warn level.
     */
    private static final Logger logger = Logger.getLogger(PushNotificationsUtils.class);

    /**
     * Every builder from createBaseNotificationBuilder posts to this channel, and
     * createNotificationChannel registers it on API 26+; the user-visible name derived from it is
     * "NOTIFICATIONS".
     */
    private static final String NOTIFICATION_CHANNEL_ID = "notifications";
    /**
     * Android tells notifications apart by tag plus id, so pairing each of these tags with its
     * fixed id makes a new push of a type replace the one already shown for that type.
     */
    private static String NOTIFICATION_GIFT_TAG = "notification_gift";
    private static String NOTIFICATION_SOCIAL_CASHBACK_TAG = "notification_social_cashback";
    private static String NOTIFICATION_SPECIAL_BONUS_TAG = "notification_special_bonus";
    private static String NOTIFICATION_SPECIAL_MEGA_BONUS_TAG = "notification_special_mega_bonus";
    private static String NOTIFICATION_FRIENDS_VAULT_TAG = "notification_friends_vault";

    /**
     * Fixed ids for push types 3 to 7, chosen in sendNotification; they also serve as
     * PendingIntent request codes, so each type keeps its own pending intent.
     */
    public static int NOTIFICATION_GIFT_ID = 4097;
    public static int NOTIFICATION_SPECIAL_BONUS_ID = 4098;
    public static int NOTIFICATION_SPECIAL_MEGA_BONUS_ID = 4099;
    public static int NOTIFICATION_SOCIAL_CASHBACK_ID = 4100;
    public static int NOTIFICATION_FRIENDS_VAULT_ID = 4101;

    public static int NOTIFICATION_INITIAL_ID = 10001;
    /**
     * Running id for pushes without a fixed type id, incremented once per handled push; it is
     * static, so all instances share one sequence.
     */
    public static int NOTIFICATION_ID = NOTIFICATION_INITIAL_ID;
    /**
     * 60 * 1000 = 60000 milliseconds, computed as a long because of the 60l literal.
     */
    public static long MILLIS_IN_MINUTE = 60l * 1000;

    /**
     * Download attempts per image in getBitmapFromUrlSafely: 2 means one retry after a failed or
     * undecodable first try.
     */
    private static final int bitmapRetryTimes = 2;

    /**
     * Set together with currentNotification to the last basic notification this instance posted;
     * gift notifications do not update either field.
     */
    private int notifyId = 0;
    /**
     * Gift pushes counted since the class was loaded; only sendNotification changes it, and only
     * by incrementing it.
     */
    private static int numMessages = 0;
    private static final String NOTIFICATION_CHANNEL_NAME = NOTIFICATION_CHANNEL_ID.toUpperCase();

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    private Notification currentNotification = null;

    static {
        // Starts the counter at a random offset so untyped ids differ between process runs; for
        // example nextInt() = -20001 gives 10001 - 20001 = -10000, which Math.abs turns into
        // 10000.
        NOTIFICATION_ID = NOTIFICATION_INITIAL_ID + (new Random()).nextInt();
        NOTIFICATION_ID = Math.abs(NOTIFICATION_ID);
    }

    /**
     * On API 26+ this asks ActivityManager whether the user has restricted the app's background
     * work; on older versions it reports true.
     */
    public static boolean isAppUserRestricted(Context ctx) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            return activityManager.isBackgroundRestricted();
        } else {
            return true;
        }
    }

    /**
     * Entry point for a push Intent. It returns without posting when there are no extras, when the
     * user turned pushes off, or when no string data could be extracted. The message argument
     * passed on is null, so the text comes from the "message" field.
     */
    public void showNotification(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }
        Map<String, String> params = getExtrasFromBundle(extras);
        Context context = OmgApplication.getContext();
        boolean isPushEnabled = PreferencesManager.getInstance().isPushNotificationsEnabled(context);

        // If push notifications are disabled, return without handling this notification
        if (!isPushEnabled) {
            return;
        }

        // Check if message contains a data payload.
        if (!params.isEmpty()) {
            sendNotification(null, params);
        }

    }

    /**
     * Called at the start of every sendNotification so the channel exists before any builder posts
     * to it. The lookup first means repeated pushes reuse the existing channel instead of creating
     * it again.
     */
    private void createNotificationChannel(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The id of the channel.
        String id = NOTIFICATION_CHANNEL_ID;
        // The user-visible name of the channel.
        String name = NOTIFICATION_CHANNEL_NAME;
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        if (notificationManager.getNotificationChannel(id) == null) {
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Accepts two shapes of Intent. If a RemoteMessage is parcelled under "message", its data map
     * is used as is. Otherwise every extra that getString can return is copied; extras of other
     * types come back null and are dropped. For example {type:"3", count:5 as an int} yields
     * {type:"3"}.
     */
    private Map<String, String> getExtrasFromBundle(Bundle extras) {
        Map<String, String> params;
        RemoteMessage remoteMessage = extras.getParcelable("message");
        if (remoteMessage != null) {
            params = remoteMessage.getData();
        } else {
            // Otherwise collect the string extras passed directly to the Intent
            Set<String> keys = extras.keySet();
            params = new HashMap<>();
            for (String key : keys) {
                String val = extras.getString(key);
                if (val != null) {
                    params.put(key, val);
                }
            }
        }
        return params;
    }

    private Context getContext() {
        return OmgApplication.getContext();
    }

    /**
     * A non-null message overrides the "message" field as the notification text; all other values
     * come from data.
     */
    private void sendNotification(String message, Map<String, String> data) {
        createNotificationChannel(getContext());
        mNotificationManager = (NotificationManager) this.getContext().getSystemService(Context.NOTIFICATION_SERVICE);

        //get fields
        String adref = data.get("adref");
        String couponId = data.get("couponId");
        String couponPublisherId = data.get("couponPublisherId");
        String couponGuid = data.get("couponGuid");
        String pushType = data.get("type");
        String sound = data.get("sound");
        String shAppName = data.get("showAppName");
        // Boolean.parseBoolean is true only for "true" in any case, so "yes" or a missing field
        // keeps the title from the payload.
        boolean showAppName = (shAppName == null) ? false : Boolean.parseBoolean(shAppName);

        String title = null;
        if (showAppName) {
            title = this.getContext().getResources().getString(R.string.app_name);
        } else {
            title = data.get("title");
        }
        String priority = data.get("priority");
        int notificationPriority = getNotificationPriorityFromString(priority);

        // Logging is wrapped so a logging failure cannot stop the notification from being posted.
        try {
            logToFile("[PUSH]: adref: " + adref);
            logToFile("[PUSH]: couponId: " + couponId);
            logToFile("[PUSH]: couponPublisherId: " + couponPublisherId);
            logToFile("[PUSH]: couponGuid: " + couponGuid);
            logToFile("[PUSH]: type: " + pushType);
            logToFile("[PUSH]: message: " + data.get("message"));
            logToFile("[PUSH]: snd: " + sound);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Tapping the notification opens OmgFortune with the coupon fields attached; push_type is
        // prefixed, so type "4" arrives as "type4" and a missing type as "typenull".
        Intent notificationIntent = new Intent(getContext(), OmgFortune.class);
        notificationIntent.putExtra("adref", adref);
        notificationIntent.putExtra("couponId", couponId);
        notificationIntent.putExtra("couponPublisherId", couponPublisherId);
        notificationIntent.putExtra("couponGuid", couponGuid);
        notificationIntent.putExtra("push_type", "type" + pushType);


        String messageText;
        if (message == null) {
            messageText = data.get("message");
        } else {
            messageText = message;
        }

        Notification singleNotification = null;
        PendingIntent contentIntent = null;

        // The app builds its own notification only if at least one recognised field is present;
        // anything else goes to the library branch at the bottom.
        if (adref != null || couponId != null || couponPublisherId != null || couponGuid != null || pushType != null || data.get("message") != null) {
            // The counter advances even for typed pushes, which then override id with their fixed
            // value; for example a counter at 10500 gives an untyped push the id 10501.
            NOTIFICATION_ID++;
            int id = NOTIFICATION_ID;

            // Types 3 to 7 map to fixed ids so each replaces its predecessor; any other type keeps
            // the fresh counter id.
            if (pushType != null) {
                if (pushType.equals("7")) {
                    id = NOTIFICATION_FRIENDS_VAULT_ID;
                } else if (pushType.equals("3")) {
                    id = NOTIFICATION_GIFT_ID;
                } else if (pushType.equals("4")) {
                    id = NOTIFICATION_SPECIAL_BONUS_ID;
                } else if (pushType.equals("5")) {
                    id = NOTIFICATION_SPECIAL_MEGA_BONUS_ID;
                } else if (pushType.equals("6")) {
                    id = NOTIFICATION_SOCIAL_CASHBACK_ID;
                }
                //TO DO add new reactions
            }

            try {
                // The id doubles as the request code, which keeps the pending intents for
                // different ids apart; a new push with the same id updates the extras. A
                // mutability flag is required from API 31.
                contentIntent = PendingIntent.getActivity(getContext(), id, notificationIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } catch (Exception ex) {
                logToFile("[PUSH]:Could not create PendingIntent: ");
                return;
            }

            // Gift path: the counter is bumped before building, so the first gift reads 1. The
            // sender picture is loaded from sndrPic with http upgraded to https, falling back to
            // the launcher drawable only when that URL fails to load.
            if (pushType != null && pushType.equals("3")) {
                numMessages++;
                String fullName = data.get("fullName");
                logToFile("[PUSH]: fullName: " + fullName);

                Bitmap senderBitmap = getBitmapFromUrlSafely(data, "sndrPic", true, R.drawable.ic_launcher_1);
                singleNotification = sendGiftNotification(senderBitmap,
                        fullName, messageText, title, contentIntent, notificationPriority, 0, sound);
                // Tag plus the fixed gift id means each gift notification replaces the previous
                // one, while its text counts the gifts.
                mNotificationManager.notify(NOTIFICATION_GIFT_TAG, id, singleNotification);
            } else {
                //@DRAWABLES
                Integer bigDefBanner = null, bottomRightFiller = null;
                if (pushType != null && pushType.equals("4")) {
                    bigDefBanner = R.drawable.notification_special_bonus_large;
                    bottomRightFiller = R.drawable.notification_special_bonus_small;
                } else if (pushType != null && pushType.equals("5")) {
                    bigDefBanner = R.drawable.notification_special_mega_bonus_large;
                    bottomRightFiller = R.drawable.notification_special_mega_bonus_small;
                } else if (pushType != null && pushType.equals("6")) {
                    bigDefBanner = R.drawable.notification_cash_back_alert_large;
                    bottomRightFiller = R.drawable.notification_cash_back_alert_small;
                } else if (pushType != null && pushType.equals("7")) {
                    bigDefBanner = R.drawable.notification_freinds_vault_large;
                    bottomRightFiller = R.drawable.notification_freinds_vault_small;
                } else {
                    //TODO CHECK CORRECT IMAGES
                    bigDefBanner = R.drawable.notification_gift_large;
                    bottomRightFiller = R.drawable.notification_gift_small;
                }

                // exBgImg feeds the expanded custom view and bgImg the collapsed one. When a field
                // is missing the result is null and its custom view is skipped, because defaults
                // apply only to URLs that fail.
                Bitmap background = getBitmapFromUrlSafely(data, "exBgImg", false, bigDefBanner);
                Bitmap iconpic = getBitmapFromUrlSafely(data, "bgImg", false, bottomRightFiller);

                // exBody is shown as expanded big text only when no exBgImg bitmap was obtained.
                String bigText = data.get("exBody");
                try {
                    singleNotification = sendBasicNotification(iconpic, background, messageText, bigText,
                            title, contentIntent, notificationPriority, 0, sound);
                } catch (Exception ex) {
                    logToFile("[PUSH]: <Error> In sendBasicNotification : " + ex.getMessage());
                }

                notifyId = id;
                currentNotification = singleNotification;
                // The tag chosen here matches the id mapping above, so typed notifications replace
                // each other by type. Untyped ones are posted without a tag under a new counter id
                // and pile up.
                if (pushType != null && pushType.equals("4")) {
                    mNotificationManager.notify(NOTIFICATION_SPECIAL_BONUS_TAG, id, singleNotification);
                } else if (pushType != null && pushType.equals("5")) {
                    mNotificationManager.notify(NOTIFICATION_SPECIAL_MEGA_BONUS_TAG, id, singleNotification);
                } else if (pushType != null && pushType.equals("6")) {
                    mNotificationManager.notify(NOTIFICATION_SOCIAL_CASHBACK_TAG, id, singleNotification);
                } else if (pushType != null && pushType.equals("7")) {
                    mNotificationManager.notify(NOTIFICATION_FRIENDS_VAULT_TAG, id, singleNotification);
                }
                //TO DO add new reactions
                else {
                    mNotificationManager.notify(id, singleNotification);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                logToFile("[PUSH]: NotificationsManager.startForeground()");
            }
        } else {
            // None of our own fields: hand the payload to the Facebook notifications library
            if (data != null) {
                try {
                    logToFile("[PUSH]: NotificationsManager.presentNotification()...");
                    Bundle bundle = new Bundle();
                    for (Map.Entry<String, String> entry : data.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                    NotificationsManager.presentNotification(getContext(), bundle, notificationIntent);
                } catch (Exception ex) {
                    logToFile(ex);
                }
            }
        }
    }

    /**
     * Matching is exact and case-sensitive: "HIGH" maps to PRIORITY_HIGH, but "high", null or
     * unknown strings fall back to PRIORITY_DEFAULT. On API 26+ the channel importance decides
     * instead.
     */
    private int getNotificationPriorityFromString(String priority) {
        if (priority == null) {
            return NotificationCompat.PRIORITY_DEFAULT;
        } else if (priority.equals("MAX")) {
            return NotificationCompat.PRIORITY_MAX;
        } else if (priority.equals("HIGH")) {
            return NotificationCompat.PRIORITY_HIGH;
        } else if (priority.equals("DEFAULT")) {
            return NotificationCompat.PRIORITY_DEFAULT;
        } else if (priority.equals("LOW")) {
            return NotificationCompat.PRIORITY_LOW;
        } else if (priority.equals("MIN")) {
            return NotificationCompat.PRIORITY_MIN;
        }

        return NotificationCompat.PRIORITY_DEFAULT;
    }

    /**
     * offset shifts the shown timestamp from now; sendNotification passes 0. The gift count comes
     * from the shared numMessages, not from any argument.
     */
    public Notification sendGiftNotification(Bitmap pic, String fullName, String message,
                                             String title, PendingIntent contentIntent, int priority, long offset, String soundUrl) {
        logToFile("[PUSH]: sendGiftNotification()...");
        String messageText = message;
        NotificationCompat.Builder mBuilder = createBaseNotificationBuilder(pic, contentIntent, priority, offset, soundUrl, title);
        if (mBuilder == null) {
            logToFile("[PUSH]: <Error> NotificationCompat.Builder didn't create!");
            return null;
        }
        // numMessages is static and counts the gift pushes since the process started; with 3 it
        // reads "<fullName> and 2 other friends sent you a gift".
        if (numMessages > 1) {
            this.replace(message, fullName, "");
            int manyfriends = numMessages - 1;
            messageText = fullName + " and " + manyfriends + " other friends sent you a gift";

            // With more than one gift, the expanded view shows the full count sentence and
            // setNumber shows the count as a badge number; a single gift shows the payload text as
            // given.
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(messageText);
            if (title != null) {
                bigTextStyle.setBigContentTitle(title);
            }
            mBuilder.setNumber(numMessages);
            mBuilder.setStyle(bigTextStyle);

        }
        mBuilder.setContentText(messageText);
        return mBuilder.build();
    }

    /**
     * Shared setup for both notification kinds: launch intent, status icon, large icon, ticker,
     * timestamp, auto-cancel on tap, priority and optional title. With no sound URL it plays the
     * bundled raw sound; otherwise it tries to store the URL's file in internal storage and falls
     * back to the bundled sound if that fails.
     */
    private NotificationCompat.Builder createBaseNotificationBuilder(Bitmap pic, PendingIntent contentIntent, int priority, long offset, String soundUrl, String title) {
        if (pic == null) {
            logToFile("[PUSH]: <Error> pic is null");
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this.getContext(), NOTIFICATION_CHANNEL_ID);
        mBuilder
                .setContentIntent(contentIntent)
                .setSmallIcon(getNotificationIcon())
                .setLargeIcon(pic)

                .setTicker(getContext().getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis() + offset)
                .setAutoCancel(true)
                .setPriority(priority);
        if (title != null) {
            mBuilder.setContentTitle(title);
        }
        if (soundUrl == null) {
            mBuilder = mBuilder.setSound(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.notification));
        } else {
            logToFile("[PUSH] SOUND: " + soundUrl);
            String soundPath = null;
            Uri soundUri = Uri.parse(soundUrl);
            String lastPathSegment = soundUri.getLastPathSegment();
            String pathToWrite = getContext().getFilesDir().getPath();
            soundPath = pathToWrite + "/" + lastPathSegment;
            boolean downloaded = isInsideDirectory(pathToWrite, soundPath) && downloadFile(soundUrl, soundPath);
            if (downloaded) {
                File file = new File(soundPath);
                // Made world-readable so the system, which plays notification sounds outside this
                // app's process, can open the file.
                file.setReadable(true, false);
                mBuilder = mBuilder.setSound(Uri.parse(soundPath));

            } else {
                mBuilder = mBuilder.setSound(Uri.parse("android.resource://" + getContext().getPackageName() + "/" + R.raw.notification));

            }
        }
        return mBuilder;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison. Requiring base plus a
     * separator as prefix rejects the base itself and siblings such as "files2". For example
     * files/../x resolves next to files and returns false; an IOException also counts as outside.
     */
    private boolean isInsideDirectory(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            logToFile("[PUSH] SOUND: <Error!>" + e);
            return false;
        }
    }

    /**
     * Returns true only when the file already exists or the byte count received equals the
     * Content-Length header. A malformed URL, an IOException or a mismatch returns false.
     */
    private boolean downloadFile(String url, String pathToWrite) {
        if (url == null || pathToWrite == null) {
            logToFile("[PUSH] SOUND: downloadFile() <Error!> invalid parameters!");
            return false;
        }
        File file = new File(pathToWrite);
        // Only a file that arrived whole is kept, so an existing file counts as downloaded and is
        // never fetched again; two sound URLs with the same last path segment share the first.
        if (file.exists()) {
            logToFile("[PUSH] SOUND: file olready downloaded");
            return true;
        } else {
            try {

                URL urlObj = null;
                {
                    try {
                        urlObj = new URL(url);
                    } catch (MalformedURLException e) {
                        logToFile("[PUSH] SOUND: <Error!> file didn't download..." + e);
                    }
                }
                if (urlObj == null) {
                    logToFile("[PUSH] SOUND: <Error!> url is null!");
                    return false;
                }
                URLConnection connection = urlObj.openConnection();
                connection.connect();

                // getContentLength is -1 when the server sends no length; total then never
                // matches, so the file is deleted and the bundled sound is used.
                int fileLength = connection.getContentLength();

                InputStream input = new BufferedInputStream(connection.getInputStream());
                OutputStream output = new FileOutputStream(pathToWrite);

                byte data[] = new byte[1024];
                long total = 0;
                int count = 0;
                // Copies in 1 KB chunks, adding each chunk's size to total for the length check
                // below.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                if (fileLength == total) {
                    logToFile("[PUSH] SOUND: file downloaded");
                    return true;
                }


            } catch (IOException e) {
                logToFile("[PUSH] SOUND: <Error!>" + e);
                e.printStackTrace();
            }
            // A partial or unverified file is not kept for later pushes.
            file.delete();
        }
        return false;

    }

    /**
     * The large icon is always the launcher drawable. pic fills a collapsed custom layout with the
     * text, optional title and current time. background fills a custom expanded layout and takes
     * precedence over bigText. Without background, bigText becomes BigTextStyle with the message
     * as summary.
     */
    public Notification sendBasicNotification(Bitmap pic, Bitmap background, String message,
                                              String bigText, String title, PendingIntent contentIntent, int priority, long offset, String soundUrl) {
        logToFile("[PUSH]: sendBasicNotification()...");

        String messageText = message;
        Bitmap ic_launcher = BitmapFactory.decodeResource(this.getContext().getResources(), R.drawable.ic_launcher_1);
        NotificationCompat.Builder mBuilder = createBaseNotificationBuilder(ic_launcher, contentIntent, priority, offset, soundUrl, title);
        if (mBuilder == null) {
            logToFile("[PUSH]: <Error> NotificationCompat.Builder didn't create!");
            return null;
        }

        if (pic != null) {
            String pattern = "h:mm a";
            // Uses the default locale, so for example 15:07 renders as "3:07 PM" in English.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            String ticker = simpleDateFormat.format(System.currentTimeMillis());
            RemoteViews expandedView = new RemoteViews(this.getContext().getPackageName(), R.layout.notification_layout);
            expandedView.setImageViewBitmap(R.id.background, pic);
            expandedView.setImageViewResource(R.id.imagenotileft, R.drawable.ic_launcher_1);
            expandedView.setTextViewText(R.id.text, messageText);
            expandedView.setTextViewText(R.id.ticker, ticker);
            if (title != null) {
                expandedView.setTextViewText(R.id.title, title);
            }

            mBuilder.setContent(expandedView);

        }
        if (background != null) {
            RemoteViews expandedView = new RemoteViews(this.getContext().getPackageName(),
                    R.layout.notification_big_layout);
            expandedView.setImageViewBitmap(R.id.big_background, background);
            expandedView.setImageViewResource(R.id.app_icon, R.drawable.ic_launcher_1);

            mBuilder.setCustomBigContentView(expandedView);
        } else if (bigText != null) {
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.setSummaryText(message);
            bigTextStyle.bigText(bigText);
            if (title != null) {
                bigTextStyle.setBigContentTitle(title);
            }

            mBuilder.setStyle(bigTextStyle);
        }

        mBuilder.setContentText(messageText);


        return mBuilder.build();
    }

    /**
     * One plain download. Exceptions go to the caller; a stream that is not an image makes
     * decodeStream return null, which the caller treats as a failed attempt.
     */
    private Bitmap getBitmapfromUrl(String imageUrl) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
        connection.setDoInput(true);
        connection.connect();
        InputStream input = connection.getInputStream();
        Bitmap myBitmap = BitmapFactory.decodeStream(input);
        input.close();
        connection.disconnect();
        return myBitmap;

    }

    /**
     * Returns null at once when the field is absent, without using defaultImage. Otherwise it
     * tries up to bitmapRetryTimes downloads and, if all fail, decodes defaultImage when one is
     * given.
     */
    private Bitmap getBitmapFromUrlSafely(Map<String, String> data, String field,
                                          boolean changeHttp2Https, Integer defaultImage) {
        String url = null;
        try {
            url = data.get(field);
        } catch (Exception ex) {
            logToFile(ex);
        }
        if (url == null) {
            logToFile("[PUSH] getBitmapFromUrlSafely(): No bitmap URL");
            return null;
        }
        Bitmap image = null;
        int i = 0;
        // Stops at the first non-null bitmap; for example an IOException on the first try and a
        // good image on the second gives one retry.
        while (i < bitmapRetryTimes && image == null) {
            Exception err = null;
            try {
                logToFile("[PUSH] getBitmapFromUrlSafely() " + field + ": " + url);
                if (changeHttp2Https) {
                    url = url.replace("http://", "https://");
                }
                image = getBitmapfromUrl(url);
            } catch (Exception ex) {
                err = ex;
                logToFile(err);
            }
            if (err == null) {
                logToFile("[PUSH] getBitmapFromUrlSafely() finished without exception");
            }
            i++;
        }
        if (image == null) {
            logToFile("[PUSH] <Error> image didn't load");
            if (defaultImage != null) {
                image = BitmapFactory.decodeResource(this.getContext().getResources(), defaultImage);
            }
        }

        return image;
    }

    /**
     * Removes or replaces every case-insensitive match of pattern. The search runs on a lowercased
     * copy kept in step with the original, so the surrounding text keeps its case. For example
     * "Ann sent ANN a gift" with pattern "ann" and an empty replacement gives " sent  a gift".
     */
    private String replace(String str, String pattern, String replace) {
        // A missing text or name, or an empty name, leaves the text as it is.
        if (str == null || pattern == null || pattern.isEmpty()) {
            return str;
        }
        StringBuilder s = new StringBuilder(str);
        StringBuilder t = new StringBuilder(str.toLowerCase());
        pattern = pattern.toLowerCase();
        int j = 0;
        for (int i = t.indexOf(pattern, j); i != -1; i = t.indexOf(pattern, j)) {
            s.replace(i, i + pattern.length(), replace);
            t.replace(i, i + pattern.length(), replace);
            // Resuming past the inserted replacement stops a replacement that contains the pattern
            // from being matched again forever.
            j = i + replace.length();
        }
        t.setLength(0);
        t.trimToSize();
        return s.toString();
    }

    private void logToFile(String message) {
        logToFile(message, null);
    }

    /**
     * Both overloads feed the three-argument form, where only the message reaches the logger.
     */
    private void logToFile(Exception ex) {
        logToFile("[PUSH] Exception caught!", ex);
    }

    private void logToFile(String message, Exception exception) {
        if (message != null) {
            logger.warn(message);
        }
    }

    /**
     * Appends the time, the message and any stack trace to a per-day file named
     * "_debug_logs_notifications_" plus the yyyy-MM-dd date in the app's external files directory.
     * Append mode lets one file collect a whole day. IOExceptions are logged instead of thrown.
     */
    private void writeLogToFile(String message, Exception exception) {
        try {
            final String dateFormatTemplate = "yyyy-MM-dd";
            final String timeFormatTemplate = "HH:mm:ss";
            String date = new SimpleDateFormat(dateFormatTemplate, Locale.getDefault()).format(new Date());
            String time = new SimpleDateFormat(timeFormatTemplate, Locale.getDefault()).format(new Date());
            File externalFilesDir = this.getContext().getExternalFilesDir(null);
            String newFileName = "_debug_logs_notifications_" + date + ".txt";
            String clientFilePath = externalFilesDir.getAbsolutePath() + "/" + newFileName;
            logger.warn("[PUSH] >>> Writing to file: " + clientFilePath);
            FileOutputStream fileOutputStream = new FileOutputStream(new File(externalFilesDir, newFileName), true);
            PrintWriter printWriter = new PrintWriter(fileOutputStream);
            printWriter.print(time);
            printWriter.print(" : ");
            if (message != null) {
                printWriter.print(message);
            }
            printWriter.println();
            if (exception != null) {
                exception.printStackTrace(printWriter);
            }
            printWriter.close();
        } catch (IOException e) {
            logger.warn("[PUSH] File write failed: " + e.toString());
        }
    }

    /**
     * The status-bar small icon, used by every notification this class builds.
     */
    private int getNotificationIcon() {
        return R.drawable.status_bar_icon;
    }

}
