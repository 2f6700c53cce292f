/*
 * Holds one phone contact's id, number, display name and thumbnail URI.
 */
package net.pelvador.app;

import android.net.Uri;

import net.pelvador.obj.TomsObject;

public class PhoneContact extends TomsObject {
	public long id;
	public String number;
	public String displayName;
	public Uri thumbnail;
}
