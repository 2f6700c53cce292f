package kr.co.priretec.remonsdk;

import android.view.View;

import kr.co.priretec.remonsdk.util.RemonUtil;

/**
 * Click handler for the logo on an image ad. Like the logo on a banner (AdView's TermsView), it
 * opens the terms page.
 */
class AdLogoClickListener implements View.OnClickListener {
    private static final String TERMS_URL = "http://www.adsvendor.example/sdk/info/agreement_txt.html";
    private AdActivity activity;

    AdLogoClickListener(AdActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        RemonUtil.Landing(this.activity, TERMS_URL);
    }
}
