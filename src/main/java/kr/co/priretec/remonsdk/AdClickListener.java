/*
 * Handles a tap on the image ad. It cancels auto close, starts install tracking when the activity
 * has the needed data, and opens the link, or failing that the phone number, through
 * RemonUtil.Landing. It then notifies the click callback.
 */
package kr.co.priretec.remonsdk;

import android.view.View;

import kr.co.priretec.remonsdk.common.AdConstant;
import kr.co.priretec.remonsdk.util.RemonUtil;

class AdClickListener implements View.OnClickListener {
    private AdActivity activity;

    AdClickListener(AdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Stopping and releasing the timer first stops auto close from finishing the activity
        // while the landing page opens.
        AdTimer.getInstance().stop();
        AdTimer.releaseInstance();
        // Tracking starts before landing so its result can be passed to RemonUtil.Landing as the
        // install flag.
        boolean isInstall = this.activity.startInstallTracking();
        // A non-empty link takes priority over tel. If both are null or empty, nothing opens, but
        // the click callback below still runs.
        if ((this.activity.link != null) && (this.activity.link.length() > 0)) {
            RemonUtil.Landing(this.activity, this.activity.link, AdConstant.LandingType.ELSE, isInstall);
        } else {
            if ((this.activity.tel != null) && (this.activity.tel.length() > 0)) {
                RemonUtil.Landing(this.activity, this.activity.tel, AdConstant.LandingType.TEL, isInstall);
            }
        }
        if ((this.activity.listener != null) && (this.activity.listener.OnAdClickedListener != null)) {
            this.activity.listener.OnAdClickedListener.OnClickedAd();
        }
    }
}
