/*
 * Presents the items of an Android Menu as adapter rows, reusing each inflated row through a
 * MenuItemViewHolder. The styling from setType, setTextSize, setTextColor, setHeight and
 * setPadding is applied only when a row is first inflated. Those setters therefore must be called
 * before the list creates its views. The static helpers build an empty Menu and inflate a menu
 * resource into it, so callers get a Menu outside any options menu callback.
 */
package net.pelvador.adpt;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import net.pelvador.R;
import net.pelvador.app.TomsLog;

public class MenuAdapter extends BaseAdapter {
	/**
	 * Check modes chosen through setType. Each mode picks which compound button slot is shown and
	 * with which drawable.
	 */
	public static int TYPE_NONE = 0;
	public static int TYPE_CHECKBOX_LEFT = 1;
	public static int TYPE_CHECKBOX_RIGHT= 2;
	public static int TYPE_RADIO_LEFT= 3;
	public static int TYPE_RADIO_RIGHT = 4;
	protected int layout = R.layout.list_item;
	protected int checkType = TYPE_NONE;
	protected Context context;
	protected Menu menu;
	protected LayoutInflater inflater;
	/**
	 * Pixel padding in left, top, right, bottom order, filled by setPadding. While it is null, the
	 * layout's own padding stays.
	 */
	private int[] padding;
	/**
	 * In these three fields zero means unset, so the layout's own size, color or height stays in
	 * place.
	 */
	private float textSize = 0;
	private int textColor = 0;
	private int itemHeight= 0;

	public MenuAdapter(Context context, int layout, Menu menu) {
		this.context = context;
		this.menu = menu;
		this.layout = layout;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Keeps the default list_item layout from the field initializer.
	 */
	public MenuAdapter(Context context, Menu menu) {
		this.context = context;
		this.menu = menu;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		MenuItemViewHolder h = null;
		
		if (v == null) {
			v = inflater.inflate(layout, parent, false);
			h = new MenuItemViewHolder();
			h.text1 = (CheckedTextView)v.findViewById(android.R.id.text1);
			h.text2 = (TextView)v.findViewById(android.R.id.text2);
			h.icon = (ImageView)v.findViewById(R.id.list_item_icon);
			h.radio = (CompoundButton)v.findViewById(R.id.list_item_radio);
			h.checkbox = (CompoundButton)v.findViewById(R.id.list_item_checkbox);
			h.badge = (TextView)v.findViewById(R.id.list_item_badge);
			
			// Left checkbox mode reuses the radio slot with the checkbox drawable, and right radio
			// mode reuses the checkbox slot with the radio drawable. Layouts therefore need both
			// slots to support all four modes.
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
			
			// Relies on the view already having layout params, which inflating against the parent
			// provides.
			if (itemHeight > 0)
				v.getLayoutParams().height = itemHeight;
			
			if (padding != null)
				v.setPadding(padding[0], padding[1], padding[2], padding[3]);
			
			if (textSize > 0)
				h.text1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			
			if (textColor != 0)
				h.text1.setTextColor(textColor);
			
			v.setTag(h);
		} else {
			h = (MenuItemViewHolder)v.getTag();
		}
		
		MenuItem item = getItem(position);
		
		// Text, second line, icon and enabled state are set on every bind because recycled rows
		// still hold the previous item's values.
		h.text1.setText(item.getTitle());
		
		if (h.text2 != null) {
			// The second line appears only when the condensed title differs from the title;
			// otherwise the row shows one line.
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
		
		v.setEnabled(item.isEnabled());

		return v;
	}

	@Override
	public int getCount() {
		return menu.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public MenuItem getItem(int position) {
		return menu.getItem(position);
	}
	
	public void setType(int checkType) {
		this.checkType = checkType;
	}
	
	/**
	 * Takes a dimension resource id and stores its pixel value, which getView applies in pixel
	 * units.
	 */
	public void setTextSize(int id) {
		textSize = context.getResources().getDimensionPixelSize(id);
	}
	
	public void setTextColor(int id) {
		textColor = context.getResources().getColor(id);
	}
	
	public void setHeight(int id) {
		itemHeight = context.getResources().getDimensionPixelSize(id);
	}
	
	/**
	 * The arguments are dimension resource ids, not pixel values.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		padding = new int[4];
		padding[0] = context.getResources().getDimensionPixelSize(left);
		padding[1] = context.getResources().getDimensionPixelSize(top);
		padding[2] = context.getResources().getDimensionPixelSize(right);
		padding[3] = context.getResources().getDimensionPixelSize(bottom);
	}

	/**
	 * Builds an empty menu through reflection on the platform's internal menu class. If the class
	 * or its Context constructor cannot be reached, a popup menu's empty menu is used instead.
	 */
	public static Menu getMenuInstance(Context context) {
		Constructor<?> c;
		Menu menu = null;
		
		try {
			Class<?> cls = Class.forName("com.android.internal.view.menu.MenuBuilder");
			c = cls.getDeclaredConstructor(Context.class);
			menu = (Menu)c.newInstance(context);
		} catch (Exception e) {
			e.printStackTrace();
			// The PopupMenu with a null anchor is only a source for its menu object and is never
			// shown here.
			menu = new PopupMenu(context, null).getMenu();
		}
		
		return menu;
	}
	
	public static Menu getMenu(Context context, int menuId) {
		Menu menu = getMenuInstance(context);
		// The context must be an Activity, or this cast throws.
		MenuInflater inflater = ((Activity)context).getMenuInflater();
		inflater.inflate(menuId, menu);
		
		return menu;
	}

	public static class MenuItemViewHolder {
		CompoundButton checkbox;
		CompoundButton radio;
		CheckedTextView text1;
		TextView text2;
		ImageView icon;
		TextView badge;
	}
	
	void log(String msg) {
		TomsLog.log(this, msg);
	}
}
