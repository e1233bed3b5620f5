/*
 * Stand-in for the app store's on-demand module delivery (Play Feature Delivery is not reachable
 * here). startInstall answers with a session id, then reports DOWNLOADING, INSTALLING and
 * INSTALLED for the asked modules to the registered listeners on the main looper; the installed
 * modules are kept in the app's data.
 */
package com.google.android.play.core.splitinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SplitInstallManager {
    private static final String PREFS_NAME = "SplitInstallStandIn";
    private static final String INSTALLED_KEY = "installed";
    private static int lastSessionId;

    private final SharedPreferences preferences;
    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    SplitInstallManager(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(preferences.getStringSet(INSTALLED_KEY, new HashSet<>()));
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        int sessionId = ++lastSessionId;
        List<String> modules = request.getModuleNames();
        TaskCompletionSource<Integer> source = new TaskCompletionSource<>();
        mainHandler.post(() -> {
            source.setResult(sessionId);
            report(new SplitInstallSessionState(SplitInstallSessionStatus.DOWNLOADING, modules));
            report(new SplitInstallSessionState(SplitInstallSessionStatus.INSTALLING, modules));
            Set<String> installed = getInstalledModules();
            installed.addAll(modules);
            preferences.edit().putStringSet(INSTALLED_KEY, installed).commit();
            report(new SplitInstallSessionState(SplitInstallSessionStatus.INSTALLED, modules));
        });
        return source.getTask();
    }

    private void report(SplitInstallSessionState state) {
        for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }
}
