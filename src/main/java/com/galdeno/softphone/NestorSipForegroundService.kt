/*
 * Runs a foreground service that keeps the SIP account registered. It starts in the foreground
 * with a status notification, asks SipCoreManager to register when credentials are stored, and
 * returns START_STICKY. As a SipCoreManager observer, it rewrites the status notification on
 * registration changes. On an incoming call it takes a wake lock, posts a full-screen notification
 * and launches IncomingCallActivity; answered or ended states cancel both. A default-network
 * callback requests a registration refresh on network changes, and onDestroy undoes everything
 * onCreate set up before stopping SipCoreManager.
 */
package com.galdeno.softphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.linphone.core.Call
import org.linphone.core.RegistrationState

/**
 * 7/24 SIP-TLS bağlantısını Android sistem kapatması karşısında ayakta tutar.
 */
class NestorSipForegroundService : Service(), SipCoreManager.StateObserver {

    /**
     * Kept so that unregisterNetworkMonitor can remove the exact callback instance that was
     * registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * At most one lock is held at a time, because acquiring always releases the previous one
     * first.
     */
    private var incomingWakeLock: PowerManager.WakeLock? = null
    private lateinit var prefs: SecurePrefs

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before addObserver, since onRegistrationChanged reads
        // prefs.sipUsername.
        prefs = SecurePrefs(this)
        // Channels are created before onStartCommand posts the status notification on
        // CHANNEL_STATUS.
        createNotificationChannels()
        SipCoreManager.addObserver(this)
        registerNetworkMonitor()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // For example, stored username "201" gives "Dahili 201 bağlanıyor (TLS/SRTP)..."; without
        // credentials the service still goes foreground with the waiting text.
        val statusText = if (prefs.hasCredentials)
            "Dahili ${prefs.sipUsername} bağlanıyor (TLS/SRTP)..."
        else
            "Oturum bekleniyor"
        val notification = buildStatusNotification(statusText)

