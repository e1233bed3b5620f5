/*
 * Stand-in for the Cocos2d-x engine's activity (the engine is native code, not held here).
 * It sets the engine's helper up and shows the view the game gives in onCreateView().
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    private static Context context;

    /**
     * The running game activity.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        Cocos2dxHelper.init(this);
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    /**
     * The engine writes its release log lines here.
     */
    public void writeReleaseLog(String message) {
        Log.i("cocos2d", message);
    }
}
