/*
 * Holds one over-the-air release description and decides whether to offer it: available, version
 * code above the installed BuildConfig.VERSION_CODE, non-blank URL, and a 64-character digest.
 */
package com.galdeno.softphone

/**
 * forceUpdate, sizeBytes and releaseNotes play no part in the newer-than check.
 */
data class OtaReleaseInfo(
    val available: Boolean,
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val forceUpdate: Boolean,
    val releaseNotes: String
) {
    // Newer than the installed version code, with a download URL and a full hex SHA-256 digest.
    fun isNewerThanInstalled(): Boolean =
        available &&
            versionCode > BuildConfig.VERSION_CODE &&
            apkUrl.isNotBlank() &&
            sha256.length == 64
}
