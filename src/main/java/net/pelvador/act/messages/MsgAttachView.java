/*
 * Shows a chat attachment full screen: type "I" shows an image that can be dragged and
 * pinch-zoomed, and type "V" shows a video that is downloaded first and then played. The image
 * loads in the background and is fitted to the window through a shared Matrix. Touch events then
 * change that matrix relative to a copy saved at gesture start. The save menu item or the dialog's
 * OK button copies the image's cached file into a DCIM folder.
 */
package net.pelvador.act.messages;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class MsgAttachView extends TomsFragment implements View.OnTouchListener {

	private PhotoView photo;
	private VideoView video;
	private ImageManager im;
	private MediaController mc;
	private Display display;
	private Bitmap bitmap;
	private TomsAlert saveDialog;

	// These matrices will be used to move and zoom image
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	// We can be in one of these 3 states
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;
	/**
	 * mode is set by down and pointer-down events and read on move to choose between dragging and
	 * zooming.
	 */
	private int mode = NONE;

	// Remember some things for zooming
	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;

	private boolean firstTouched = true;
	/**
	 * Default height removed from the window when fitting the image; onCreateView replaces it with
	 * the pixel_65 dimension.
	 */
	private int titleSize = 65;
	private String msgAttach;
	private TomsMember msgMember;

	String msgType;

	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {

		View view = inflater.inflate(R.layout.chat_msg_attach, container, true);

		im = TomsManager.getImageManager();

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		display = wm.getDefaultDisplay();

		Bundle extras = getArguments();

		msgAttach = extras.getString("image");
		msgMember = extras.getParcelable("member");
		msgType = extras.getString("type");

		titleSize = TomsUtil.getDimenPixel(context, R.dimen.pixel_65);

		saveDialog = new TomsAlert(activity);
		saveDialog.setMessage(R.string.msg_msg_image_save);
		saveDialog.setOnPositiveListener(click);

		log(".onCreate : msgAttach=" + msgAttach);

		// With no attachment name nothing is wired or shown, and the fragment stays blank.
		if (!TomsUtil.isNullOrEmpty(msgAttach)) {
			photo = (PhotoView) view.findViewById(R.id.msg_image);
			video = (VideoView) view.findViewById(R.id.msg_movie);
			photo.setOnTouchListener(this);
			video.setOnTouchListener(this);
		} else {
			return;
		}

		try {
			if (msgType.equals("I")) {
				photo.setVisibility(View.VISIBLE);

				// From here on msgAttach holds the resolved path instead of the bare name;
				// showImage and saveImage use that path.
				msgAttach = ImageManager.getMsgPath(msgMember.email, msgAttach,
						false);

				showImage();
			}

			if (msgType.equals("V")) {
				video.setVisibility(View.VISIBLE);

				// Download the video, then play it
				download(
						ImageManager.getMsgPath(msgMember.email, msgAttach,
								false), msgAttach);
			}
		} catch (Exception e) {

			log(".onCreate : " + e.toString());
			onError();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		if (msgType.equals("I")) {
			ImageView view = (ImageView) v;

			boolean first = firstTouched;

			// Handle touch events here...
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:

				// Each gesture applies its change to a copy of the matrix saved at its start, so
				// moves are not added together. A drag of 30 px right gives one postTranslate(30,
				// 0) from savedMatrix.
				savedMatrix.set(matrix);
				start.set(event.getX(), event.getY());

				mode = DRAG;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:

				oldDist = spacing(event);

				// Zoom starts only when the two fingers are over 5 px apart, which keeps newDist /
				// oldDist from dividing by a tiny distance.
				if (oldDist > 5f) {
					savedMatrix.set(matrix);

					midPoint(mid, event);

					mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:

				mode = NONE;
				break;

			case MotionEvent.ACTION_MOVE:

				if (mode == DRAG) {
					matrix.set(savedMatrix);
					// create the transformation in the matrix of points
					matrix.postTranslate(event.getX() - start.x, event.getY()
							- start.y);
				} else if (mode == ZOOM) {
					// pinch zooming

					float newDist = spacing(event);

					if (newDist > 5f) {
						matrix.set(savedMatrix);

						// The scale is relative to the finger distance at pinch start; spreading
						// from 100 to 150 px gives 1.5, centred on the saved midpoint.
						float scale = newDist / oldDist;

						// scale the matrix
						matrix.postScale(scale, scale, mid.x, mid.y);
					}
				}

				break;
			}

			if (first) {
				firstTouched = false;
			}

			view.setImageMatrix(matrix); // display the transformation on screen
		} else {
			// For video, any touch on the player brings up its media controller once one exists.
			if (v.getId() == R.id.msg_movie) {
				if (mc != null) {
					mc.show();
				}
			}
		}

		v.performClick();

		return true; // indicate event was handled
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {

		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Calculate the mid point of the first two fingers
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);

		point.set(x / 2, y / 2);
	}

	/**
	 * Throws if the downloaded file is missing; the caller then shows an error and closes the
	 * view.
	 */
	private void playVideo(File video) throws Exception {

		if (!video.exists()) {
			throw new Exception("File doesn't exist.");
		}

		mc = new MediaController(activity);

		this.video.setVideoPath(video.getCanonicalPath());
		this.video.setMediaController(mc);
		this.video.start();
	}

	@Override
	public void onDestroy() {
		// Resets the orientation request to follow the user's setting before teardown; the bitmap
		// is recycled because this fragment owns the one it loaded.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		super.onDestroy();

		if (bitmap != null) {
			bitmap.recycle();
		}

		if (saveDialog != null) {
			saveDialog.dismiss();
		}
	}

	private void onError() {
		
		log(".onError");
		
		// Closes only when an attachment was named; with none, the empty view stays.
		if (!TomsUtil.isNullOrEmpty(msgAttach)) {
			finish();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.chat_msg_attach, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == R.id.menu_save) {
			saveImage();
		}

		// Returns false even after saving, so the selection is not reported as consumed.
		return false;
	}

	private View.OnClickListener click = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.alert_ok:
				saveImage();
			}
		}
	};

	/**
	 * The bitmap is loaded at the path that onCreateView resolved, then fitted so its longer
	 * relative side fills the window and the other axis is centred. A 2000x1000 photo in a
	 * 1000x1500 window gives 2 > 0.67, so the scale is 0.5, the image becomes 1000x500 and it is
	 * shifted down (1500-500)/2 = 500.
	 */
	private void showImage() {

		new AsyncTask<String, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(String... params) {

				bitmap = im.get(msgAttach, 0, 0, 0);

				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {

				if (bitmap != null) {
					DisplayMetrics metrics = new DisplayMetrics();
					display.getMetrics(metrics);

					int winWidth = display.getWidth();
					// Usable height excludes the title area and the status bar, so centring is
					// done within the visible part.
					int winHeight = display.getHeight() - titleSize
							- TomsUtil.getStatusBarHeight();

					photo.setImageBitmap(bitmap);

					float photoWidth = bitmap.getWidth();
					float photoHeight = bitmap.getHeight();

					log(": winWidth=" + winWidth + ",winHeight="
							+ winHeight + ",photoWidth=" + photoWidth
							+ ",photoHeight=" + photoHeight);

					// Fit the image into the window and center it
					if (photoWidth > 0 && winWidth > 0 && photoHeight > 0
							&& winHeight > 0) {
						if (photoWidth / winWidth > photoHeight / winHeight) {
							float scale = winWidth / photoWidth;
							matrix.postScale(scale, scale);
							matrix.postTranslate(0,
									(winHeight - photoHeight * scale)
											/ (float) 2);
						} else {
							float scale = winHeight / photoHeight;
							matrix.postScale(scale, scale);
							matrix.postTranslate((winWidth - photoWidth * scale)
									/ (float) 2, 0);
						}
					}

					photo.setImageMatrix(matrix);
					photo.setVisibility(View.VISIBLE);
				}
			}
		}.execute(msgAttach);
	}

	/**
	 * Copies the cached image file into DCIM in 1 KB blocks. A success toast appears only when the
	 * whole copy finished; with no cached file, or an error, only the progress is dismissed.
	 */
	private void saveImage() {

		showProgress();

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {

				boolean done = false;
				// The name is the current time to the second plus ImageManager.PHOTO_EXTENTION,
				// under a Pelvador folder.
				File image = new File(ImageManager.DIRECTORY_DCIM,
						"/Pelvador/"
						+ TomsUtil.formatTime("yyyyMMddHHmmss",
								System.currentTimeMillis()) + "."
						+ ImageManager.PHOTO_EXTENTION);
				File cached = im.getCachePath(msgAttach);

				if (cached != null) {
					try {
						if (!image.getParentFile().exists()) {
							// Creates the Pelvador folder on first save so the output stream can
							// open.
							image.getParentFile().mkdirs();
						}

						FileInputStream aInputStream = new FileInputStream(
								cached);
						FileOutputStream aOutputStream = new FileOutputStream(
								image);

						byte[] aBuffer = new byte[1024];

						int aReadBytes = 0;

						while ((aReadBytes = aInputStream.read(aBuffer)) != -1) {
							aOutputStream.write(aBuffer, 0, aReadBytes);
						}

						aOutputStream.close();
						aInputStream.close();

						done = true;
					} catch (Exception e) {
						log(".saveImage : " + e.toString());
					}
				}

				return done;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				dismissProgress();

				if (result) {
					toast(R.string.msg_saved);
				}
			}

		}.execute();
	}

	/**
	 * The AsyncTask gets (source, destination), so TomsUtil.download receives destination first
	 * and source second. A null result or a playback error shows a download error and closes the
	 * view; only a successful start returns early.
	 */
	public void download(final String source, final String destination) {

		log(".download : source=" + source + ", destination="
				+ destination);

		showProgress();

		new AsyncTask<String, Void, File>() {

			@Override
			protected File doInBackground(String... params) {

				try {
					return TomsUtil.download(params[1], params[0]);
				} catch (Exception e) {
					log(".download.doInBackground : ", e);
					return null;
				}
			}

			@Override
			public void onPostExecute(File result) {

				dismissProgress();

				if (result != null) {
					try {
						playVideo(result);
						return;
					} catch (Exception e) {
						log(".onPostExecute : ", e);
					}
				} else {
					log(".download.onPostExecute : result is null");
				}

				toast(R.string.err_file_download);
				finish();
			}
		}.execute(source, destination);

	}
}
