/*
 * Loads images for PhotoView widgets through a three-level lookup: an in-memory LruCache sized to
 * one eighth of the app's memory class, a disk cache in the app cache directory capped at 32 MB,
 * and finally an HTTP download. The disk index and memory cache are built on a background thread
 * started by the constructor, and the loaders busy-wait on the volatile inited flag until that
 * thread finishes. Every cache entry is keyed by the path's last two segments plus the requested
 * width, height and radius, so each size and rounding of one image is stored separately. The class
 * also holds bitmap transforms (crop and scale, rounded or circular clip, rotate, blur, noise),
 * builders for server paths derived from an MD5 of the user id, photo-picker intents, and thin
 * FileUploader subclasses.
 */
package net.pelvador.io;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.support.v4.util.LruCache;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import net.pelvador.R;
import net.pelvador.app.TomsLog;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFragment;

/**
 * As ComponentCallbacks it only reacts to low memory, by logging and requesting a GC;
 * configuration changes are ignored.
 */
public class ImageManager implements ComponentCallbacks{

	/**
	 * Uses the credentials the caller passes, unlike the other uploaders, and wraps the single uri
	 * in a one-element array for FileUploader.
	 */
	public static class ProfileUploader extends FileUploader {

		public ProfileUploader(Context context, String userEmail, String password, Uri uri, Handler handler) {
			super(context, userEmail, password, TYPE_PROFILE, new Uri[]{uri}, handler);
		}
	}

	/**
	 * Reads the email and password from TomsManager.me when constructed, so that object must
	 * already be populated.
	 */
	public static class ProfileVideoUploader extends FileUploader {

		public ProfileVideoUploader(Context context, Uri uri, Handler handler) {
			super(context, TomsManager.me.email, TomsManager.me.password, TYPE_PROFILE_VIDEO, new Uri[]{uri}, handler);
			log("."+TomsManager.me.email);
		}
	}

	/**
	 * Takes the whole uri array as is, so several banner images can go in one upload.
	 */
	public static class BannerUploader extends FileUploader {

		public BannerUploader(Context context, Uri[] uri, Handler handler) {
			super(context, TomsManager.me.email, TomsManager.me.password, TYPE_BANNER, uri, handler);
		}
	}

	/**
	 * The upload type comes from the caller rather than a fixed constant.
	 */
	public static class MsgUploader extends FileUploader {

		public MsgUploader(Context context, int type, Uri uri, Handler handler) {
			super(context, TomsManager.me.email, TomsManager.me.password, type, new Uri[]{uri}, handler);
		}
	}

	public static class ImageUploader extends FileUploader {

		public ImageUploader(Context context, int type, Uri[] uri, Handler handler) {
			super(context, TomsManager.me.email, TomsManager.me.password, type, uri, handler);
		}
	}

	public static final int STICKER_WIDTH = 370;
	public static final int STICKER_HEIGHT = 320;

	public static final String VIDEO_EXTENTION	= "mp4";

	public static final Bitmap.CompressFormat PHOTO_FORMAT = Bitmap.CompressFormat.PNG;
	/**
	 * Derived from the enum name in lower case, so PNG gives "png"; used both for disk-cache file
	 * names and picker output names.
	 */
	public static final String PHOTO_EXTENTION	= PHOTO_FORMAT.toString().toLowerCase();
	/**
	 * Marks thumbnail file names in built paths; get() also looks for it to detect profile
	 * thumbnails.
	 */
	private static final String PHOTO_THUMB_PREFIX	= "T_";

	public static File DIRECTORY_DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/**
	 * 32 MiB, that is 33,554,432 bytes; removeExtraFiles evicts disk files whenever the running
	 * total exceeds it.
	 */
	private static final int DISK_CACHE_SIZE = 1024 * 1024 * 32;
	public static final int RES_CODE_PHOTO_UPLOAD = 8002;
	/**
	 * Chained from the photo code, so video is 8003 and capture is 8004.
	 */
	public static int RES_CODE_VIDEO_UPLOAD = (RES_CODE_PHOTO_UPLOAD+1);
	public static int RES_CODE_PHOTO_CAPTURED = (RES_CODE_VIDEO_UPLOAD+1);

	public final int PROFILE_THUMB_SIZE;

	private final int memSize;
	private final int cacheSize;
	private final String cacheDir;
	/**
	 * Access-ordered index from cache key to file on disk; fileSize is the sum of the indexed
	 * files' lengths.
	 */
	private LinkedHashMap<String, File> files;
	/**
	 * Null until the init thread finishes, which is why loaders wait on inited before touching it.
	 */
	private MemCache cache;
	/**
	 * Volatile so the spin loops in loadBitmap and loadSticker see the write made by the init
	 * thread.
	 */
	private volatile boolean inited = false;
	private Context context;
	/**
	 * Maps a view's key to the load currently running for it, so a newer request for the same view
	 * supersedes an older one.
	 */
	private TaskCache tasks = new TaskCache();
	private long fileSize = 0; //Number of bytes
	/**
	 * Used only as the lock that serializes downloads and disk decodes across fromURL,
	 * fromStickerURL and fromFile.
	 */
	private Long downCount = Long.valueOf(0);

