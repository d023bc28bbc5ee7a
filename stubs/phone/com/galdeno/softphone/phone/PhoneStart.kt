/*
 * STAND-IN start: boots the app on Robolectric's Android from the real manifest and resources and
 * reads typed commands, one a line, from standard input or the file named by -Dscript. After each
 * command it prints what a person would see: toasts, notifications, started activities, services
 * and system intents, then the texts of the top activity's visible views.
 */
package com.galdeno.softphone.phone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.PowerManager
import com.galdeno.softphone.SipCoreManager
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.linphone.core.StandInPbx
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhoneStart {
    private val help = """
        type <viewId> <text>          type into a view
        tap <viewId>                  tap a view
        permissions grant|deny        answer the pending permission request
        pbx <domain> <ext>=<pwd> ...  set the PBX's domain, extensions and passwords
        ring <number> [name]          the far side rings the registered extension
        answer | hangup               the far side answers or hangs up
        dtmf <digit>                  SipCoreManager.sendDtmf on the current call
        network                       a new default network becomes available
        restart                       Android kills the service and restarts it sticky
        battery exempt|restricted     battery-optimisation exemption of the app
        installs allow|deny           whether this app may install packages
        release <code> <name> [notes] the update server serves a release
        release-bad-digest <code> <name> [notes]   ... with a wrong SHA-256
        server-error <status>         the update server answers with this status
        work                          let 6 hours pass and run the periodic work then due
        screenshot <file.png>         save a PNG of the screen
        quit
    """.trimIndent()

    @Test
    fun run() {
        val phone = Phone()
        val script = System.getProperty("script").orEmpty()
        val input = if (script.isBlank()) System.`in`.bufferedReader() else File(script).bufferedReader()
        phone.launch()
        show(phone)
        for (raw in input.lineSequence()) {
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            val words = line.split(Regex("\\s+"))
            val rest = line.substringAfter(' ', "").substringAfter(' ', "")
            try {
                if (!command(phone, words, rest)) break
            } catch (e: Exception) {
                println("error: ${e.message}")
            }
            show(phone)
        }
        phone.close()
    }

    private fun command(phone: Phone, w: List<String>, rest: String): Boolean {
        val app = phone.app
        when (w[0]) {
            "quit" -> return false
            "help" -> println(help)
            "type" -> phone.type(w[1], rest)
            "tap" -> phone.tap(w[1])
            "permissions" -> phone.answerPermissions(w[1] == "grant")
            "pbx" -> StandInPbx.configure(w[1], w.drop(2).associate { it.substringBefore('=') to it.substringAfter('=') })
            "ring" -> StandInPbx.ring(rest.ifBlank { w[1] }, w[1]) ?: println("error: no registered extension")
            "answer" -> if (!StandInPbx.answer()) println("error: no ringing call")
            "hangup" -> if (!StandInPbx.hangUp()) println("error: no call")
            "dtmf" -> {
                val call = SipCoreManager.currentCall()
                SipCoreManager.sendDtmf(w[1][0])
                println(if (call == null) "dtmf dropped: no call" else "dtmf sent on the call: ${call.dtmfSent}")
            }
            "network" -> phone.changeNetwork()
            "restart" -> phone.killAndRestartService()
            "battery" -> shadowOf(app.getSystemService(PowerManager::class.java))
                .setIgnoringBatteryOptimizations(app.packageName, w[1] == "exempt")
            "installs" -> shadowOf(app.packageManager).setCanRequestPackageInstalls(w[1] == "allow")
            "release", "release-bad-digest" -> {
                phone.updates.errorStatus = null
                val notes = w.drop(3).joinToString(" ")
                phone.updates.serve(w[1].toInt(), w[2], notes, "APK v${w[2]}".toByteArray(), w[0] == "release-bad-digest")
            }
            "server-error" -> phone.updates.errorStatus = w[1].toInt()
            "work" -> phone.runDuePeriodicWork("nestor_periodic_ota_check")
            "screenshot" -> {
                val root = phone.top.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                File(w[1]).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("saved ${w[1]}")
            }
            else -> println("error: unknown command '${w[0]}' (help lists them)")
        }
        phone.settle()
        return true
    }

    private fun show(phone: Phone) {
        phone.events().forEach { println("  * $it") }
        println("  screen (${phone.top.javaClass.simpleName}):")
        phone.screen().forEach { println("    $it") }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(PhoneStart::class.java)
            result.failures.forEach { println("error: ${it.trace}") }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
