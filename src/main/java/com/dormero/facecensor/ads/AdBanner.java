package com.dormero.facecensor.ads;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * A banner ad in the given container. Enabled, the container shows and an ad is requested;
 * disabled, the container is gone.
 */
public class AdBanner implements AdBannerControl {
    private final LinearLayout container;
    private final AdView adView;

    public AdBanner(Activity activity, LinearLayout container) {
        this.container = container;
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        container.addView(adView);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled) {
            container.setVisibility(View.VISIBLE);
            adView.loadAd(new AdRequest.Builder().build());
        } else {
            container.setVisibility(View.GONE);
        }
    }

    @Override
    public void resume() {
        adView.resume();
    }
}
