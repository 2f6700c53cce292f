/*
 * Shows a live preview from the front-facing camera on a SurfaceView, takes one JPEG still, shows
 * it for saving or discarding, then writes it to a file and uploads it. onCreateView opens the
 * camera, and the device callback stores the device and builds a preview session over the
 * `surfaces` list. surfaceCreated adds the viewfinder surface to that list, and surfaceChanged
 * picks a JPEG size and creates the ImageReader whose surface initPreviewSession adds. takePhoto
 * runs one still capture into the reader, and imageListener decodes, turns and displays the
 * result. All camera and reader callbacks are posted to `handler`, which also ends the upload
 * progress.
 */
package net.pelvador.act.account;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsFragment;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class MyProfileCamera2 extends TomsFragment implements SurfaceHolder.Callback {

	/**
	 * Maps display rotation to the JPEG_ORIENTATION degrees set on the still request; for example,
	 * ROTATION_0 gives 90.
	 */
	private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
	
	static {
		ORIENTATIONS.append(Surface.ROTATION_0, 90);
		ORIENTATIONS.append(Surface.ROTATION_90, 0);
		ORIENTATIONS.append(Surface.ROTATION_180, 270);
		ORIENTATIONS.append(Surface.ROTATION_270, 180);
	}
	
	/**
	 * Last display rotation read in surfaceChanged; imageListener turns the decoded bitmap by
	 * (rotation − ROTATION_90)·90 degrees, so this starting value means no turn.
	 */
	private int rotation = Surface.ROTATION_90;

	private TomsMember member;
	private CameraManager cm;
	private CameraDevice camera;
	private Uri uri;
	private Bitmap bitmap;

	private SurfaceTexture texture;
	private SurfaceView viewfinder;
	private SurfaceHolder holder;
	private PhotoView preview;
	private Button take, cancel, save, discard;

	private CameraCaptureSession cameraSession;
	private CaptureRequest.Builder requestBuilder;
	private CaptureRequest request;
	private ImageReader reader;
	/**
	 * Output surfaces passed to every capture session; initPreviewSession targets index 0, which
	 * relies on the viewfinder surface having been added first.
	 */
	private List<Surface> surfaces = new ArrayList<Surface>();
	private MyProfile myprofile;
	/**
	 * Set when the surface is destroyed while a device is open, so the next surfaceChanged reopens
	 * the camera rather than building a session on a closed device.
	 */
	private boolean reopenCamera;

	/**
	 * Discard recycles the captured bitmap and hides the result controls so that another shot can
	 * be taken; Save writes and uploads it.
	 */
	private View.OnClickListener click = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			case R.id.camera_shot:
				takePhoto();
				break;
			case R.id.camera_save:
				uploadPhoto();
				break;
			case R.id.camera_cancel:
				take.setVisibility(View.GONE);
				cancel.setVisibility(View.GONE);
				finish();
				break;
			case R.id.camera_discard:
				bitmap.recycle();
				bitmap = null;
				preview.setImageBitmap(null);
				preview.setVisibility(View.GONE);
				save.setVisibility(View.GONE);
				discard.setVisibility(View.GONE);
				break;
			}
		}
	};
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup container) {
		View root = inflater.inflate(R.layout.myprofile_camera, container, true);

		viewfinder = (SurfaceView) root.findViewById(R.id.camera_view);
		take = (Button) root.findViewById(R.id.camera_shot);
		cancel = (Button) root.findViewById(R.id.camera_cancel);
		save = (Button) root.findViewById(R.id.camera_save);
		discard = (Button) root.findViewById(R.id.camera_discard);
		preview = (PhotoView) root.findViewById(R.id.camera_preview);
		
		take.setOnClickListener(click);
		cancel.setOnClickListener(click);
		save.setOnClickListener(click);
		discard.setOnClickListener(click);
		
		holder = viewfinder.getHolder();
		holder.addCallback(this);

		// Without a "member" argument the fragment finishes before any camera is opened.
		Bundle args = getArguments();
		if (args == null || !args.containsKey("member")) {
			finish();
			return;
		}

		member = args.getParcelable("member");

		if (parent instanceof MyProfile) {
			myprofile = (MyProfile) parent;
		}

		// FLAG_FULLSCREEN set here is cleared again in onDetach.
		cm = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		try {
			// Opening is asynchronous; callback.onOpened receives the device on handler's thread
			// and starts the preview session. getCameraId yields null when there is no front
			// camera, and the resulting exception is only logged.
			cm.openCamera(getCameraId(), callback, handler);

		} catch (Exception e) {
			log(".onCreateView : ", e);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		close();
	}

	/**
	 * Releases the device, the captured bitmap and the reader; called from onDetach.
	 */
	public void close() {
		if (camera != null) {
			camera.close();
			camera = null;
		}
		if (bitmap != null) {
			bitmap.recycle();
		}
		if (reader != null) {
			reader.close();
			reader = null;
		}
	}

	/**
	 * Returns the id of the first camera whose LENS_FACING is FRONT, or null if there is none or
	 * the query throws.
	 */
	private String getCameraId() {
		try {
			String[] CameraID = cm.getCameraIdList();

			for (int i = 0; i < CameraID.length; i++) {
				if (cm.getCameraCharacteristics(CameraID[i]).get(
						CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) {
					return CameraID[i];
				}
			}
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		rotation = ((WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getRotation();
		log(".surfaceChanged 1 : w=" + width + ", h=" + height + ", r="
				+ rotation);

		// In ROTATION_0 or ROTATION_180 the pair is swapped before the size search, e.g. a
		// 1080×1920 surface is matched as 1920×1080.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
			int temp;
			temp = width;
			width = height;
			height = temp;
		}

		if (cm != null) {
			int targetWidth = 0;
			int targetHeight = 0;
			try {
				CameraCharacteristics cm = this.cm.getCameraCharacteristics(getCameraId());
				StreamConfigurationMap map = cm.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
				List<Size> sizes = Arrays.asList(map.getOutputSizes(ImageFormat.JPEG));
				
				// An exact JPEG output size wins at once; otherwise the size with the smallest sum
				// of width and height differences is kept. For 1920×1080 with sizes 1280×720
				// (distance 1000) and 1920×1088 (distance 8), 1920×1088 is chosen. If no size is
				// nearer than the initial 0×0 pair, the target stays 0 and the surface dimensions
				// are used.
				for (Size size : sizes) {
					if (size.getWidth() == width && size.getHeight() == height) {
						targetWidth = width;
						targetHeight = height;
						break;
					} 
					if (Math.abs(width - targetWidth) + Math.abs(height - targetHeight) > Math.abs(width - size.getWidth()) + Math.abs(height - size.getHeight())) {
						targetWidth = size.getWidth();
						targetHeight = size.getHeight();
					}
				}

				log(".surfaceChanged 2 : w=" + targetWidth + ", h=" + targetHeight);
				if (targetWidth > 0) {
					width = targetWidth;
					height = targetHeight;
				}
				
			} catch (Exception e) {
				log(".surfaceChanged : ", e);
			}
		}

		// Holds at most two JPEG images at once; it must exist before initPreviewSession runs,
		// because that adds its surface.
		if (reader != null) {
			// The old reader's surface leaves the list before the reader closes;
			// initPreviewSession adds the new reader's surface.
			surfaces.remove(reader.getSurface());
			reader.close();
		}
		reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
		reader.setOnImageAvailableListener(imageListener, handler);
		// With an open device the session is rebuilt around the new reader; after surfaceDestroyed
		// closed the device, the camera is reopened and onOpened builds the session.
		if (camera != null) {
			initPreviewSession();
		} else if (reopenCamera) {
			reopenCamera = false;
			try {
				cm.openCamera(getCameraId(), callback, handler);
			} catch (Exception e) {
				log(".surfaceChanged : ", e);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (holder.getSurface() == null) return;
			
			log(".surfaceCreated");
			// Added before any reader surface, which places the viewfinder at index 0.
			surfaces.add(holder.getSurface());
			
		} catch (Exception e) {
			if (camera != null) {
				camera.close();
				camera = null;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			camera.close();
			camera = null;
			reopenCamera = true;
		}
		// Clearing drops the reader surface too; surfaceChanged re-adds it through
		// initPreviewSession.
		surfaces.clear();
	}

	/**
	 * Builds a still request that targets only the reader surface, with JPEG_ORIENTATION taken
	 * from ORIENTATIONS for the current display rotation. It then opens a new session over the
	 * same surfaces and fires a single capture once that session is configured. The image arrives
	 * in imageListener, and exceptions, such as those from a null camera, are shown as a toast.
	 */
	private void takePhoto() {
		log(".takePhoto");
		
		try {
			final CaptureRequest.Builder captureBuilder;

			captureBuilder = camera
					.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(reader.getSurface());
			captureBuilder.set(CaptureRequest.CONTROL_MODE,
					CameraMetadata.CONTROL_MODE_AUTO);

			int rotation = activity.getWindowManager().getDefaultDisplay()
					.getRotation();
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION,
					ORIENTATIONS.get(rotation));

			camera.createCaptureSession(surfaces,
					new CameraCaptureSession.StateCallback() {

						@Override
						public void onConfigured(
								CameraCaptureSession cameraCaptureSession) {
							try {
								cameraCaptureSession.capture(
										captureBuilder.build(), captureCallbak,
										handler);
							} catch (CameraAccessException e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onConfigureFailed(
								CameraCaptureSession cameraCaptureSession) {
						}
					}, handler);
			
		} catch (Exception e) {
			toast(e.getMessage());
		}
	}

	private void uploadPhoto() {
		try {
			// The file lands in a Pelvador folder under DCIM, named with a timestamp to the
			// second.
			File photo = new File(ImageManager.DIRECTORY_DCIM,
					"/Pelvador/pelvador_"
							+ TomsUtil.formatTime("yyyyMMddHHmmss",
									new Date().getTime()) + "." + ImageManager.PHOTO_EXTENTION);
			
			if (!photo.getParentFile().exists()) photo.getParentFile().mkdirs();
	
			FileOutputStream fos = new FileOutputStream(photo);
			
			try {
				bitmap.compress(ImageManager.PHOTO_FORMAT, 100, fos);
			} finally {
				// The stream is closed even when compress throws.
				fos.close();
			}
			
			// The canonical path becomes the Uri handed to the uploader, after which the fragment
			// finishes.
			uri = Uri.parse(photo.getCanonicalPath());

			uploadPhoto(uri);
			finish();
			
		} catch (Exception e) {}
	}
	
	/**
	 * Runs ProfileUploader on a new thread with the credentials of TomsManager.me, passing handler
	 * so that it can end the progress; a null Uri does nothing.
	 */
	private void uploadPhoto(Uri val) {
		if (val != null) {
			try {
				showProgress();
				new Thread(new ImageManager.ProfileUploader(context, 
						TomsManager.me.email, TomsManager.me.password, val, handler)).start();
				
			} catch (Exception e) {
				log(".uploadVideo : ", e);
			}
		}
	}

	/**
	 * The preview request targets only surfaces.get(0), while the session is created with the
	 * reader surface configured as well.
	 */
	private void initPreviewSession() {
		log(".initPreviewSession");
		
		try {
			surfaces.add(reader.getSurface());
			requestBuilder = camera
					.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			requestBuilder.addTarget(surfaces.get(0));

			camera.createCaptureSession(surfaces, stateCallback, handler);
			
		} catch (Exception e) {
			log(".initPreviewSession : ", e);
		}
	}

	/**
	 * On disconnect the device is released; on error it is also released and the fragment
	 * finishes.
	 */
	private CameraDevice.StateCallback callback = new CameraDevice.StateCallback() {

		@Override
		public void onOpened(CameraDevice cameraDevice) {
			camera = cameraDevice;
			initPreviewSession();
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			cameraDevice.close();
			camera = null;
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			cameraDevice.close();
			camera = null;
			finish();
		}

	};

	/**
	 * Stores the session and starts the repeating preview request; the camera null check skips
	 * this when the device was closed while configuring.
	 */
	private CameraCaptureSession.StateCallback stateCallback = new CameraCaptureSession.StateCallback() {

		@Override
		public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
			log(".stateCallback.onConfigureFailed");
		}

		@Override
		public void onConfigured(CameraCaptureSession cameraCaptureSession) {
			cameraSession = cameraCaptureSession;

			if (camera != null) {
				try {
					request = requestBuilder.build();
					cameraSession.setRepeatingRequest(request, captureCallbak,
							handler);
					
				} catch (Exception e) {
					log(".stateCallback.onConfigured : ", e);
				}
			}
		}

		@Override
		public void onClosed(CameraCaptureSession session) {
		}

	};

	/**
	 * Only logs start and completion; the still image itself is delivered to imageListener.
	 */
	private CameraCaptureSession.CaptureCallback captureCallbak = new CameraCaptureSession.CaptureCallback() {

		@Override
		public void onCaptureProgressed(CameraCaptureSession session,
				CaptureRequest request, CaptureResult partialResult) {
		}

		@Override
		public void onCaptureCompleted(CameraCaptureSession session,
				CaptureRequest request, TotalCaptureResult result) {
			log(".onCaptureCompleted");
		}

		@Override
		public void onCaptureStarted(CameraCaptureSession session,
				CaptureRequest request, long timestamp, long frameNumber) {
			log(".onCaptureStarted");
		}

		@Override
		public void onCaptureFailed(CameraCaptureSession session,
				CaptureRequest request, CaptureFailure failure) {
		}

		@Override
		public void onCaptureSequenceCompleted(CameraCaptureSession session,
				int sequenceId, long frameNumber) {
		}

		@Override
		public void onCaptureSequenceAborted(CameraCaptureSession session,
				int sequenceId) {
		}

	};

	/**
	 * Copies the single JPEG plane, then closes the image so that one of the reader's two slots is
	 * freed. It decodes the bytes and turns the bitmap by (rotation − ROTATION_90)·90 degrees:
	 * ROTATION_0 gives −90 and ROTATION_270 gives 180. The controls are revealed even if decoding
	 * threw.
	 */
	private ImageReader.OnImageAvailableListener imageListener = new ImageReader.OnImageAvailableListener() {

		@Override
		public void onImageAvailable(ImageReader imageReader) {
			log(".onImageAvailable");
			
			try {
				Image image = imageReader.acquireNextImage();
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] bytes = new byte[buffer.capacity()];
				buffer.get(bytes);
				image.close();

				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				bitmap = rotate(bitmap, (rotation - Surface.ROTATION_90) * 90);
				preview.setImageBitmap(bitmap);
				
			} catch (Exception e) {
			}

			preview.setVisibility(View.VISIBLE);
			save.setVisibility(View.VISIBLE);
			cancel.setVisibility(View.VISIBLE);
			discard.setVisibility(View.VISIBLE);
		}

	};

	/**
	 * Bound to the looper of the thread that builds the fragment; a message only ends the progress
	 * shown for the upload.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			dismissProgress();
		}
		
	};
	
	// Rotates by the given degrees and mirrors horizontally
	private Bitmap rotate(Bitmap source, int orientation) {
		Bitmap rotatedBitmap = source;
	
		if (source != null) {
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
	
			Matrix matrix2 = new Matrix();
			// Negates x, which is concatenated after the rotation.
			matrix2.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 });
			matrix.postConcat(matrix2);
	
			try {
				rotatedBitmap = Bitmap.createBitmap(source, 0, 0,
						source.getWidth(), source.getHeight(), matrix, true);
	
				// The source is recycled only when createBitmap produced a new bitmap; on
				// OutOfMemoryError the source is returned unchanged, and a null source returns
				// null.
				if (source != rotatedBitmap) {
					source.recycle();
					source = rotatedBitmap;
				}
			} catch (OutOfMemoryError e) {
			}
		}
		return source;
	}

}
