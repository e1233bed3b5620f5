/*
 * Callbacks that report how a post ended: completed, failed or canceled.
 */
package com.velvitec.social;

public interface SocialManagerListener {
	public void onPostComplete();

	public void onPostFailed();

	public void onPostCanceled();

}
