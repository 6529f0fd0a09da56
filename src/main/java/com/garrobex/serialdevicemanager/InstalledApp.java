package com.garrobex.serialdevicemanager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

/**
 * An app that can be launched, as the NDEF application record picker lists it.
 */
public class InstalledApp {
	private String name;
	private String packageName;
	private Drawable icon;

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	public Drawable getIcon() {
		return icon;
	}

	/**
	 * The apps with a launcher entry, by label.
	 */
	public ArrayList<InstalledApp> getInstalledApps(Context context) {
		PackageManager pm = context.getPackageManager();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ArrayList<InstalledApp> apps = new ArrayList<>();
		for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
			InstalledApp app = new InstalledApp();
			app.name = info.loadLabel(pm).toString();
			app.packageName = info.activityInfo.packageName;
			app.icon = info.loadIcon(pm);
			apps.add(app);
		}
		return apps;
	}
}
