/*
 * Callbacks for Facebook authorization and post outcomes; each one receives an Activity.
 */
package com.velvitec.social.facebook;

import android.app.Activity;

public interface FacebookManagerListener {

	public void onAuthorizationComplete(Activity activity);

	public void onAuthorizationFailed(Activity activity);

	public void onPostComplete(Activity activity);

	public void onPostFailed(Activity activity);

	public void onPostCanceled(Activity activity);

}
