/*
 * Binds place search results to list rows showing name, address and a formatted distance, with a
 * view holder built once per inflated row. The constructor keeps the caller's list itself rather
 * than a copy, so add and clear change that same list. Neither add nor clear notifies the adapter,
 * so callers must call notifyDataSetChanged afterwards for the list to redraw.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.gps.PlacesApi;
import net.pelvador.io.ImageManager;

public class PlaceSearchAdapter extends BaseAdapter {

	Context context;
	LayoutInflater inflater;
	ImageManager imgManager;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d H:mm");
	int layoutId = R.layout.gfence_placesearch_item;
	View.OnClickListener listener;
	ArrayList<PlacesApi.LocationItem> results = new ArrayList<>();

	public PlaceSearchAdapter(Context context, ArrayList<PlacesApi.LocationItem> items) {
		this.context = context;
		this.imgManager = TomsManager.getImageManager();
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Replaces the empty default list with the caller's list, so both refer to the same
		// object.
		this.results = items;

		log(".PlaceSearchAdapter");
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public PlacesApi.LocationItem getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when items are added or cleared.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(view == null){
			view = inflater.inflate(layoutId, parent, false);

			AdapterViewHolder holder = new AdapterViewHolder();
			holder.name = (TextView) view.findViewById(R.id.name);
			holder.address = (TextView) view.findViewById(R.id.address);
			holder.distance = (TextView) view.findViewById(R.id.distance);

			view.setTag(holder);
		}
		// Read after the null check so both new and recycled rows take the same path.
		AdapterViewHolder holder = (AdapterViewHolder) view.getTag();

		PlacesApi.LocationItem item = getItem(position);

		holder.name.setText(item.name);
		holder.address.setText(item.address);
		holder.distance.setText(TomsUtil.getDistanceString(item.distance));

		return view;
	}

	class AdapterViewHolder{
		TextView name;
		TextView address;
		TextView distance;
		/**
		 * Never assigned in getView, so it stays null.
		 */
		ImageView icon;
	}

	/**
	 * Does not refresh the view by itself.
	 */
	public void add(PlacesApi.LocationItem item) {
		results.add(item);
	}

	public void clear() {
		results.clear();
	}

	/**
	 * Writes only when TomsManager.showLogs is on.
	 */
	private void log(String msg){
		if (TomsManager.showLogs){
			TomsLog.log(this, msg);
		}
	}

}
