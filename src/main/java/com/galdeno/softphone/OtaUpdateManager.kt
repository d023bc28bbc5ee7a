/*
 * Checks a remote JSON endpoint for a newer release, downloads the APK it names while hashing it,
 * and hands the verified file to the system package installer. It can also post a notification and
 * register a recurring background check. The expected order is checkForUpdate, then
 * downloadAndVerifyApk with the returned OtaReleaseInfo, then launchApkInstaller with the returned
 * File. The two network methods are suspend functions that switch to Dispatchers.IO, while
 * scheduling, installing and notifying run on the caller's thread. No mutable state is shared; the
 * methods share only the private constants for the channel, the notification id and the unique
 * work name.
 */
package com.galdeno.softphone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object OtaUpdateManager {

    /**
     * notifyUpdateAvailable uses this id both to create the channel and to build the notification,
     * so both places always name the same channel.
     */
    private const val CHANNEL_OTA  = "nestor_ota_updates"
    private const val NOTIF_OTA_ID = 3001
    /**
     * With ExistingPeriodicWorkPolicy.KEEP, an existing schedule under this name is kept, so
     * calling schedulePeriodicChecks on every start neither resets the interval nor adds a second
     * job.
     */
    private const val WORK_NAME    = "nestor_periodic_ota_check"

    /** WorkManager ile 6 saatte bir arka planda sessiz güncelleme kontrolü başlatır */
    fun schedulePeriodicChecks(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val rq = PeriodicWorkRequest.Builder(OtaCheckWorker::class.java, 6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context.applicationContext)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, rq)
    }

    /** OTA endpoint'ine istek atar; HTTP hatası veya istisna durumunda NULL döner */
    suspend fun checkForUpdate(otaBaseUrl: String): OtaReleaseInfo? = withContext(Dispatchers.IO) {
        val versionUrl = "${otaBaseUrl.trimEnd('/')}/api/mobile/version.json"
        val conn = (URL(versionUrl).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10_000
            readTimeout    = 10_000
            setRequestProperty("Accept", "application/json")
        }

        // Timeouts, I/O errors and malformed JSON all end in the catch and become null, so null
        // means the check failed; a successful check with nothing new gives an object whose
        // available is false.
        try {
            // Any status other than 200 returns null; the return still runs the finally block, so
            // the connection is disconnected.
            if (conn.responseCode != 200) return@withContext null

            val body    = conn.inputStream.bufferedReader().use { it.readText() }
            val payload = JSONObject(body)

            // The opt getters fall back to defaults for missing fields instead of throwing. The
            // hash is lowercased to match the lowercase hex digest built in downloadAndVerifyApk.
            OtaReleaseInfo(
                available    = payload.optBoolean("available", false),
                versionCode  = payload.optInt("version_code", 0),
                versionName  = payload.optString("version_name", ""),
                apkUrl       = payload.optString("apk_url", ""),
                sha256       = payload.optString("sha256", "").lowercase(),
                sizeBytes    = payload.optLong("size_bytes", 0L),
                forceUpdate  = payload.optBoolean("force_update", false),
                releaseNotes = payload.optString("release_notes", "")
            )
        } catch (_: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    /** APK'yı indir, SHA-256 doğrula ve güvenli önbellek alanında sakla */
    suspend fun downloadAndVerifyApk(context: Context, release: OtaReleaseInfo, onProgress: (Int) -> Unit = {}): File =
        withContext(Dispatchers.IO) {
            val cacheDir = File(context.cacheDir, "updates").apply { mkdirs() }
            val destFile = File(cacheDir, "nestor-v${release.versionCode}.apk")
            // Bytes go to the .tmp file first, so destFile's name holds only a file whose hash has
            // already matched.
            val tmpFile  = File(cacheDir, "nestor-v${release.versionCode}.apk.tmp")

            val conn = (URL(release.apkUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout    = 60_000
            }

            try {
                if (conn.responseCode != 200) {
                    throw IllegalStateException("APK indirilemedi (HTTP ${conn.responseCode})")
                }

                // The progress total is the server's Content-Length if positive, otherwise
                // size_bytes from the manifest; if neither is positive, no progress is reported
                // until the final 100.
                val totalBytes = conn.contentLengthLong.takeIf { it > 0 } ?: release.sizeBytes
                var downloaded = 0L
                val digest     = MessageDigest.getInstance("SHA-256")

                conn.inputStream.use { input ->
                    tmpFile.outputStream().use { out ->
                        val buffer = ByteArray(32_768)
                        var read: Int
                        // The loop ends when read returns -1 at end of stream.
                        while (input.read(buffer).also { read = it } > 0) {
                            out.write(buffer, 0, read)
                            // The digest is fed the same bytes that are written, so the file never
                            // needs a second pass to hash it.
                            digest.update(buffer, 0, read)
                            downloaded += read
                            if (totalBytes > 0) {
                                // For example, 1,250,000 of 5,000,000 bytes gives 25; coerceIn
                                // caps the value at 100 if more bytes arrive than the total
                                // announced.
                                onProgress(((downloaded * 100) / totalBytes).toInt().coerceIn(0, 100))
                            }
                        }
                        // Syncing forces the written bytes to storage before the file is renamed
                        // into place.
                        out.fd.sync()
                    }
                }

                // SHA-256 bütünlük doğrulaması (Constant-time)
                val computedHex = digest.digest().joinToString("") { String.format("%02x", it) }
                // The %02x format yields lowercase hex and the expected value is lowercased again,
                // so a server's letter case cannot cause a mismatch; on mismatch the temp file is
                // removed before throwing.
                if (!MessageDigest.isEqual(computedHex.toByteArray(), release.sha256.lowercase().toByteArray())) {
                    tmpFile.delete()
                    throw SecurityException("APK SHA-256 bütünlük doğrulaması başarısız! Kurulum iptal edildi.")
                }

                // An existing file is removed before the rename; if renameTo still fails, the temp
                // file is copied over the target and then deleted.
                if (destFile.exists()) destFile.delete()
                if (!tmpFile.renameTo(destFile)) {
                    tmpFile.copyTo(destFile, overwrite = true)
                    tmpFile.delete()
                }

                // This final call reports completion even when no total was known during the loop.
                onProgress(100)
                destFile
            } finally {
                // Unlike checkForUpdate, this method does not catch: HTTP, I/O and hash failures
                // reach the caller as exceptions.
                conn.disconnect()
            }
        }

    /** Kurulum diyaloğunu tetikler */
    fun launchApkInstaller(context: Context, apkFile: File) {
        val pm = context.packageManager
        // Without the install-unknown-apps permission, the settings page for this package is
        // opened and the method returns; the caller must invoke it again after the user grants
        // access.
        if (!pm.canRequestPackageInstalls()) {
            val permIntent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(permIntent)
            return
        }

        // FileProvider.getUriForFile throws IllegalArgumentException if this authority has no
        // configured path covering the updates cache folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", apkFile)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The read grant lets the installer open the content URI, since the file sits in
            // app-private cache.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(intent)
    }

    /** Güncelleme bildirimi yayınlar */
    fun notifyUpdateAvailable(context: Context, release: OtaReleaseInfo) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not override settings the user has changed,
        // so this can run before every notification.
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_OTA, "Uygulama Güncellemeleri", NotificationManager.IMPORTANCE_DEFAULT)
        )

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take this
        // intent's extras.
        val pendIntent = PendingIntent.getActivity(
            context, 3002,
            Intent(context, MainActivity::class.java).putExtra("",true),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notif = NotificationCompat.Builder(context, CHANNEL_OTA)
            .setSmallIcon(R.drawable.ic_nestor_emblem)
            .setContentTitle("M Phone v${release.versionName} Hazır")
            .setContentText(release.releaseNotes.ifBlank { "Güncellemek için dokunun." })
            .setAutoCancel(true)
            .setContentIntent(pendIntent)
            .build()

        // A fixed id means a later update notification replaces an earlier one instead of adding
        // another.
        mgr.notify(NOTIF_OTA_ID, notif)
    }
}
