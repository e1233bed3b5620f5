/*
 * Callbacks that report whether a login finished or failed.
 */
package com.velvitec.social;

public interface SocialManagerLoginListener {
	public void onLoginComplete();
	public void onLoginFailed();
}
