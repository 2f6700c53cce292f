/*
 * Plain data holder that PushManager.getInfo fills from a push body.
 */
package net.pelvador.msg;

import android.os.Bundle;

public class PushInfo {

	public int type;
	public String email;
	public String photo;
	public String nickname;
	public String text;
	public long gfenceId;
	public Bundle extras;
}
