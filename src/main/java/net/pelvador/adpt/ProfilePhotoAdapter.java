/*
 * Shows the user's profile photos as rows with a thumbnail, an icon and a status badge. Position 0
 * is treated as the main photo: it shows the icon, never the status badge, and uses a different
 * background. For other rows, the status letter picks the badge image, and the badge stays hidden
 * when the row has no photo or an unknown status.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.act.account.MyProfile;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.PhotoView;

public class ProfilePhotoAdapter extends ArrayAdapter<MyProfile.ProfilePhoto> {

	private LayoutInflater inflater; 
	private int layoutId = R.layout.myprofile_photos_item;
	private int THUMB_PX_SIZE;
	
	public ProfilePhotoAdapter(Context context, List<MyProfile.ProfilePhoto> items) {
		// -1 is passed as the resource id because getView inflates layoutId itself and never uses
		// the superclass's default view.
		super(context, -1, items);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Read once here in pixels and reused for every thumbnail request.
		THUMB_PX_SIZE = context.getResources().getDimensionPixelSize(R.dimen.pixel_116);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		
		if(view == null){
			view = inflater.inflate(layoutId, parent, false);

			AdapterViewHolder holder  = new AdapterViewHolder();
			holder.photo = (PhotoView) view.findViewById(R.id.member_photo);
			holder.icon = (ImageView) view.findViewById(R.id.member_icon);
			holder.status = (ImageView) view.findViewById(R.id.member_status);
			
			view.setTag(holder);
		}

		AdapterViewHolder holder = (AdapterViewHolder) view.getTag();

		// Runs on every bind, so a recycled row's photo is always replaced or cleared.
		loadImage(position, holder.photo);
		
		holder.icon.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		// First pass at badge visibility. The status check below can still hide it, but it never
		// shows a badge hidden here.
		holder.status.setVisibility(position == 0 || TomsUtil.isNullOrEmpty(getItem(position).photo) ? View.GONE : View.VISIBLE);
		
		// Background follows the icon, so only position 0 gets the gs05 background.
		if(holder.icon.getVisibility() == View.VISIBLE){
			view.setBackgroundResource(R.drawable.a000_gs05);
		}else{
			view.setBackgroundResource(R.drawable.a000_gs04);
		}
		
		// A null status throws NullPointerException here. For position 0, the badge image is still
		// set but stays hidden.
		String status = getItem(position).status;
		// For example, position 2 with a photo and status "C" shows the gs05 badge, while status
		// "X" hides it.
		if(status.equals("A"))	
			holder.status.setImageResource(R.drawable.a003_001_01_myprofile_gs04);
		else if(status.equals("C"))
			holder.status.setImageResource(R.drawable.a003_001_01_myprofile_gs05);
		else if(status.equals("B"))
			holder.status.setImageResource(R.drawable.a003_001_01_myprofile_gs06);
		else
			holder.status.setVisibility(View.GONE);
		
		return view;
	}

	private void loadImage(int position, PhotoView photoView) {

		String photo = getItem(position).photo;

		if (!TomsUtil.isNullOrEmpty(photo)) {
			// The thumbnail is requested under the current user's email at THUMB_PX_SIZE, with a
			// fourth-pixel dimension as the last argument.
			TomsManager.getImageManager().getProfileThumb(TomsManager.me.email, photo, photoView, THUMB_PX_SIZE, TomsUtil.getDimenPixel(getContext(), R.dimen.pixel_4));

		} else { // 기본 아이콘
			photoView.setImageDrawable(null);
		}
	}

	private class AdapterViewHolder{
		PhotoView photo;
		ImageView icon;
		ImageView status;
	}
}
