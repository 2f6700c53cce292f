/*
 * Binds member and group records to recycled list or gallery rows. A MemberViewHolder is built
 * once per inflated view, and its widgets are refilled on every bind. Rows of type "F" or "G"
 * count as groups and show a name and description. Other rows show member details such as
 * distance, dates and a level badge. With rotate on, the item list is presented three times over
 * so a gallery can be recentered by the listener from getSelectedListener. Thumbnails are
 * requested at the configured size, and add and addAll keep a batch item count that feeds the
 * batch helpers.
 */
package net.pelvador.adpt;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;

public class MemberAdapter extends TomsListAdapter<TomsMember> {
	/**
	 * Thumbnail edge in pixels. init1 sets it from a dimension and setThumbCfg can replace it. It
	 * sizes both the nearby row layout and every image request, and a value of 0 skips the layout
	 * resize.
	 */
	private int THUMB_PX_SIZE = 0;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy.M.d H:mm");
	/**
	 * When true, getCount triples the list and getItem wraps positions back with a modulo.
	 */
	boolean rotate = false;
	boolean thumbRound = false;
	private Animation spinner;
	/**
	 * Counts items recorded since the last initBatch. add increments it, while addAll replaces it
	 * with the new list's size.
	 */
	private int batchItemCount = 0;
	public int batchCount = 0;
	private PhotoView.OnLoadListener photoLoad;

	public MemberAdapter(Context context, int layout, List<TomsMember> items) {
		super(context, layout, items);
		init1(layout, false);
	}

	public MemberAdapter(Context context, List<TomsMember> items) {
		super(context, items);
		init1(R.layout.members_nearby_item, false);
	}

	public MemberAdapter(Context context, List<TomsMember> items, boolean rotate) {
		super(context, items);
		init1(R.layout.members_nearby_item, rotate);
	}
	
	/**
	 * Shared by all constructors: resolves the thumbnail size, stores the row layout and loads the
	 * spinner animation once so getSpinner can hand out the same instance.
	 */
	private void init1(int layout, boolean rotate) {
		THUMB_PX_SIZE = context.getResources().getDimensionPixelSize(R.dimen.pixel_100);
		this.rotate = rotate;
		this.layout = layout;
		this.spinner = AnimationUtils.loadAnimation(context, R.anim.spinner);
	}
	
	@Override
	public int getCount() {
		int count = items.size();
		
		// Example: 4 items with rotate on give 12 positions, and positions 0, 4 and 8 all map to
		// the first item in getItem.
		if (rotate)
			return count * 3;
		else
			return count;
	}
	
