/*
 * Keeps one process-wide Linphone Core and exposes registration, dialing and in-call controls over
 * it. ensureStarted creates and starts the core once, forcing SRTP. Its listener records the
 * latest registration state and passes registration and call events to every observer.
 * registerAccount replaces any account and credentials with a single TLS account built from
 * SecurePrefs. Call controls act on currentCall and return false or null when no core or call
 * exists. unregisterAndStop drops the core, so the next ensureStarted builds a new one.
 */
package com.galdeno.softphone

import android.content.Context
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import org.linphone.core.Account
import org.linphone.core.Address
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MediaEncryption
import org.linphone.core.RegistrationState
import org.linphone.core.TransportType

/**
 * Linphone çekirdeğinin etrafındaki sade sarmalayıcı.
 * SIP-TLS üstünde SRTP zorunlu (`setMediaEncryption(SRTP)`).
 */
object SipCoreManager {

    private const val TAG = "NestorSipCore"

    /**
     * Null until ensureStarted finishes and again after unregisterAndStop. Volatile so other
     * threads see the instance published by ensureStarted.
     */
    @Volatile
    var core: Core? = null
        private set

    interface StateObserver {
        fun onRegistrationChanged(state: RegistrationState, message: String) {}
        fun onCallStateChanged(call: Call, state: Call.State, message: String) {}
    }

    /**
     * Listener callbacks can iterate this set while observers are added or removed. An observer
     * added twice is stored once, and the add and remove functions return whether the set changed.
     */
    private val observers = CopyOnWriteArraySet<StateObserver>()

    fun addObserver(obs: StateObserver) = observers.add(obs)
    fun removeObserver(obs: StateObserver) = observers.remove(obs)

    /**
     * These keep the last registration callback's values, so code that starts observing late can
     * read the current state without waiting for the next event.
     */
    @Volatile var lastRegState: RegistrationState = RegistrationState.None
        private set
    @Volatile var lastRegMessage: String = "Çevrimdışı"
        private set

    /**
     * Synchronized so concurrent first calls create only one Core.
     */
    @Synchronized
    fun ensureStarted(context: Context): Core {
        val existing = core
        if (existing != null) return existing

        val factory = Factory.instance()
        factory.setDebugMode(false, "GaldeNo")

        // The application context is passed rather than the caller's context.
        val created = factory.createCore(null, null, context.applicationContext)

        // --- Güvenlik ---
        created.mediaEncryption = MediaEncryption.SRTP
        created.isMediaEncryptionMandatory = true
        created.isEchoCancellationEnabled = true
        created.isKeepAliveEnabled = true
        created.isIpv6Enabled = false

        created.addListener(object : CoreListenerStub() {
            override fun onAccountRegistrationStateChanged(
                core: Core, account: Account, state: RegistrationState, message: String,
            ) {
                lastRegState = state
                lastRegMessage = message
                Log.i(TAG, "SIP Kayıt Durumu: $state ($message)")
                for (observer in observers) {
                    observer.onRegistrationChanged(state, message)
                }
            }

            override fun onCallStateChanged(
                core: Core, call: Call, state: Call.State, message: String,
            ) {
                Log.i(TAG, "Çağrı Durumu: $state ($message)")
                for (observer in observers) {
                    observer.onCallStateChanged(call, state, message)
                }
            }
        })

        // The core is published only after configuration, listener and start, so a failure before
        // this point leaves core null.
        created.start()
        core = created
        return created
    }

