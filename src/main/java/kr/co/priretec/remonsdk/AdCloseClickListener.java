package kr.co.priretec.remonsdk;

import android.view.View;

import kr.co.priretec.remonsdk.common.AdConstant;

/**
 * Click handler for the close button. It closes the ad the same way as the back key and the
 * auto-close timer.
 */
class AdCloseClickListener implements View.OnClickListener {
    private AdActivity activity;

    AdCloseClickListener(AdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        AdTimer.getInstance().stop();
        AdTimer.releaseInstance();
        this.activity.updateState(AdConstant.ADState.AdStop);
        this.activity.unregisterInstallReceiver();
        this.activity.releaseWebView();
        this.activity.finish();
    }
}
