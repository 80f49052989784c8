package com.gt3.gtxtasker;

import android.content.Context;
import android.content.Intent;

/**
 * Tells a free account that the feature it tried is for Pro accounts, and offers the Be a Pro
 * screen.
 */
public class onlyInPro {
	public onlyInPro(final Context ctx) {
		new ConfirmBox(ctx, "{fa-star} This feature is available only for Pro accounts.\nWould you like to become a Pro?", new Tools.stringCallback() {
			public void onOk(String value) {
				Intent settingsGoPro = new Intent(ctx, SettingsOptions.class);
				settingsGoPro.putExtra("layout", R.layout.activity_options_pro);
				settingsGoPro.putExtra("title", "Be a Pro");
				settingsGoPro.putExtra("initCallback", "initBeAPro");
				ctx.startActivity(settingsGoPro);
			}
		}, "{fa-star} Be a Pro", null);
	}
}
