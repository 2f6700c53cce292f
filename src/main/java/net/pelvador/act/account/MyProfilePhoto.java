/*
 * Shows the member's profile photos one per page in a flipper, opening at the slot given by the
 * "position" argument. The photos come from the static list MyProfile.photoThumbs, which this
 * screen also changes in place. Tapping a photo shows or hides an overlay with three buttons. Edit
 * asks for storage permissions, opens the picker, and uploads the chosen image on a background
 * thread; the handler then stores the uploaded file name in the current slot. Delete empties the
 * slot locally, and make-primary moves the slot to index 0 and closes the screen.
 */
package net.pelvador.act.account;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelvador.R;
import net.pelvador.app.TomsManager;
import net.pelvador.app.TomsUtil;
import net.pelvador.io.ImageManager;
import net.pelvador.net.SesData;
import net.pelvador.obj.CenteredButton;
import net.pelvador.obj.PhotoView;
import net.pelvador.obj.TomsActivity;
import net.pelvador.obj.TomsFlipper;
import net.pelvador.obj.TomsFragment;

/**
 * <ul>
 * <li>프로필 사진을 보여주는 화면</li>
 * <li>사진 업로드</li>
 * <li>사진 변경</li>
 * </ul>
 */
public class MyProfilePhoto extends TomsFragment {
    /** 사진뷰 */
    private TomsFlipper photos;
    /** 오버레이 뷰 */
    private View overlay;
    /** 버튼들을 담은 뷰 */
    private LinearLayout buttons;

