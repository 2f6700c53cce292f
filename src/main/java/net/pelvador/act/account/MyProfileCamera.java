/*
 * Captures a profile selfie with the device's front camera, or camera 0 when there is none, then
 * lets the user review it and either upload it or delete the existing one. A captured JPEG is
 * decoded, rotated and mirrored, written to a timestamped file, and uploaded on a background
 * thread. The shared handler gets the uploaded path, sends it in an account selfie request, and on
 * a zero result updates MyProfile and finishes. Deleting sends the same request with an empty
 * path. The camera is opened in onCreateView or surfaceCreated and released in surfaceDestroyed or
 * close(), so every method touching it assumes one of those ran first.
 */
package net.pelvador.act.account;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsAlert;
import net.pelvador.obj.TomsFragment;

public class MyProfileCamera extends TomsFragment implements Camera.PictureCallback, SurfaceHolder.Callback {
	
	// UI Objects
	SurfaceView viewfinder;
	Button shot;
	Button cancel;
	Button save;
	Button discard;
	Button delete;
	Button retry;
	PhotoView preview;
	Camera camera;
	SurfaceHolder holder;
	
	private TomsMember member;
	Bitmap bitmap;
	private TomsAlert confirmDelete;
	private MyProfile myprofile;
	/**
	 * Set only by uploadPhoto() once the file is written; the handler treats a null uri as meaning
	 * the selfie response came from a delete, not an upload.
	 */
	private Uri uri;
	/**
	 * Holds a Display.getRotation() value (0 to 3) from surfaceChanged; onPictureTaken turns it
	 * into 90 * (rotation - 1) degrees, e.g. ROTATION_0 gives -90 and ROTATION_90 gives 0.
	 */
	int rotation = 1;
	
