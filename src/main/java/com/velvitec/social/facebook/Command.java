/*
 * A single-method action whose work runs when execute is called.
 */
package com.velvitec.social.facebook;

public interface Command {
	public void execute();
}
