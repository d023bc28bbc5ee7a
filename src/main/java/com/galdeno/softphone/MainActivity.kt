/*
 * Single screen of a SIP softphone that stores domain, extension and password in SecurePrefs,
 * starts or stops NestorSipForegroundService, and forwards dial, hangup, mute, speaker and hold
 * taps to SipCoreManager. Whether credentials exist decides which of the login or dialer cards is
 * shown and whether the service may start. SipCoreManager pushes registration and call changes
 * back through the StateObserver callbacks, which the activity receives only between onStart and
 * onStop (onStart shows the state as it is then) and renders on the UI thread. Update checks run
 * on lifecycleScope, and a newer release is held in pendingRelease until the install button
 * downloads, verifies and hands it to the installer.
 */
package com.galdeno.softphone

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.galdeno.softphone.databinding.ActivityMainBinding
import kotlinx.coroutines.launch
import org.linphone.core.Call
import org.linphone.core.RegistrationState

/**
 * Main Activity.
 *
 * Handles:
 * • One-time SIP credential entry (Domain + Extension + Password)
 * • Runtime permissions (audio, notifications, Bluetooth) and battery optimization exemption
 * • OTA update polling + secure APK download/install
 * • Call/hangup/mute UI wired to [SipCoreManager]
 */
class MainActivity : AppCompatActivity(), SipCoreManager.StateObserver {

    /**
     * Public getter with private setter, assigned in onCreate, so reading it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityMainBinding
        private set

    private lateinit var prefs: SecurePrefs
    /**
     * Set only by checkOtaQuietly when a newer release is found; the install button does nothing
     * while it is null.
     */
    private var pendingRelease: OtaReleaseInfo? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The callback ignores the grant results, so the service still starts when
     * credentials exist even if the user denies permissions.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            startServiceIfReady()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must exist before the prefill lines and requestRuntimePermissions, which all read prefs.
        prefs = SecurePrefs(this)

        // Pre-fill SIP domain and extension
        binding.etDomain.setText(prefs.sipDomain)
        // The password field is not prefilled; the password is only written to prefs on Connect.
        binding.etExtension.setText(prefs.sipUsername)

        // On a first launch without credentials this only asks for permissions, because
        // startServiceIfReady skips the service until Connect saves credentials.
        requestRuntimePermissions()

        OtaUpdateManager.schedulePeriodicChecks(this)

