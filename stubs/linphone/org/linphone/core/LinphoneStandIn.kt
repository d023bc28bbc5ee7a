/*
 * STAND-IN for the Linphone SDK (org.linphone.core) and the PBX it registers with. No registry
 * here serves the SDK, so this file plays the SIP engine with only the members the app calls,
 * written from those callers. StandInPbx holds one domain with its extensions and passwords, checks
 * registrations against it, connects calls and plays the far side (answer, hang up, ring in).
 * Listener callbacks are posted to the main thread, as the engine reports them later; a stopped
 * core reports nothing more.
 */
package org.linphone.core

import android.content.Context
import android.os.Handler
import android.os.Looper

enum class RegistrationState { None, Progress, Ok, Cleared, Failed }
enum class MediaEncryption { None, SRTP }
enum class TransportType { Udp, Tls }

class Address(val username: String?, val domain: String, val port: Int, val displayName: String?) {
    var transport: TransportType = TransportType.Udp
    fun asStringUriOnly() = "sip:" + (username?.let { "$it@" } ?: "") + domain + if (port > 0) ":$port" else ""
    override fun toString() = asStringUriOnly()

    companion object {
        private val URI = Regex("""^\s*(?:"([^"]*)"\s*)?<?sips?:(?:([^@>;]+)@)?([^:>;]+)(?::(\d+))?[^>]*>?\s*$""")

        fun parse(text: String): Address? = URI.find(text)?.destructured?.let { (name, user, host, port) ->
            Address(user.ifEmpty { null }, host, port.toIntOrNull() ?: 0, name.ifEmpty { null })
        }
    }
}

class AuthInfo(val username: String, val password: String?, val domain: String?)

class AccountParams {
    var identityAddress: Address? = null
    var serverAddress: Address? = null
    var isRegisterEnabled = false
    var expires = 0
    var isPublishEnabled = false
}

class Account(val params: AccountParams) {
    var state = RegistrationState.None
}

class CallParams {
    var mediaEncryption = MediaEncryption.None
}

class AudioDevice(val type: Type) {
    enum class Type { Earpiece, Speaker }
}

open class CoreListenerStub {
    open fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState, message: String) {}
    open fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {}
}

class Call internal constructor(private val core: Core, val remoteAddress: Address, val dir: Dir) {
    enum class Dir { Outgoing, Incoming }
    enum class State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected,
        StreamsRunning, Pausing, Paused, Resuming, Error, End, Released,
    }

    var state = State.Idle
        internal set
    /** Media encryption of the params the call was placed or accepted with. */
    var currentParams = CallParams()
        internal set
    var outputAudioDevice: AudioDevice? = core.audioDevices.first { it.type == AudioDevice.Type.Earpiece }
    /** Digits sent with sendDtmf, in order. */
    val dtmfSent = StringBuilder()

    fun acceptWithParams(params: CallParams) {
        if (state != State.IncomingReceived) return
        currentParams = params
        core.report(this, State.Connected, "Connected")
        core.report(this, State.StreamsRunning, "Streams running")
    }

    fun terminate() = core.end(this, "Call terminated")
    fun pause() {
        core.report(this, State.Pausing, "Pausing")
        core.report(this, State.Paused, "Paused")
    }

    fun resume() {
        core.report(this, State.Resuming, "Resuming")
        core.report(this, State.StreamsRunning, "Streams running")
    }

    /**
     * Only records the digit, whereas the SDK's call sends it to the far side as DTMF.
     */
    fun sendDtmf(dtmf: Char) {
        dtmfSent.append(dtmf)
    }
}

class Factory private constructor() {
    /**
     * Does nothing here; in the Linphone SDK this turns on its debug logging under the given tag.
     */
    fun setDebugMode(enable: Boolean, tag: String) {}
    /**
     * Ignores both config paths and the context and returns a new core, whereas the SDK's factory
     * reads and keeps its configuration in those files.
     */
    fun createCore(configPath: String?, factoryConfigPath: String?, context: Context) = Core()
    fun createAuthInfo(username: String, userid: String?, passwd: String?, ha1: String?, realm: String?, domain: String?) =
        AuthInfo(username, passwd, domain)
    fun createAddress(addr: String): Address? = Address.parse(addr)

    companion object {
        private val factory = Factory()
        @JvmStatic fun instance() = factory
    }
}

class Core internal constructor() {
    var mediaEncryption = MediaEncryption.None
    var isMediaEncryptionMandatory = false
    var isEchoCancellationEnabled = false
    var isKeepAliveEnabled = false
    var isIpv6Enabled = true
    var isMicEnabled = true
    val audioDevices = arrayOf(AudioDevice(AudioDevice.Type.Earpiece), AudioDevice(AudioDevice.Type.Speaker))
    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<CoreListenerStub>()
    private val authInfos = mutableListOf<AuthInfo>()
    private val accounts = mutableListOf<Account>()
    private val callList = mutableListOf<Call>()
    private var started = false

    val calls: Array<Call> get() = callList.toTypedArray()
    /** The call that is neither ringing in nor held, as the engine's current call. */
    val currentCall: Call?
        get() = callList.lastOrNull {
            it.state != Call.State.Paused && it.state != Call.State.Pausing && it.state != Call.State.IncomingReceived
        }
    var defaultAccount: Account? = null
        set(value) {
            field = value
            value?.let { register(it) }
        }

