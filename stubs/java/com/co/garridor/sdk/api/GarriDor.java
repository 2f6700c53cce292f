/*
 * Stand-in for the GarriDor shopping SDK, which no package registry serves and whose shopping
 * server can't be had here. It hands out an empty view in place of the shopping page.
 */
package com.co.garridor.sdk.api;

import android.content.Context;
import android.view.View;

public class GarriDor {

	/** A new view with no parent, for the caller to add to its layout. */
	public static View getShoppingView(Context context) {
		return new View(context);
	}
}
