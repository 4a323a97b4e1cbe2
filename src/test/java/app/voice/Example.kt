/*
 * Acts as the Dart side inside Robolectric. start resets the plugin singleton, makes the device
 * look like a phone with a speaker, builds MainActivity and listens on the event channel,
 * collecting events in a list. send calls the registered method handler directly, renders its
 * reply as a string, and then run drains the main looper and starts any requested services. That
 * way, posted SDK callbacks and notification actions finish before the caller asserts. showing
 * summarizes the active notifications, and main replays a script with one command per line.
 */
package app.voice

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import com.gohighlevel.twilio_voice.twilio_android.InboundCallService
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import java.io.File

/**
 * Plays the Flutter side (see README) for the tests and for `mvn test -Dtest=Example -Dcalls=FILE`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * Every event received since start, in order. main clears it after each command, while the
     * tests read all of it.
     */
    val events = mutableListOf<Any?>()
    val context: Context = RuntimeEnvironment.getApplication()
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    lateinit var activity: MainActivity

    fun start(intent: Intent? = null): MainActivity {
        // Clears the plugin's static instance by reflection, so each start builds a fresh plugin
        // instead of reusing one from an earlier test in the same JVM.
        TwilioVoicePlugin::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // With telephony and a built-in speaker, the tests expect the devices Earpiece and
        // Speakerphone.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        shadowOf(context.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()))
        // setup runs create through resume, so configureFlutterEngine has registered both handlers
        // before they are looked up.
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        (handler("app.voice/events") as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        })
        return activity
    }

    private fun handler(name: String) = activity.flutterEngine.dartExecutor.binaryMessenger.handlers[name]

    fun send(method: String, arguments: Any? = null): String {
        // Stays "no reply" if the handler never answers.
        var reply = "no reply"
        (handler("app.voice") as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "$result" }
            // An error becomes "code: message details", so tests can match the code as a prefix.
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "$errorCode: $errorMessage $errorDetails" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        // Runs after the reply, so SDK callbacks queued by the call are in events when send
        // returns.
        run()
        return reply
    }

    fun tap(title: String) {
        // Takes the last action with that title across all notifications, which is the most
        // recently posted one, and fires its PendingIntent; that only records a service start
        // until run handles it.
        shadowOf(notifications).allNotifications.flatMap { it.actions?.toList() ?: listOf() }.last { it.title == title }.actionIntent.send()
        run()
    }

    fun run() {
        // Two passes, because a service started in the first pass may post main-looper work, such
        // as an accepted call's onConnected, which only the second idle runs.
        repeat(2) {
            shadowOf(Looper.getMainLooper()).idle()
            // nextStartedService removes each request as it is read, so the sequence ends at null
            // and no intent is handled twice.
            generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }.forEach {
                // Each intent gets a new service instance, so the service can keep state only in
                // intents and notifications.
                Robolectric.buildService(InboundCallService::class.java, it).create().startCommand(0, 1)
            }
        }
    }

    /**
     * Renders each notification as "title: text" from its extras, for example "Incoming call:
     * +15550111".
     */
    fun showing() = notifications.activeNotifications.map { "${it.notification.extras.get("android.title")}: ${it.notification.extras.get("android.text")}" }

    /**
     * Turns a JSON object into nested HashMaps, the form handlers read arguments in. Arrays and
     * other values stay as org.json returns them.
     */
    private fun hash(json: JSONObject): HashMap<String, Any?> =
        HashMap(json.keys().asSequence().associateWith { json.get(it).let { value -> if (value is JSONObject) hash(value) else value } })

    companion object {
        const val TOKEN = "eyJhbGciOiJIUzI1NiJ9.eyJleHAiOjQxMDI0NDQ4MDB9.c2ln"
    }

    @Test
    fun main() {
        start()
        File(System.getProperty("calls")).forEachLine { line ->
            val (command, rest) = line.split(" ", limit = 2) + ""
            println("> $line")
            // For tap, the rest is a button title. Any other command sends the rest parsed as
            // JSON, or no arguments when it is blank.
            if (command == "tap") tap(rest) else println("< " + send(command, rest.takeIf { it.isNotBlank() }?.let { hash(JSONObject(it)) }))
            events.forEach { println("event $it") }
            events.clear()
            println("notifications ${showing()}")
        }
    }
}