    fun addListener(listener: CoreListenerStub) {
        listeners.add(listener)
    }

    fun start() {
        started = true
    }

    fun stop() {
        started = false
        StandInPbx.unregister(this)
        accounts.forEach { it.state = RegistrationState.Cleared }
        accounts.clear()
        callList.clear()
    }

    fun clearAccounts() {
        for (account in accounts) {
            if (account.state == RegistrationState.Ok) reportRegistration(account, RegistrationState.Cleared, "Unregistered")
        }
        StandInPbx.unregister(this)
        accounts.clear()
        defaultAccount = null
    }

    fun clearAllAuthInfo() = authInfos.clear()
    fun addAuthInfo(info: AuthInfo) {
        authInfos.add(info)
    }

    fun createAccountParams() = AccountParams()
    fun createAccount(params: AccountParams) = Account(params)
    /**
     * Returns 0 for every account, duplicates included, whereas the SDK's addAccount returns -1
     * when the account can't be added.
     */
    fun addAccount(account: Account): Int {
        accounts.add(account)
        return 0
    }

    fun refreshRegisters() {
        defaultAccount?.let { register(it) }
    }

    fun interpretUrl(url: String): Address? = Address.parse(url)
    fun createCallParams(call: Call?): CallParams? = CallParams().apply {
        mediaEncryption = call?.currentParams?.mediaEncryption ?: this@Core.mediaEncryption
    }

    fun inviteAddressWithParams(addr: Address, params: CallParams): Call? {
        if (!started) return null
        val call = Call(this, addr, Call.Dir.Outgoing).apply { currentParams = params }
        callList.add(call)
        report(call, Call.State.OutgoingInit, "Starting outgoing call")
        val account = defaultAccount
        if (account?.state != RegistrationState.Ok) {
            end(call, "Not registered", Call.State.Error)
        } else if (!StandInPbx.hasExtension(addr)) {
            end(call, "Not Found", Call.State.Error)
        } else {
            report(call, Call.State.OutgoingProgress, "Outgoing call in progress")
            report(call, Call.State.OutgoingRinging, "Remote ringing")
        }
        return call
    }

    private fun register(account: Account) {
        if (!started || !account.params.isRegisterEnabled) return
        reportRegistration(account, RegistrationState.Progress, "Registration in progress")
        val user = account.params.identityAddress?.username ?: ""
        val domain = account.params.serverAddress?.domain ?: ""
        val auth = authInfos.firstOrNull { it.domain == domain && it.username == user }
        val failure = StandInPbx.register(this, domain, user, auth?.password)
        if (failure == null) {
            reportRegistration(account, RegistrationState.Ok, "Registration successful")
        } else {
            reportRegistration(account, RegistrationState.Failed, failure)
        }
    }

    private fun reportRegistration(account: Account, state: RegistrationState, message: String) {
        account.state = state
        main.post { if (started) listeners.forEach { it.onAccountRegistrationStateChanged(this, account, state, message) } }
    }

    internal fun report(call: Call, state: Call.State, message: String) {
        main.post {
            if (!started) return@post
            call.state = state
            listeners.forEach { it.onCallStateChanged(this, call, state, message) }
        }
    }

    internal fun end(call: Call, message: String, first: Call.State = Call.State.End) {
        if (call !in callList) return
        callList.remove(call)
        report(call, first, message)
        report(call, Call.State.Released, "Call released")
    }

    internal fun ringIn(from: Address): Call {
        val call = Call(this, from, Call.Dir.Incoming)
        callList.add(call)
        report(call, Call.State.IncomingReceived, "Incoming call")
        return call
    }

    internal fun answeredByRemote(call: Call) {
        report(call, Call.State.Connected, "Connected")
        report(call, Call.State.StreamsRunning, "Streams running")
    }
}

/** The PBX side of the stand-in: its domain, extensions and the far end of every call. */
object StandInPbx {
    private var domain = ""
    private var extensions = mapOf<String, String>()
    private var registered: Core? = null

    /** Sets the PBX's domain and its extensions with their passwords. */
    fun configure(domain: String, extensions: Map<String, String>) {
        this.domain = domain
        this.extensions = extensions
    }

    internal fun register(core: Core, domain: String, user: String, password: String?): String? {
        if (domain != this.domain) return "Unknown domain: $domain"
        if (password == null || extensions[user] != password) return "Unauthorized"
        registered = core
        return null
    }

    internal fun unregister(core: Core) {
        if (registered === core) registered = null
    }

    internal fun hasExtension(addr: Address) = addr.domain == domain && addr.username in extensions

    /** Rings the registered extension from a caller; null when no extension is registered. */
    fun ring(callerName: String, callerNumber: String): Call? =
        registered?.ringIn(Address(callerNumber, domain, 0, callerName))

    /** The far side answers the ringing outgoing call. */
    fun answer(): Boolean {
        val core = registered ?: return false
        val call = core.calls.lastOrNull { it.dir == Call.Dir.Outgoing && it.state == Call.State.OutgoingRinging } ?: return false
        core.answeredByRemote(call)
        return true
    }

    /** The far side hangs up its most recent call. */
    fun hangUp(): Boolean {
        val core = registered ?: return false
        val call = core.calls.lastOrNull() ?: return false
        core.end(call, "Call ended by remote")
        return true
    }
}
