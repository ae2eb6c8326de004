/*
 * Detects a rooted device in three ways: a PackageManager lookup for each listed package, a
 * File.exists probe for su under each directory in SU_PATHS, and the same probe done natively
 * through RNative when its library is loaded. isRooted combines only the two file checks, while
 * hasRootApps needs a Context and is called on its own. Every check returns at its first hit.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.selrifen.wallet_new_theme.RNative;

import java.io.File;

/**
 * Root checks used at launch and before login: known root-management apps, an "su" binary on the
 * usual paths, and the native toolChecker library's check where it is loaded.
 */
public class RootDetector {

    private static final String[] ROOT_APP_PACKAGES = {
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "eu.chainfire.supersu",
            "com.koushikdutta.superuser",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.topjohnwu.magisk",
            "me.weishu.kernelsu"
    };

    private static final String[] SU_PATHS = {
            "/data/local/", "/data/local/bin/", "/data/local/xbin/", "/sbin/", "/su/bin/",
            "/system/bin/", "/system/bin/.ext/", "/system/bin/failsafe/", "/system/sd/xbin/",
            "/system/usr/we-need-root/", "/system/xbin/", "/cache/", "/data/", "/dev/"
    };

    public static boolean isRooted() {
        // This short-circuits, so the native check runs only when Java found no su file.
        return hasSuBinary() || hasRootBinary();
    }

    public static boolean hasRootApps(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : ROOT_APP_PACKAGES) {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so reaching the next line means a listed package is present.
                pm.getPackageInfo(packageName, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return false;
    }

    public static boolean hasSuBinary() {
        for (String path : SU_PATHS) {
            if (new File(path, "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the native toolChecker library to look for "su" on the same paths. Without the library
     * this check cannot run and reports nothing.
     */
    public static boolean hasRootBinary() {
        RNative rNative = new RNative();
        if (!rNative.isLoaded()) {
            return false;
        }
        // Turns each directory into a full file path, e.g. "/system/xbin/" becomes
        // "/system/xbin/su", keeping the same order as SU_PATHS.
        String[] paths = new String[SU_PATHS.length];
        for (int i = 0; i < SU_PATHS.length; i++) {
            paths[i] = SU_PATHS[i] + "su";
        }
        // Any positive count from the native check means rooted; zero or a negative value does
        // not.
        return rNative.checkForRoot(paths) > 0;
    }
}
