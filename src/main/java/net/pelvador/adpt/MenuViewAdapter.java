/*
 * Builds one view per menu item straight into a ViewGroup, with no adapter and no recycling. It
 * reuses MenuAdapter's holder type only as a local holder for widget lookups. The check mode and
 * divider layout must be set before setViewGroup, which appends rows and dividers after whatever
 * the parent already holds.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import net.pelvador.R;

public class MenuViewAdapter {
	public static int TYPE_NONE = 0;
	public static int TYPE_CHECKBOX_LEFT = 1;
	public static int TYPE_CHECKBOX_RIGHT= 2;
	public static int TYPE_RADIO_LEFT= 3;
	public static int TYPE_RADIO_RIGHT = 4;
	protected int checkType = TYPE_NONE;
	LayoutInflater inflater;
	protected Menu menu;
	int layout;
	Context context;
	int dividerLayout = 0;

	public MenuViewAdapter(Context context, int layout, Menu menu) {
		this.context = context;
		this.layout = layout;
		this.menu = menu;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	protected void getView(ViewGroup parent) {
		View v;
		MenuAdapter.MenuItemViewHolder h;

		// Dividers go only between items, so n items get n-1 dividers, and an empty menu adds
		// nothing.
		for (int i = 0; i < menu.size(); i++) {
			if (i != 0)
				addDivider(parent);

			// Inflating against the parent without attaching gives the row the parent's layout
			// params. The addView at the end attaches the row once its fields are filled.
			v = inflater.inflate(layout, parent, false);
			h = new MenuAdapter.MenuItemViewHolder();
			h.text1 = (CheckedTextView)v.findViewById(android.R.id.text1);
			h.text2 = (TextView)v.findViewById(android.R.id.text2);
			h.icon = (ImageView)v.findViewById(R.id.list_item_icon);
			// Unlike MenuAdapter, these casts expect CheckBox, so the layout's two slots must be
			// CheckBox views.
			h.radio = (CheckBox)v.findViewById(R.id.list_item_radio);
			h.checkbox = (CheckBox)v.findViewById(R.id.list_item_checkbox);
			h.badge = (TextView)v.findViewById(R.id.list_item_badge);
			
			if (checkType == TYPE_RADIO_LEFT) {
				if (h.radio != null)
					h.radio.setVisibility(View.VISIBLE);
			} else if (checkType == TYPE_RADIO_RIGHT) {
				if (h.checkbox != null) {
					h.checkbox.setButtonDrawable(R.drawable.chk_radio);
					h.checkbox.setVisibility(View.VISIBLE);
				}

			} else if (checkType == TYPE_CHECKBOX_LEFT) {
				if (h.radio != null) {
					h.radio.setButtonDrawable(R.drawable.chk_checkbox);
					h.radio.setVisibility(View.VISIBLE);
				}
			} else if (checkType == TYPE_CHECKBOX_RIGHT) {
				if (h.checkbox != null) {
					h.checkbox.setVisibility(View.VISIBLE);
				}
			}
			
			MenuItem item = menu.getItem(i);
			
			h.text1.setText(item.getTitle());
			
			if (h.text2 != null) {
				if (!item.getTitleCondensed().equals(item.getTitle())) {
					h.text2.setText(item.getTitleCondensed());
					h.text2.setVisibility(View.VISIBLE);
				} else {
					h.text2.setVisibility(View.GONE);
				}
			}
			
			if (h.icon != null) {
				if (item.getIcon() != null) {
					h.icon.setImageDrawable(item.getIcon());
					h.icon.setVisibility(View.VISIBLE);
				} else {
					h.icon.setVisibility(View.GONE);
				}
			}

			parent.addView(v);
		}
	}
	
	/**
	 * Each call appends a fresh set of rows, so calling it twice on the same parent shows the menu
	 * twice.
	 */
	public void setViewGroup(ViewGroup parent) {
		getView(parent);
	}
	
	public void setDivider(int dividerLayout) {
		this.dividerLayout = dividerLayout;
	}
	
	/**
	 * inflate attaches the divider directly to the parent. A dividerLayout of 0 or less turns
	 * dividers off.
	 */
	protected void addDivider(ViewGroup parent) {
		if (dividerLayout > 0)
			inflater.inflate(dividerLayout, parent, true);
	}
}
