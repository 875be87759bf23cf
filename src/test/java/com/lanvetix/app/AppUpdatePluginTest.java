/*
 * Exercises the app-update plugin through the bridge, checking each answer's data or rejection
 * message and any activity the plugin starts. Before each test, a local HTTP server is started
 * that serves fixed APK bytes at one path, and it is stopped after the test. Tests set the shadow
 * package manager's state: whether installs may be requested, the installer source, and the
 * signing info of both the installed app and the downloaded archive, which the plugin compares.
 * Downloads go to a fixed file under the external files directory, so tests can inspect it to see
 * whether a download was kept or removed.
 */
package com.lanvetix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;

/** The installed version, install-permission settings and app update. */
@Config(shadows = ShadowSigningPackageManager.class)
public class AppUpdatePluginTest extends BridgeTest {
    /**
     * Both the installed-package lookups and the expected settings and listing URIs are built from
     * this id, so it must equal the app's package name.
     */
    private static final String PACKAGE = "com.lanvetix.app";
    /**
     * These are the served bytes: tests compare their SHA-256 with the checksum they pass and with
     * the saved file.
     */
    private static final byte[] APK = "PK update 1.6.6".getBytes(StandardCharsets.US_ASCII);
    /**
     * Only byte equality matters for this signer, because the shadow's hasSigningCertificate
     * compares raw certificate bytes.
     */
    private static final Signature APP_SIGNER = new Signature(new byte[] {0x30, 0x01, 0x02});

    private HttpServer server;
    private PackageManager packageManager;

