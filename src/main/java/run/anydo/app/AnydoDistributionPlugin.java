/*
 * Reports to the web layer how the app was installed. It asks the package manager for the
 * installer package and, on newer releases, the package source, and reads a declared channel from
 * the manifest metadata. It then folds these into one channel label. The single plugin method
 * resolves a JS object that holds the label alongside each raw input, so the caller can see why
 * that label was chosen.
 */
package run.anydo.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Registers the class with Capacitor under the name the JS side uses to call it.
 */
@CapacitorPlugin(name = "AnydoDistribution")
public class AnydoDistributionPlugin extends Plugin {
    @PluginMethod
    public void getInfo(PluginCall call) {
        PackageManager packageManager = getContext().getPackageManager();
        String packageName = getContext().getPackageName();
        String installerPackage = null;
        // With the unspecified default, a failed lookup can never match the local-file or
        // downloaded-file sideload checks below.
        int packageSource = PackageInstaller.PACKAGE_SOURCE_UNSPECIFIED;
        try {
            // getInstallSourceInfo exists only from API 30, and getPackageSource only from API 33.
            // Older releases fall back to getInstallerPackageName. If no lookup succeeds,
            // installerPackage stays null and packageSource stays unspecified.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo installSourceInfo = packageManager.getInstallSourceInfo(packageName);
                installerPackage = installSourceInfo.getInstallingPackageName();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    packageSource = installSourceInfo.getPackageSource();
                }
            } else {
                installerPackage = packageManager.getInstallerPackageName(packageName);
            }
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {}

        // Trimmed and lowercased so a metadata value such as " Sideload " still matches
        // "sideload"; the value stays "unknown" when there is no metadata or the lookup throws.
        String declaredChannel = "unknown";
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            if (applicationInfo.metaData != null) {
                String metadata = applicationInfo.metaData.getString("run.anydo.app.DISTRIBUTION_CHANNEL", "unknown");
                declaredChannel = metadata == null ? "unknown" : metadata.trim().toLowerCase();
            }
        } catch (PackageManager.NameNotFoundException | SecurityException ignored) {}

        // The installer package is tested first, so it wins: an install from one of the three
        // store installers with declaredChannel "sideload" is still labelled as that store.
        // Anything unmatched stays "unknown".
        String channel = "unknown";
        if ("com.android.vending".equals(installerPackage)) channel = "google-play";
        else if ("com.amazon.venezia".equals(installerPackage)) channel = "amazon-appstore";
        else if ("com.sec.android.app.samsungapps".equals(installerPackage)) channel = "samsung-galaxy-store";
        else if (packageSource == PackageInstaller.PACKAGE_SOURCE_LOCAL_FILE
                || packageSource == PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE
                || "sideload".equals(declaredChannel)) channel = "sideload";

        JSObject result = new JSObject();
        result.put("channel", channel);
        // A null installer is sent as an empty string so the JS side always receives a string.
        result.put("installerPackage", installerPackage == null ? "" : installerPackage);
        result.put("declaredChannel", declaredChannel);
        result.put("packageSource", packageSource);
        // True for every label except "sideload", including "unknown".
        result.put("storeManaged", !"sideload".equals(channel));
        call.resolve(result);
    }
}
