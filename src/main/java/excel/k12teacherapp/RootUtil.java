package excel.k12teacherapp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

/**
 * Root check: a test-keys build, an su binary on the usual paths, or an installed root manager.
 */
public class RootUtil {

	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/data/local/xbin/su",
			"/data/local/bin/su", "/su/bin/su", "/system/app/Superuser.apk"};

	private static final String[] ROOT_PACKAGES = {"eu.chainfire.supersu", "com.noshufou.android.su",
			"com.koushikdutta.superuser", "com.topjohnwu.magisk"};

	public static boolean isDeviceRooted(Context context) {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		PackageManager packageManager = context.getPackageManager();
		for (String rootPackage : ROOT_PACKAGES) {
			try {
				packageManager.getPackageInfo(rootPackage, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				// not installed
			}
		}
		return false;
	}
}
