/*
 * Detects an installed DataWedge by scanning every installed application's package name. On the
 * first match, it writes the matching default profile by running the Motorola or Symbol install
 * task's copy directly on the calling thread.
 */
package com.elveRel.Scan.DataWedge;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elveRel.Scan.bMobileScanConstants;

import java.util.List;

public class DataWedgeScannerServiceReceiver 
{
	private Context context;

	public DataWedgeScannerServiceReceiver(Context context)
	{
		this.context = context;
	}

	public boolean checkForDataWedge() 
	{
		boolean hasDw = false;

		PackageManager pm = this.context.getPackageManager();
		List<ApplicationInfo> appsInstalled = pm.getInstalledApplications(0);

		for (ApplicationInfo app : appsInstalled)
		{
			// For each app the DataWedge name is tested before the Symbol name, so a package
			// containing both gets the Motorola profile; break stops the scan after the first
			// match.
			if (app.packageName.contains(bMobileScanConstants.DataWedgeBaseName))
			{
				MotorolaDataWedgeProfileInstallTask task = new MotorolaDataWedgeProfileInstallTask(context);
				task.doInBackground(null);

				hasDw = true;
				break;
			}
			else if (app.packageName.contains(bMobileScanConstants.SymbolDataWedgeBaseName))
			{
				SymbolDataWedgeProfileInstallTask task = new SymbolDataWedgeProfileInstallTask(context);
				task.doInBackground(null);

				hasDw = true;
				break;
			}
		}

		return hasDw;
	}
}
