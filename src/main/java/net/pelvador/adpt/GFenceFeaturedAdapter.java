/*
 * Supplies GFence entries to a Gallery as a strip that seems to scroll without end, by presenting
 * the item list three times over. getCount and getItem map the enlarged range back onto the real
 * list by modulo. getView binds each fence's title, description, place, contact and first photo
 * into a fixed-width row. The static selection listener keeps the selection inside the middle
 * copy.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.GFence;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class GFenceFeaturedAdapter extends TomsListAdapter<GFence> {

	public GFenceFeaturedAdapter(Context context, List<GFence> items) {
		super(context, R.layout.gfence_flist_item, items);

		setItemWidth();

	}

	public void setItemWidth() {
		this.itemWidth = TomsUtil.getDimenPixel(this.context, R.dimen.pixel_145);
	}

	public int getCount() {
		// With 4 fences the gallery sees 12 positions; an empty list gives 0, so no rows are
		// requested.
		return items.size() * GFenceFeaturedAdapter.MULTIPLIER;
	}

	public GFence getItem(int position) {
		// Every copy maps to the same fence: with 4 fences, positions 1, 5 and 9 all return index
		// 1.
		int pos = position % items.size();

		return items.get(pos);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);

			holder = new AdapterViewHolder();
			holder.photo = (PhotoView) convertView.findViewById(R.id.gfence_photo);
			holder.subject = (TextView) convertView.findViewById(R.id.gfence_subject);
			holder.description = (TextView) convertView.findViewById(R.id.gfence_desc);
			holder.place = (TextView) convertView.findViewById(R.id.gfence_place);
			holder.contactInfo = (TextView) convertView.findViewById(R.id.gfence_contact);

			holder.photo.setImageDrawable(null);
			// The width is applied only at inflation, so a later setItemWidth call affects only
			// new rows.
			convertView.getLayoutParams().width = this.itemWidth;
			convertView.setTag(holder);
		} else {
			holder = (AdapterViewHolder) convertView.getTag();

		}

		// binding the data with the holder.
		GFence gfence = this.getItem(position);

		getImage(position, holder.photo);
		holder.subject.setText(gfence.title);
		holder.description.setText(gfence.description);
		holder.place.setText(gfence.placeName);
		holder.contactInfo.setText(gfence.contactInfo);

		return convertView;
	}

	private void getImage(int position, PhotoView photo) {
		GFence item = getItem(position);

		// Only the first photo is shown, requested at the row width less the pixel_7 dimension and
		// at the pixel_234 dimension in height.
		if (item.photos.size() > 0) {
			imgManager.get(
					ImageManager.getProfileVideoPath(item.member.email, item.photos.get(0), true),
					photo,
					this.itemWidth - TomsUtil.getDimenPixel(context, R.dimen.pixel_7),
					TomsUtil.getDimenPixel(context, R.dimen.pixel_234),
					0);
		} else {
			photo.setImageBitmap(null);
		}
	}

	public static AdapterView.OnItemSelectedListener getSelectedListener(final Gallery list) {
		return new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// initPos equals the real item count. A selection in the first copy jumps forward
				// one copy, and one in the last copy jumps back, landing on the same fence in the
				// middle copy: with 4 fences, position 2 becomes 6 and position 9 becomes 5.
				int initPos = parent.getCount() / GFenceFeaturedAdapter.MULTIPLIER;
				if (position < initPos) {
					list.setSelection(position + initPos);
				}
				if (position >= (GFenceFeaturedAdapter.MULTIPLIER - 1) * initPos) {
					list.setSelection(position - initPos);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
	}

	// ===============================================================
	// inner class
	// ===============================================================
	private class AdapterViewHolder {

		PhotoView photo;
		TextView subject;
		TextView description;
		TextView place;
		TextView contactInfo;
	}

	// ===============================================================
	// fields
	// ===============================================================
	private static int MULTIPLIER = 3;

	private int itemWidth = 0;
}
