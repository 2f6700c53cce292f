/*
 * Shows the photo guide layout under its own title, with the guide's built-in title view hidden.
 */
package net.pelvador.act.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.pelvador.R;
import net.pelvador.obj.TomsFragment;

/** 프로필 사진 가이드 화면 */
public class MyProfilePhotoGuide extends TomsFragment {
    

    @Override
    public void onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        
        View view = layoutInflater.inflate(R.layout.signup_photo_guide, viewGroup, true);
        
        setTitle(R.string.signup_photo_guide);
        
        view.findViewById(R.id.signup_photo_guide_title).setVisibility(View.GONE);
    }
}
