/*
 * Shadows the package manager's queryContentProviders so it builds its answer from the providers
 * the installed packages declare, letting code under test find providers of stub packages.
 */
package com.ss.launcher;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric's package manager answers queryContentProviders with null; this one lists the
 * providers of the installed packages, as the system does.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowProviderQuery extends ShadowApplicationPackageManager {
	@Implementation
	protected List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
		List<ProviderInfo> list = new ArrayList<ProviderInfo>();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// GET_PROVIDERS is needed for p.providers to be filled, and packages that declare none
		// leave it null. A null processName matches every provider; otherwise only providers with
		// an equal processName are kept, and uid and flags are ignored.
		for (PackageInfo p : pm.getInstalledPackages(PackageManager.GET_PROVIDERS))
			if (p.providers != null)
				for (ProviderInfo info : p.providers)
					if (processName == null || processName.equals(info.processName))
						list.add(info);
		return list;
	}
}
