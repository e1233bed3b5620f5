/*
 * Process-wide Application that records startup timestamps, exposes itself through a static
 * accessor once onCreate has run, and holds a selected-users JSON array for other code to set and
 * read. On the one device model checked in onCreate it also registers lifecycle callbacks that
 * track the most recently created or started activity and close the Facebook activity whenever it
 * pauses.
 */
package com.raldatix.omgfortune;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.velvitec.utils.Logger;
import com.google.android.play.core.splitcompat.SplitCompat;

import org.json.JSONArray;

public class OmgApplication extends Application {
    private static final Logger logger = Logger.getLogger(OmgApplication.class);
    /**
     * Assigned in onCreate, so getApplication and getContext return null before that point.
     */
    private static OmgApplication application;
    private JSONArray selectedUsers;

    public boolean friendsPermisisonsWereGranted = false;
    public long appLaunchTime = 0;
    public long crashlyticsInitTimestamp = 0;
    public long appsflyerInitTimestamp = 0;
    public long gaInitTimestamp = 0;

    /**
     * Set only by the lifecycle callbacks, so on any other device model getActivityContext keeps
     * returning null.
     */
    private Activity currentActivity;

    public Activity getActivityContext() {
        return currentActivity;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after the base context is attached so that code and resources from
        // on-demand feature modules can be loaded into this process.
        SplitCompat.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appLaunchTime = System.currentTimeMillis();
        application = this;
        crashlyticsInitTimestamp = System.currentTimeMillis();
        gaInitTimestamp = System.currentTimeMillis();
        appsflyerInitTimestamp = System.currentTimeMillis();

        final String deviceModel = Build.MODEL;

        // String concatenation turns a null model into the text "null" instead of failing, so only
        // an exact, case-sensitive match of the model name registers the callbacks.
        if( ("" + deviceModel).compareTo("HTC One_M8") == 0) {
            registerActivities();
        }

    }

    private void registerActivities( )
    {
        logger.error("<act> registerActivities");
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                logger.error("<act> onActivityResumed: " + activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                String cName = activity.getComponentName().getClassName();
                logger.error("<act> onActivityPaused: " + cName);
                // Any pause of this activity finishes it, so it never comes back from the
                // background; other activities are only logged.
                if( cName.compareTo( "com.facebook.FacebookActivity" ) == 0 )
                {
                    activity.finish();
                    logger.error("<act> finished activity");
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                logger.error("<act> onActivityCreated:"+activity);
                currentActivity = activity;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                logger.error("<act> onActivityStarted: "+activity);
                // Updated on every start as well as every create, so returning to an earlier
                // activity makes it current again.
                currentActivity = activity;
            }
        });
    }

    public static OmgApplication getApplication() {
        return application;
    }

    public static Context getContext() {
        if (getApplication() == null) {
            return null;
        }
        return getApplication().getApplicationContext();
    }

    public JSONArray getSelectedUsers() {
        return selectedUsers;
    }

    public void setSelectedUsers(JSONArray selectedUsers) {
        this.selectedUsers = selectedUsers;
    }

}