	@Override
	public TomsMember getItem(int position) {
		int pos = rotate ? position % items.size() : position;
		return items.get(pos);
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent) {
		MemberViewHolder h = null;
		
		// Widget lookups run only when a view is inflated, and recycled views reuse the holder
		// kept in the tag. So every bind below must set each widget's state in both branches, or
		// values from the previous row would remain.
		if (v == null) {
			v = inflater.inflate(layout, parent, false);
			h = new MemberViewHolder();
			h.photo = (PhotoView)v.findViewById(R.id.member_photo);
			h.photoCount = (TextView)v.findViewById(R.id.member_photo_count);

			h.online = (ImageView)v.findViewById(R.id.member_online);
			h.icon = (ImageView)v.findViewById(R.id.member_icon);
			
			h.name = (TextView)v.findViewById(R.id.member_name);
			h.distance = (TextView)v.findViewById(R.id.member_distance);
			h.loginDate = (TextView)v.findViewById(R.id.member_login_date);
			h.visitDate = (TextView)v.findViewById(R.id.member_visit_date);
			h.place = (TextView)v.findViewById(R.id.member_place);
			h.parent = (AdapterView<?>)parent;
			h.photo.setImageDrawable(null);
			h.photo.setWillNotCacheDrawing(true);
			h.gmapIcon = (ImageView)v.findViewById(R.id.member_gmap_icon);
			h.premium = (ImageView)v.findViewById(R.id.member_premium);
			h.featured = (ImageView)v.findViewById(R.id.member_featured);
			h.level = (ImageView)v.findViewById(R.id.member_level);
			h.me = (ImageView)v.findViewById(R.id.member_me);
			h.video = (ImageView)v.findViewById(R.id.member_video);
			h.line = v.findViewById(R.id.member_line);
			v.setTag(h);
		} else {
			h = (MemberViewHolder)v.getTag();
		}
		
		TomsMember item = getItem(pos);
		
		// Runs before the type checks so that the listener and image are reset for recycled rows
		// of every type.
		loadImage(pos, h.photo);
		
		// equals is called on item.type, so every item needs a non-null type string here.
		boolean isGroup = item.type.equals("F") || item.type.equals("G");

		if (isGroup) {
			// Group rows get text and the group background only when targetId is positive;
			// otherwise the text is cleared and the plain background is used.
			if (item.targetId > 0) {
				h.name.setText(item.nickname);
				h.place.setText(item.description);
				
				v.setBackgroundResource(R.drawable.bg_member_item_f);
			} else {
				h.name.setText("");
				h.place.setText("");
				
				v.setBackgroundResource(R.drawable.bg_member_item);
			}
		} else {
			if (h.photoCount != null)
				h.photoCount.setText(Integer.toString(item.photoCount));
			
			if (h.name != null) {
				h.name.setText(item.nickname);
				h.name.setEnabled(item.online);
			}

			if (h.distance != null)
				h.distance.setText(TomsUtil.getDistanceString(item.distance));
			
			if (h.online != null)
				h.online.setEnabled(item.online);
			
			if (h.loginDate != null) {
				// Text is written only for positive times, but the next line hides the view
				// otherwise, so stale text from a recycled row never shows.
				if (item.loginTime > 0)
					h.loginDate.setText(sdf.format(new Date(item.loginTime)));
				h.loginDate.setVisibility(item.loginTime > 0 ? View.VISIBLE : View.GONE);
			}
			
			if (h.visitDate != null) {
				h.visitDate.setText(sdf.format(new Date(item.visitTime)));
			}
			
			if (h.featured != null) {
				h.featured.setVisibility(item.premium ? View.VISIBLE : View.GONE);
			}
				
			// The background follows the premium flag only in layouts that contain a place view.
			if (h.place != null) {
				v.setBackgroundResource((item.premium) ?
					R.drawable.bg_member_item_f : R.drawable.bg_member_item);
			}
			
			if (h.level != null) {
				if (item.level > 0) {
					h.level.setVisibility(View.VISIBLE);
					//a002_001_main_icon08
					String name = "a002_001_main_icon" + 
							Integer.toString(100 + 7 + item.level).substring(1);
					// getIdentifier yields 0 when no drawable has that name.
					int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
					h.level.setImageResource(id);
				} else {
					h.level.setVisibility(View.GONE);
				}
			}
		}
		
		if (h.icon != null)
			h.icon.setVisibility(item.ideal ? View.VISIBLE : View.GONE);
		
		if (h.online != null)
			((View)h.online.getParent()).setVisibility(isGroup ? View.GONE : View.VISIBLE);

		if (h.place != null) 
			h.place.setVisibility(isGroup ? View.VISIBLE : View.GONE);
		
		if (h.premium != null)
			h.premium.setVisibility(item.type.equals("F") ? View.VISIBLE : View.GONE);
		
		if (h.gmapIcon != null)
			h.gmapIcon.setVisibility(item.type.equals("G") ? View.VISIBLE : View.GONE);
		
		if (h.line != null)
			h.line.setBackgroundColor(isGroup ? Color.WHITE : Color.parseColor("#c0c0c0"));
			
		if (h.video != null)
			h.video.setVisibility(!TomsUtil.isNullOrEmpty(item.video) ? View.VISIBLE : View.GONE);

		// This compares the raw adapter position. Only position 0 shows the me marker and hides
		// its distance, so in rotate mode the copies of that item at later positions do not match.
		if (h.me != null) {
			h.me.setVisibility(pos == 0 ? View.VISIBLE : View.GONE);
			
			if (h.distance != null)
				h.distance.setVisibility(pos == 0 ? View.GONE : View.VISIBLE);
		}
			
		// Nearby tiles are forced to a square photo of THUMB_PX_SIZE, with the extra pixel_51
		// height below the photo for the text.
		if (layout == R.layout.members_nearby_item) {
			if (THUMB_PX_SIZE > 0) {
				v.getLayoutParams().width = THUMB_PX_SIZE;
				v.getLayoutParams().height = THUMB_PX_SIZE + TomsUtil.getDimenPixel(context, R.dimen.pixel_51);
				h.photo.getLayoutParams().height = THUMB_PX_SIZE;
			}
			
			v.setPadding(0, 0, 0, 0);
			
			// The left drawable marks members that have a selfie. A value of 0 removes any
			// drawable left from a recycled row.
			h.name.setCompoundDrawablesWithIntrinsicBounds(
					!TomsUtil.isNullOrEmpty(item.selfie) ? R.drawable.a002_001_main_icon16 : 0, 
					0, 0, 0
			);
		}

		return v;
	}
	
