/*
 * Checks the plugin apart from call flow. At start it requests permissions and reports a default
 * audio device. Audio devices are listed and switched, with events and callbacks. The last test
 * covers releaseAudio, a second initialize on a device without telephony or outputs, and attaching
 * an existing manager, and how each changes call handling.
 */
package app.voice

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PluginTest {
    private val app = Example()

    @Test
    fun startRequestsPermissionsStartsAudioAndAnswersOnTheChannel() {
        val activity = app.start()
        // Starting requests the microphone permission, among any others.
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // With telephony present, the default device is the earpiece.
        assertEquals("{name=Earpiece, type=earpiece}", app.send("getCurrentAudioDevice"))
        // Methods the plugin does not know answer notImplemented.
        assertEquals("notImplemented", app.send("startVideo"))
    }

    @Test
    fun audioDevicesAreListedAndSwitched() {
        app.start()
        var callBacks = 0
        TwilioVoicePlugin.getOrCreate(app.context).setCallBack { callBacks++ }
        assertEquals("[{name=Earpiece, type=earpiece}, {name=Speakerphone, type=speaker}]", app.send("getAvailableAudioDevices"))
        app.send("switchAudioToDevice", hashMapOf("type" to "speaker"))
        app.send("switchAudio")
        app.send("switchAudio")
        app.send("switchAudioToDevice", hashMapOf("type" to "car"))
        // Each switch sends one event with the new device type: speaker by type, then two
        // switchAudio flips, then the unknown type car, which still ends on earpiece.
        assertEquals(listOf("speaker", "earpiece", "speaker", "earpiece"), app.events.map { ((it as Map<*, *>)["data"] as Map<*, *>)["type"] })
        // The callback fires on only two of the four switches, fewer times than events are sent.
        assertEquals(2, callBacks)
    }

    @Test
    fun releasedAudioIsLeftAndAnAttachedManagerTakesTheCalls() {
        app.start()
        val plugin = TwilioVoicePlugin.getOrCreate(app.context)
        val manager = plugin.twilioManager
        val audio = app.context.getSystemService(AudioManager::class.java)!!
        app.send("makeCall", hashMapOf("connectOptions" to hashMapOf("to" to "+15550100", "accessToken" to Example.TOKEN, "icon" to "")))
        // The connected call activated AudioSwitch, which put audio in communication mode.
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        plugin.releaseAudio()
        // releaseAudio returns the mode to normal even though the call still exists.
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        shadowOf(app.context.packageManager).apply { setSystemFeature(PackageManager.FEATURE_TELEPHONY, false); setSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT, true) }
        shadowOf(audio).setOutputDevices(listOf())
        plugin.initialize(app.activity)
        // Without telephony and with no outputs, the second initialize leaves no current device.
        assertEquals("null", app.send("getCurrentAudioDevice"))
        // After initialize, toggleMute gives false even though the earlier call was never ended.
        assertEquals("false", app.send("toggleMute"))
        plugin.attachTwilioManager(manager)
        // Attaching the original manager, which still holds the call, makes mute work again.
        assertEquals("true", app.send("toggleMute"))
    }
}
