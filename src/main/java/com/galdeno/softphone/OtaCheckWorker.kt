/*
 * Runs as a WorkManager coroutine job. It reads the update base URL from SecurePrefs, asks
 * OtaUpdateManager for update info, and posts an update notification only when that info is newer
 * than the installed version.
 */
package com.galdeno.softphone

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * WorkManager ile versiyon kontrolü.
 * Güncelleme varsa bildirim gösterir; indirmeyi başlatmaz.
 */
class OtaCheckWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result {
        val prefs = SecurePrefs(applicationContext)
        val baseUrl = prefs.otaBaseUrl
        // A null result is treated as a failed check and retried by WorkManager. Finding no newer
        // version still returns success.
        val info = OtaUpdateManager.checkForUpdate(baseUrl) ?: return Result.retry()
        if (info.isNewerThanInstalled()) {
            OtaUpdateManager.notifyUpdateAvailable(applicationContext, info)
        }
        return Result.success()
    }
}