        bindActions()
        updateModeUi()
        // Runs without the up-to-date toast, so the user sees something only when a newer release
        // exists.
        checkOtaQuietly()
    }

    override fun onStart() {
        super.onStart()
        // The observer is added before the last known state is replayed, and the replay fills the
        // status line when the activity comes back from the background.
        SipCoreManager.addObserver(this)
        // Reflect last known registration state.
        onRegistrationChanged(SipCoreManager.lastRegState, SipCoreManager.lastRegMessage)
        // Call changes while stopped reached no observer: show the call as it is now, or idle.
        val call = SipCoreManager.currentCall()
        if (call != null) onCallStateChanged(call, call.state, "") else binding.tvCallStatus.text = "Aramaya hazır"
    }

    override fun onStop() {
        // Pairs with addObserver in onStart so a stopped activity gets no callbacks.
        SipCoreManager.removeObserver(this)
        super.onStop()
    }

    // ── Permission handling ───────────────────────────────────────

    private fun requestRuntimePermissions() {
        // Microphone access is always requested; notification permission is added only from
        // Android 13 and Bluetooth connect only from Android 12, the versions where they are
        // runtime permissions.
        val required = mutableListOf(Manifest.permission.RECORD_AUDIO)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            required.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            required.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        val missing = required.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }

        // Only missing permissions are requested; when none are missing no result callback fires,
        // so the service is started directly.
        if (missing.isNotEmpty()) {
            permissionLauncher.launch(missing.toTypedArray())
        } else {
            startServiceIfReady()
        }
    }

    private fun startServiceIfReady() {
        // Shared guard for the permission callback and the already-granted path.
        if (prefs.hasCredentials) {
            NestorSipForegroundService.start(this)
        }
    }

    // ── UI ↔ Core wiring ──────────────────────────────────────────

    private fun updateModeUi() {
        val loggedIn = prefs.hasCredentials
        // Exactly one of the two cards is visible at any time.
        binding.loginCard.visibility = if (loggedIn) View.GONE else View.VISIBLE
        binding.dialerCard.visibility = if (loggedIn) View.VISIBLE else View.GONE
    }

    private fun bindActions() {
        binding.btnConnect.setOnClickListener {
            val domain = binding.etDomain.text.toString().trim()
            val ext = binding.etExtension.text.toString().trim()
            val pwd = binding.etPassword.text.toString()
            // The password is not trimmed, so surrounding spaces stay part of it, but an all-space
            // password is rejected by isBlank.
            if (domain.isBlank() || ext.isBlank() || pwd.isBlank()) {
                Toast.makeText(this, "Lütfen tüm SIP alanlarını doldurun.", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            prefs.sipDomain = domain
            prefs.sipUsername = ext
            prefs.sipPassword = pwd
            // Clears the plaintext from the view once it is stored.
            binding.etPassword.text.clear()
            updateModeUi()
            // Started directly rather than through startServiceIfReady because credentials were
            // just saved; permissions are not rechecked here.
            NestorSipForegroundService.start(this)
        }

        binding.btnDisconnect.setOnClickListener {
            // Credentials are wiped before stopping, so a later startServiceIfReady will not
            // restart the service.
            prefs.clearCredentials()
            NestorSipForegroundService.stop(this)
            updateModeUi()
            binding.tvStatus.text = "Çevrimdışı · v${BuildConfig.VERSION_NAME}"
        }

        binding.btnCall.setOnClickListener {
            val target = binding.etDialTarget.text.toString().trim()
            if (target.isEmpty()) return@setOnClickListener
            // The domain comes from prefs, not the edit field, so editing etDomain after
            // connecting does not change where calls go; a null result means no call was started.
            val call = SipCoreManager.dial(target, prefs.sipDomain)
            if (call == null) {
                Toast.makeText(this, "Çağrı başlatılamadı (SIP bağlantısını kontrol edin).", Toast.LENGTH_SHORT).show()
            } else {
                binding.tvCallStatus.text = "Aranıyor: $target..."
            }
        }

        binding.btnHangup.setOnClickListener {
            SipCoreManager.rejectOrHangup()
        }

        binding.btnMute.setOnClickListener {
            // The toggle returns the new state, and the label then names the opposite action for
            // the next tap.
            val muted = SipCoreManager.toggleMute()
            binding.btnMute.text = if (muted) "Sesi Aç" else "Sessiz"
        }

        binding.btnSpeaker.setOnClickListener {
            val onSpeaker = SipCoreManager.toggleSpeaker()
            binding.btnSpeaker.text = if (onSpeaker) "Ahize" else "Hoparlör"
        }

        binding.btnHold.setOnClickListener {
            val held = SipCoreManager.toggleHold()
            binding.btnHold.text = if (held) "Devam" else "Beklet"
        }

        // Battery optimization exemption.
        binding.btnBatteryExempt.setOnClickListener {
            requestBatteryOptimizationExemption()
        }

        // OTA actions.
        binding.btnCheckUpdate.setOnClickListener { checkOtaQuietly(showUpToDateToast = true) }

        binding.btnInstallOta.setOnClickListener {
            val release = pendingRelease ?: return@setOnClickListener
            // Disabled so a second tap cannot start a parallel download; the finally block
            // re-enables it and restores the label whether install launched or failed.
            binding.btnInstallOta.isEnabled = false
            lifecycleScope.launch {
                try {
                    // The progress lambda posts through runOnUiThread, so the label update runs on
                    // the main thread whichever thread reports progress.
                    val apk = OtaUpdateManager.downloadAndVerifyApk(this@MainActivity, release) { pct ->
                        runOnUiThread { binding.btnInstallOta.text = "İndiriliyor & SHA-256 Doğrulanıyor... %$pct" }
                    }
                    OtaUpdateManager.launchApkInstaller(this@MainActivity, apk)
                } catch (e: Exception) {
                    // Any exception from download, hash check or installer launch ends up here as
                    // a long toast with its message.
                    Toast.makeText(this@MainActivity, "Güncelleme hatası: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    binding.btnInstallOta.isEnabled = true
                    binding.btnInstallOta.text = "Güncellemeyi İndir ve Kur"
                }
            }
        }
    }

    private fun requestBatteryOptimizationExemption() {
        val pm = getSystemService(PowerManager::class.java)
        // Already exempt only shows a toast; otherwise the system dialog opens, and that intent
        // needs the package URI with the package: scheme.
        if (pm.isIgnoringBatteryOptimizations(packageName)) {
            Toast.makeText(this, "Pil kısıtlaması zaten kapalı — 7/24 çalma aktif!", Toast.LENGTH_SHORT).show()
            return
        }
        // Opens system dialog to exempt this app from battery optimization.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:$packageName")
        }
        startActivity(intent)
    }

    private fun checkOtaQuietly(showUpToDateToast: Boolean = false) {
        lifecycleScope.launch {
            val release = OtaUpdateManager.checkForUpdate(prefs.otaBaseUrl)
            // A null release and one that is not newer both reach the else branch, which toasts
            // only when the user asked for the check.
            if (release != null && release.isNewerThanInstalled()) {
                pendingRelease = release
                // The banner is never hidden here, so one shown earlier stays visible after a
                // later check finds nothing.
                binding.otaBanner.visibility = View.VISIBLE
                binding.tvOtaTitle.text = "Yeni Sürüm Hazır: v${release.versionName} (Kod ${release.versionCode})"
                binding.tvOtaNotes.text = release.releaseNotes
            } else if (showUpToDateToast) {
                Toast.makeText(
                    this@MainActivity,
                    "Uygulama güncel (v${BuildConfig.VERSION_NAME}).",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    // ── SipCoreManager.StateObserver callbacks ────────────────────

    override fun onRegistrationChanged(state: RegistrationState, message: String) {
        // Views are touched, so the work is posted to the UI thread; when onStart calls this from
        // the main thread, runOnUiThread runs it at once.
        runOnUiThread {
            // Only Ok counts as online; every other state prints its enum name, for example "○
            // Progress".
            val statusText = when (state) {
                RegistrationState.Ok -> "● Çevrimiçi"
                else -> "○ $state"
            }
            val user = prefs.sipUsername
            // A blank username, as after disconnect, is shown as "-".
            binding.tvStatus.text = "$statusText · Dahili ${user.ifBlank { "-" }} · v${BuildConfig.VERSION_NAME}"
        }
    }

    override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
        runOnUiThread {
            // A null username becomes an empty string so the text never shows null.
            val remote = call.remoteAddress.username ?: ""
            // States not listed fall through to the enum name with the remote user, for example
            // "IncomingReceived (1001)"; End and Released both reset to the idle text.
            binding.tvCallStatus.text = when (state) {
                Call.State.OutgoingInit, Call.State.OutgoingProgress ->
                    "Aranıyor: $remote..."
                Call.State.OutgoingRinging ->
                    "Çalıyor: $remote..."
                Call.State.Connected, Call.State.StreamsRunning ->
                    "Şifreli Görüşme Aktif (SRTP): $remote"
                Call.State.Paused -> "Beklemede: $remote"
                Call.State.End, Call.State.Released ->
                    "Aramaya hazır"
                Call.State.Error -> "Çağrı hatası: $message"
                else -> "$state ($remote)"
            }
        }
    }
}
