/*
 * Settings menu screen. It inflates the settings menu resource into a Menu and shows each item as
 * a button. A tap opens the matching settings fragment, chosen by the button's list position.
 */
package net.pelvador.act.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import net.pelvador.R;
import net.pelvador.adpt.MenuAdapter;
import net.pelvador.obj.TomsFragment;

public class Settings extends TomsFragment {
	
	
	private ListView list;
	
	private SettingsAdapter adapter;
	
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.settings, container, true);
		setTitle(R.string.title_settings);
		
		list = (ListView) view.findViewById(R.id.list);
		
		// The menu resource fills a standalone Menu instance, which the adapter then uses as its
		// row source.
		Menu menu = MenuAdapter.getMenuInstance(context);
		activity.getMenuInflater().inflate(R.menu.settings, menu);
		
		adapter = new SettingsAdapter(activity, R.layout.settings_item, menu);
		list.setAdapter(adapter);
	}
	
	
	private class SettingsAdapter extends MenuAdapter {
		
		/**
		 * Indexed by row position, so this order must follow the item order of the settings menu
		 * resource; a menu with more items than entries here would index past the end on click.
		 */
		private Class<?>[] activities = {
				PushNotification.class, Password.class, MembersBlocked.class, StealthMode.class,
				Passcode.class, Account.class, QnA.class, About.class
		};
		
		private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The position is carried in the button's tag, set in getView, and parsed back
				// from its string form.
				int position = Integer.parseInt(view.getTag().toString());
				goFragment(activities[position]);
			}
		};
		
		public SettingsAdapter(Context context, int layout, Menu menu) {
			super(context, layout, menu);
		}

		@Override
		public View getView(int position, View current, ViewGroup parent) {
			if(current == null) {
				current = inflater.inflate(layout, parent, false);
			}
			
			MenuItem item = getItem(position);
			Button   btn  = (Button) current.findViewById(R.id.settings_item);		
			// First row gets the top background, last the bottom, others the middle. With eight
			// items, row 0 is top, row 7 is bottom and rows 1 to 6 are middle; a single row counts
			// as top.
			if(position == 0) {
				btn.setBackgroundResource(R.drawable.bg_settings_menu_t);
			} else if(position+1 == getCount()) {
				btn.setBackgroundResource(R.drawable.bg_settings_menu_b);
			} else {
				btn.setBackgroundResource(R.drawable.bg_settings_menu_m);
			}
			btn.setText(item.getTitle());
			btn.setTag(position);
			btn.setOnClickListener(clickListener);

			return current;
		}
	}
}