	public ImageManager(Context context) {
		this.context = context;
		ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
		memSize = am.getMemoryClass();
		// Memory class is in megabytes, so it is converted to bytes and divided by 8; a 64 MB
		// class gives 8,388,608 bytes, matching MemCache.sizeOf, which counts bytes.
		cacheSize = ((memSize*1024*1024)/8);

		cacheDir = context.getCacheDir().getAbsolutePath();
		PROFILE_THUMB_SIZE = TomsUtil.getDimenPixel(context, R.dimen.pixel_100);

		// Returns before the cache exists; recycle calls made before init finishes hit a null
		// cache and only log.
		init();
	}

	/**
	 * TaskCache.remove cancels the task before removing it and would fail on a missing key, hence
	 * the containsKey check first.
	 */
	public void cancelTask(String fileName) {
		if(tasks.containsKey(fileName))
			synchronized (tasks) { tasks.remove(fileName); }
	}

	/**
	 * Recycles the cached bitmap and drops its entry, so any view still showing it must not draw
	 * it afterwards.
	 */
	public void recycle(String filePath) {
		try {
			if(cache.get(filePath) != null) {
				cache.get(filePath).recycle();
				cache.remove(filePath);
			}
		} catch(Exception ex) { log(".recycle : "+ex.toString()); }
	}

	/**
	 * Recycles only a bitmap the memory cache does not hold, so shared cached bitmaps stay usable
	 * by other views.
	 */
	public void recycle(String filePath, Bitmap bitmap) {
		try {
			if(cache.get(filePath) == null)
				bitmap.recycle();
		} catch(Exception ex) { log(".recycle : "+ex.toString()); }
	}

