/*
 * Second sign-up step: shows the member passed in the "profile" extra and lets the user choose a
 * profile photo from a context menu on the photo view. Pressing sign-up uploads the photo on a
 * background thread. The handler then gets the uploaded file name and sends a signup-profile
 * request with email, password, photo name, about-me and nickname. When the server accepts it, the
 * handler stores the credentials and starts the manager. The final outcome arrives as the "result"
 * extra in onNewIntent, which routes to main, to the pending screen, or back to the intro.
 */
package net.pelvador.act.account;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsMember;
import net.pelvador.app.TomsSettings;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;

public class SignUp2 extends TomsActivity {
	private Context context;
	private Intent intent;
	private Uri photoUri;
	private Bitmap bitmap, bitmap2;
	/**
	 * Edge in pixels of the square preview thumbnail, taken from the pixel_180 dimension and used
	 * for both width and height.
	 */
	private int WIDTH;
	private PhotoView photo;
	private EditText nickname, aboutme;
	private ImageManager im;
	private TomsMember member;
	private TomsSettings settings;
	
	/**
	 * Requested on every onResume; onPermissionsResult finishes the activity if any of them is
	 * denied.
	 */
	String[] permissions = {
	    	Manifest.permission.READ_EXTERNAL_STORAGE,
	        Manifest.permission.WRITE_EXTERNAL_STORAGE,
	    	Manifest.permission.READ_PHONE_STATE
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signup2);
		context = this;
		intent = getIntent();
		im = TomsManager.getImageManager();
		WIDTH = TomsUtil.getDimenPixel(this, R.dimen.pixel_180);

		Bundle args = intent.getExtras();
		if (args != null && args.containsKey("profile")) {
			member = args.getParcelable("profile");
		}

		// Stored email and password are wiped on entry, so credentials are only saved again once
		// the server accepts the profile in handleMessage.
		TomsManager.clearEmail();
		settings = TomsManager.getSettings();
		settings.remove(TomsSettings.SettingKey.Email);
		settings.remove(TomsSettings.SettingKey.Password);

