/*
 * Exercises the app's over-the-air update flow under Robolectric. Each test drives the main screen
 * of a fresh Phone by view-id names while the Phone's update server serves a chosen release. The
 * tests cover the manual check and the banner, which releases count as newer, the SHA-256-checked
 * download handed to the system installer, the fallback to the unknown-sources settings screen,
 * and the periodic WorkManager job that notifies or retries.
 */
package com.galdeno.softphone

import android.app.NotificationManager
import android.provider.Settings
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.galdeno.softphone.phone.Phone
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OtaUpdateTest {
    private lateinit var phone: Phone
    private val apk = "APK 1.0.2".toByteArray()
    /**
     * Unique-work name under which the app enqueues its periodic update check; info() and
     * Phone.runDuePeriodicWork both look the job up by it.
     */
    private val work = "nestor_periodic_ota_check"

    @Before
    fun boot() {
        phone = Phone()
    }

    /**
     * Destroys the activities and the service and closes the update server, so nothing carries
     * over into the next test's Phone.
     */
    @After
    fun end() = phone.close()

    /**
     * Phone.view returns only a visible view, so reading a text also asserts that its view is on
     * screen.
     */
    private fun text(id: String) = phone.view<TextView>(id).text.toString()
    private val updateDir get() = File(phone.app.cacheDir, "updates")
    /**
     * 3001 is the id the update notification is posted under; the result is null when none is
     * active.
     */
    private fun otaNotification() = phone.app.getSystemService(NotificationManager::class.java)
        .activeNotifications.singleOrNull { it.id == 3001 }

    @Test
    fun newerReleaseShowsBannerAndManualCheckOtherwiseSaysUpToDate() {
        phone.launch()
        phone.tap("btnCheckUpdate")
        // With nothing served, the manual check finds no newer release and toasts the installed
        // version.
        assertEquals("Uygulama güncel (v1.0.1).", ShadowToast.getTextOfLatestToast())

        phone.updates.serve(3, "1.0.2", "Yeni özellikler", apk)
        phone.tap("btnCheckUpdate")
        assertEquals("Yeni Sürüm Hazır: v1.0.2 (Kod 3)", text("tvOtaTitle"))
        assertEquals("Yeni özellikler", text("tvOtaNotes"))
    }

    @Test
    fun noBannerForReleaseNotNewerOrServerError() {
        phone.updates.serve(2, "1.0.1", "", apk)
        phone.launch()
        assertFalse(phone.top.findViewById<android.view.View>(R.id.otaBanner).isShown)
        // A release built directly rather than fetched; each copy below changes one field.
        val base = OtaReleaseInfo(true, 3, "1.0.2", "http://x/a.apk", "a".repeat(64), 1, false, "")
        assertTrue(base.isNewerThanInstalled())
        // A short digest, a blank URL or available=false each stop a release from counting as
        // newer, though its code 3 stays the same.
        assertFalse(base.copy(sha256 = "abc").isNewerThanInstalled())
        assertFalse(base.copy(apkUrl = " ").isNewerThanInstalled())
        assertFalse(base.copy(available = false).isNewerThanInstalled())

        phone.updates.serve(3, "1.0.2", "", apk)
        // With the server answering 500, the check must keep the banner hidden even though a newer
        // release is being served.
        phone.updates.errorStatus = 500
        phone.tap("btnCheckUpdate")
        assertFalse(phone.top.findViewById<android.view.View>(R.id.otaBanner).isShown)
    }

    @Test
    fun installDownloadsVerifiesAndHandsApkToInstaller() {
        phone.updates.serve(3, "1.0.2", "", apk)
        phone.launch()
        shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(true)
        // Drains earlier events, so the next events() holds only what the install tap caused.
        phone.events()
        phone.tap("btnInstallOta")
        // The download lands in cache/updates, named by its version code, and holds exactly the
        // served bytes.
        assertTrue(File(updateDir, "nestor-v3.apk").readBytes().contentEquals(apk))
        // Phone logs an intent outside the app as a system intent: here a VIEW of the APK's
        // FileProvider URI with the package-archive type.
        assertEquals(
            listOf("system intent: android.intent.action.VIEW content://com.galdeno.softphone.fileprovider/updates/nestor-v3.apk application/vnd.android.package-archive"),
            phone.events(),
        )
        assertEquals("Güncellemeyi İndir ve Kur", text("btnInstallOta"))
    }

    @Test
    fun digestMismatchToastsAndLeavesNoApkAndDisallowedInstallsOpenSettings() {
        phone.updates.serve(3, "1.0.2", "", apk, wrongDigest = true)
        phone.launch()
        phone.tap("btnInstallOta")
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Güncelleme hatası: APK SHA-256"))
        // A failed digest check leaves no file behind; listFiles gives null when the folder is
        // missing, and orEmpty turns that into an empty array.
        assertTrue(updateDir.listFiles().orEmpty().isEmpty())

        phone.updates.serve(3, "1.0.2", "", apk)
        // A fresh check loads the release with the right digest before the next install tap.
        phone.tap("btnCheckUpdate")
        shadowOf(phone.app.packageManager).setCanRequestPackageInstalls(false)
        phone.events()
        phone.tap("btnInstallOta")
        assertEquals(listOf("system intent: ${Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES} package:com.galdeno.softphone"), phone.events())
    }

    @Test
    fun periodicCheckIsUniqueNotifiesSucceedsOrRetries() {
        // WorkManager runs the first period as soon as the app enqueues it.
        phone.updates.serve(2, "1.0.1", "", apk)
        phone.launch()
        // Relaunching in a new Phone enqueues the check again; single() in info() proves that the
        // unique name kept it to one entry.
        phone.close()
        phone = Phone()
        phone.updates.serve(2, "1.0.1", "", apk)
        phone.launch()
        fun info() = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork(work).get().single()
        // The first period found no newer release, so no retry is counted and nothing is notified.
        assertEquals(0, info().runAttemptCount)
        assertTrue(otaNotification() == null)

        phone.updates.serve(3, "1.0.2", "Düzeltmeler", apk)
        phone.runDuePeriodicWork(work)
        val n = otaNotification()!!.notification
        assertEquals("M Phone v1.0.2 Hazır", n.extras.getCharSequence("android.title").toString())

        phone.updates.errorStatus = 503
        phone.runDuePeriodicWork(work)
        // A 503 during a period makes the work retry: it returns to ENQUEUED with one run attempt
        // counted instead of ending.
        assertEquals(WorkInfo.State.ENQUEUED, info().state)
        assertEquals(1, info().runAttemptCount)
    }
}
