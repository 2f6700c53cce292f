/*
 * Renders a weekly ranking of members, one row per member with photo, nickname, rank change and a
 * profile summary line. Rows use a cached view holder, and which extra views appear depends on the
 * layout: without a member_list grid the row shows a position-based icon, with one the first row
 * hosts a nested sub-adapter grid and later rows show a rank number. setSubAdapter must run before
 * rows are inflated, because the grid's click listener is attached only at inflation.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.PhotoView;

public class WeeklyStarAdapter extends TomsListAdapter<TomsMember> {
	private WeeklyStarAdapter subAdapter = null;
	private AdapterView.OnItemClickListener subListener;
	private int THUMB_PX_SIZE = 300;

	public void setSubAdapter(WeeklyStarAdapter adapter, AdapterView.OnItemClickListener listen) {
		subAdapter = adapter;
		subListener = listen;
	}

	class AdapterViewHolder{
		GridView list;

		PhotoView photo;
		ImageView icon;
		TextView name;
		TextView info;
		TextView diff;
		TextView rank;
	}

	public WeeklyStarAdapter(Context context, List<TomsMember> list) {
		super(context, list);
		init1(R.layout.members_weeklystar_item, false);
	}

	public WeeklyStarAdapter(Context context, int res, List<TomsMember> list) {
		super(context, list);
		init1(res, false);
		THUMB_PX_SIZE = 300;
	}

	private void init1(int res, boolean isSub) {
		layout = res;

		THUMB_PX_SIZE = TomsUtil.getDimenPixel(context, R.dimen.pixel_60);
	}

	@Override
	public View getView(int position, View cv, ViewGroup list) {
		AdapterViewHolder holder;
		
		if (cv == null) {
			cv = inflater.inflate(layout, list, false);

			holder = new AdapterViewHolder();

			holder.list = (GridView) cv.findViewById(R.id.member_list);
			holder.photo = (PhotoView) cv.findViewById(R.id.member_photo);
			holder.icon = (ImageView) cv.findViewById(R.id.member_icon);
			holder.name = (TextView) cv.findViewById(R.id.member_name);
			holder.info = (TextView) cv.findViewById(R.id.member_info);
			holder.rank = (TextView) cv.findViewById(R.id.member_rank);
			holder.diff = (TextView) cv.findViewById(R.id.member_rank_diff);

			// Cleared at inflation so a new row shows nothing until loadImage sets its photo.
			holder.photo.setImageDrawable(null);
			holder.photo.setWillNotCacheDrawing(true);

			if (holder.list != null) {
				holder.list.setOnItemClickListener(subListener);
			}

			// The tag keeps the holder so recycled rows skip the findViewById lookups.
			cv.setTag(holder);
		} else {
			holder = (AdapterViewHolder) cv.getTag();
		}

		TomsMember member = getItem(position);

		loadImage(position, holder.photo);

		/* NAME */
		int rankDiff = member.rankPrev - member.rank;

		holder.name.setText(member.nickname);

		/* DIFF */
		holder.diff.setText(Integer.toString(rankDiff));

		// A previous rank of 0 is checked first and shown as "new", whatever rankDiff computes to.
		if (member.rankPrev == 0) {
			holder.diff.setText("new");
			holder.diff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a015_gs01, 0, 0, 0);
			holder.diff.setTextColor(Color.parseColor("#f24f4f"));
		} else if (rankDiff == 0) {
			holder.diff.setText("");
			holder.diff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a015_gs03, 0, 0, 0);
		} else if (rankDiff < 0) {
			holder.diff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a015_gs02, 0, 0, 0);
			holder.diff.setTextColor(Color.parseColor("#448ccb"));
		} else {
			holder.diff.setCompoundDrawablesWithIntrinsicBounds(R.drawable.a015_gs01, 0, 0, 0);
			holder.diff.setTextColor(Color.parseColor("#f24f4f"));
		}

		/* INFO */
		StringBuilder buf = new StringBuilder();

		if (!TomsUtil.isNullOrEmpty(member.age)) {
			// The age string must name an Age constant once prefixed with an underscore, e.g. "25"
			// maps to _25; Enum.valueOf throws IllegalArgumentException otherwise.
			buf.append(TomsSettings.Age.valueOf("_" + member.age).print() + " ");
		}

		if (member.weight > 0) {
			// Weight and height are rounded to whole numbers, and zero or negative values are left
			// out.
			buf.append(Math.round(member.weight) + TomsSettings.WeightUnit.kg.toString() + " ");
		}

		if (member.height > 0) {
			buf.append(Math.round(member.height) + TomsSettings.HeightUnit.cm.toString() + " ");
		}

		if (member.bodyType != null) {
			buf.append(member.bodyType.print() + " ");
		}

		if (member.sexualPreference != null) {
			buf.append(member.sexualPreference.print());
		}

		holder.info.setText(buf.toString());

		/* SUB MEMBER LIST */
		if (holder.list == null) {
			if (holder.icon != null) {
				// The icon drawable is looked up by name built from the position, e.g. position 0
				// asks for a014_match_gs11.
				holder.icon.setImageResource(context.getResources().getIdentifier(
																					"a014_match_gs1" + (position + 1),
																					"drawable",
																					context.getPackageName()));
			}
		} else if (position == 0) {
			if (subAdapter != null) {
				holder.list.setVisibility(View.VISIBLE);
				holder.list.setAdapter(subAdapter);
			}
		} else {
			holder.list.setVisibility(View.GONE);

			if (holder.rank != null) {
				// The rank shown is position + 3, so position 1 displays 4.
				holder.rank.setText(Integer.toString(position + 3));
			}
		}

		return cv;
	}

	private void loadImage(int position, PhotoView view) {
		TomsMember member = getItem(position);

		if (!TomsUtil.isNullOrEmpty(member.photo)) {
			imgManager.getProfileThumb(
						   member.email,
						   member.photo,
						   view,
						   THUMB_PX_SIZE,
						   0);
		} else {
			// A member with no photo has the bitmap cleared so a recycled row does not keep the
			// previous member's picture.
			view.setImageBitmap(null);
		}
	}
}
