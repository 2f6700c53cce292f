/*
 * Feeds the comments of one GFence into a list view, reading and editing the fence's own comments
 * list in place. getView builds or recycles a row through AdapterViewHolder and fills in the
 * author, text, time and thumbnail. It also stamps the row position as a tag on the photo area and
 * on the delete button, so shared click listeners can find the comment: the photo area opens a
 * profile, and the delete button runs the listener set through setOnDeleteListener.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.members.Profile;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.gps.GFenceComment;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class GFenceCommentAdapter extends BaseAdapter {
	LayoutInflater inflater;
	Context context;
	int layoutId = R.layout.gfence_comments_item;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d H:mm");
	View.OnClickListener deleteListener;
	/**
	 * Thumbnail size and corner radius in pixels, resolved once from dimension resources and
	 * passed to every profile-thumbnail request.
	 */
	int photoSize;
	int photoRadius;

	GFence gfence;

	ImageManager imgManager;

	public GFenceCommentAdapter(Context context, GFence gfence) {
		this.context = context;
		this.imgManager = TomsManager.getImageManager();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.photoSize = TomsUtil.getDimenPixel(context, R.dimen.pixel_68);
		this.photoRadius = TomsUtil.getDimenPixel(context, R.dimen.pixel_7);
		this.gfence = gfence;
	}

	public int getCount() {
		return gfence.comments.size();
	}

	public GFenceComment getItem(int position) {
		return gfence.comments.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterViewHolder holder;
		// Child views are looked up once per inflated row and cached in its tag, so recycled rows
		// skip the lookups.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, parent, false);

			holder = new AdapterViewHolder();
			holder.photo = (PhotoView) convertView.findViewById(R.id.photo);
			// The photo's direct parent in the row layout must be a LinearLayout; it serves as the
			// clickable photo area.
			holder.photoBg = (LinearLayout) holder.photo.getParent();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.delete = (ImageButton) convertView.findViewById(R.id.delete);

			holder.photo.setImageDrawable(null);
			// The delete listener is attached only when a row is first inflated, so
			// setOnDeleteListener must be called before the list builds its rows.
			if (deleteListener != null) {
				holder.delete.setOnClickListener(deleteListener);
			}

			holder.photoBg.setOnClickListener(click);

			convertView.setTag(holder);
		} else {
			holder = (AdapterViewHolder) convertView.getTag();
		}

		// bind the data with the holder.
		GFenceComment item = getItem(position);
		loadImage(position, holder.photo);

		holder.name.setText(item.member.nickname);
		holder.content.setText(item.content);
		holder.date.setText(TomsUtil.formatTime(context, item.regTime));

		holder.photoBg.setTag(position);
		holder.delete.setTag(position);
		// Delete shows only for comments by the signed-in member that also have a positive id; a
		// comment with id 0 stays undeletable even for its author.
		if (item.member.email.equals(TomsManager.me.email) && item.id > 0) {
			holder.delete.setVisibility(View.VISIBLE);
		} else {
			holder.delete.setVisibility(View.GONE);
		}
		return convertView;
	}

	void loadImage(int position, PhotoView photo) {
		GFenceComment item = getItem(position);

		if (!TomsUtil.isNullOrEmpty(item.member.photo)) {
			imgManager.getProfileThumb(item.member.email, item.member.photo, photo, photoSize, photoRadius);
		} else {
			photo.setImageBitmap(null);
		}
	}
	/**
	 * These change the fence's list directly and notify nothing, so the caller must call
	 * notifyDataSetChanged afterwards for the list to redraw.
	 */
	public void add(GFenceComment item){
		this.gfence.comments.add(item);
	}
	public void clear(){
		this.gfence.comments.clear();
	}
	public void delete(int position){
		this.gfence.comments.remove(position);
	}
	public void setOnDeleteListener(View.OnClickListener listener) {
		this.deleteListener = listener;
	}

	View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Reads back the position stamped in getView and casts the context to Main for
			// navigation. The signed-in member's own photo opens the MyProfile menu; anyone else's
			// opens Profile with their email as the argument.
			int position = Integer.parseInt(v.getTag().toString());
			Bundle args = new Bundle();
			args.putString("email", getItem(position).member.email);
			if (getItem(position).member.email.equals(TomsManager.me.email)) {
				((Main) context).goMenu("MyProfile");
			} else {
				((Main) context).goFragment(Profile.class, args);
			}
		}
	};

	// ===============================================================
	// inner class.
	// ===============================================================
	class AdapterViewHolder {
		PhotoView photo;
		TextView name;
		TextView content;
		TextView date;
		LinearLayout photoBg;
		ImageButton delete;
	}
}
