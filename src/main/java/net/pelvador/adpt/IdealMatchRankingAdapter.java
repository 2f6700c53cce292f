/*
 * Shows a ranked list of members, each row with a nickname, a rank badge, a thumbnail and optional
 * age, weight, height and body type. Rows come from the layout passed to the constructor and are
 * cached in AdapterViewHolder. Every bind rewrites each field, because a recycled row still holds
 * the previous member's state.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.PhotoView;

public class IdealMatchRankingAdapter extends TomsListAdapter<TomsMember> {

	public IdealMatchRankingAdapter(Context context, int layout, List<TomsMember> items) {
		super(context, layout, items);

	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AdapterViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);

			holder = new AdapterViewHolder();
			holder.bg = convertView.findViewById(R.id.ideal_match_ranking_bg);
			holder.photo = (PhotoView) convertView.findViewById(R.id.ideal_photo);
			holder.name = (TextView) convertView.findViewById(R.id.ideal_name);
			holder.age = (TextView) convertView.findViewById(R.id.ideal_age);
			holder.weight = (TextView) convertView.findViewById(R.id.ideal_weight);
			holder.height = (TextView) convertView.findViewById(R.id.ideal_height);
			holder.bodyType = (TextView) convertView.findViewById(R.id.ideal_body);
			holder.rank = (TextView) convertView.findViewById(R.id.ideal_match_ranking_rank);

			holder.photo.setImageDrawable(null);
			convertView.setTag(holder);
		} else {
			holder = (AdapterViewHolder) convertView.getTag();

		}

		TomsMember item = getItem(position);

		holder.name.setText(item.nickname);
		// Cleared first so that a number written for a lower-ranked member does not stay on a
		// recycled row that now shows a badge.
		holder.rank.setText("");

		// Levels 1 to 3 get badge images, with 2 and 3 sharing a background; any other level gets
		// the plain background and its number as text, so level 7 shows "7".
		if (item.level == 1) {
			holder.bg.setBackgroundResource(R.drawable.a014_match_bg11);
			holder.rank.setBackgroundResource(R.drawable.a014_match_gs11);
		} else if (item.level == 2) {
			holder.bg.setBackgroundResource(R.drawable.a014_match_bg12);
			holder.rank.setBackgroundResource(R.drawable.a014_match_gs12);
		} else if (item.level == 3) {
			holder.bg.setBackgroundResource(R.drawable.a014_match_bg12);
			holder.rank.setBackgroundResource(R.drawable.a014_match_gs13);
		} else {
			holder.bg.setBackgroundResource(R.drawable.a014_match_bg13);
			holder.rank.setBackgroundDrawable(null);
			holder.rank.setText(item.level + "");
		}

		if (!TomsUtil.isNullOrEmpty(item.photo)) {
			imgManager.getProfileThumb(item.email, item.photo, holder.photo,
					TomsUtil.getDimenPixel(context, R.dimen.pixel_74), 0);
		} else {
			holder.photo.setImageBitmap(null);
		}

		// The age string selects a TomsSettings.Age constant by its name with an underscore
		// prefix, so age "25" looks up _25, and Enum.valueOf throws IllegalArgumentException when
		// no such constant exists. Weight and height are rounded, so 72.6 becomes 73 followed by
		// the unit constant's string, and values of zero or below count as missing.
		setProfileInfo(TomsUtil.isNullOrEmpty(item.age) ? "" : TomsSettings.Age.valueOf(
				"_" + item.age).print(), holder.age);
		setProfileInfo(item.weight > 0.0 ? Math.round(item.weight) + TomsSettings.WeightUnit.kg.toString() : ""
				, holder.weight);
		setProfileInfo(item.height > 0.0 ? Math.round(item.height) + TomsSettings.HeightUnit.cm.toString() : ""
				, holder.height);
		setProfileInfo((null == item.bodyType) ? "" : item.bodyType.print(), holder.bodyType);

		return convertView;
	}

	private class AdapterViewHolder {

		View bg;
		PhotoView photo;
		TextView name;
		TextView age;
		TextView weight;
		TextView height;
		TextView bodyType;
		TextView rank;
	}

	private void setProfileInfo(Object val, TextView lbl) {
		// An empty value hides the label; a non-empty one sets VISIBLE again, because the recycled
		// label may have been hidden for another member.
		if (val == null || TomsUtil.isNullOrEmpty(val.toString())) {
			lbl.setVisibility(View.GONE);
		} else {
			lbl.setText(val.toString());
			lbl.setVisibility(View.VISIBLE);
		}
	}
}
