package uk.co.braratra.android.library.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.util.JSALogUtil;

import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.config.SDIRuntimeConfig;
import uk.co.braratra.android.library.eo.model.SDIPackage;
import uk.co.braratra.android.library.eo.model.SDIPackaged;
import uk.co.braratra.android.library.eo.model.SDIPrice;

/**
 * Collection of static methods for working with application package info and {@link SDIPackage} instances
 */
public class SDIPackageUtil {
    /**
     * Only the leading major and minor numbers are captured. An optional "p" and any suffix are
     * accepted, so "3.12p-beta" gives 3 and 12.
     */
    private static final Pattern VERSION_NAME_PATTERN = Pattern.compile("(\\d+)\\.(\\d+)p?.*");

    /*
     * Returns the Application's version string
     */
    public static String getAppVersionName(Context context) {
        return getAppPackageInfo(context).versionName;
    }

    /*
     * Returns the Application's version code
     */
    public static int getAppVersionCode(Context context) {
        return getAppPackageInfo(context).versionCode;
    }

    /*
     * Returns the Application's package information
     */
    public static PackageInfo getAppPackageInfo(Context context) {
        // Stays null when the package lookup fails, so callers that dereference the result can
        // throw a NullPointerException.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            if(SDIApplication.isDebugging()) {
                e.printStackTrace();
            }
        }

        return packageInfo;
    }

    /**
     * Returns true if versionWithUpdate should be considered an update with respect to versionCurrent, else false
     *
     * @param versionCurrent Current version
     * @param versionWithUpdate The new version
     *
     * @return boolean True if versionWithUpdate should be considered newer than versionCurrent, else false
     */
    public static boolean isNewVersion(String versionCurrent, String versionWithUpdate) {
        final Matcher versionCurrentMatcher = VERSION_NAME_PATTERN.matcher(versionCurrent);
        final Matcher versionWithUpdateMatcher = VERSION_NAME_PATTERN.matcher(versionWithUpdate);

        final boolean isNewVersion;

        // If either string does not match the pattern, it is never treated as an update.
        if(versionCurrentMatcher.matches() && versionWithUpdateMatcher.matches()) {
            final int major = Integer.parseInt(versionCurrentMatcher.group(1));
            final int minor = Integer.parseInt(versionCurrentMatcher.group(2));
            final int majorCompare = Integer.parseInt(versionWithUpdateMatcher.group(1));
            final int minorCompare = Integer.parseInt(versionWithUpdateMatcher.group(2));

            // Compares major first, then minor. For example, 2.0 over 1.9 is true, while 1.10 over
            // 1.10 is false because equal versions are not new.
            isNewVersion = (majorCompare > major) || ((major == majorCompare) && (minorCompare > minor));

        } else {
            isNewVersion = false;
        }

        return isNewVersion;
    }

    public static boolean isPartnerBuild(Context context) {
        boolean bIsPartnerBuild = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A version code above 10000 marks a partner build, so 10000 itself does not count.
            if(packageInfo.versionCode > 10000) {
                bIsPartnerBuild = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            JSALogUtil.e("error retrieving package info", e);
        }
        return bIsPartnerBuild;
    }

    public static List<? extends SDIPackage> getPurchasablePackages(SDIPackaged packaged, SDIRuntimeConfig runtimeConfig) {
        final List<? extends SDIPackage> allPackages = packaged.getPackages();
        final List<? extends SDIPackage> packages;
        // In HD-only configurations, only high-quality packages are considered before the
        // purchasable filter is applied.
        if(runtimeConfig.isHdOnly()) {
            packages = SDIPackage.Util.getHighQualityPackages(allPackages);
        } else {
            packages = allPackages;
        }
        return getPurchasablePackages(packages);
    }

    /**
     * Given a list of {@link SDIPackage} the function will return a copy of the list
     * with any packages that are not purchasable removed.
     * @param inputPackages the source list to be filtered, should not be null
     * @return list of packages that are purchasable - never null
     */
    public static List<? extends SDIPackage> getPurchasablePackages(List<? extends SDIPackage> inputPackages) {
        // Always returns a new list, even when nothing is filtered out, so callers may modify it
        // without touching the input.
        List<SDIPackage> purchasablePackages = new ArrayList<SDIPackage>();
        for (SDIPackage inputPackage : inputPackages) {
            if(isPurchasable(inputPackage)) {
                purchasablePackages.add(inputPackage);
            }
        }
        return purchasablePackages;
    }

    /**
     * Given a {@link SDIPackage} returns a boolean indicating if the package is purchasable
     * @param sdiPackage the {@link SDIPackage} instance to be tested, should not be null
     * @return a boolean indicating if the product is purchasable
     */
    public static boolean isPurchasable(SDIPackage sdiPackage) {
        final SDIPrice price = sdiPackage.getPrice();
        // A package is purchasable when either its raw price or its raw retail price is set. A
        // null price object throws.
        return (price.getRawPrice() != null) || (price.getRawRetailPrice() != null);
    }
}
