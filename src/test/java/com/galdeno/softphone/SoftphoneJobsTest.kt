/*
 * Drives the softphone's SIP features end to end under Robolectric. These include sign-in with
 * encrypted credential storage, registration, outgoing and incoming calls, in-call controls,
 * permissions, the battery exemption, DTMF, and registering again after a network change or a
 * service restart. Each test starts with StandInPbx holding extensions 201 and 202 on pbx.test, a
 * recorder observing SipCoreManager, and a launched Phone whose permission request has been
 * granted. signIn and callAnswered build the common starting states. Assertions read the recorded
 * states, visible view texts, toasts, notifications by id (1001 status, 1002 incoming alert) and
 * the events that Phone logged.
 */
package com.galdeno.softphone

import android.app.NotificationManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import com.galdeno.softphone.phone.Phone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.MediaEncryption
import org.linphone.core.RegistrationState
import org.linphone.core.StandInPbx
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SoftphoneJobsTest {
    private lateinit var phone: Phone
    private val registration = ArrayList<RegistrationState>()
    private val callStates = ArrayList<Call.State>()
    private val recorder = object : SipCoreManager.StateObserver {
        override fun onRegistrationChanged(state: RegistrationState, message: String) { registration += state }
        override fun onCallStateChanged(call: Call, state: Call.State, message: String) { callStates += state }
    }

    @Before
    fun boot() {
        // StandInPbx is one object for the whole JVM, so each test configures it again; signIn
        // uses 201 and calls go to 202.
        StandInPbx.configure("pbx.test", mapOf("201" to "secret", "202" to "pw2"))
        // Added before the Phone exists so that no state reported during launch is missed; removed
        // in end() so that later tests don't fill these lists.
        SipCoreManager.addObserver(recorder)
        phone = Phone()
        phone.launch()
        // Launching asks for permissions, and this grants that pending request.
        phone.answerPermissions(grant = true)
    }

    @After
    fun end() {
        phone.close()
        SipCoreManager.removeObserver(recorder)
    }

    private fun text(id: String) = phone.view<TextView>(id).text.toString()
    private val notifications get() = phone.app.getSystemService(NotificationManager::class.java).activeNotifications

    private fun signIn(password: String = "secret") {
        phone.type("etDomain", "pbx.test")
        phone.type("etExtension", "201")
        phone.type("etPassword", password)
        phone.tap("btnConnect")
    }

    /**
     * StandInPbx.answer only finds a call that has already reached OutgoingRinging, which the
     * tap's settle delivers; the final settle delivers Connected and StreamsRunning.
     */
    private fun callAnswered(target: String = "202"): Call {
        signIn()
        phone.type("etDialTarget", target)
        phone.tap("btnCall")
        StandInPbx.answer()
        phone.settle()
        return SipCoreManager.currentCall()!!
    }

    @Test
    fun signInStoresEncryptedCredentialsSwitchesCardsAndStartsService() {
        signIn()
        val prefs = SecurePrefs(phone.app)
        assertEquals("201", prefs.sipUsername)
        assertEquals("secret", prefs.sipPassword)
        // The raw preference file must hold neither the plain key nor the password in clear, while
        // SecurePrefs still reads both back.
        val raw = phone.app.getSharedPreferences("nestor_sip_secure_prefs", 0).all
        assertFalse(raw.keys.contains("sip_password") || raw.values.contains("secret"))
        assertTrue(phone.events().contains("service started: .NestorSipForegroundService"))
        // Reading the dial field proves that it is visible, so the dialer card replaced the login
        // card.
        assertEquals("", text("etDialTarget"))
        assertFalse(phone.top.findViewById<android.view.View>(R.id.loginCard).isShown)
    }

    @Test
    fun emptyFieldToastsAndStoresNothing() {
        phone.type("etDomain", "pbx.test")
        phone.type("etExtension", "201")
        phone.tap("btnConnect")
        assertEquals("Lütfen tüm SIP alanlarını doldurun.", ShadowToast.getTextOfLatestToast())
        assertFalse(SecurePrefs(phone.app).hasCredentials)
        // No start request reached Phone, so no service was built.
        assertNull(phone.service)
    }

    @Test
    fun registrationGoesProgressThenOkOnStatusLineAndNotification() {
        signIn()
        assertEquals(listOf(RegistrationState.Progress, RegistrationState.Ok), registration)
        assertEquals("● Çevrimiçi · Dahili 201 · v1.0.1", text("tvStatus"))
        val status = notifications.single { it.id == 1001 }.notification
        assertEquals("Dahili 201 Çevrimiçi · TLS/SRTP Aktif", status.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun wrongPasswordFailsWithItsMessage() {
        signIn(password = "wrong")
        assertEquals(RegistrationState.Failed, registration.last())
        assertEquals("○ Failed · Dahili 201 · v1.0.1", text("tvStatus"))
        val status = notifications.single { it.id == 1001 }.notification
        // StandInPbx rejects the password with the message "Unauthorized", and the status
        // notification shows it.
        assertEquals("Bağlantı hatası: Unauthorized", status.extras.getCharSequence("android.text").toString())
    }

    @Test
    fun disconnectClearsCredentialsStopsServiceAndCore() {
        signIn()
        phone.tap("btnDisconnect")
        assertFalse(SecurePrefs(phone.app).hasCredentials)
        assertNull(phone.service)
        assertNull(SipCoreManager.core)
        // Cleared must be the last known state even though the core is gone.
        assertEquals(RegistrationState.Cleared, SipCoreManager.lastRegState)
        assertEquals("Çevrimdışı · v1.0.1", text("tvStatus"))
        assertTrue(phone.top.findViewById<android.view.View>(R.id.loginCard).isShown)
    }

    @Test
    fun outgoingCallIsSrtpAndFollowsItsStates() {
        val call = callAnswered()
        // The bare target 202 is completed with the signed-in domain.
        assertEquals("sip:202@pbx.test", call.remoteAddress.asStringUriOnly())
        assertEquals(MediaEncryption.SRTP, call.currentParams.mediaEncryption)
        // Init, Progress and Ringing come from placing the call; Connected and StreamsRunning come
        // from the far side answering.
        assertEquals(
            listOf(Call.State.OutgoingInit, Call.State.OutgoingProgress, Call.State.OutgoingRinging, Call.State.Connected, Call.State.StreamsRunning),
            callStates,
        )
        assertEquals("Şifreli Görüşme Aktif (SRTP): 202", text("tvCallStatus"))
    }

    @Test
    fun dialTargetWithAtIsUsedAsGivenAndUnknownCalleeErrs() {
        signIn()
        phone.type("etDialTarget", "909@pbx.test")
        phone.tap("btnCall")
        // Index 0 is OutgoingInit; 909 is no extension, so Error follows (then Released), and the
        // status falls back to ready.
        assertEquals(Call.State.Error, callStates[1])
        assertEquals("Aramaya hazır", text("tvCallStatus"))
        callStates.clear()
        phone.type("etDialTarget", "")
        phone.tap("btnCall")
        // An empty target places no call at all.
        assertTrue(callStates.isEmpty())
    }

    @Test
    fun callWithoutCoreToasts() {
        // No credentials, no service, so SipCoreManager has no core: the dialer is reached by signing
        // in and out, which stops the core.
        signIn()
        NestorSipForegroundService.stop(phone.app)
        // Settling lets Phone carry out the stop and destroy the service before dialing.
        phone.settle()
        phone.type("etDialTarget", "202")
        phone.tap("btnCall")
        assertEquals("Çağrı başlatılamadı (SIP bağlantısını kontrol edin).", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hangUpMuteSpeakerHold() {
        val call = callAnswered()
        phone.tap("btnMute")
        assertFalse(SipCoreManager.core!!.isMicEnabled)
        assertEquals("Sesi Aç", text("btnMute"))
        phone.tap("btnMute")
        assertEquals("Sessiz", text("btnMute"))

        phone.tap("btnSpeaker")
        assertEquals(AudioDevice.Type.Speaker, call.outputAudioDevice?.type)
        assertEquals("Ahize", text("btnSpeaker"))
        phone.tap("btnSpeaker")
        assertEquals(AudioDevice.Type.Earpiece, call.outputAudioDevice?.type)
        assertEquals("Hoparlör", text("btnSpeaker"))

        phone.tap("btnHold")
        // Holding goes through Pausing to Paused; resuming goes through Resuming back to
        // StreamsRunning.
        assertEquals(Call.State.Paused, call.state)
        assertEquals("Devam", text("btnHold"))
        assertEquals("Beklemede: 202", text("tvCallStatus"))
        phone.tap("btnHold")
        assertEquals(Call.State.StreamsRunning, call.state)
        assertEquals("Beklet", text("btnHold"))

        phone.tap("btnHangup")
        // Hanging up reports End, then Released, and the status returns to ready.
        assertEquals(Call.State.Released, call.state)
        assertEquals("Aramaya hazır", text("tvCallStatus"))
    }

    @Test
    fun incomingCallAcceptedWithSrtpBringsMainActivity() {
        signIn()
        // ring gives null when no core is registered, so the !! also checks that sign-in
        // registered.
        val call = StandInPbx.ring("Ayşe", "305")!!
        phone.settle()
        assertTrue(phone.top is IncomingCallActivity)
        assertEquals("Ayşe", text("tvIncomingCaller"))
        assertEquals("305", text("tvIncomingNumber"))
        // A wake lock is held and a full-screen alert is posted while the call rings.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        val alert = notifications.single { it.id == 1002 }.notification
        assertTrue(alert.fullScreenIntent != null)

        phone.tap("btnAcceptCall")
        assertEquals(MediaEncryption.SRTP, call.currentParams.mediaEncryption)
        assertEquals(Call.State.StreamsRunning, call.state)
        // Accepting brings MainActivity back, cancels the alert and releases the wake lock.
        assertTrue(phone.top is MainActivity)
        assertTrue(notifications.none { it.id == 1002 })
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals("Şifreli Görüşme Aktif (SRTP): 305", text("tvCallStatus"))
    }

    @Test
    fun incomingCallRejectedOrEndedByFarSideClosesScreen() {
        signIn()
        val first = StandInPbx.ring("Ayşe", "305")!!
        phone.settle()
        phone.tap("btnRejectCall")
        assertEquals(Call.State.Released, first.state)
        assertTrue(phone.top is MainActivity)

        // With an empty caller name, the caller field falls back to the number.
        StandInPbx.ring("", "306")
        phone.settle()
        assertEquals("306", text("tvIncomingCaller"))
        // The far side ends its most recent call, and the incoming screen must close by itself.
        StandInPbx.hangUp()
        phone.settle()
        assertTrue(phone.top is MainActivity)
        assertTrue(notifications.none { it.id == 1002 })
        assertEquals("Aramaya hazır", text("tvCallStatus"))

        // The screen is off while it rings, and the caller gives up before it comes on again.
        StandInPbx.ring("", "307")
        phone.settle()
        phone.screenOffAndOn { StandInPbx.hangUp() }
        // An end reached while the activity was stopped must still close the screen once it
        // resumes.
        assertTrue(phone.top is MainActivity)
    }

    @Test
    fun permissionsAskedAtLaunchAndServiceStartsAfterAnswerOnlyWithCredentials() {
        // All three permissions are asked in one request, in this order.
        val wanted = arrayOf("android.permission.RECORD_AUDIO", "android.permission.POST_NOTIFICATIONS", "android.permission.BLUETOOTH_CONNECT")
        fun relaunchAndDeny() {
            phone.close()
            shadowOf(phone.app).denyPermissions(*wanted)
            phone = Phone()
            phone.launch()
            assertEquals(wanted.toList(), shadowOf(phone.top).lastRequestedPermission.requestedPermissions.toList())
            phone.answerPermissions(grant = false)
        }
        relaunchAndDeny()
        // Without stored credentials, denying leaves the service unstarted.
        assertNull(phone.service)

        // Credentials are written straight into storage so the next launch finds them.
        SecurePrefs(phone.app).apply { sipDomain = "pbx.test"; sipUsername = "201"; sipPassword = "secret" }
        relaunchAndDeny()
        // With credentials stored, the service starts even though every permission was denied.
        assertTrue(phone.service != null)
    }

    @Test
    fun batteryExemptionRequestOrAlreadyExemptToast() {
        phone.events()
        phone.tap("btnBatteryExempt")
        assertEquals(
            listOf("system intent: ${Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS} package:com.galdeno.softphone"),
            phone.events(),
        )

        // Marks the app as exempt, so the same tap now only toasts.
        shadowOf(phone.app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(phone.app.packageName, true)
        phone.tap("btnBatteryExempt")
        assertEquals("Pil kısıtlaması zaten kapalı — 7/24 çalma aktif!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun dtmfSentOnCurrentCallAndDroppedWithNone() {
        val call = callAnswered()
        // The digit goes to the current call, which records it.
        SipCoreManager.sendDtmf('5')
        assertEquals("5", call.dtmfSent.toString())
        phone.tap("btnHangup")
        // After the hang-up there is no current call, so this digit is dropped and dtmfSent stays
        // "5".
        SipCoreManager.sendDtmf('7')
        assertEquals("5", call.dtmfSent.toString())
    }

    @Test
    fun networkChangeRefreshesAndStickyRestartRegistersAgain() {
        signIn()
        registration.clear()
        // A new default network makes the app register again: Progress, then Ok.
        phone.changeNetwork()
        assertEquals(listOf(RegistrationState.Progress, RegistrationState.Ok), registration)
        registration.clear()
        // The restarted service gets a null intent and must still reach Ok.
        phone.killAndRestartService()
        assertEquals(RegistrationState.Ok, registration.last())
    }
}
