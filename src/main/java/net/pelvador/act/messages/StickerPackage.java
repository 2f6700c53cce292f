/*
 * Child fragment that shows one sticker package as a grid. The "position" argument chooses the
 * content: 0 copies the shared recent deque from Stickers, and any other n reads entry n-1 of
 * Stickers.STICKERS "PL" into "packageId/stickerName" items. Tapping a sticker either opens
 * BillingItems when its package is in Stickers.packageRestricted, or moves the sticker to the
 * front of the recent deque and hands it to the current ChatRoom or GChannelRoom for preview. Grid
 * width and column count are recomputed on configuration change.
 */
package net.pelvador.act.messages;

import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

import net.pelvador.R;
import net.pelvador.act.Main;
import net.pelvador.act.billing.BillingItems;
import net.pelvador.adpt.StickerAdapter;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.TomsFragment;
import net.pelvador.obj.TomsSubFragment;

import org.json.JSONArray;

public class StickerPackage extends TomsSubFragment {
		
	/**
	 * Backs the adapter. Each entry is "packageId/stickerName", which is why the click handler
	 * splits on "/".
	 */
	private List<String> items = new ArrayList<String>();
	private GridView grid;
	private StickerAdapter adapter; 
	
	private int stickerPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.chat_stickers_package, container, false);
		grid = (GridView)view.findViewById(R.id.sticker_package);
		// Without a "position" argument no adapter is set and the grid stays empty.
		if(this.getArguments().containsKey("position")) { 
			this.stickerPosition = this.getArguments().getInt("position");
			log(".onCreateView : "+this.stickerPosition);
			if(this.stickerPosition==0) {
				// A snapshot copy in most-recent-first order. Later taps do not change it until
				// the page is recreated.
				items.addAll(Stickers.STICKERS_RECENT);
			}
			else {
				getStickers(stickerPosition);
			}
			adapter = new StickerAdapter(activity, items);
			setColumnWidth();
			grid.setAdapter(adapter);
			grid.setOnItemClickListener(itemClick);
			// Stickers.height comes from Stickers.setPagerHeight, which must already have run.
			grid.getLayoutParams().height = Stickers.height;
		}
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setColumnWidth();
	}
	
	/**
	 * Landscape puts every item on one row: width = n*thumb + (n-1)*spacing. For example, 12 items
	 * with a 185 px thumb and 10 px spacing give 2220+110 = 2330 px. Portrait uses four columns at
	 * the parent's width.
	 */
	private void setColumnWidth() { 
		if(TomsUtil.getOrientation(context)!=Configuration.ORIENTATION_PORTRAIT) {
			grid.getLayoutParams().width = ((Stickers.STICKER_THUMB_WIDTH * items.size())+((items.size()-1)*TomsUtil.getDimenPixel(context,R.dimen.sticker_spacing_h)));
			grid.setNumColumns(items.size());
		}
		else {
			grid.getLayoutParams().width = GridView.LayoutParams.MATCH_PARENT;
			grid.setNumColumns(4);
		}
		grid.setColumnWidth(Stickers.STICKER_THUMB_WIDTH);
	}
	
	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			TomsFragment fragment = Main.getCurrentBackStack();
			
			// On the recent page getPackageId(0) returns null, so this check fails and the
			// per-item prefix check below decides instead, because recents mix packages.
			if(Stickers.packageRestricted.contains(Stickers.getPackageId(stickerPosition))) {
				fragment.goFragment(BillingItems.class);
			}
			else {
				String item = adapter.getItem(position);
				if(Stickers.packageRestricted.contains(item.split("/")[0])) {
					fragment.goFragment(BillingItems.class);
				}
				else {
					// Removing first turns a duplicate into a move to the front. When the deque is
					// at its 12-entry capacity, the oldest entry at the end is dropped so that
					// addFirst succeeds.
					Stickers.STICKERS_RECENT.remove(item);
					if(Stickers.STICKERS_RECENT.remainingCapacity()<1) Stickers.STICKERS_RECENT.removeLast();
					Stickers.STICKERS_RECENT.addFirst(item);
					if(fragment instanceof ChatRoom) {
						((ChatRoom)fragment).previewSticker(item);
					}
					else if (fragment instanceof GChannelRoom) {
						((GChannelRoom)fragment).previewSticker(item);
					}
				}
			}
		}
		
	};

	/**
	 * position is 1-based over "PL" because page 0 is recents. A failure partway through is logged
	 * and leaves whatever items were added before it.
	 */
	private void getStickers(int position) {
		try {
			items.clear();
			String packageId = Stickers.STICKERS.getJSONArray("PL").getJSONObject(position-1).getString("PI");
			JSONArray stickers = Stickers.STICKERS.getJSONArray("PL").getJSONObject(position-1).getJSONArray("SL");
			for(int i=0;i<stickers.length();i++) {
				items.add(packageId+"/"+stickers.getString(i));
			}
		}
		catch(Exception e) {
			log(".getStickers",e);
		}
	}
}
