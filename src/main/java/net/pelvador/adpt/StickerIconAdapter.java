/*
 * Binds sticker package icons into a horizontal list of fixed-width cells. The constructor
 * computes one cell width from dimension resources and builds a grayscale filter once, and getView
 * reuses both for each row. Position 0 gets a fixed drawable, other positions load their path
 * through the image manager, and icons of restricted packages are desaturated.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import java.util.List;

import net.pelvador.R;
import net.pelvador.act.messages.Stickers;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class StickerIconAdapter extends TomsListAdapter<String> {
	private int width = 0;
	private ColorMatrixColorFilter filter;

	public StickerIconAdapter(Context context, List<String> list) {
		super(context, list);
		layout = R.layout.chat_stickers_icon_item;

		// Multiplying before dividing keeps integer precision; e.g. height 64, vertical padding 8
		// and horizontal padding 4 give (64 - 16) * 370 / 320 = 55, plus 8 = 63 px.
		width = (TomsUtil.getDimenPixel(context, R.dimen.sticker_icon_height)
                    - TomsUtil.getDimenPixel(context, R.dimen.sticker_icon_padding_v) * 2
                ) * 370 / 320 + TomsUtil.getDimenPixel(context, R.dimen.sticker_icon_padding_h) * 2;

		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 makes the filtered icon draw in gray.
		matrix.setSaturation(0);
		filter = new ColorMatrixColorFilter(matrix);
	}

	@Override
	public View getView(int position, View cv, ViewGroup list) {
		if (cv == null) {
			cv = inflater.inflate(layout, list, false);
		}

		PhotoView icon = (PhotoView) cv.findViewById(R.id.sticker_icon);

		AbsListView.LayoutParams layout = (AbsListView.LayoutParams) icon.getLayoutParams();
		layout.width = width;

		String path = getItem(position);

		if (position == 0) {
			icon.setImageResource(R.drawable.a005_001_chat_gs13);
		} else {
			TomsManager.getImageManager().get(ImageManager.getStickerPath(path, null), icon, 0, 0);
		}

		// Restricted packages are shown in grayscale
		if (Stickers.packageRestricted.contains(Stickers.getPackageId(position))) {
			icon.setColorFilter(filter);
		} else {
			// Cleared explicitly because a recycled view may still carry the filter from a
			// restricted row.
			icon.clearColorFilter();
		}

		return cv;
	}

	public int getItemWidth() {
		return width;
	}
}
