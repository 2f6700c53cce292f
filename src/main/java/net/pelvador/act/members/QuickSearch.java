/*
 * Edits the member search filter: weight and height ranges, four multi-choice tag groups and a
 * persist flag, all kept in TomsSettings. onCreateView may call load to build a MemberFilter from
 * the saved keys, then setFilter copies it into the controls. Pressing search runs save. save
 * rebuilds the filter from the controls, writes every field back under the same keys, asks a
 * parent MemberList to reload its filter and closes. When load is skipped, filter stays null and
 * the controls keep their layout defaults.
 */
package net.pelvador.act.members;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import net.pelvador.R;
import net.pelvador.app.MemberFilter;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsSettings.SettingKey;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.CheckableGroup;
import net.pelvador.obj.TomsFragment;

public class QuickSearch extends TomsFragment {
	private EditText weightMin, weightMax, heightMin, heightMax;
	private CheckableGroup ages, bodies, positions, purposes;
	private CheckBox persist;
	private Button search;
	private TomsSettings settings;
	private MemberFilter filter;

	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View sender) {
			save();
		}
	};

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.members_quicksearch, container, true);
		setTitle(R.string.title_members_filter);
		settings = TomsManager.getSettings();

		weightMin = view.findViewById(R.id.search_weight_min);
		weightMax = view.findViewById(R.id.search_weight_max);
		heightMin = view.findViewById(R.id.search_height_min);
		heightMax = view.findViewById(R.id.search_height_max);
		ages = view.findViewById(R.id.search_age);
		bodies = view.findViewById(R.id.search_body);
		positions = view.findViewById(R.id.search_position);
		purposes = view.findViewById(R.id.search_purpose);
		persist = view.findViewById(R.id.search_persist);
		search = view.findViewById(R.id.search);

		// Turning single-choice mode off lets several tags be checked in each group; save
		// serializes all checked tags.
		ages.setSingleChoiceMode(false);
		bodies.setSingleChoiceMode(false);
		positions.setSingleChoiceMode(false);
		purposes.setSingleChoiceMode(false);
		search.setOnClickListener(click);

		Bundle b = getArguments();

		if(b != null && b.containsKey("flag")) {
			// with "flag", saved values load only when the filter is persisted
			if(settings.getBoolean(SettingKey.PersistSearchFilter))
				load();
		} else
			load();

		// With filter still null, setFilter does nothing.
		setFilter();
	}

	private void load() {
		// Each field is read from the key save writes it to, so a saved filter reappears as it was
		// stored.
		filter = new MemberFilter();
		filter.age = settings.get(SettingKey.Age);
		filter.weight = settings.get(SettingKey.Weight);
		filter.height = settings.get(SettingKey.Height);
		filter.bodyType = settings.get(SettingKey.BodyType);
		filter.position = settings.get(SettingKey.SexualPreference);
		filter.purpose = settings.get(SettingKey.Purpose);
		filter.persist = settings.getBoolean(SettingKey.PersistSearchFilter);
	}

	private void save() {
		log(".save");

		filter = new MemberFilter();
		// Min and max are read from the text fields with TomsUtil.getDouble and passed as a pair.
		// setWeight and setHeight produce the weight and height values stored below.
		filter.setWeight(TomsUtil.getDouble(weightMin), TomsUtil.getDouble(weightMax));
		filter.setHeight(TomsUtil.getDouble(heightMin), TomsUtil.getDouble(heightMax));
		filter.age = ages.getSerializedCheckedTags();
		filter.bodyType = bodies.getSerializedCheckedTags();
		filter.position = positions.getSerializedCheckedTags();
		filter.purpose = purposes.getSerializedCheckedTags();
		filter.persist = persist.isChecked();

		// Every key is overwritten on each save, even for a group with nothing checked, so earlier
		// choices do not linger.
		settings.set(SettingKey.Age, filter.age);
		settings.set(SettingKey.Weight, filter.weight);
		settings.set(SettingKey.Height, filter.height);
		settings.set(SettingKey.BodyType, filter.bodyType);
		settings.set(SettingKey.SexualPreference, filter.position);
		settings.set(SettingKey.Purpose, filter.purpose);
		settings.set(SettingKey.PersistSearchFilter, filter.persist);

		// 멤버리스트의 필터 세팅 갱신
		if(parent instanceof MemberList) {
			((MemberList)parent).loadSearchFilter();
		}

		finish();
	}

	private void setFilter() {
		if(filter != null) {
			// Bounds of zero or less count as unset and leave the field empty. A stored minimum of
			// 60 shows as "60.0", since Double.toString is used.
			if(filter.getWeightMin() > 0)
				weightMin.setText(Double.toString(filter.getWeightMin()));

			if(filter.getWeightMax() > 0)
				weightMax.setText(Double.toString(filter.getWeightMax()));

			if(filter.getHeightMin() > 0)
				heightMin.setText(Double.toString(filter.getHeightMin()));

			if(filter.getHeightMax() > 0)
				heightMax.setText(Double.toString(filter.getHeightMax()));

			// The stored serialized tags re-check the matching items in each group.
			ages.setCheckedByTags(filter.age);
			bodies.setCheckedByTags(filter.bodyType);
			positions.setCheckedByTags(filter.position);
			purposes.setCheckedByTags(filter.purpose);
			persist.setChecked(filter.persist);
		}
	}
}