    fun registerAccount(context: Context, prefs: SecurePrefs) {
        val c = ensureStarted(context)
        // Önce varolan herhangi bir hesabı temizle.
        c.clearAccounts()
        c.clearAllAuthInfo()

        val authInfo = Factory.instance().createAuthInfo(
            prefs.sipUsername,         // username
            null,                      // userid
            prefs.sipPassword,         // passwd
            null,                      // ha1
            prefs.sipDomain,           // realm
            prefs.sipDomain,           // domain
        )
        c.addAuthInfo(authInfo)

        val params = c.createAccountParams()
        val identity = Factory.instance().createAddress(
            "sip:${prefs.sipUsername}@${prefs.sipDomain}"
        )
        params.identityAddress = identity

        val serverAddress = Factory.instance().createAddress(
            "sip:${prefs.sipDomain}:${prefs.sipPort}"
        )
        // With the Tls transport and a port, for example "sip:example.org:5061", registration goes
        // over TLS to that port.
        serverAddress?.transport = TransportType.Tls
        params.serverAddress = serverAddress
        params.isRegisterEnabled = true
        // The registration is requested with a 300-second expiry.
        params.expires = 300
        params.isPublishEnabled = false

        val account = c.createAccount(params)
        c.addAccount(account)
        c.defaultAccount = account

        Log.i(TAG, "SIP-TLS kaydı başlatıldı: ${prefs.sipUsername}@${prefs.sipDomain}:${prefs.sipPort}")
    }

    fun unregisterAndStop() {
        core?.let { c ->
            c.clearAccounts()
            c.clearAllAuthInfo()
            c.stop()
        }
        // The state is set here directly, not from a listener callback, so lastRegState reads
        // Cleared even when no core existed.
        core = null
        lastRegState = RegistrationState.Cleared
        lastRegMessage = "Bağlantı kesildi"
    }

    fun refreshRegistration() {
        core?.refreshRegisters()
    }

    fun dial(target: String, domain: String): Call? {
        val c = core ?: return null
        val cleaned = target.trim()
        if (cleaned.isEmpty()) return null

        val uri = if (cleaned.contains("@")) {
            "sip:$cleaned"
        } else {
            "sip:$cleaned@$domain"
        }
        val addr: Address = c.interpretUrl(uri) ?: return null
        val params = c.createCallParams(null) ?: return null
        params.mediaEncryption = MediaEncryption.SRTP
        return c.inviteAddressWithParams(addr, params)
    }

    /**
     * The core's current call is preferred, falling back to the first entry of calls when none is
     * current.
     */
    fun currentCall(): Call? = core?.currentCall ?: core?.calls?.firstOrNull()

    fun acceptIncomingCall(): Boolean {
        val call = currentCall() ?: return false
        val c = core ?: return false
        // Params are built from this call, then SRTP is forced as on outgoing calls.
        val params = c.createCallParams(call) ?: return false
        params.mediaEncryption = MediaEncryption.SRTP
        call.acceptWithParams(params)
        return true
    }

    fun rejectOrHangup() {
        currentCall()?.terminate()
    }

    fun toggleMute(): Boolean {
        val c = core ?: return false
        c.isMicEnabled = !c.isMicEnabled
        // True means the microphone is now disabled, that is, muted.
        return !c.isMicEnabled
    }

    fun toggleSpeaker(): Boolean {
        val c = core ?: return false
        val call = currentCall() ?: return false
        // Output on Speaker switches to Earpiece. Any other output, including null, switches to
        // Speaker.
        val target = if (call.outputAudioDevice?.type == AudioDevice.Type.Speaker) {
            AudioDevice.Type.Earpiece
        } else {
            AudioDevice.Type.Speaker
        }
        val device = c.audioDevices.firstOrNull { it.type == target }
        if (device != null) call.outputAudioDevice = device
        // The result reports the target, even if no matching device was found and the output
        // stayed unchanged.
        return target == AudioDevice.Type.Speaker
    }

    fun toggleHold(): Boolean {
        val call = currentCall() ?: return false
        // A Paused or Pausing call is resumed and the function returns false. Any other state is
        // paused and returns true, so the result means on hold.
        return if (call.state == Call.State.Paused || call.state == Call.State.Pausing) {
            call.resume()
            false
        } else {
            call.pause()
            true
        }
    }

    fun sendDtmf(digit: Char) {
        // With no call, the digit is dropped silently.
        val call = currentCall() ?: return
        call.sendDtmf(digit)
    }
}