		// Views are looked up and prefilled only when a profile extra was passed in.
		if (member != null) {
			photo = (PhotoView)findViewById(R.id.photo);
			nickname = (EditText)findViewById(R.id.nickname);		
			aboutme = (EditText)findViewById(R.id.aboutme);		

			nickname.setText(member.nickname);
			aboutme.setText(member.description);						
			registerForContextMenu(photo);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		dismissProgress();

		// A missing extra gives -1, which falls to the last branch: error toast and back to the
		// intro.
		int code = intent.getIntExtra("result", -1);
		if (code == 0) {
			goMain();
			finish();
		} else if (code == SesData.RESULT_TIMEOUT) {
			TomsUtil.toastError(this, code);
		} else if (code == SesData.RESULT_SIGNUP_PHOTO_PENDING) {
			Bundle bundle = new Bundle();
			bundle.putParcelable("profile", member);
			goActivity(SignUpPending.class, bundle);
			finish();
		} else  {
			TomsUtil.toastError(this, code);
			intro();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();	

		TomsUtil.requestPermissions(this, permissions);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		final EditText input = aboutme;
		if (input != null) {
			hideKeyboard(input);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();	
		
		// Frees any decoded bitmaps still held when the activity goes away.
		recycle();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		String title = getResources().getString(R.string.title_select);
		menu.setHeaderTitle(title);
		MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.signup2_photo_1, menu);
		
    	// The delete item is offered only while a photo URI is selected.
    	if (photoUri == null) {
    		menu.removeItem(R.id.menu_delete);
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_gallery:
			showPhotoPicker();
			break;

		case R.id.menu_delete:
			File file = null;
			if (photoUri != null) {
				// The URI path is treated as a local file when one exists. If delete fails, nothing
				// is cleared and no message is shown. Otherwise only the selection is cleared.
				file = new File(photoUri.getPath());
				if (file != null && file.exists()) {
					if (file.delete()) {
						photoUri = null;
						photo.setImageDrawable(null);

						toast(R.string.msg_deleted);
					}
					return false;
				}
				// When the path names no existing file, only the selection and preview are
				// cleared.
				photoUri = null;
				photo.setImageDrawable(null);
				toast(R.string.msg_deleted);
				return false;
			}			
			toast(R.string.err_signup_no_file_to_delete);

			break;
		}

		return false;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		log(".onActivityResult : requestCode=" + requestCode + ", resultCode=" + resultCode);
		if (requestCode == TomsActivity.REQUEST_PHOTO) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// If the result carries no data URI, the URI returned by showPhotoPicker
					// before launch is kept.
					if (data != null && data.getData() != null) {
						photoUri = data.getData();
					}

					if (photoUri != null) {
						// Earlier bitmaps are released before decoding the new image.
						recycle();

						bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);						
						if (bitmap != null) {
							// The full-size decode stays in bitmap and the WIDTH×WIDTH thumbnail
							// in bitmap2; recycle frees both.
							bitmap2 = im.getThumb(bitmap, WIDTH, WIDTH, 0);
							photo.setImageBitmap(bitmap2);
						} else {
							photo.setImageDrawable(null);
							photoUri = null;
						}
					}
				} catch (Exception e) {
					// Any decode failure clears the preview, frees the bitmaps and drops the
					// selection, so sign-up is refused until another pick.
					log(".onActivityResult : " + e);
					photo.setImageDrawable(null);
					recycle();
					photoUri = null;
					toast(R.string.err_signup_photo);
				}
			} else {
				photoUri = null;
			}
		}
	}
	
	@Override
	public void onPermissionsResult(ArrayList<String> granted, ArrayList<String> denied) {
		log(".onPermissionsResult");

		if (denied.size() != 0) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		intro();
	}

	public void onClick(View v) {
	    switch (v.getId()) {		
	    case R.id.photo:
	    	openContextMenu(v);
	    	break;
	    	
	    case R.id.signup:
	    	// Submitting needs a selected photo; updatePhoto repeats this check along with the
	    	// credential checks.
	    	if (photoUri == null) {
	    		toast(R.string.err_signup_photo);
	    		return;
	    	}
			updatePhoto();
	    	break;
			
		case R.id.signup_photo_guide:
			goActivity(SignUpPhotoGuide.class);
			break;
	    }
	}

	private void showPhotoPicker() {
		// When this reports that a permission request was started, the picker is not opened, and
		// the user picks the gallery item again after answering.
		boolean requesting = TomsUtil.requestPermissions(this, new String[] {
				Manifest.permission.READ_EXTERNAL_STORAGE, 
				Manifest.permission.WRITE_EXTERNAL_STORAGE 
		});

		if (!requesting) {
			// The URI is kept before the picker returns; onActivityResult uses it when the result
			// has no data URI.
			photoUri = ImageManager.showPhotoPicker(this, "profile_");
		}
	}

	private void updatePhoto() {
		log(".updatePhoto");
		if (photoUri== null) {
			toast(R.string.err_signup_photo);
			
			return;
		}

		// Email and password must already be on the member from the earlier step; the upload needs
		// both.
		if (TomsUtil.isNullOrEmpty(member.email)) {
			toast(R.string.err_signup_email_null);

			return;
		}

		if (TomsUtil.isNullOrEmpty(member.password)) {
			toast(R.string.err_signup_password_null);

			return;
		}

	    // The progress stays up until the handler or onNewIntent dismisses it.
	    showProgress();

		// The uploader runs off the main thread and reports back through handler with
		// RES_CODE_PHOTO_UPLOAD.
		Thread upload = new Thread(new ImageManager.ProfileUploader(this, member.email, member.password, photoUri, handler));
		upload.start();
	}

	/**
	 * Handles two stages in turn: the photo upload result, then the server reply to the profile
	 * request, which also comes here because the request is given this handler.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			log(".handleMessage : " + msg);
			if (msg.what == ImageManager.RES_CODE_PHOTO_UPLOAD) {
				Bundle bundle = msg.getData();
				// A non-empty "FILE" value is the uploaded photo's name; the form fields are
				// copied into the member alongside it.
				if (bundle.containsKey("FILE") && !TomsUtil.isNullOrEmpty(bundle.getString("FILE"))) {
					String fileName = bundle.getString("FILE");

					member.nickname = nickname.getText().toString();
					member.description = aboutme.getText().toString();
					member.photo = fileName;

					SesData ses = new SesData(SesData.REQ_CODE_SIGNUP_PROFILE);
					ses.putBodyVal("EM", member.email);
					ses.putBodyVal("PW", member.password);
					ses.putBodyVal("PF", fileName);
					ses.putBodyVal("AM", aboutme.getText().toString());
					ses.putBodyVal("NN", nickname.getText().toString());

					ses.setHandler(this);
					log(".handleMessage : " + ses);
					// call send data (send to server)
					TomsManager.sendData(ses);
					// Returning here keeps the progress visible while the profile request is
					// pending.
					return;
				} else if (bundle.containsKey("ERROR")) {
					toast(bundle.getString("ERROR"));
				}
			} else if (msg.what == SesData.RES_CODE_SIGNUP_PROFILE) {
				SesData data = (SesData)msg.obj;
				// RT 0 means the profile was accepted: the credentials are saved and the manager
				// connects only if start succeeds.
				if (data.getRT() == 0) {
					log(" registered!!!");
					
					settings.set(TomsSettings.SettingKey.Email, member.email);
					settings.set(TomsSettings.SettingKey.Password, member.password);

					if (TomsManager.start()) {
						TomsManager.connect();
					}
					return;
				} else {
					// On rejection the error is shown, the email cleared and the progress
					// dismissed below.
					TomsUtil.toastError(context, data.getRT());
					TomsManager.clearEmail();
				}
			}

			// Reached on an upload error, a missing file name, a failed signup reply or any other
			// message code.
			dismissProgress();
		}
	};

	private void goMain() {
		// Exceptions from the intro call are swallowed, so the result is set even if navigation
		// fails.
		setResult(Activity.RESULT_OK);
		try {
			TomsManager.intro(this);
		} catch(Exception e) {
		}
	}
	
	private void recycle() {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}  
		if (bitmap2 != null && !bitmap2.isRecycled()) {
			bitmap2.recycle();
		}
		
		// Nulling both makes later calls no-ops, so recycle is safe to call more than once.
		bitmap = bitmap2 = null;
	}
}
