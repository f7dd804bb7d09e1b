/*
 * Keeps a static reference to the application and starts the mobile ads SDK at launch, unless
 * stored settings say ads are disabled.
 */
package com.dormero.facecensor;

import android.app.Application;

import com.google.android.gms.ads.MobileAds;
import com.dormero.facecensor.imaging.SettingsStore;

public class CensorApp extends Application {
	public static CensorApp instance;

	@Override
	public void onCreate()
	{
		super.onCreate();

		instance = this;

		if (!SettingsStore.areAdsDisabled(this))
			MobileAds.initialize(this, getString(R.string.app_id));
	}
}
