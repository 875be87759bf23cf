/*
 * Exposes a Capacitor plugin that lets web code read the installed version and install source, and
 * update a sideloaded build from a downloaded APK. A build whose channel is "play", or one
 * installed by the Google Play store, goes to the store listing instead of taking an APK. A direct
 * update runs gate checks on the calling thread, then the download, the optional SHA-256 compare
 * and the signer check on a background thread, and finally starts the system installer on the UI
 * thread. The helpers share no state beyond the current activity and the build's configured
 * distribution channel.
 */
package com.lanvetix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

@CapacitorPlugin(name = "QuotrAppUpdate")
public class AppUpdatePlugin extends Plugin {
    /**
     * Resolves version, package and install-source details for the web layer; any exception, such
     * as a missing activity, becomes a single reject.
     */
    @PluginMethod
    public void getInstalledVersion(PluginCall call) {
        try {
            Activity activity = requireActivity();
            String packageName = activity.getPackageName();
            PackageManager packageManager = activity.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // On API 28+ the long form is read, because the int field is deprecated there; older
            // devices only have the int field.
            long versionCode =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            String installerPackage = getInstallerPackageName(activity);
            // Either source is enough, so a build marked "direct" but installed through the Play
            // store still counts as Play-managed.
            boolean playManaged = isPlayBuild() || isGooglePlayInstaller(installerPackage);

            JSObject result = new JSObject();
            result.put("platform", "android");
            result.put("versionName", packageInfo.versionName != null ? packageInfo.versionName : "");
            result.put("versionCode", versionCode);
            result.put("packageName", packageName);
            result.put("distributionChannel", distributionChannel());
            result.put("installerPackage", installerPackage);
            result.put("playManaged", playManaged);
            // True only when all three hold: the channel is "direct", the install is not
            // Play-managed, and the manifest declares REQUEST_INSTALL_PACKAGES.
            result.put(
                "directApkUpdates",
                isDirectBuild() && !playManaged && declaresInstallPackagesPermission(activity)
            );
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not read installed version: " + safeMessage(error));
        }
    }

