/*
 * Shows a member's selfie and nickname from a TomsMember passed in the "member" argument. When the
 * member's targetId is positive, it also reveals the activity's shared profileGfence button and
 * binds it to click, which opens GFenceInfo for that id. onDetachChild repeats that binding
 * because the button belongs to the activity, not this layout.
 */
package net.pelvador.act.members;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.pelvador.R;
import net.pelvador.act.meetings.GFenceInfo;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

public class ProfileSelfie extends TomsFragment {
	private PhotoView photo;
	private TomsMember member;
	
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			log(".onClick");
			if(sender.getId() == R.id.h_profile_gfence) {
				Bundle b = new Bundle();
				b.putLong("id", member.targetId);
				
				// When this fragment sits over a GFenceInfo, that screen is reloaded for the
				// target and this one closes, instead of stacking a second GFenceInfo.
				if(parent instanceof GFenceInfo) {
					((GFenceInfo)parent).reload(member.targetId);
					finish();
				} else {
					goFragment(GFenceInfo.class, b);
				}
			}
		}
	};
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.profile_selfie, container, true);
		photo = view.findViewById(R.id.profile_photo);
		
		Bundle b = getArguments();
		
		// The fragment finishes immediately unless it has both the "member" argument and a
		// non-empty TomsManager.me.selfie.
		if(b.containsKey("member") && !TomsUtil.isNullOrEmpty(TomsManager.me.selfie)) {
			member = b.getParcelable("member");
			setProfile();
		} else {
			finish();
		}
	}
	
	@Override
	public void onDetachChild() {
		super.onDetachChild();
		
		// When a child fragment detaches, the activity-level button is shown again and re-bound to
		// this fragment's listener.
		if(member.targetId > 0) {
			activity.profileGfence.setVisibility(View.VISIBLE);
			activity.profileGfence.setOnClickListener(click);
		}
	}
	
	private void setProfile() {
		if(!TomsUtil.isNullOrEmpty(member.selfie)) {
			// The image manager fills photo from the member's email and selfie name; with no
			// selfie the view stays as inflated.
			TomsManager.getImageManager().getProfile(member.email, member.selfie, photo, 0);
		}
		
		if(member.targetId > 0) {
			activity.profileGfence.setVisibility(View.VISIBLE);
			activity.profileGfence.setOnClickListener(click);
		}

		setTitle(member.nickname);
	}
}
