/*
 * STAND-IN for the phone's user and the parts of Android that Robolectric leaves to the caller:
 * it boots the launcher activity from the real manifest, starts and stops the services that the app
 * asks for, brings up the activities it starts, answers permission requests, changes the default
 * network, turns the screen off and on, kills and sticky-restarts the service, runs due periodic
 * work, and lets main-thread and background work settle. The start (PhoneStart) and the tests
 * drive the app through it.
 */
package com.galdeno.softphone.phone

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.work.WorkManager
import com.galdeno.softphone.SecurePrefs
import com.galdeno.softphone.SipCoreManager
import androidx.work.impl.ExecutionListener
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast

class Phone {
    val app = RuntimeEnvironment.getApplication()!!
    private val stack = ArrayList<ActivityController<out Activity>>()
    var service: ServiceController<out Service>? = null
        private set
    private var startId = 0
    private var networkId = 100
    private var answered: Any? = null
    /** What appeared since the last call of events(): toasts, notifications, intents. */
    private val seen = ArrayList<String>()
    private var toastsSeen = 0
    private var notificationsSeen = mapOf<Int, String>()

    /** The update server; the app is pointed at it through its own setting, SecurePrefs.otaBaseUrl. */
    val updates = UpdateServerStandIn()

    init {
        AndroidKeyStoreStandIn.install()
        SecurePrefs(app).otaBaseUrl = updates.baseUrl
        // The phone lies locked, as when a call rings in; the incoming screen asks to dismiss it.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // Each Robolectric test is a new process with new folders, but FileProvider keeps the paths
        // of the first in a static cache.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        // So do WorkManager and its startup provider keep the instance of the first.
        for ((type, field) in listOf(WorkManagerImpl::class.java to "sDefaultInstance",
                WorkManagerImpl::class.java to "sDelegatedInstance", AppInitializer::class.java to "sInstance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // At process start Android creates the manifest's content providers (WorkManager's too).
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA)
        for (provider in info.providers.orEmpty()) {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(provider.name) as Class<ContentProvider>).create(provider)
        }
    }

    val top: Activity get() = stack.last().get()

