/*
 * Shows a full-screen incoming-call screen that can appear over the lock screen. It fills the
 * caller name and number from intent extras and lets the user accept or reject the call through
 * SipCoreManager. It listens to SipCoreManager only between onStart and onStop, and closes itself
 * once the call reaches End, Released or Error, or is gone when it starts.
 */
package com.galdeno.softphone

import android.app.KeyguardManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.galdeno.softphone.databinding.ActivityIncomingCallBinding
import org.linphone.core.Call

/**
 * Gelen çağrı tam ekran ekranı.
 * Kilitli ekranda da çalışır (showWhenLocked + turnScreenOn).
 */
class IncomingCallActivity : AppCompatActivity(), SipCoreManager.StateObserver {

    private lateinit var binding: ActivityIncomingCallBinding

    companion object {
        const val EXTRA_CALLER_NAME = "caller_name"
        const val EXTRA_CALLER_NUMBER = "caller_number"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Kilit ekranı üstünde göster
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
            val km = getSystemService(KeyguardManager::class.java)
            km?.requestDismissKeyguard(this, null)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            )
        }

        binding = ActivityIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Missing extras fall back to a default title and an empty number, so the views never
        // receive null.
        binding.tvIncomingCaller.text = intent.getStringExtra(EXTRA_CALLER_NAME) ?: "Gelen Çağrı"
        binding.tvIncomingNumber.text = intent.getStringExtra(EXTRA_CALLER_NUMBER) ?: ""

        binding.btnAcceptCall.setOnClickListener {
            SipCoreManager.acceptIncomingCall()
            // SINGLE_TOP reuses a MainActivity already at the top of the stack instead of stacking
            // a second one.
            startActivity(
                Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            )
            finish()
        }

        binding.btnRejectCall.setOnClickListener {
            SipCoreManager.rejectOrHangup()
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with removeObserver in onStop, so no call-end events reach this screen while it
        // is stopped; a call that ended meanwhile is gone when the screen starts again.
        SipCoreManager.addObserver(this)
        if (SipCoreManager.currentCall() == null) finish()
    }

    override fun onStop() {
        SipCoreManager.removeObserver(this)
        super.onStop()
    }

    override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
        if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
            // finish is posted to the UI thread because this class does not control which thread
            // SipCoreManager calls back on.
            runOnUiThread { finish() }
        }
    }
}
