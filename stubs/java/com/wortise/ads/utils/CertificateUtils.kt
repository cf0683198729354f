// Stand-in for Wortise's com.wortise.ads.utils.CertificateUtils: SHA-256 of the app's signing certificates.
package com.wortise.ads.utils

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

object CertificateUtils {

    /** Hex SHA-256 of each signing certificate, or null when the package cannot be read. */
    fun getHashes(context: Context): List<String>? = runCatching {
        val manager = context.packageManager
        val signatures: Array<Signature>? = if (Build.VERSION.SDK_INT >= 28) {
            manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            manager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
        }
        signatures.orEmpty().map { signature ->
            MessageDigest.getInstance("SHA-256").digest(signature.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }.getOrNull()
}
