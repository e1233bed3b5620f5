package com.raldatix.omgfortune;

/* Wrapper class for Manifest permission */
public final class Manifest {
	public final static class permission {
		/**
		 * Prefixed with the app package to keep the permission name unique.
		 */
		public static final String C2D_MESSAGE = "com.raldatix.omgfortune.permission.C2D_MESSAGE";
	}
}
