/*
 * Builds the message permission name by appending a fixed suffix to the application id.
 */
package com.talredex.straxisuniversity;

public final class Manifest
{
	public static final class permission
	{
		public static final String C2D_MESSAGE=BuildConfig.APPLICATION_ID + ".permission.C2D_MESSAGE";
	}
}
