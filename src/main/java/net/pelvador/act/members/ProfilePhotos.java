/*
 * Pages through a member's photos, passed in as a parcelable "member" argument. setProfile builds
 * one PhotoView per non-empty photo path inside a TomsFlipper and shows the header gfence button
 * when the member has a target. The change listener keeps the "current/total" counter updated and,
 * through onBeforeChange, sends non-premium viewers to billing when moving past the first photo
 * unless the member allows it.
 */
package net.pelvador.act.members;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvador.R;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.act.meetings.GFenceInfo;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFlipper;
import net.pelvador.obj.TomsFragment;

public class ProfilePhotos extends TomsFragment {

	private TomsFlipper photos;
	private TextView photoCount;
	private TomsMember member;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.profile_photos, container, true);

		photos = (TomsFlipper) view.findViewById(R.id.profile_photos);
		photoCount = (TextView) view.findViewById(R.id.profile_photos_count);
		
		photos.setOnViewChangeListener(change);

		Bundle arg = getArguments();
		if (arg.containsKey("member")) {
			member = (TomsMember) arg.getParcelable("member");
			setProfile();
		} else {
			finish();
		}
	}
	
	@Override
	public void onDetachChild() {
		super.onDetachChild();
		if (member.targetId > 0) {
			activity.profileGfence.setVisibility(View.VISIBLE);
			activity.profileGfence.setOnClickListener(click);
		}
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			log(".onClick");

			if (v.getId() == R.id.h_profile_gfence) {
				Bundle param = new Bundle();
				param.putLong("id", member.targetId);
				// Inside a GFenceInfo parent, reloading it with the new id and closing avoids
				// nesting a second GFenceInfo.
				if (parent instanceof GFenceInfo) {
					((GFenceInfo) parent).reload(member.targetId);
					finish();
				} else {
					goFragment(GFenceInfo.class, param);
				}
			}
		}
	};
	
	private TomsFlipper.OnViewChangeListener change = new TomsFlipper.OnViewChangeListener() {
		
		@Override
		public void onChange(View view, int position) {
			// Position is zero-based, so the third of five photos shows "3/5".
			photoCount.setText((position+1) + "/" + photos.getChildCount());
		}

		// Only the first photo is free unless premium or allowed by the member
		@Override
		public boolean onBeforeChange(int position) {
			// Returning true cancels the change and opens billing; position 0 and earlier are
			// always allowed.
			if (position <= 0 || TomsManager.premium() || member.photoFlag) {
				return false;
			} else {
				goFragment(BillingItems.class);
				return true;
			}
		}
		
	};

	private void setProfile() {
		// Views are rebuilt only when the counts differ; empty paths are skipped, so the child
		// count can end up below member.photos.size().
		if (photos.getChildCount() != member.photos.size()) {
			photos.removeAllViews();
			for (int i=0; i<member.photos.size(); i++) {
				if (!TomsUtil.isNullOrEmpty(member.photos.get(i))) {
					PhotoView view = new PhotoView(context);
					view.setShowProgress(true);
					view.setBackgroundResource(R.drawable.blank);
					view.setScaleType(ImageView.ScaleType.FIT_CENTER);
					view.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
					view.setPath(ImageManager.getProfilePath(member.email, member.photos.get(i), false));
					photos.addView(view);
				}
			}
		}
		// The counter starts at the first photo, matching the flipper's initial position.
		photoCount.setText("1/" + photos.getChildCount());
		
		if (member.targetId > 0) {
			activity.profileGfence.setVisibility(View.VISIBLE);
			activity.profileGfence.setOnClickListener(click);
		}
		
		setTitle(member.nickname);
	}

}