    /** Starts the app as the launcher does: the manifest's launcher entry. */
    fun launch(): Activity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        open(intent)
        settle()
        return top
    }

    fun <T : View> view(id: String): T {
        val resId = app.resources.getIdentifier(id, "id", app.packageName)
        val v = top.findViewById<View>(resId)
        require(resId != 0 && v != null && v.isShown) { "no visible view '$id' on ${top.javaClass.simpleName}" }
        @Suppress("UNCHECKED_CAST")
        return v as T
    }

    fun type(id: String, text: String) {
        view<EditText>(id).setText(text)
        settle()
    }

    fun tap(id: String) {
        view<View>(id).performClick()
        settle()
    }

    /** Answers the activity's pending permission request, as the user would. */
    fun answerPermissions(grant: Boolean) {
        val activity = top
        val request = shadowOf(activity).lastRequestedPermission
        require(request != null && request !== answered) { "no permission request pending" }
        answered = request
        if (grant) shadowOf(app).grantPermissions(*request.requestedPermissions)
        val results = request.requestedPermissions.map {
            if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        settle()
    }

    /** A new default network becomes available, as on a switch from Wi-Fi to mobile data. */
    fun changeNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(++networkId)) }
        settle()
    }

    /** Android kills the service's process part and restarts it sticky: onStartCommand(null). */
    fun killAndRestartService() {
        val old = service ?: error("no service running")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).networkCallbacks.toList().forEach { cm.unregisterNetworkCallback(it) }
        SipCoreManager.removeObserver(old.get() as SipCoreManager.StateObserver)
        val restarted = Robolectric.buildService(old.get().javaClass).create()
        service = restarted
        restarted.get().onStartCommand(null, Service.START_FLAG_RETRY, ++startId)
        seen += "service restarted (sticky): ${old.get().javaClass.simpleName}"
        settle()
    }

    /** The screen turns off and on again; [meanwhile] happens while the top activity is stopped. */
    fun screenOffAndOn(meanwhile: () -> Unit) {
        val controller = stack.last()
        controller.pause().stop()
        meanwhile()
        settle()
        controller.restart().resume()
        settle()
    }

    /** Lets one period pass and runs the app's periodic work that is then due. */
    fun runDuePeriodicWork(uniqueName: String) {
        val wm = WorkManager.getInstance(app) as WorkManagerImpl
        val infos = wm.getWorkInfosForUniqueWork(uniqueName).get()
        require(infos.isNotEmpty()) { "no work named $uniqueName" }
        for (info in infos) {
            // The period has passed: its start lies one period back, as WorkManager's test driver sets it.
            val periodStart = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(6)
            // Room keeps its database off the main thread.
            val write = Thread { wm.workDatabase.workSpecDao().setPeriodStartTime(info.id.toString(), periodStart) }
            write.start()
            write.join()
            val done = CountDownLatch(1)
            val listener = ExecutionListener { id, _ -> if (id == info.id.toString()) done.countDown() }
            wm.processor.addExecutionListener(listener)
            wm.processor.startWork(info.id.toString())
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
            while (done.count > 0 && System.nanoTime() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            wm.processor.removeExecutionListener(listener)
        }
        settle()
    }

    /** Runs main-thread tasks and waits for background coroutines until both are quiet. */
    fun settle() {
        val main = shadowOf(Looper.getMainLooper())
        var quiet = 0
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(30)
        while (quiet < 3 && System.nanoTime() < deadline) {
            // The app's intents are handled first, as Android starts what was asked before the
            // next posted message runs.
            val acted = handleIntents() or handleFinished()
            main.idle()
            val busy = acted or backgroundBusy()
            quiet = if (busy || !main.isIdle) 0 else quiet + 1
            if (quiet in 1..2) Thread.sleep(15)
        }
        collect()
    }

    private fun backgroundBusy() = Thread.getAllStackTraces().keys.any {
        it.name.startsWith("DefaultDispatcher-worker") && it.state == Thread.State.RUNNABLE
    }

    private fun handleIntents(): Boolean {
        var acted = false
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            acted = true
            service?.destroy()
            seen += "service stopped: ${intent.component?.shortClassName}"
            service = null
        }
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            acted = true
            seen += "service started: ${intent.component?.shortClassName}"
            val running = service
            if (running == null) {
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                service = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId)
            } else {
                running.withIntent(intent).startCommand(0, ++startId)
            }
        }
        while (true) {
            val intent = shadowApp.nextStartedActivity ?: break
            acted = true
            open(intent)
        }
        return acted
    }

    private fun open(intent: Intent) {
        val component = intent.component
        if (component == null || component.packageName != app.packageName) {
            seen += "system intent: ${intent.action} ${intent.data ?: ""} ${intent.type ?: ""}".trim()
            return
        }
        seen += "activity started: ${component.shortClassName}"
        val existing = stack.indexOfFirst { it.get().javaClass.name == component.className }
        val below = stack.lastOrNull()
        below?.pause()
        if (existing >= 0) {
            val controller = stack.removeAt(existing)
            stack.add(controller)
            if (controller !== below) controller.restart()
            controller.newIntent(intent).resume()
        } else {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(component.className) as Class<Activity>
            stack.add(Robolectric.buildActivity(cls, intent).setup())
        }
        if (below != null && below !== stack.last()) below.stop()
    }

    private fun handleFinished(): Boolean {
        val finished = stack.filter { it.get().isFinishing }
        if (finished.isEmpty()) return false
        for (controller in finished) {
            val wasTop = controller === stack.last()
            if (wasTop) controller.pause()
            controller.stop().destroy()
            stack.remove(controller)
            seen += "activity closed: ${controller.get().javaClass.simpleName}"
            if (wasTop) stack.lastOrNull()?.restart()?.resume()
        }
        return true
    }

    private fun collect() {
        val toasts = ShadowToast.shownToastCount()
        if (toasts > toastsSeen) seen += "toast: ${ShadowToast.getTextOfLatestToast()}"
        toastsSeen = toasts
        val nm = app.getSystemService(NotificationManager::class.java)
        val now = nm.activeNotifications.associate {
            val n = it.notification
            it.id to "[${n.channelId}] ${n.extras.getCharSequence("android.title")} | ${n.extras.getCharSequence("android.text")}"
        }
        for ((id, text) in now) if (notificationsSeen[id] != text) seen += "notification: $text"
        for (id in notificationsSeen.keys - now.keys) seen += "notification cancelled: ${notificationsSeen[id]}"
        notificationsSeen = now
    }

    /** Ends the run as the process would end: activities and service destroyed, server closed. */
    fun close() {
        for (controller in stack.reversed()) controller.pause().stop().destroy()
        stack.clear()
        service?.destroy()
        service = null
        updates.close()
    }

    /** What appeared since the last call. */
    fun events(): List<String> = seen.toList().also { seen.clear() }

    /** The texts of the top activity's visible views, as a person would read them. */
    fun screen(): List<String> {
        val lines = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.id != View.NO_ID) {
                val name = app.resources.getResourceEntryName(v.id)
                lines += if (v is EditText) "$name: [${v.text}]" else "$name: ${v.text}"
            }
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(top.window.decorView)
        return lines
    }
}