    /** 사진 변경 버튼 */
    private CenteredButton edit;
    /** 사진 삭제 버튼 */
    private CenteredButton delete;
    /** 대표 사진 변경 버튼 */
    private CenteredButton primary;
    /** 프로필 사진 설명 */
    private TextView mainDesc;
    /** ProfilePhoto 배열의 위치값 */
    private int position = 0;
    /** 선택한 사진의 Uri */
    private Uri photoUri;
    /** 클릭 이벤트 */
    private View.OnClickListener click = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            
            // Edit is never blocked here. setPosition disables the button at slot 0, so in
            // practice it only fires for later slots.
            if (view.getId() == R.id.edit) {
                
                showPhotoPicker();
                
            } else if (view.getId() == R.id.delete) {
                
                // Slot 0 and slots with no photo are ignored. This matches the disabled state that
                // setPosition gives these buttons.
                if (position == 0 || TomsUtil.isNullOrEmpty(MyProfile.photoThumbs.get(position).photo)) return;
                
                delete();
                
            } else if (view.getId() == R.id.primary) {
                
                if (position == 0 || TomsUtil.isNullOrEmpty(MyProfile.photoThumbs.get(position).photo)) return;
                
                if (position == 0) return;
                
                makePrimary();
                
            } else if (view.getId() == R.id.photos) {
                
                // One tap toggles the overlay and the button bar together, so the two always share
                // the same visibility.
                if (overlay.getVisibility() == View.VISIBLE) {
                    overlay.setVisibility(View.GONE);
                    buttons.setVisibility(View.GONE);
                    
                } else {
                    overlay.setVisibility(View.VISIBLE);
                    buttons.setVisibility(View.VISIBLE);
                }
            }
        
        }
    };

    /** 화면 변경 정보를 받는다. */
    private TomsFlipper.OnViewChangeListener change = new TomsFlipper.OnViewChangeListener() {
        @Override
        public void onChange(View view, int i) {
        
            // Each page flip copies the flipper's displayed child back into position and
            // re-evaluates the buttons.
            setPosition();
        }
    };

    @Override
    public void onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        
        View view = layoutInflater.inflate(R.layout.myprofile_photo, viewGroup, true);
        setTitle(TomsManager.me.nickname);
        
        photos = view.findViewById(R.id.photos);
        overlay = view.findViewById(R.id.overlay);
        buttons = view.findViewById(R.id.buttons);
        
        edit = view.findViewById(R.id.edit);
        delete = view.findViewById(R.id.delete);
        primary = view.findViewById(R.id.primary);
        
        mainDesc = view.findViewById(R.id.photo_main_desc);
        
        Bundle bundle = getArguments();
        // The screen needs a "position" argument and an already loaded shared list. Without them
        // it closes at once and no listeners are attached.
        if (bundle.containsKey("position") && MyProfile.photoThumbs != null) {
            
            position = bundle.getInt("position");
            
            photos.setOnViewChangeListener(change);
            photos.setOnClickListener(click);
            
            edit.setOnClickListener(click);
            delete.setOnClickListener(click);
            primary.setOnClickListener(click);
            
            setProfile();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        
        super.onActivityResult(requestCode, resultCode, intent);
        
        if (requestCode == TomsActivity.REQUEST_PHOTO && resultCode == Activity.RESULT_OK) {
            
            // If the result carries no data Uri, the Uri returned earlier by showPhotoPicker is
            // kept and uploaded instead.
            if (intent != null && intent.getData() != null) {
                photoUri = intent.getData();
            }
            
            uploadPhoto();
        }
    }

    @Override
    public void onPermissionsResult(ArrayList<String> grantedArray, ArrayList<String> deniedArray) {
        
        log(".onPermissionsResult");
        
        // This re-enters showPhotoPicker only when nothing was denied. That second call finds the
        // permissions granted and opens the picker.
        if (deniedArray.size() == 0) showPhotoPicker();
    }

    /** 핸들러 */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        
            dismissProgress();
            
            // Only the photo-upload result is acted on; any other message just closes the progress
            // dialog. An "ERROR" entry shows a toast and leaves the list unchanged.
            if (msg.what != SesData.RES_CODE_MEMBER_PROFILE && msg.what == ImageManager.RES_CODE_PHOTO_UPLOAD) {
                Bundle bundle = msg.getData();
                if (bundle.containsKey("ERROR")) {
                    toast(bundle.getString("ERROR"));
                    return;
                }
                
                // The new entry has status "A". setPosition enables primary only for "C", so a
                // freshly uploaded photo cannot be made primary yet.
                MyProfile.photoThumbs.set(position, new MyProfile.ProfilePhoto(bundle.getString("FILE"), "A"));
                setProfile();
            }
        }
    };

    /** 사진 업로드를 시작한다. */
    private void uploadPhoto() {
        
        showProgress();
        
        // The upload runs off the main thread with the signed-in member's credentials, and its
        // result comes back through handler.
        new Thread(new ImageManager.ProfileUploader(context, TomsManager.me.email, TomsManager.me.password, photoUri, handler)).start();
    }

    /** 사진 선택 화면을 보여준다. */
    private void showPhotoPicker() {
        
        activity.setPasscodeLock(false);
        
        String[] requiredPermissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        
        // When the helper returns true the picker is not opened now. onPermissionsResult calls
        // this method again once every permission is granted.
        if (TomsUtil.requestPermissions(activity, requiredPermissions)) return;
        
        photoUri = ImageManager.showPhotoPicker(this, "profile_");
    }

    /** 사진을 삭제한다. */
    private void delete() {
        
        // Only the shared list and the page's image are cleared. No server request is made from
        // this screen.
        MyProfile.photoThumbs.set(position, new MyProfile.ProfilePhoto());
        ((PhotoView)photos.getChildAt(position)).setImageDrawable(null);
        
        setPosition();
    }

    /** 대표 사진으로 변경한다. */
    private void makePrimary() {
        
        // The chosen photo moves to index 0 and the photos before it shift one place right. For
        // example, [A,B,C,D] at position 2 becomes [C,A,B,D].
        MyProfile.ProfilePhoto tmpPhoto = MyProfile.photoThumbs.get(position);
        
        for (int i = position; i > 0; i--) {
            MyProfile.photoThumbs.set(i, MyProfile.photoThumbs.get(i - 1));
        }
        
        MyProfile.photoThumbs.set(0, tmpPhoto);
        
        position = 0;
        
        // The screen closes right after reordering, so the new order is seen only through the
        // shared list.
        finish();
    }

    /** 프로필 정보를 설정한다. */
    private void setProfile() {
        
        // Nothing happens when position lies beyond the list.
        if (MyProfile.photoThumbs.size() > position) {
            
            // All pages are rebuilt only when their count differs from the list size. Otherwise
            // only the current page reloads its path, which is the case after an upload fills a
            // slot.
            if (photos.getChildCount() != MyProfile.photoThumbs.size()) {
                
                photos.removeAllViews();
                
                for (int i = 0; i < MyProfile.photoThumbs.size(); i++) {
                    PhotoView photoView = new PhotoView(context);
                    photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    photoView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    photoView.setBackgroundResource(R.drawable.bg_profile_photo);
                    
                    // A null entry leaves its page with only the background drawable.
                    if (MyProfile.photoThumbs.get(i) != null) {
                        photoView.setPath(ImageManager.getProfilePath(TomsManager.me.email, MyProfile.photoThumbs.get(i).photo, false));
                    }
                    
                    photos.addView(photoView);
                }
            } else {
                ((PhotoView)photos.getChildAt(position)).setPath(ImageManager.getProfilePath(TomsManager.me.email, MyProfile.photoThumbs.get(position).photo, false));
            }
            
            // The displayed child is set before setPosition, because setPosition reads position
            // back from the flipper.
            photos.setDisplayedChild(position);
            
            setPosition();
        }
    }

    /** 선택된 사진의 위치를 확인후 버튼을 설정한다. */
    private void setPosition() {
        // The flipper is the source of truth for position, and the title shows it one-based. For
        // example, child 2 gives "3".
        position = photos.getDisplayedChild();
        
        setTitle(TomsUtil.getString(R.string.profile_photo_title, position + 1));
        
        MyProfile.ProfilePhoto tmpPhoto = MyProfile.photoThumbs.get(position);
        
        if (position == 0)
            mainDesc.setVisibility(View.VISIBLE);
        else
            mainDesc.setVisibility(View.GONE);
        
        // At slot 0 all three buttons are disabled, and on an empty later slot only edit is
        // enabled. On a filled later slot, delete and edit are enabled and primary follows the "C"
        // status.
        if (position == 0 || TomsUtil.isNullOrEmpty(tmpPhoto.photo)) {
            delete.setEnabled(false);
            primary.setEnabled(false);
            edit.setEnabled(position != 0);
        } else {
            delete.setEnabled(true);
            primary.setEnabled(tmpPhoto.status.equals("C"));
            edit.setEnabled(true);
        }
        
    }
    
}
