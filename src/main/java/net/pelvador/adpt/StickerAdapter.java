/*
 * Shows sticker thumbnails from a list of "package/name" strings, keeping a fixed 370:320
 * width-to-height shape. The image is requested only when a row's item changes, with the current
 * item remembered in a view tag. Stickers whose package is in Stickers.packageRestricted are drawn
 * in grayscale through a zero-saturation color filter.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.pelvador.R;
import net.pelvador.act.messages.Stickers;
import net.pelvador.app.TomsManager;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class StickerAdapter extends TomsListAdapter<String>{
	
	private ColorMatrixColorFilter filter;
	
	public StickerAdapter(Context context, List<String> data) {
		super(context, data);
		// Set after super, so it overrides whatever layout the superclass constructor assigned.
		this.layout = R.layout.chat_stickers_package_item;
		
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(0);
		// Zero saturation turns colors into grays. The filter is built once and shared by all
		// rows.
		this.filter = new ColorMatrixColorFilter(cm);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if(convertView == null) {
			convertView = inflater.inflate(layout, parent, false);

			PhotoView sticker = (PhotoView) convertView.findViewById(R.id.sticker);
			sticker.getLayoutParams().width = Stickers.STICKER_THUMB_WIDTH;
			// Keeps the 370:320 shape; for example, a width of 185 gives a height of 160.
			sticker.getLayoutParams().height = Stickers.STICKER_THUMB_WIDTH*320/370;
		}
		
		PhotoView sticker = (PhotoView) convertView.findViewById(R.id.sticker);
		sticker.setShowProgress(false);
		String item = getItem(position);
		// An item without "/" has a single part, so the sticker name passed below is null.
		String[] packageName = item.split("/");
		
		
		// The image is requested only when the item differs from the one this view last requested.
		// Otherwise the view keeps what it already shows.
		if(!item.equals(sticker.getTag(R.id.sticker))){
			TomsManager.getImageManager().get(ImageManager.getStickerPath(packageName[0], packageName.length > 1 ? packageName[1] : null), sticker, 0, 0);
		}
		// Stored after the comparison so the next bind of this view compares against the current
		// item.
		sticker.setTag(R.id.sticker, item);

		// Set or cleared on every bind because a recycled view may still carry the filter from a
		// restricted package.
		if(Stickers.packageRestricted.contains(packageName[0])){
			sticker.setColorFilter(filter);
		}else{
			sticker.clearColorFilter();
		}
		return convertView;
	}

}