	@Override
	public void onCreateView(LayoutInflater inflater, ViewGroup group)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.myprofile_camera, group, true);

		// viewfinder, controls
		viewfinder = (SurfaceView) view.findViewById(R.id.camera_view);
		shot = (Button) view.findViewById(R.id.camera_shot);
		cancel = (Button) view.findViewById(R.id.camera_cancel);
		save = (Button) view.findViewById(R.id.camera_save);
		discard = (Button) view.findViewById(R.id.camera_discard);
		delete = (Button) view.findViewById(R.id.camera_delete);
		retry = (Button) view.findViewById(R.id.camera_retry);
		preview = (PhotoView) view.findViewById(R.id.camera_preview);
		
		shot.setOnClickListener(click);
		cancel.setOnClickListener(click);
		save.setOnClickListener(click);
		discard.setOnClickListener(click);
		delete.setOnClickListener(click);
		retry.setOnClickListener(click);

		confirmDelete = new TomsAlert(activity);
		confirmDelete.setMessage(R.string.msg_delete);
		confirmDelete.setOnPositiveListener(click);
		
		// getData
		Bundle bundle = getArguments();
		if(bundle == null || !bundle.containsKey("member"))
		{
			// Without a member argument the fragment closes before any camera is opened.
			finish();
			return;
		}
		member = bundle.getParcelable("member");
		if(parent instanceof MyProfile)
		{
			myprofile = (MyProfile) parent;
		}

		if(camera == null)
		{
			// Opened here because setDelete() below calls stopPreview on it before the surface
			// exists; surfaceCreated opens one only if this is still null.
			camera = Camera.open(getCameraId());
		}
		holder = viewfinder.getHolder();
		// Preview only starts once the surface callbacks run.
		holder.addCallback(this);
		
		// 상태바 없애기
		activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		OrientationEventListener orientationListener = new OrientationEventListener(activity)
		{
			@Override
			public void onOrientationChanged(int orientation) 
			{
				// (방향센서 범위는 0~359, 이걸로 역으로 휴대폰을 회전해서 맞춰줌)
				int degrees = 360 - orientation;
				
				// The final % 4 folds values near a full turn back to 0, e.g. orientation 10 gives
				// 350 / 90 = 3.89, rounded to 4, then 0.
				int r = Math.round((degrees + 360) % 360 / 90.0f) % 4;
				log(".onOrientationChanged : degrees= " + degrees + ", rotation = " + r);
				if(r == 0)
				{
					camera.setDisplayOrientation(90);
				}
				else if(r == 1)
				{
					camera.setDisplayOrientation(0);
				}
				else if(r == 2)
				{
					camera.setDisplayOrientation(270);
				}
				else if(r == 3)
				{
					camera.setDisplayOrientation(180);
				}
			}
		};
		
		if(!TomsUtil.isNullOrEmpty(member.selfie))
		{
			TomsManager.getImageManager().getProfile(member.email, member.selfie, preview, 0);
			// An existing selfie opens in the delete state instead of the capture state.
			setDelete();
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		if(confirmDelete != null)
		{
			confirmDelete.dismiss();
		}
		close();
	}
	
	public void close()
	{
		if(camera != null)
		{
			// The preview callback is cleared before stopping so no frame is delivered to a
			// released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		if(bitmap != null)
		{
			bitmap.recycle();
		}
	}
	
	private int getCameraId()
	{
		// 전면카메라를 찾는다. 없으면 0.
		// 카메라개수를 구한다.
		// 카메라에 대한 정보를 저장할 객체.
		int cnt = Camera.getNumberOfCameras();
		for(int i=0; i<cnt; i++)
		{
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
			{
				// Returns the first front-facing camera found.
				return i;
			}
		}
		// With no front camera, the first camera (id 0) is opened instead.
		return 0;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,	int height)
	{
		Camera.CameraInfo info = new Camera.CameraInfo();
		
		rotation = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		log(".surfaceChanged 1 : w=" + width + ", h=" + height + ", r=" + rotation + ", info=" + info.orientation);

		// Each quarter turn of the display lowers the preview angle by 90, starting from 90 in the
		// natural orientation.
		int rotationAngle = 0;
		switch (rotation) 
		{
		case Surface.ROTATION_0			: rotationAngle =  90; break;
		case Surface.ROTATION_90		: rotationAngle =   0; break;
		case Surface.ROTATION_180		: rotationAngle = 270; break;
		case Surface.ROTATION_270		: rotationAngle = 180; break;
		}

		camera.setDisplayOrientation(rotationAngle);
		
		// In portrait rotations the surface's width and height are swapped so they are compared
		// against preview sizes along the camera's axes.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) 
		{
			int t = width;
			width = height;
			height = t;
		}
		
		/* determine optimal preview size and set camera.
		 */
		Camera.Parameters parameters = camera.getParameters();
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
    	int pw = 0, ph = 0;
    	// An exact match stops the search; otherwise the size with the smallest |dw| + |dh| wins,
    	// e.g. for 1280x720, 1280x960 (distance 240) beats 1920x1080 (1000). Ties keep the earlier
    	// size, and an empty list leaves 0x0.
    	for(Camera.Size size : previewSizes)
    	{
    		if(size.width == width && size.height == height)
    		{
    			pw = width;
    			ph = height;
    			break;
    		}
			if(Math.abs(width - pw) + Math.abs(height - ph) > Math.abs(width - size.width) + Math.abs(height - size.height))
    		{
				pw = size.width;
				ph = size.height;
    		}
    	}
		width = pw;
		height = ph;
    	
		log(".surfaceChanged 2 : w=" + width + ", h=" + height);
		// The preview is stopped while the preview size changes, then restarted.
		camera.stopPreview();
		parameters.setPreviewSize(width, height);
		camera.setParameters(parameters);
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		try 
		{
			if(holder.getSurface() == null)
			{
				return;
			}
			if(camera == null)
			{
				camera = Camera.open(getCameraId());
			}
			
			if(camera != null)
			{
				camera.setPreviewDisplay(holder);

				Camera.Parameters parameters = camera.getParameters();
				camera.setParameters(parameters);
				
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
		}
		catch(IOException e)
		{
			// If the surface cannot be attached the camera is released and cleared.
			if(camera != null)
			{
				camera.release();
				camera = null;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		if(camera != null)
		{
			// Releasing here means surfaceCreated must open the camera again when the view comes
			// back.
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}
	
	// take a photo
	private void takePhoto()
	{
		// Only the JPEG callback is passed, so onPictureTaken receives compressed JPEG bytes.
		camera.takePicture(null, null, this);
	}

	// save a photo
	private void uploadPhoto()
	{
		log(".uploadPhoto");
		camera.stopPreview();
		showProgress();
		try
		{
			// The name has one-second resolution, so two saves within the same second write to the
			// same file.
			File file = new File(ImageManager.DIRECTORY_DCIM, "/Pelvador/pelvador_" + TomsUtil.formatTime("yyyyMMddHHmmss", new Date().getTime()) + "." + ImageManager.PHOTO_EXTENTION);
			if(!file.getParentFile().exists())
			{
				file.getParentFile().mkdirs();
			}
			FileOutputStream fos = new FileOutputStream(file);
			try
			{
				bitmap.compress(ImageManager.PHOTO_FORMAT, 100, fos);
			}
			finally
			{
				fos.close();
			}
			// The uri is kept in the field so the handler can tell this upload apart from a
			// delete.
			uri = Uri.parse(file.getCanonicalPath());
			uploadPhoto(uri);
		}
		catch(Exception e)
		{
			log(".uploadPhoto : ", e);
			toast(e.getMessage());
			dismissProgress();
		}
	}

	// save a photo
	private void uploadPhoto(Uri uri)
	{
		if(uri != null)
		{
			try
			{
				new Thread(new ImageManager.ProfileUploader(context, TomsManager.me.email, TomsManager.me.password, uri, handler)).start();
				// Returning here leaves the progress shown until the handler receives the upload
				// result.
				return;
			}
			catch(Exception e)
			{
				log(".uploadPhoto : ", e);
			}
		}
		// Progress is hidden here only when no upload thread was started.
		dismissProgress();
	}
	
	// save a photo
	private void savePhoto(String path)
	{
		log(".savePhoto : path=" + path);
			
		SesData data = new SesData(SesData.REQ_CODE_ACCOUNT_SELFIE);
		// An empty path under "SF" is how a delete is sent.
		data.putBodyVal("SF", path);
		data.setHandler(handler);
		log(".savePhoto : " + data);
		TomsManager.sendData(data);
	}
	
	
	@Override
	public void onPictureTaken(byte[] data, Camera camera)
	{
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Rotation fixes the capture angle, and rotate() also mirrors the image.
		bitmap = rotate(bitmap, 90 * (rotation - 1));
		preview.setImageBitmap(bitmap);
		setPreview();
	}
	
	private View.OnClickListener click = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.camera_shot		: takePhoto(); break;
			// The capture buttons are hidden before the fragment finishes.
			case R.id.camera_cancel		: shot.setVisibility(View.GONE); cancel.setVisibility(View.GONE); finish(); break;
			case R.id.camera_save		: uploadPhoto(); break;
			// Discard frees the photo before returning to the live preview; retry returns without
			// freeing it.
			case R.id.camera_discard	: bitmap.recycle(); bitmap = null; setTakePhoto(); break;
			case R.id.camera_delete		: confirmDelete.show(); break;
			case R.id.camera_retry		: setTakePhoto(); break;
				
			// The confirm dialog's positive button shares this listener, so this id means the user
			// confirmed deleting the selfie.
			case R.id.alert_ok			: confirmDelete.dismiss();
										  showProgress();
										  savePhoto(""); break;
			}
		}
	};
	
	/**
	 * Capture state: live preview with neither button group shown.
	 */
	private void setTakePhoto()
	{
		camera.startPreview();
		preview.setVisibility(View.GONE);
		((ViewGroup)save.getParent()).setVisibility(View.GONE);
		((ViewGroup)delete.getParent()).setVisibility(View.GONE);
	}

	/**
	 * Review state: the new photo with the save group shown.
	 */
	private void setPreview()
	{
		camera.stopPreview();
		preview.setVisibility(View.VISIBLE);
		((ViewGroup)save.getParent()).setVisibility(View.VISIBLE);
		((ViewGroup)delete.getParent()).setVisibility(View.GONE);
	}

	/**
	 * Existing-photo state: the stored selfie with the delete group shown.
	 */
	private void setDelete()
	{
		camera.stopPreview();
		preview.setVisibility(View.VISIBLE);
		((ViewGroup)save.getParent()).setVisibility(View.GONE);
		((ViewGroup)delete.getParent()).setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns a new bitmap and recycles the input when createBitmap made a copy; on
	 * OutOfMemoryError the input is returned unchanged.
	 */
	private Bitmap rotate(Bitmap bitmap, int degree)
	{
        if(bitmap != null)
        { 
            Matrix matrix = new Matrix();
            matrix.postRotate(degree);
            
            /* 카메라 디폴트로 좌우가 반전되어 있다.
             * 그래서 미러기능을 여기서 세팅그림.
             */
           
        	Matrix vertical = new Matrix();
        	vertical.setValues(new float[] {-1F, 0F, 0F, 0F, 1F, 0F, 0F, 0F, 1F});
        	// postConcat applies the flip after the rotation, negating x in the rotated image.
        	matrix.postConcat(vertical);
            
            try
            {
                Bitmap converted = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if(bitmap != converted)
                {
                    bitmap.recycle();
                    bitmap = converted;
                }
            }
            catch(OutOfMemoryError ex)
            {
                // 메모리가 부족하여 회전을 시키지 못할 경우 그냥 원본을 반환한다.
            }
	    }
        return bitmap;
	}

	
	/**
	 * 핸들러.
	 */
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// Progress is dismissed for every message, whatever its code.
			dismissProgress();
			log("handler : " + msg);
			
			try
			{
				if(msg.what == ImageManager.RES_CODE_PHOTO_UPLOAD)
				{
					Bundle bundle = msg.getData();
					log(".handler : " + bundle);
					if(bundle != null)
					{
						// A missing FILE key throws, and the catch below shows the message as a
						// toast; a null bundle is ignored.
						if(bundle.containsKey("FILE"))
						{
							String path = bundle.getString("FILE");
							member.selfie = path;
							savePhoto(member.selfie);
						}
						else
						{
							throw(new Exception("File path has an error."));
						}
					}
				}
				else if(msg.what == SesData.RES_CODE_ACCOUNT_SELFIE)
				{
					SesData data = (SesData) msg.obj;
					// A zero RT is success; any other value is shown as an error toast and the
					// fragment stays open.
					if(data.getRT() == 0)
					{
						// With no uploaded file this response answers a delete, so the selfie is
						// cleared both on the member and on TomsManager.me.
						if(uri == null)
						{
							member.selfie = null;
	    					TomsManager.me.selfie = member.selfie;
						}
						myprofile.setSelfieStatus(1);
						myprofile.setProfileInfo(member);
						finish();
					}
					else
					{
						TomsUtil.toastError(context, data.getRT());
					}
				}
			}
			catch(Exception e)
			{
				log(".handler", e);
				toast(e.getMessage());
			}
		};
	};
}
