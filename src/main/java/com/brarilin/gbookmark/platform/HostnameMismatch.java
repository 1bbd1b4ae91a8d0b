package com.brarilin.gbookmark.platform;

import android.annotation.TargetApi;
import android.net.http.SslError;
import android.os.Build;

/**
 * HostnameMismatch is the class to detect
 * whether SSL error caused by hostname mismatch or not.
 *
 * It checks the error codes of SslError, so it does not depend on locale.
 */
@TargetApi(Build.VERSION_CODES.FROYO)
public class HostnameMismatch {

    /**
     * Array of SSL errors which must not be present
     * for an error to count as a hostname mismatch only.
     */
    private static final int[] errors = new int[] {
            SslError.SSL_EXPIRED,
            SslError.SSL_NOTYETVALID,
            SslError.SSL_UNTRUSTED
    };

    /**
     * Common name of hostname
     */
    private final String commonName;


    public HostnameMismatch(final String commonName) {
        this.commonName = commonName;
    }

    /**
     * True only when no expiry, validity-date or trust error is set and the primary error is the
     * hostname mismatch itself.
     */
    private static boolean isOnlyHostNameMismatch(final SslError sslError) {
        for (final int errorType : errors) {
            if (sslError.hasError(errorType))
                return false;
        }

        return sslError.getPrimaryError() == SslError.SSL_IDMISMATCH;
    }

    /**
     * Detects SSL errors caused by hostname mismatch
     *
     * @param sslError SslError instance
     * @return true if sslError failed by verifying hostname
     */
    public boolean eq(final SslError sslError) {
        if (isOnlyHostNameMismatch(sslError)) {
            // Accepted only if the certificate's common name equals commonName exactly, case
            // included.
            return commonName.equals(sslError.getCertificate().getIssuedTo().getCName());
        }

        return false;
    }

}
