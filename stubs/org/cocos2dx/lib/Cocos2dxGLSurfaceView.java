/*
 * Stand-in for the Cocos2d-x engine's GL view: a plain GLSurfaceView. No renderer is set, as the
 * engine's renderer is native code that is not held here.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }
}
