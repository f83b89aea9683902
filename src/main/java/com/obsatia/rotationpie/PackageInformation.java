package com.obsatia.rotationpie;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists installed apps with their label, package name and icon, leaving out system apps that have
 * no update unless system packages are asked for. The Context given to the constructor must be
 * non-null.
 */
public class PackageInformation {
	
	private Context mContext=null;
	
	public PackageInformation(Context _mContext){
		mContext = _mContext;
	}	
	
	private ArrayList<InfoObject> getPackages(){
		ArrayList<InfoObject> apps = getInstalledApps(false);
		return apps;
	}	
	
	public ArrayList<InfoObject> getInstalledApps(boolean getSysPackages) {
		ArrayList<InfoObject> res = new ArrayList<InfoObject>();
		final PackageManager pm = mContext.getPackageManager();
		List<ApplicationInfo> packs = pm.getInstalledApplications(0);


		//sort the items by it's display name.
		// Sorting happens before filtering, so the returned list stays in display-name order; the
		// loop only skips entries and never reorders them.
		Collections.sort(packs,new ApplicationInfo.DisplayNameComparator(pm));				
		
		for (int i=0; i<packs.size(); i++) {
			ApplicationInfo p = packs.get(i);
			// unless system packages are asked for, skip system apps that have not been updated
			if (!getSysPackages && ((p.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
					&& ((p.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0))
				continue;
			InfoObject newInfo = new InfoObject();
			newInfo.appname = p.loadLabel(mContext.getPackageManager()).toString();
			newInfo.pname = p.packageName;
			newInfo.icon = p.loadIcon(mContext.getPackageManager());
			res.add(newInfo);
		}
		return res;
	}	
	
	
	/*
	 * Holds info about each installed app
	 */
	class InfoObject {

		public String appname = "";
		public String pname = "";
		public String versionName = "";
		public int versionCode = 0;
		public Drawable icon;

		public void InfoObjectAggregatePrint() {
			// The app name doubles as the log tag.
			Log.v(appname,"" + appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
		}
	}	
}