        // On Android 10 and later, the foreground types must be among those declared for this
        // service in the manifest, or startForeground fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIF_STATUS_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            )
        } else {
            startForeground(NOTIF_STATUS_ID, notification)
        }

        // STICKY: İşletim sistemi süreci öldürdüğünde otomatik geri başlat.
        if (prefs.hasCredentials) {
            // Runs on every start command, including a sticky restart where intent is null, so
            // registration is re-requested each time.
            SipCoreManager.registerAccount(this, prefs)
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // The observer is removed before unregisterAndStop, so state changes emitted during
        // shutdown no longer reach this service.
        SipCoreManager.removeObserver(this)
        unregisterNetworkMonitor()
        releaseIncomingWakeLock()
        cancelIncomingNotification()
        SipCoreManager.unregisterAndStop()
        super.onDestroy()
    }

    // ---- SipCoreManager.StateObserver ----
    override fun onRegistrationChanged(state: RegistrationState, message: String) {
        // Maps the state to status text. For example, Failed with message "timeout" becomes
        // "Bağlantı hatası: timeout"; every other unlisted state falls to the offline text.
        val text = when (state) {
            RegistrationState.Ok -> "Dahili ${prefs.sipUsername} Çevrimiçi · TLS/SRTP Aktif"
            RegistrationState.Progress -> "Dahili ${prefs.sipUsername} bağlanıyor..."
            RegistrationState.Failed -> "Bağlantı hatası: $message"
            else -> "Çevrimdışı ($message)"
        }
        val nm = getSystemService(NotificationManager::class.java)
        // Reusing NOTIF_STATUS_ID replaces the foreground notification in place instead of adding
        // a second one.
        nm.notify(NOTIF_STATUS_ID, buildStatusNotification(text))
    }

    override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
        when (state) {
            Call.State.IncomingReceived -> {
                // The CPU is kept awake before the alert is built and the activity launched.
                acquireIncomingWakeLock()
                // The name is a non-blank display name, else the username, else a fixed fallback.
                // For example, a blank display name with username "1005" yields "1005".
                val name = call.remoteAddress.displayName?.takeIf { it.isNotBlank() }
                    ?: call.remoteAddress.username ?: "Bilinmeyen Arayan"
                showIncomingCallAlert(name, call.remoteAddress.username ?: "")
            }
            // Answering or ending the call clears the ringing alert and the wake lock. Repeating
            // both calls across several of these states has no further effect.
            Call.State.Connected,
            Call.State.StreamsRunning,
            Call.State.End,
            Call.State.Released,
            Call.State.Error -> {
                cancelIncomingNotification()
                releaseIncomingWakeLock()
            }
            else -> Unit
        }
    }

    // ---- 🚨 Kilit Ekranında Gelen Çağrı Uyarısı ----
    private fun showIncomingCallAlert(callerName: String, callerNumber: String) {
        // NEW_TASK is needed to start an activity from a Service context. CLEAR_TOP removes
        // activities stacked above an existing IncomingCallActivity.
        val activityIntent = Intent(this, IncomingCallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra(IncomingCallActivity.EXTRA_CALLER_NAME, callerName)
            putExtra(IncomingCallActivity.EXTRA_CALLER_NUMBER, callerNumber)
        }
        // With fixed request code 2001 and FLAG_UPDATE_CURRENT, each new call overwrites the
        // extras of the same PendingIntent, so the screen shows the latest caller.
        val fullScreenPi = PendingIntent.getActivity(
            this, 2001, activityIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_INCOMING)
            .setSmallIcon(R.drawable.ic_nestor_emblem)
            .setContentTitle("M Phone — Gelen Çağrı")
            .setContentText(callerName + if (callerNumber.isNotBlank() && callerNumber != callerName) " ($callerNumber)" else "")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setAutoCancel(false)
            .setFullScreenIntent(fullScreenPi, true)
            .setContentIntent(fullScreenPi)
            .build()

        // Posted before the direct launch, so the alert exists even if startActivity throws.
        getSystemService(NotificationManager::class.java).notify(NOTIF_INCOMING_ID, notification)

        // Kilit üstünde Activity başlat
        try {
            startActivity(activityIntent)
        } catch (_: Exception) {
            // Başlatılamazsa yalnızca tam ekran bildirimi kalır.
        }
    }

    private fun cancelIncomingNotification() {
        getSystemService(NotificationManager::class.java).cancel(NOTIF_INCOMING_ID)
    }

    private fun acquireIncomingWakeLock() {
        // Releasing first means a second incoming call replaces the lock rather than stacking
        // another.
        releaseIncomingWakeLock()
        val pm = getSystemService(PowerManager::class.java)
        // The timed acquire lets the lock expire on its own even if no end state ever arrives.
        incomingWakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "NestorSoftphone::IncomingRing",
        ).apply { acquire(60_000L) } // 1 dk üst sınır
    }

    private fun releaseIncomingWakeLock() {
        // The isHeld check skips a lock that already timed out, since releasing an unheld lock
        // throws.
        incomingWakeLock?.takeIf { it.isHeld }?.release()
        incomingWakeLock = null
    }

    // ---- Bildirim ----
    private fun buildStatusNotification(text: String): Notification {
        // Request code 1000 differs from 2001, so this PendingIntent and the incoming-call one do
        // not overwrite each other.
        val openApp = PendingIntent.getActivity(
            this, 1000, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Silent, so frequent status rewrites do not sound or vibrate.
        return NotificationCompat.Builder(this, CHANNEL_STATUS)
            .setSmallIcon(R.drawable.ic_nestor_emblem)
            .setContentTitle("M Phone")
            .setContentText(text)
            .setOngoing(true)
            .setSilent(true)
            .setContentIntent(openApp)
            .build()
    }

    /**
     * Once a channel ID exists, its importance, sound and vibration cannot be changed by
     * recreating it; changing those settings needs a new channel ID.
     */
    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_STATUS,
                "Santral Bağlantı Durumu",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "M Phone SIP-TLS/SRTP 7/24 arka plan bağlantısı"
                setShowBadge(false)
            },
        )

        val ringtoneUri: Uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        val ringAudioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_INCOMING,
                "Gelen Çağrılar",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Kilit ekranında çalan gelen VoIP çağrıları"
                enableVibration(true)
                // The pattern is a 0 ms delay, 700 ms on, 500 ms off, then 700 ms on.
                vibrationPattern = longArrayOf(0, 700, 500, 700)
                setSound(ringtoneUri, ringAudioAttrs)
                // Public visibility shows the caller text even on a secure lock screen.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
    }

    // ---- Ağ geçişlerinde yeniden kayıt tetikle ----
    private fun registerNetworkMonitor() {
        val cb = object : ConnectivityManager.NetworkCallback() {
            // Fires whenever a new default network becomes available, for example when switching
            // from Wi-Fi to mobile data.
            override fun onAvailable(network: Network) {
                SipCoreManager.refreshRegistration()
            }
        }
        networkCallback = cb
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
    }

    private fun unregisterNetworkMonitor() {
        networkCallback?.let {
            try {
                getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it)
            } catch (_: Exception) { /* zaten çıkarılmış */ }
        }
        networkCallback = null
    }

    /**
     * A started-only service, so binding is refused.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_STATUS = "nestor_sip_status"
        private const val CHANNEL_INCOMING = "nestor_incoming_call"
        private const val NOTIF_STATUS_ID = 1001
        private const val NOTIF_INCOMING_ID = 1002

        /**
         * startForegroundService obliges the service to call startForeground quickly, which
         * onStartCommand does before any other work.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, NestorSipForegroundService::class.java),
            )
        }

        /**
         * Stopping the service triggers onDestroy, which unregisters and stops SipCoreManager.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, NestorSipForegroundService::class.java))
        }
    }
}