    @PluginMethod
    public void openUnknownSourcesSettings(PluginCall call) {
        try {
            Activity activity = requireActivity();
            // The Play check runs first and rejects with a short code; the direct-build checks
            // after it reject with full sentences.
            if (shouldUsePlayUpdates(activity)) {
                call.reject("play_managed_install");
                return;
            }
            if (!supportsInAppApkInstall(call, activity)) return;
            // From API 26 the unknown-sources grant is per app, so the per-package screen is
            // opened; older versions only have the global security settings screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
                );
                activity.startActivity(intent);
            } else {
                activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
            }

            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("message", "Opened Android install settings.");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not open install settings: " + safeMessage(error));
        }
    }

    /**
     * Runs the gate checks synchronously, then downloads, verifies and installs off the main
     * thread, resolving once the installer is opened.
     */
    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        // Declared final so the background and UI-thread lambdas can capture it.
        final Activity activity;
        try {
            activity = requireActivity();
        } catch (Exception error) {
            call.reject("Quotr is not active: " + safeMessage(error));
            return;
        }
        // For Play-managed installs the call is resolved by opening the store rather than
        // rejected.
        if (shouldUsePlayUpdates(activity)) {
            openGooglePlayListing(call, activity);
            return;
        }

        final String apkUrl = call.getString("apkUrl", "");
        final String expectedSha256 = call.getString("sha256", "");
        if (apkUrl == null || apkUrl.trim().isEmpty()) {
            call.reject("Missing apkUrl.");
            return;
        }
        if (!supportsInAppApkInstall(call, activity)) return;

        try {
            // On API 26+ the user must grant this app permission to install packages; a missing
            // grant rejects with the fixed code "permission_required" rather than a sentence.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                !activity.getPackageManager().canRequestPackageInstalls()
            ) {
                call.reject("permission_required");
                return;
            }
        } catch (Exception permissionError) {
            call.reject("Android could not authorize an APK update: " + safeMessage(permissionError));
            return;
        }

        // Network and file work must stay off the UI thread, where Android throws
        // NetworkOnMainThreadException for network access.
        new Thread(() -> {
            try {
                File apkFile = downloadApk(apkUrl);
                // The checksum is optional: a blank sha256 skips it. The compare trims and ignores
                // case, so an expected "AB12…" matches the computed lowercase "ab12…".
                if (expectedSha256 != null && !expectedSha256.trim().isEmpty()) {
                    String actualSha256 = sha256(apkFile);
                    if (!expectedSha256.trim().equalsIgnoreCase(actualSha256)) {
                        call.reject(
                            "Downloaded APK checksum did not match. Expected " +
                            expectedSha256 +
                            " but got " +
                            actualSha256
                        );
                        return;
                    }
                }
                // Runs even when no checksum was given; on a mismatch it deletes the file and
                // throws, which lands in the outer catch as "Download failed".
                verifyApkSigner(activity, apkFile);

                // startActivity for the installer is posted back to the UI thread.
                activity.runOnUiThread(() -> {
                    try {
                        installApk(apkFile);
                        JSObject result = new JSObject();
                        result.put("ok", true);
                        result.put("message", "Android installer opened.");
                        call.resolve(result);
                    } catch (Exception installError) {
                        call.reject("Could not open Android installer: " + safeMessage(installError));
                    }
                });
            } catch (Exception error) {
                call.reject("Download failed: " + safeMessage(error));
            }
        }).start();
    }

    /**
     * Turns a missing activity into an exception so every caller's catch block converts it into a
     * reject.
     */
    private Activity requireActivity() {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("No Android activity is available.");
        }
        return activity;
    }

    /**
     * A null or blank channel reads as "unknown", which is neither "play" nor "direct", so such a
     * build fails supportsInAppApkInstall and uses Play updates only when the Play store installed
     * it.
     */
    private String distributionChannel() {
        String channel = BuildConfig.DISTRIBUTION_CHANNEL;
        if (channel == null || channel.trim().isEmpty()) return "unknown";
        return channel.trim();
    }

    private boolean isPlayBuild() {
        return "play".equalsIgnoreCase(distributionChannel());
    }

    private boolean isDirectBuild() {
        return "direct".equalsIgnoreCase(distributionChannel());
    }

    private boolean shouldUsePlayUpdates(Activity activity) {
        return isPlayBuild() || isGooglePlayInstaller(getInstallerPackageName(activity));
    }

    private boolean isGooglePlayInstaller(String installerPackage) {
        return "com.android.vending".equals(installerPackage);
    }

    /**
     * API 30+ uses getInstallSourceInfo; older versions use the deprecated direct lookup. A null
     * installer or any exception yields "", which matches no installer check.
     */
    private String getInstallerPackageName(Activity activity) {
        try {
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            String installer =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? packageManager.getInstallSourceInfo(packageName).getInstallingPackageName()
                    : packageManager.getInstallerPackageName(packageName);
            return installer != null ? installer : "";
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * Applies three checks in order, rejecting the call with its own message on the first failure;
     * a false return means the call is already settled, so callers just return.
     */
    private boolean supportsInAppApkInstall(PluginCall call, Activity activity) {
        if (!isDirectBuild()) {
            call.reject("This Quotr build is managed by Google Play and cannot install external APK updates.");
            return false;
        }
        if (isGooglePlayInstaller(getInstallerPackageName(activity))) {
            call.reject("This installation is managed by Google Play and cannot install external APK updates.");
            return false;
        }
        if (!declaresInstallPackagesPermission(activity)) {
            call.reject("This direct build is missing Android's package-install permission. Rebuild the direct release.");
            return false;
        }
        return true;
    }

    /**
     * Checks only that the manifest requests the permission, not that the user granted it; that
     * grant is tested separately with canRequestPackageInstalls. Any lookup failure counts as not
     * declared.
     */
    private boolean declaresInstallPackagesPermission(Activity activity) {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(
                activity.getPackageName(),
                PackageManager.GET_PERMISSIONS
            );
            if (packageInfo.requestedPermissions == null) return false;
            for (String permission : packageInfo.requestedPermissions) {
                if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void openGooglePlayListing(PluginCall call, Activity activity) {
        try {
            String packageName = activity.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.android.vending");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(intent);
            } catch (Exception ignored) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "https://play.google.com/store/apps/details?id=" + packageName
                ));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("message", "Opened Google Play for this Quotr installation.");
            call.resolve(result);
        } catch (Exception error) {
            call.reject("Could not open Google Play: " + safeMessage(error));
        }
    }

    /**
     * Saves into an "updates" folder under the app-specific external files directory, using one
     * fixed file name that each download replaces. Connect and read time out after 20 s and 60 s,
     * any non-2xx status throws, and the body is copied in 8 KB chunks.
     */
    private File downloadApk(String apkUrl) throws Exception {
        Activity activity = requireActivity();
        File updatesDir = new File(activity.getExternalFilesDir(null), "updates");
        if (!updatesDir.exists() && !updatesDir.mkdirs()) {
            throw new Exception("Could not create updates folder.");
        }
        File apkFile = new File(updatesDir, "Quotr_update.apk");
        // Removing the earlier download means a failure before any bytes are written leaves no
        // stale APK at this path.
        if (apkFile.exists()) {
            apkFile.delete();
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(apkUrl).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(60000);
        // HttpURLConnection follows redirects only within the same protocol, so an http-to-https
        // redirect comes back as a 3xx and is rejected below.
        connection.setInstanceFollowRedirects(true);
        connection.connect();

        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            connection.disconnect();
            throw new Exception("Server returned HTTP " + status);
        }

        try (
            BufferedInputStream input = new BufferedInputStream(connection.getInputStream());
            FileOutputStream output = new FileOutputStream(apkFile)
        ) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            output.flush();
        } finally {
            connection.disconnect();
        }

        // A 2xx response with an empty body leaves a zero-length file, which is rejected here.
        if (!apkFile.exists() || apkFile.length() <= 0) {
            throw new Exception("Downloaded APK file is empty.");
        }
        return apkFile;
    }

    /**
     * Returns normally only when the archive's package name equals this app's and its certificates
     * match the installed ones; every other path deletes the file and throws.
     */
    private void verifyApkSigner(Activity activity, File apkFile) throws Exception {
        PackageManager packageManager = activity.getPackageManager();
        String packageName = activity.getPackageName();
        String path = apkFile.getAbsolutePath();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo archive = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES);
            if (archive != null && packageName.equals(archive.packageName) && archive.signingInfo != null) {
                // With several signers, every one of them must be a certificate of the installed
                // package.
                if (archive.signingInfo.hasMultipleSigners()) {
                    Signature[] signers = archive.signingInfo.getApkContentsSigners();
                    // Starts false for a null or empty signer array, so an archive with no signers
                    // fails.
                    boolean all = signers != null && signers.length > 0;
                    for (Signature signer : signers != null ? signers : new Signature[0]) {
                        all &= packageManager.hasSigningCertificate(
                            packageName, signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509);
                    }
                    if (all) return;
                } else {
                    // With a single signer, any certificate in the rotation history that the
                    // installed package holds is enough, so an APK signed with a rotated key whose
                    // lineage includes the current one passes.
                    Signature[] history = archive.signingInfo.getSigningCertificateHistory();
                    for (Signature signer : history != null ? history : new Signature[0]) {
                        if (packageManager.hasSigningCertificate(
                            packageName, signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)) return;
                    }
                }
            }
        } else {
            // Before API 28 the full signature sets are compared as sets, ignoring order, and must
            // be equal.
            PackageInfo archive = packageManager.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (
                archive != null && packageName.equals(archive.packageName) &&
                archive.signatures != null && archive.signatures.length > 0 && installed.signatures != null &&
                new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(installed.signatures)))
            ) return;
        }
        // Also reached when the archive cannot be parsed, since getPackageArchiveInfo then returns
        // null.
        apkFile.delete();
        throw new Exception("Downloaded APK is not signed as this Quotr installation.");
    }

    private void installApk(File apkFile) {
        Activity activity = requireActivity();
        Uri apkUri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".fileprovider",
            apkFile
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * Streams the file through the digest and formats each of the 32 bytes as two lowercase hex
     * digits, giving 64 characters; for example, byte -1 formats as "ff".
     */
    private String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                digest.update(buffer, 0, count);
            }
        }
        byte[] bytes = digest.digest();
        StringBuilder output = new StringBuilder();
        for (byte value : bytes) {
            output.append(String.format(Locale.US, "%02x", value));
        }
        return output.toString();
    }

    /**
     * When the message is null or blank it falls back to the exception's simple class name, for
     * example "NullPointerException".
     */
    private String safeMessage(Exception error) {
        String message = error.getMessage();
        return message == null || message.trim().isEmpty() ? error.getClass().getSimpleName() : message;
    }
}