    @Before
    public void serveTheApk() throws Exception {
        // Port 0 lets the system choose a free port, and download() reads the bound port back when
        // it builds the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so any other path, such as /missing.apk, gets a 404 from
        // the server, which the refusal test relies on.
        server.createContext("/quotr.apk", exchange -> {
            // The declared length is the exact byte count, so the client receives a fixed-length
            // body.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        // The superclass @Before launches the activity first, so this package manager belongs to
        // the running app.
        packageManager = activity.getPackageManager();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private JSONObject update(String method, JSONObject options) throws Exception {
        return call("QuotrAppUpdate", method, options);
    }

    /**
     * Where the checksum is not the step under test, tests pass an empty sha256, and the download
     * then goes on to the later checks.
     */
    private JSONObject download(String path, String sha256) throws Exception {
        return update("downloadAndInstall", new JSONObject()
            .put("apkUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path)
            .put("sha256", sha256));
    }

    private File downloaded() {
        return new File(activity.getExternalFilesDir(null), "updates/Quotr_update.apk");
    }

    /**
     * The SigningInfo signatures are set through the shadow, since the real class offers no setter
     * for them.
     */
    private static SigningInfo signedBy(Signature signer) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[] {signer});
        return signing;
    }

    /** Signs the installed app with APP_SIGNER; the device reads the downloaded APK as signed by downloadSigner. */
    private void signInstalledAppAndDownload(Signature downloadSigner) throws Exception {
        // The installed entry is fetched, given APP_SIGNER and reinstalled, so later lookups by
        // the plugin or the shadow see that signer.
        PackageInfo installed = packageManager.getPackageInfo(PACKAGE, PackageManager.GET_PROVIDERS
            | PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES | PackageManager.GET_PERMISSIONS);
        installed.signingInfo = signedBy(APP_SIGNER);
        shadowOf(packageManager).installPackage(installed);
        PackageInfo archive = new PackageInfo();
        archive.packageName = PACKAGE;
        archive.signingInfo = signedBy(downloadSigner);
        // The archive info is keyed by the download's absolute path, so reading the archive at
        // that path reports downloadSigner.
        shadowOf(packageManager).setPackageArchiveInfo(downloaded().getAbsolutePath(), archive);
    }

    /**
     * This returns lowercase hex. One test uppercases it to show that the plugin's checksum
     * comparison ignores case.
     */
    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // %02x pads each byte to two digits, so 0x0a becomes "0a" and the result is always 64
        // characters long.
        for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    @Test
    public void reportsTheInstalledVersion() throws Exception {
        JSONObject version = data(update("getInstalledVersion", new JSONObject()));
        assertEquals("android", version.getString("platform"));
        assertEquals("1.6.5", version.getString("versionName"));
        assertEquals(73, version.getInt("versionCode"));
        assertEquals(PACKAGE, version.getString("packageName"));
        // No installer source is set here, so the install counts as direct: not Play-managed, and
        // direct APK updates are allowed.
        assertEquals("direct", version.getString("distributionChannel"));
        assertFalse(version.getBoolean("playManaged"));
        assertTrue(version.getBoolean("directApkUpdates"));
    }

    @Test
    public void opensTheUnknownSourcesSettingsForThisApp() throws Exception {
        assertTrue(data(update("openUnknownSourcesSettings", new JSONObject())).getBoolean("ok"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings screen is scoped to this app through a package: URI.
        assertEquals("package:" + PACKAGE, settings.getDataString());
    }

    @Test
    public void downloadsAndOpensTheInstaller() throws Exception {
        // Without this grant the plugin rejects with permission_required, as the refusal test
        // shows.
        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        signInstalledAppAndDownload(APP_SIGNER);

        assertTrue(data(download("/quotr.apk", sha256(APK).toUpperCase(Locale.ROOT))).getBoolean("ok"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer gets a content URI from the app's file provider, and the downloaded file
        // stays in place with exactly the served bytes.
        assertTrue(installer.getDataString().startsWith("content://com.lanvetix.app.fileprovider/"));
        assertArrayEquals(APK, Files.readAllBytes(downloaded().toPath()));
    }

    @Test
    public void refusesUpdatesThatFailAStep() throws Exception {
        // The steps are checked in order: a missing URL, then the install permission before the
        // grant, then the checksum, the signature and the HTTP status.
        assertEquals("Missing apkUrl.", rejection(update("downloadAndInstall", new JSONObject())));
        assertEquals("permission_required", rejection(download("/quotr.apk", "")));

        shadowOf(packageManager).setCanRequestPackageInstalls(true);
        // These signer bytes differ from APP_SIGNER, so the certificate check finds no match.
        signInstalledAppAndDownload(new Signature(new byte[] {0x30, 0x09}));
        String wrongSum = sha256(new byte[] {1});
        String mismatch = rejection(download("/quotr.apk", wrongSum));
        // The mismatch message must contain both the expected and the actual sum, and it doubles
        // as the assertion's failure text.
        assertTrue(mismatch, mismatch.contains(wrongSum) && mismatch.contains(sha256(APK)));
        assertEquals("Download failed: Downloaded APK is not signed as this Quotr installation.",
            rejection(download("/quotr.apk", "")));
        // After the signature rejection, no downloaded file is left behind.
        assertFalse(downloaded().exists());
        assertEquals("Download failed: Server returned HTTP 404", rejection(download("/missing.apk", "")));
        // None of the failed calls started an installer or any other activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playManagedInstallUsesThePlayListing() throws Exception {
        // With the installing and initiating package set to com.android.vending, the install
        // counts as Play-managed.
        shadowOf(packageManager).setInstallSourceInfo(PACKAGE, "com.android.vending", "com.android.vending");
        JSONObject version = data(update("getInstalledVersion", new JSONObject()));
        assertTrue(version.getBoolean("playManaged"));
        assertFalse(version.getBoolean("directApkUpdates"));
        assertEquals("play_managed_install", rejection(update("openUnknownSourcesSettings", new JSONObject())));

        // In the Play-managed case the download call resolves ok but downloads nothing: it opens
        // the store listing, restricted to that store package, and writes no file.
        assertTrue(data(download("/quotr.apk", "")).getBoolean("ok"));
        Intent listing = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + PACKAGE, listing.getDataString());
        assertEquals("com.android.vending", listing.getPackage());
        assertFalse(downloaded().exists());
    }
}
