/*
 * Supplies hasSigningCertificate for the package manager: it loads the package's signing info and
 * returns true only when some certificate in its signing history has exactly the given bytes. The
 * type argument is not used.
 */
package com.lanvetix.app;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.Arrays;

/**
 * The device's part that Robolectric leaves unimplemented: hasSigningCertificate answers whether the
 * installed package's signing history holds the given certificate.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    protected boolean hasSigningCertificate(String packageName, byte[] certificate, int type) {
        try {
            // The lookup goes through the application's package manager, so it sees packages a
            // test installed through the shadow, with the signing info set on them.
            SigningInfo signing = RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
            for (Signature signature : signing.getSigningCertificateHistory()) {
                if (Arrays.equals(signature.toByteArray(), certificate)) return true;
            }
        } catch (PackageManager.NameNotFoundException unknown) {
            // An unknown package holds no certificate.
        }
        // Both an unknown package and a history with no matching bytes end here, returning false.
        return false;
    }
}