	/**
	 * Asynchronous load into a view: the key is built from path, size and radius, the view is
	 * tagged with it, and the result is applied only if the tag still matches when the load ends.
	 */
	public void get(final String filePath, final PhotoView view, final int width, final int height, final int radius) {
		if(filePath == null || view == null)
			return;

		final String targetName = getFileName(filePath, width, height, radius);

		if(view.getTag() != null && view.getDrawable() != null && view.getTag().toString().equals(targetName))
			return; // 이미 이미지가 등록된 경우 다시 등록하지 않음.

		new AsyncTask<Void, Void, Bitmap>() {
			String key;
			String fileName 		= filePath;
			int loadWidth 			= width;
			int loadHeight 			= height;
			boolean canceled	 	= false;
			// A square, unrounded profile thumbnail is loaded at natural size (both dimensions
			// become 0), so every requested square size shares one unsized cache entry.
			boolean isProfileThumb	= (filePath.indexOf(ImageManager.PHOTO_THUMB_PREFIX) > -1 && filePath.indexOf("profile") > -1 && width == height && radius == 0);
			ImageView.ScaleType scaleType = ImageView.ScaleType.CENTER;

			@Override public void onCancelled() {
				ImageManager.this.cancelTask(fileName);
				canceled = true;
				super.onCancelled();
			}

			@Override
			protected void onPreExecute() {
				if(canceled) return;

				if(isProfileThumb)
					loadWidth = loadHeight = 0;

				// Recomputed with the possibly zeroed load size so the tag matches the key
				// loadBitmap uses for the cache.
				fileName = getFileName(filePath, loadWidth, loadHeight, radius);
				scaleType = view.getScaleType();
				// set tag
				view.setTag(fileName);
				// Clears the old image at once so a recycled view doesn't show the previous
				// picture while loading.
				view.setImageDrawable(null);
				key = view.getKey();
				// A later get() on the same view overwrites this entry, so when this task finishes
				// tasks.get(key) no longer returns it and its result is discarded.
				tasks.put(key, this);

				// show spinner
				if((width < 1 && height < 1 && view.getBackground() == null) || view.getShowProgress()) {
					view.setImageResource(R.drawable.spinner);
					Animation ani = AnimationUtils.loadAnimation(context, R.anim.spinner);
					view.setScaleType(ImageView.ScaleType.CENTER);
					view.startAnimation(ani);
				}
			}
			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap bmp;
				if(canceled) return null;

				// Sticker paths skip the size and radius and go through the separate sticker
				// store.
				if(filePath.indexOf("/sticker/") > -1) {
					bmp = loadSticker(filePath);

				} else 
					bmp = loadBitmap(filePath, loadWidth, loadHeight, radius);

				return bmp;
			}

			public void onPostExecute(android.graphics.Bitmap result) {
				if(canceled) return;

				try {
					// Undoes the spinner for the no-size or progress case, restoring the scale type
					// saved in onPreExecute.
					if(view != null && ((width < 1 && height < 1) || view.getShowProgress())) {
						view.clearAnimation();
						view.setImageDrawable(null); // clear rotation of spinner
						view.setScaleType(scaleType);
					}
					// The result is applied only if this task is still the one registered for the
					// key, or if no task is registered (for example after TaskCache dropped it
					// beyond 30 entries).
					if(tasks.get(key) == this || !tasks.containsKey(key)) {
						cancelTask(key);

						// if key was defined, I can set the image even if it already has image
						if(result != null && !result.isRecycled() && view != null && view.getTag() != null && view.getTag().toString().equals(fileName)) {
							view.setImageBitmap(result);
							return;
						}
					}
				} catch(OutOfMemoryError ex) {
					ImageManager.log(".get.onPostExecute : fileName="+fileName+"  "+ex);
					System.gc();
				} catch(Exception ex) {
					ImageManager.log(".get.onPostExecute : fileName="+fileName+"  "+ex);
				}

				// Recycle the bitmap if it is not held in the memory cache.
				if(result != null)
					if(cache.get(fileName)==null)
						result.recycle();
			}
		}.execute();		
	}

	/**
	 * Looks in memory, then the app-private "stickers" directory, then downloads into that
	 * directory; stickers always use the unsized key and leave the disk cache and its size limit
	 * alone.
	 */
	private Bitmap loadSticker(String filePath) {
		while(!inited); // waiting for MemCache creation finished.

		Bitmap bmp = null;

		try {
			String fileName = getFileName(filePath, 0, 0, 0);

			bmp = cache.get(fileName);
			if(bmp != null && bmp.isRecycled()) {
				cache.remove(fileName);
				bmp = null;
			}
			if(bmp != null)
				return bmp;

			// The file name is the unsized key, e.g. a path ending "/sticker/grp/a.png" gives
			// "grp_a".
			File file = new File(context.getDir("stickers", Context.MODE_PRIVATE), fileName);

			if(!file.exists()) {
				// if file is not already exists, download it into the file system
				file = fromStickerURL(filePath, file);
			}

			// If the download failed, fromStickerURL returns null and this line throws into the
			// catch, so the method returns null.
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			cache.put(fileName, bmp);
			return bmp;

		} catch(Exception ex) { log(".get : "+ex.toString()); }
		return bmp;
	}

	/**
	 * Synchronous lookup run off the main thread: memory cache, then the disk index, then
	 * download; a downloaded bitmap is written to disk and then put in memory under the same sized
	 * key.
	 */
	private Bitmap loadBitmap(String filePath, int width, int height, int radius) {
		while(!inited); // waiting for MemCache creation finished.

		Bitmap bmp = null;

		try {
			String fileName = getFileName(filePath, width, height, radius);

			bmp = cache.get(fileName);
			// Callers may recycle a bitmap that is still cached; such an entry is dropped and the
			// image reloaded rather than returned.
			if(bmp != null && bmp.isRecycled()) {
				cache.remove(fileName);
				bmp = null;
			}
			if(bmp != null)	return bmp;

			// Checking the local path first
			bmp = fromFile(fileName);
			if(bmp == null) {
				// if file is not already exists, download it and create its cache
				bmp = fromURL(filePath, width, height, radius);
				if(bmp != null)
					setDirCache(fileName, bmp);
				else
					throw new Exception("not exists on server : "+filePath);
			}

			if(bmp != null)
				cache.put(fileName, bmp);

		} catch(Exception ex) { log(".get : "+ex.toString()); }
		return bmp;
	}

	public void get(String filePath, PhotoView view, int width, int height) {
		get(filePath, view, width, height, 0);
	}

	/**
	 * Uses width for both dimensions, so the full profile image is always requested square.
	 */
	public void getProfile(String userId, String fileName, PhotoView view, int width) {
		if(TomsUtil.isNullOrEmpty(fileName)) return;
		get(getProfilePath(userId, fileName, false), view, width, width);
	}

	public void getProfile(String userId, String fileName, PhotoView view, int width, int height, int radius) {
		if(TomsUtil.isNullOrEmpty(fileName)) return;
		get(getProfilePath(userId, fileName, false), view, width, height, radius);
	}

	/**
	 * With radius 0 and a square size this becomes the natural-size profile-thumb case in get().
	 */
	public void getProfileThumb(String userId, String fileName, PhotoView view, int width) {
		if(TomsUtil.isNullOrEmpty(fileName)) return;
		getProfileThumb(userId, fileName, view, width, 0);
	}

	public void getProfileThumb(String userId, String fileName, PhotoView view, int size, int radius) {
		if(TomsUtil.isNullOrEmpty(fileName)) return;
		get(getProfilePath(userId, fileName, true), view, size, size, radius);
	}

	public void getMsg(String userId, String fileName, PhotoView view, int width, int height, int radius) {
		if(TomsUtil.isNullOrEmpty(fileName)) return;
		get(getMsgPath(userId, fileName, false), view, width, height, radius);
	}

	public void getMsgThumb(String userId, String fileName, PhotoView view, int width, int height, int radius) {
		if(TomsUtil.isNullOrEmpty(fileName)) return;
		get(getMsgPath(userId, fileName, true), view, width, height, radius);
	}

	/**
	 * Counts slashes by removing them and comparing lengths: "cats/3.png" has length 10, and 9
	 * without the slash, a difference of exactly 1.
	 */
	public void getMsgSticker(String sticker, PhotoView view) {
		if(TomsUtil.isNullOrEmpty(sticker)) return;
		// sticker must be in "group/file" form
		if(sticker.length()- sticker.replaceAll("\\/", "").length() != 1)
			return;
		get(getStickerPath(sticker), view, 0,0,0);
	}

	/**
	 * Runs loadBitmap on the calling thread, so it blocks on the init wait, disk and network.
	 */
	public Bitmap get(String filePath, int width, int height, int roundedRadius) {
		return loadBitmap(filePath, width, height, roundedRadius);
	}

	public Bitmap getProfileThumb(String userId, String fileName, int size, int radius) {
		if(TomsUtil.isNullOrEmpty(fileName)) return null;
		return get(getProfilePath(userId, fileName, true), size, size, radius);
	}

	public Bitmap getProfile(String userId, String fileName, int width) {
		if(TomsUtil.isNullOrEmpty(fileName)) return null;
		return get(getProfilePath(userId, fileName, false), width, width, 0);
	}

	/**
	 * Decodes the resource in full, then crops, scales and rounds like a downloaded image; nothing
	 * is cached.
	 */
	public Bitmap get(int res, int width, int height, int roundedRadius) {
		return getThumb(BitmapFactory.decodeResource(context.getResources(), res), width, height, roundedRadius);
	}

	/**
	 * Uses the unsized key, so it finds only disk entries stored without width, height or radius
	 * suffixes.
	 */
	public File getCachePath(String filePath) {
		String key = getFileName(filePath);
		return files.get(key);
	}

	/**
	 * Shards by the first three characters of the user-id hash, then the full hash; a hash
	 * starting "3f2" gives FILE_SERVER/3/f/2/<hash>/T_name for a thumbnail. Returns null if either
	 * argument is empty.
	 */
	public static String getProfilePath(String userId, String fileName, boolean isThumb) {
		if(TomsUtil.isNullOrEmpty(userId) || TomsUtil.isNullOrEmpty(fileName)) return null;
		String hash = TomsUtil.MD5(userId);
		return TomsManager.FILE_SERVER+"/"
				+hash.charAt(0)+"/"+hash.charAt(1)+"/"+hash.charAt(2)+"/"
				+hash+"/"+(isThumb? PHOTO_THUMB_PREFIX:"")+fileName;
	}

	/**
	 * Same sharding as profile images, but under UPLOAD_SERVER with a "/profile/" segment.
	 */
	public static String getProfileVideoPath(String userId, String fileName, boolean isThumb) {
		if(TomsUtil.isNullOrEmpty(userId) || TomsUtil.isNullOrEmpty(fileName)) return null;
		String hash = TomsUtil.MD5(userId);
		return TomsManager.UPLOAD_SERVER+"/profile/"
				+hash.charAt(0)+"/"+hash.charAt(1)+"/"+hash.charAt(2)+"/"
				+hash+"/"+(isThumb? PHOTO_THUMB_PREFIX:"")+fileName;
	}

	/**
	 * Message media use the same sharding under UPLOAD_SERVER with a "/msg/" segment.
	 */
	public static String getMsgPath(String userId, String fileName, boolean isThumb) {
		if(TomsUtil.isNullOrEmpty(userId) || TomsUtil.isNullOrEmpty(fileName)) return null;
		String hash = TomsUtil.MD5(userId);
		return TomsManager.UPLOAD_SERVER+"/msg/"+hash.charAt(0)+"/"+hash.charAt(1)+"/"+hash.charAt(2)+"/"
				+hash+"/"+(isThumb? PHOTO_THUMB_PREFIX:"")+fileName;
	}

	/**
	 * Either part containing a slash yields null, so the result always sits exactly two levels
	 * below "/sticker/"; a null file name selects the group's tab.png.
	 */
	public static String getStickerPath(String urlOrGroupId, String fileName) {
		if(TomsUtil.isNullOrEmpty(urlOrGroupId)) return null;

		if(urlOrGroupId.indexOf("/") > -1) return null;

		if(fileName == null)
			return TomsManager.FILE_SERVER+"/sticker/"+urlOrGroupId+"/tab.png";

		if(fileName.indexOf("/") > -1) return null;

		return TomsManager.FILE_SERVER+"/sticker/"+urlOrGroupId+"/"+fileName;
	}

	/**
	 * Requires exactly one slash, like getMsgSticker; null or empty input is returned unchanged.
	 */
	public static String getStickerPath(String url) {
		if(TomsUtil.isNullOrEmpty(url)) return url;

		if(url.length()-url.replaceAll("\\/", "").length() != 1)
			return null;
		
		return TomsManager.FILE_SERVER+"/sticker/"+url;
	}

	/** Resize and crop image in center depth.
	 *  @param input Bitmap to resize and crop.
	 *  @param width Width just for scaling. Not for cropping but for scaling.
	 *  @param height Height just for scaling. Not for cropping but for scaling.
	 *  @param roundedRadius The radius in pixels of round corner. 0 means the bitmap is not rounded corner, a negative value makes a circle
	 */
	public Bitmap getThumb(Bitmap input, int width, int height, int roundedRadius) {               
		// With only one target dimension the other follows the input's aspect ratio: 800x600 with
		// width 200 and height 0 gives height 200*600/800 = 150. With both at most 0 no crop or
		// scale happens.
		if(input != null && (width>0 || height>0)) {
			if(width<= 0) width = height * input.getWidth() / input.getHeight();
			if(height<=0) height= width * input.getHeight() / input.getWidth();

			if(width == height) {
				// A square target crops the centre square of the shorter side: 800x600 is cut at x
				// offset 100 to 600x600.
				if(input.getWidth() > input.getHeight())
					input = Bitmap.createBitmap(input
							, (input.getWidth() - input.getHeight())/2
							, 0, input.getHeight(), input.getHeight());
				else if(input.getWidth() < input.getHeight())
					input = Bitmap.createBitmap(input, 0
							, (input.getHeight() - input.getWidth())/2
							, input.getWidth(), input.getWidth());
			}else {
				int inputWidth = input.getWidth();
				int inputHeight = input.getHeight();

				// Aspect ratios are compared by cross-multiplying integers. For 800x600 into
				// 400x100, 800*100 = 80,000 is less than 600*400 = 240,000, so the height is
				// cropped to 800*100/400 = 200 starting at y = 200.
				if((inputWidth * height) > (inputHeight * width)) {
					int scaledWidth = (inputHeight * width) / height;
					input = Bitmap.createBitmap(input, (inputWidth-scaledWidth)/2, 0, scaledWidth, inputHeight);
				} else if((inputWidth * height) < (inputHeight * width)) {
					int scaledHeight = (inputWidth * height) / width;
					input = Bitmap.createBitmap(input, 0, (inputHeight-scaledHeight)/2, inputWidth, scaledHeight);
				}      			
			}

			// The centre-cropped region already has the target's aspect ratio, so this scale does
			// not distort it.
			input = Bitmap.createScaledBitmap(input, width, height, true);
		}

		// Rounding runs even when no resize happened; a negative radius chooses the circle clip.
		if(roundedRadius>0)      	
			input = getRoundedBitmap(input, roundedRadius);
		else if(roundedRadius<0)
			input = getCircleBitmap(input, roundedRadius);

		return input;
	}

	/** Make a bitmap to rounded corner bitmap.
	 * @param bitmap Bitmap to make rounded corner.
	 * @param pixels The radius in pixels of round corner.
	 * @return Bitmap that rounded corner.
	 */
	private Bitmap getRoundedBitmap(Bitmap bitmap, int pixels) {
		// ARGB_8888 keeps the cut-away corners transparent. The input is recycled on success; on
		// an exception it is kept and null is returned.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		try {
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			final RectF rectF = new RectF(rect);
			final float roundPx = pixels;

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xFFFFFFFF);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			// SRC_IN keeps bitmap pixels only where the white rounded rectangle was drawn, so
			// everything outside the corners ends up transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			bitmap.recycle();       
			return output;
		} catch(Exception ex) {
			log("while making image rounded " + ex.toString());
		}

		return null;
	}

	/** Clip a bitmap to a circle around its center.
	 * @param bitmap Bitmap to clip.
	 * @param radius The radius in pixels of the circle; the sign is ignored.
	 * @return Bitmap clipped to the circle.
	 */
	private Bitmap getCircleBitmap(Bitmap bitmap, int radius) {
		log(".getCircleBitmap : radius="+radius);

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Only the magnitude is used, since a negative radius merely signals the circle mode in
		// getThumb.
		radius = Math.abs(radius);

		try {
			final Paint paint = new Paint();
			final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xFFFFFFFF);

			canvas.drawCircle(output.getWidth()/2+0.7f, output.getHeight()/2+0.7f, radius, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);

			bitmap.recycle();
			return output;
		} catch(Exception ex) {
			log("while making image circle " + ex.toString());
		}

		return null;
	}

	/**
	 * Rotate bitmap
	 * @param angle rotation angle
	 * @return the rotated bitmap, or the given one if it was not rotated
	 */
	public Bitmap rotate(Bitmap bmp, int angle) {
		// An angle of 0 or a null bitmap returns the input unchanged; on OutOfMemoryError the
		// original is returned unrotated.
		if(angle != 0 && bmp != null) {
			Bitmap rotated;
			Matrix matrix = new Matrix();
			matrix.postRotate(angle);
			try {
				rotated = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);				
				// createBitmap can hand back the same instance, so the source is recycled only
				// when a new bitmap was produced.
				if(bmp != rotated) {
					bmp.recycle();
					bmp = rotated;
				}
			} catch (OutOfMemoryError e) {}
		}

		return bmp;
	}

	/**
	 * The radius is clamped to 0..25, the upper bound matching ScriptIntrinsicBlur's limit. The
	 * input is recycled in both branches, so callers must use only the returned bitmap.
	 */
	public Bitmap getBlurBitmap(Bitmap bitmap, int radius) {
		Bitmap output = null;

		if(bitmap != null) {
			radius = (radius>25)? 25: radius;
			radius = (radius<0)? 0:    radius;

			// RenderScript intrinsics are used from API 17; older devices take the FastBlur path
			// instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);

				RenderScript rs;
				rs = RenderScript.create(context);

				final Allocation input = Allocation.createFromBitmap(rs, bitmap);
				final Allocation out   = Allocation.createFromBitmap(rs, output);

				ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs)); 
				script.setInput(input); 
				script.setRadius(radius); 
				script.forEach(out);

				out.copyTo(output);
				rs.destroy();

			}else
				output = FastBlur.doBlur(bitmap, radius, false);

			bitmap.recycle();
		}

		return output;
	}

	/**
	 * ORs a random colour into every pixel, which can only set bits and so brightens and speckles
	 * the image. Color.rgb is opaque, so every output pixel becomes fully opaque. The source is
	 * neither changed nor recycled.
	 */
	public static Bitmap getFleaEffectBitmap(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		int pix[] = new int[width * height];
		source.getPixels(pix, 0, width, 0, 0, width, height);

		Random rand = new Random();

		for(int y = 0; y < height; ++y) {
			for(int x = 0; x < width; ++x) {
				int index = y * width + x;

				pix[index] |= Color.rgb(rand.nextInt(255), rand.nextInt(255), rand.nextInt(255));
			}
		}

		Bitmap outputImage = Bitmap.createBitmap(width, height, source.getConfig());
		outputImage.setPixels(pix, 0, width, 0, 0, width, height);
		return outputImage;
	}

	/**
	 * Buffers the whole response in memory so it can be decoded twice: first for bounds only, then
	 * with the sample size computed from them. Any failure returns null.
	 */
	public Bitmap fromURL(String url, int width, int height, int roundedRadius) {
		synchronized(downCount) {
			InputStream input = null;
			ByteArrayOutputStream output = null;
			Bitmap bitmap = null;
			try {
				URL target = new URL(url);
				HttpURLConnection connection = (HttpURLConnection) target.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();

				output = new ByteArrayOutputStream();

				byte[] buffer = new byte[1024];
				int bytesRead = 0;

				while((bytesRead = input.read(buffer)) > -1)
					output.write(buffer, 0, bytesRead);

				output.flush();

				// call first time for options.outWidth/outHeight setting
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, options);

				// Sampling happens before getThumb, so the decode stays near the requested size
				// instead of allocating the full image.
				options.inSampleSize = calculateInSampleSize(options, width, height);
				options.inJustDecodeBounds = false;

				bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(output.toByteArray()), null, options);
				bitmap = getThumb(bitmap, width, height, roundedRadius);
			} catch(OutOfMemoryError ex) {
				log(".fromURL : url="+url+", "+ex.toString());
				if(bitmap != null) bitmap.recycle();
				bitmap = null;
				TomsLog.memory();
				System.gc();
			} catch(Exception ex) {
				log(".fromURL : url="+url+", "+ex.toString());
				bitmap = null;
			} finally {
				try {
					if(output != null) output.close();
					if(input != null)  input.close();
				} catch(Exception ex) {
					log(".fromURL : url="+url+", "+ex.toString());
					bitmap = null;
				}
			}

			return bitmap;
		}
	}

	/**
	 * Streams the response straight into the given file. On an exception the partial file is
	 * deleted and null is returned; otherwise the same file object comes back.
	 */
	public File fromStickerURL(String uriStr, File file) {
		synchronized(downCount) {
			InputStream input = null;		
			FileOutputStream output = null;

			try {
				URL target = new URL(uriStr);
				HttpURLConnection connection = (HttpURLConnection) target.openConnection();
				connection.setDoInput(true);
				connection.connect();
				input = connection.getInputStream();
				output = new FileOutputStream(file);

				byte[] buffer = new byte[1024];
				int bytesRead = 0;

				while((bytesRead = input.read(buffer)) > -1)
					output.write(buffer, 0, bytesRead);
			} catch(OutOfMemoryError ex) {
				log(".fromStickerURL : url="+uriStr+", "+ex.toString());
				TomsLog.memory();
				System.gc();
			} catch(Exception ex) {
				log(".fromStickerURL : url="+uriStr+", "+ex.toString());
				if(file != null) file.delete();
				file = null;
			} finally {
				try {
					if(output != null) output.close();
					if(input != null)  input.close();
				} catch(Exception ex) {
					log(".fromStickerURL : url="+uriStr+", "+ex.toString());
					file = null;
				}
			}

			return file;
		}
	}

	/**
	 * Both sizes 0 means natural size: the display size becomes the target and the image need only
	 * stay at least that large. For a 4000x3000 image on a 1080x1920 display, w1 = 4, h1 = 2, w2 =
	 * 2 and h2 = 3, giving min(4, 3) = 3. BitmapFactory then rounds the sample size down to a
	 * power of two, here 2.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int width, int height) {
		final int imageHeight = options.outHeight;
		final int imageWidth  = options.outWidth;
		int inSampleSize = 1;
		boolean onlyOver = (width==0 && height==0); // if true, enough if bitmap width/height is same or larger than width/height

		// A single zero dimension is also replaced by the display size, but without switching to
		// the onlyOver rule.
		if(width == 0)	width = TomsUtil.getDisplayWidth(context);
		if(height == 0)	height = TomsUtil.getDisplayHeight(context);

		int w1 = Math.round(((float)imageWidth) / ((float)width));
		int h1 = Math.round(((float)imageHeight)/ ((float)height));
		// The w2 and h2 ratios compare against the swapped target, so portrait and landscape
		// images are sampled alike.
		int w2 = Math.round(((float)imageWidth) / ((float)height));
		int h2 = Math.round(((float)imageHeight)/ ((float)width));

		if(onlyOver) {
			if(imageWidth > width || imageHeight > height)
				inSampleSize = Math.min(Math.max(w1, h1), Math.max(w2, h2));
		}else {
			// With an explicit size the image is sampled only if its short side exceeds the
			// target's long side: 4000x3000 into 200x200 gives min(20, 15, 20, 15) = 15.
			if(Math.min(imageWidth, imageHeight) > Math.max(width, height))
				inSampleSize = Math.min(Math.min(w1, h1), Math.min(w2, h2));
		}

		return inSampleSize;
	}

	public Bitmap fromUri(Uri uri, int width, int height, int roundedRadius) {
		Bitmap bitmap = null;

		try {
			// The stream is opened twice because the bounds-only decode consumes the first one;
			// any exception yields null.
			InputStream input = context.getContentResolver().openInputStream(uri);

			// call first time for options.outWidth/outHeight setting
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(input, null, options);
			input.close();

			input = context.getContentResolver().openInputStream(uri);
			options.inSampleSize = calculateInSampleSize(options, width, height);
			options.inJustDecodeBounds = false;

			bitmap = BitmapFactory.decodeStream(input, null, options);
			bitmap = getThumb(bitmap, width, height, roundedRadius);
			input.close();

		} catch (Exception ex) {}

		return bitmap;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {}

	/**
	 * The memory cache is not trimmed here.
	 */
	@Override
	public void onLowMemory() {
		log(".onLowMemory");
		System.gc();
	}

	/**
	 * Runs on a background thread; loadBitmap()/loadSticker() spin until inited is true. The disk index uses
	 * access order, so its first entry is always the least recently used file.
	 */
	private void init() {
		inited = false;
		new Thread() {
			public void run() {
				try {
					files = new LinkedHashMap<String, File>(1024, 0.9f, true);
					fileSize = 0;

					File cacheDirFile = new File(cacheDir);
					if(!cacheDirFile.exists()) cacheDirFile.mkdirs();

					if(cacheDirFile.exists()) {
						// This local array shadows the field of the same name; addFile writes into
						// the field map created just above.
						File[] files = cacheDirFile.listFiles();
						// listFiles returns null if the directory can't be read, which leaves the
						// index empty.
						if(files!=null)
							for(int i=0; i<files.length; i++)
								addFile(files[i]);
					}

					// Created after the directory scan; inited is set only once the cache exists.
					cache = new MemCache(cacheSize);
					inited = true;
					log(".init : count="+files.size()+", fileSize="+fileSize);
				} catch(Exception ex) {
					// Even on failure the cache is created and inited is set, so waiting loaders
					// do not spin forever.
					log(".init : "+ex.toString());
					if(cache == null) cache = new MemCache(cacheSize);
					inited = true;
				}
			}
		}.start();
	}

	/**
	 * PNG ignores the quality value, so the file is lossless. Any write failure is silently
	 * dropped, and the image then stays only in memory.
	 */
	private void setDirCache(String key, Bitmap bitmap) {
		try {
			File f = new File(cacheDir+File.separator+key+"."+PHOTO_EXTENTION);
			FileOutputStream fos = new FileOutputStream(f);
			bitmap.compress(PHOTO_FORMAT, 100, fos);
			fos.close();
			addFile(f);
		} catch (Exception ex) {}
	}

	/**
	 * The key is the file name without its extension, e.g. "3f2a_T_pic_100_100.png" gives
	 * "3f2a_T_pic_100_100". An existing key's length is subtracted before re-adding so fileSize
	 * does not count it twice.
	 */
	private void addFile(File file) {
		if(files==null) {
			files = new LinkedHashMap<String, File>(1024, 0.9f, true);
			fileSize = 0;
		}
		String key = getFileName(file.getName());
		if(files.containsKey(key))
			fileSize -= files.get(key).length();

		files.put(key, file);
		fileSize += file.length();
		removeExtraFiles();
	}

	private void removeExtraFiles() {
		while(fileSize > DISK_CACHE_SIZE) {
			// Because the index is access-ordered, the first entry is the least recently used, so
			// files are deleted oldest-use first until the total is 32 MB or less.
			Map.Entry<String, File> entry = files.entrySet().iterator().next();
			String key = entry.getKey();
			File file = entry.getValue();
			files.remove(key);
			fileSize-=file.length();

			if(!file.isDirectory()) {
				file.delete();
			}
		}
	}

	/**
	 * A stale index entry whose file is missing or empty is dropped and null returned, so
	 * loadBitmap downloads the image again.
	 */
	private Bitmap fromFile(String key) {
		File f = files.get(key);

		Bitmap bitmap = null;
		if(f!=null) {
			if(!f.exists() || f.length() <= 0) {
				files.remove(key);
			} else {
				synchronized(downCount) {
					try {
						bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());
					} catch (OutOfMemoryError ex) {
						log(".get : while decoding file("+f.length()+"bytes) "+ex);
						TomsLog.memory();
						System.gc();
					}
				}
			}
		}

		return bitmap;
	}

	/**
	 * Sizes entries in bytes to match the byte budget from the constructor; evicted bitmaps are
	 * not recycled, since entryRemoved only defers to the superclass.
	 */
	public class MemCache extends LruCache<String, Bitmap> { // LruCache provided by Android Support library
		public MemCache(int cacheSize) {
			super(cacheSize);
		}

		@Override @SuppressLint("NewApi")
		protected int sizeOf(String key, Bitmap bitmap) {
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1)
				return (bitmap.getRowBytes() * bitmap.getHeight());
			else 
				return bitmap.getByteCount(); //For Android 3.1(API Level 12) or later
		}

		@Override
		protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
			super.entryRemoved(evicted, key, oldValue, newValue);
		}
	}

	/**
	 * Access-ordered map capped at 30 entries: inserting a 31st drops the least recently used one.
	 */
	public class TaskCache extends LinkedHashMap<String, AsyncTask<Void, Void, Bitmap>> {
		private static final long serialVersionUID = 1L;
		private static final int capacity = 30;
		public TaskCache() { super(capacity*2, 0.7f, true); }
		@Override protected boolean removeEldestEntry(Map.Entry<String, AsyncTask<Void, Void, Bitmap>> eldest) {
			return size() > capacity;
		}
		@Override 
		public AsyncTask<Void, Void, Bitmap> remove(Object id) {
			// Fetches the task first because the superclass remove would lose it; a missing id
			// gives null here, so callers check containsKey first.
			AsyncTask<Void, Void, Bitmap> task = get(id); // get the task before LinkedHashMap's remove performed
			task.cancel(true);
			return super.remove(id);
		}
	}

	private static String getFileName(String filePath) {
		String fileName = null;
		try {
			// Joins the last two path segments with "_" and drops the extension, so
			// ".../3f2a/T_pic.png" becomes "3f2a_T_pic". Any exception, such as a null path,
			// returns null.
			String[] parts = filePath.split("/");
			fileName = parts[parts.length-1];

			if(parts.length > 1)
				fileName = parts[parts.length-2]+"_"+fileName;

			parts = fileName.split("\\.");
			fileName = (fileName.lastIndexOf(".") > -1)? fileName.substring(0, fileName.lastIndexOf(".")) : fileName;

		} catch(Exception ex) {}
		return fileName;
	}

	/**
	 * Only positive sizes and a non-zero radius are appended, e.g. 100, 100, 8 gives
	 * "3f2a_T_pic_100_100_R8". A negative (circle) radius is appended with its sign, so a circle
	 * result keeps a key apart from the unrounded one of the same size.
	 */
	private static String getFileName(String filePath, int width, int height, int radius) {
		String fileName = null;

		try {
			fileName = getFileName(filePath);
			fileName = (width > 0)?  fileName+"_"+width : fileName;
			fileName = (height> 0)?  fileName+"_"+height: fileName;
			fileName = (radius!= 0)?  fileName+"_R"+radius: fileName;

		} catch(Exception ex) {}
		return fileName;
	}

	public int convDip2Pixcel(double dpValue) {
		float dimen = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to nearest: 11 dp at density 1.5 gives 16.5 + 0.5 =
		// 17 px.
		return (int)(dpValue*dimen + 0.5);
	}

	public int convPixel2Dip(double pixelValue) {
		float dimen = context.getResources().getDisplayMetrics().density;
		// Truncates after subtracting 0.5, so 30 px at density 1.5 gives 29.5 / 1.5 = 19.67, which
		// becomes 19 dp.
		return (int)((pixelValue - 0.5)/dimen);
	}

	/**
	 * Deletes plain files in listing order; meeting a subdirectory ends the method, so any entries
	 * after it remain.
	 */
	public void deleteStickers() {
		File stickersDir = context.getDir("stickers", Context.MODE_PRIVATE);
		if(stickersDir.exists())
			for(File children : stickersDir.listFiles()) {
				if(children.isDirectory())
					return;
				children.delete();
			}
	}

	public static Uri showPhotoPicker(TomsFragment container, String userId) {
		if(userId == null)
			userId = "";

		// The output name combines the user id with a timestamp formatted to the second, under
		// DCIM/Pelvador, whose parent directory is created if needed.
		File target = new File(DIRECTORY_DCIM
				, "/Pelvador/pelvador_"+userId+TomsUtil.formatTime("yyyyMMddHHmmss", System.currentTimeMillis())+"."+ImageManager.PHOTO_EXTENTION);

		if(target.getParentFile().exists() == false)
			target.getParentFile().mkdirs();

		int i = 1;
		// Each retry adds i milliseconds before formatting, so a fresh name appears only once the
		// offset reaches the next second.
		while(target.exists() == true) {
			target = new File(DIRECTORY_DCIM
					, "/Pelvador/pelvador_"+userId+TomsUtil.formatTime("yyyyMMddHHmmss", System.currentTimeMillis()+i)+"."+ImageManager.PHOTO_EXTENTION);
			i++;
		}

		// The returned uri tells the caller where the picker is asked to write the cropped image
		// under the "output" extra.
		Uri targetUri = Uri.fromFile(target);

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", "true");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("output", targetUri);
		intent.putExtra("outputFormat", ImageManager.PHOTO_FORMAT);
		container.startActivityForResult(intent, TomsActivity.REQUEST_PHOTO);
		return targetUri;
	}

	/**
	 * Same as the fragment variant, but the result is delivered to the activity with
	 * REQUEST_PHOTO.
	 */
	public static Uri showPhotoPicker(TomsActivity container, String userId) {
		if(userId == null)
			userId = "";

		File target = new File(DIRECTORY_DCIM
				, "/Pelvador/pelvador_"+userId+TomsUtil.formatTime("yyyyMMddHHmmss", System.currentTimeMillis())+"."+ImageManager.PHOTO_EXTENTION);

		if(target.getParentFile().exists() == false)
			target.getParentFile().mkdirs();

		int i = 1;
		while(target.exists() == true) {
			target = new File(DIRECTORY_DCIM
					, "/Pelvador/pelvador_"+userId+TomsUtil.formatTime("yyyyMMddHHmmss", System.currentTimeMillis()+i)+"."+ImageManager.PHOTO_EXTENTION);
			i++;
		}

		Uri targetUri = Uri.fromFile(target);

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("scale", "true");
		intent.putExtra("noFaceDetection", true);
		intent.putExtra("output", targetUri);
		intent.putExtra("outputFormat", ImageManager.PHOTO_FORMAT);
		container.startActivityForResult(intent, TomsActivity.REQUEST_PHOTO);
		return targetUri;
	}

	protected static void log(String log) {
		// Logging without a throwable is suppressed unless TomsManager.showLogs is set; the
		// overload below always logs.
		if(TomsManager.showLogs)
			TomsLog.log(ImageManager.class, log);
	}

	protected static void log(String log, Throwable tr) {
		TomsLog.log(ImageManager.class, log, tr);
	}

}