	/**
	 * Picks the image source by type: "G" rows load from the upload server URL, "F" rows use the
	 * profile video path, and others use a profile thumbnail. The corner radius is pixel_4 only
	 * when thumbRound is set.
	 */
	private void loadImage(int pos, PhotoView photo) {
		final TomsMember item = getItem(pos);
		
		// The listener is attached only for non-premium items away from position 0. It is cleared
		// otherwise because the PhotoView may come from a recycled row that had one.
		if (photoLoad != null && !item.premium && pos != 0)
			photo.setOnLoadListener(photoLoad);
		else
			photo.setOnLoadListener(null);

		if (!TomsUtil.isNullOrEmpty(item.photo)) {
			if (item.type.equals("G")) {
				imgManager.get(TomsManager.UPLOAD_SERVER + item.photo, photo, THUMB_PX_SIZE, THUMB_PX_SIZE, 
						thumbRound ? TomsUtil.getDimenPixel(context, R.dimen.pixel_4) : 0);
			} else if (item.type.equals("F")) {
				imgManager.get(ImageManager.getProfileVideoPath(item.email, item.photo, true), photo, 
						THUMB_PX_SIZE, THUMB_PX_SIZE, 
						thumbRound ? TomsUtil.getDimenPixel(context, R.dimen.pixel_4) : 0);
			} else {
				imgManager.getProfileThumb(item.email, item.photo, photo, THUMB_PX_SIZE, 
						thumbRound ? TomsUtil.getDimenPixel(context, R.dimen.pixel_4) : 0);
			}
		} else {
			// Clearing the bitmap keeps a recycled row from showing the previous member's photo.
			photo.setImageBitmap(null);
		}
	}
	
	@Override
	public void add(TomsMember object) {
		super.add(object);
		batchItemCount++;
	}

	@Override
	public void addAll(List<TomsMember> list) {
		// The batch count is set to this list's size rather than added to, so a batch is measured
		// as the last list passed in.
		super.addAll(list);
		batchItemCount = list.size();
	}
	
	/**
	 * Affects only rows bound after the call; rows already on screen keep their size until they
	 * are rebound.
	 */
	public void setThumbCfg(int size, boolean round) {
		THUMB_PX_SIZE = size;
		thumbRound = round;
	}
	
	public Animation getSpinner() {
		return spinner;
	}
	
	/**
	 * Returns a new empty strip on each call. The AbsListView layout params let it be added
	 * directly as a list footer.
	 */
	public View getFooter() {
		LinearLayout l = new LinearLayout(context);
		l.setBackgroundResource(R.drawable.a000_bg04);
		l.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT));
		
		return l;
	}

	class MemberViewHolder {
		PhotoView photo;
		ImageView online;
		ImageView icon;
		ImageView video;
		TextView photoCount;
		TextView name;
		TextView place;
		TextView distance;
		TextView loginDate;
		TextView visitDate;
		AdapterView<?> parent;
		ImageView gmapIcon;
		ImageView premium;
		ImageView featured;
		ImageView level;
		ImageView me;
		
		View line;
	}
	
	/**
	 * Pairs with rotate mode. A selection in the first third jumps forward one third, and one in
	 * the last third jumps back, keeping the gallery in the middle copy. Example: 12 positions
	 * give a third of 4, so position 2 moves to 6 and position 9 moves to 5.
	 */
	public static AdapterView.OnItemSelectedListener getSelectedListener(final Gallery gallery) {
		return new AdapterView.OnItemSelectedListener() {
	    	public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
	    		int third = parent.getCount() / 3;
	    		
	    		if (pos < third)
	    			gallery.setSelection(third + pos);
	    		
	    		if (pos >= third * 2)
	    			gallery.setSelection(pos - third);
	    	}

	    	public void onNothingSelected(AdapterView<?> parent) {
	    	}
	    };
	}
	
	public int getBatchCount(int batchSize) {
		// Rounds up, so 25 items in batches of 10 give 3. The local shadows the public batchCount
		// field, which stays unchanged here. A batchSize of 0 makes the float division infinite or
		// NaN before the cast.
		int batchCount = (int)Math.ceil(getBatchItemCount() * 1.0f / batchSize);
		log(".getBatchCount : " + batchCount);

		return batchCount;
	}
	
	public int getBatchItemCount() {
		// Returns the full adapter count once any batch item was recorded, and that count is
		// tripled in rotate mode. Otherwise it returns 0.
		return batchItemCount > 0 ? getCount() : batchItemCount;
	}
	
	/**
	 * Resets both counters before a new round of loading.
	 */
	public void initBatch() {
		batchItemCount = 0;
		batchCount = 0;
	}
	
	public void setOnPhotoLoadListener(PhotoView.OnLoadListener listener) {
		this.photoLoad = listener;
	}
}
