/*
 * Connects a Flutter method channel to the Twilio Voice SDK and to AudioSwitch on Android, as one
 * shared plugin instance made by getOrCreate. initialize must run before any audio or call method,
 * because it creates the AudioSwitch, the wake lock and the TwilioManager that later requests use.
 * onMethodCall sends each request to TwilioManager, to AudioSwitch, or to helpers for token
 * registration and push messages. Incoming and cancelled invites from push payloads go to
 * InboundCallService as intents. Changes to the selected audio device reach Flutter through the
 * shared EventSink.
 */
package app.voice

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import calls.TwilioManager
import com.gohighlevel.twilio_voice.twilio_android.AudioSwitchProvider
import com.gohighlevel.twilio_voice.twilio_android.InboundCallService
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.CallException
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite
import com.twilio.voice.MessageListener
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.UnregistrationListener
import com.twilio.voice.Voice
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.HashMap

class TwilioVoicePlugin private constructor(private val context: Context) : MethodCallHandler {

    private val permissionRequestCode = 1
    /**
     * Set only by the "makeCall" branch. handleTokenRequest uses its own local of the same name
     * and does not touch this field.
     */
    private lateinit var accessToken: String
    /**
     * A shared singleton. It carries "audioDeviceUpdate" events and also builds the error details
     * for failed token registration.
     */
    val eventSink = EventSink.getInstance()

    private val permissions = arrayOf(
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.CAMERA,
        Manifest.permission.BLUETOOTH,
        Manifest.permission.BLUETOOTH_ADMIN,
    )

    /**
     * On Android 12 and above, BLUETOOTH_CONNECT is added without checking whether it is already
     * granted, so the request always fires there. For example, on API 31 with all five listed
     * permissions granted, the list is [BLUETOOTH_CONNECT] and the dialog is still requested.
     */
    private fun requestPermissionForMicrophoneAndBluetooth(activity: Activity) {
        val permissionsList = arrayListOf<String>()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT)
        }

        permissions.forEach { permission->
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission)
            }
        }
        if(permissionsList.isNotEmpty()) {
            ActivityCompat.requestPermissions(activity, permissionsList.toTypedArray(), permissionRequestCode);
        }
    }

    private var activity: Activity? = null
    /**
     * Optional hook, run after "switchAudio", "toggleHold" and "toggleMute" so a listener can
     * refresh call state.
     */
    private var callBack: (() -> Unit)? = null


    /**
     * Created in initialize. Every branch that touches audio throws
     * UninitializedPropertyAccessException if initialize has not run yet.
     */
    private lateinit var audioSwitch: AudioSwitch
    /**
     * Assigned by both initialize and attachTwilioManager, so whichever of the two runs last
     * decides the manager that calls use.
     */
    lateinit var twilioManager: TwilioManager

    // Known types must be available; any other type falls back to the first available device
    private fun findAudioDevice(type: String): AudioDevice {
        // For the four known names, first throws NoSuchElementException when no device of that
        // kind is available. Any other name, such as "wired", falls through to index 0.
        when (type) {
            "speaker" -> {
                return audioSwitch.availableAudioDevices.first { device -> device is AudioDevice.Speakerphone }
            }
            "earpiece" -> {
                return audioSwitch.availableAudioDevices.first { device -> device is AudioDevice.Earpiece }
            }
            "headset" -> {
                return audioSwitch.availableAudioDevices.first { device -> device is AudioDevice.WiredHeadset }
            }
            "bluetooth" -> {
                return audioSwitch.availableAudioDevices.first { device -> device is AudioDevice.BluetoothHeadset }
            }
        }

        return audioSwitch.availableAudioDevices[0]

    }

    /**
     * Reverse of the mapping in findAudioDevice, so the names sent to Flutter can be passed back
     * to "switchAudioToDevice". Any other device kind becomes "unknown".
     */
    private fun getDeviceTypeName(device: AudioDevice): String {
        return when (device) {
            is AudioDevice.Earpiece -> "earpiece"
            is AudioDevice.Speakerphone -> "speaker"
            is AudioDevice.WiredHeadset -> "headset"
            is AudioDevice.BluetoothHeadset -> "bluetooth"
            else -> "unknown"
        }
    }

    private fun notifyCallCancelled(cancelledCallInvite: CancelledCallInvite, notificationId: Int) {
        // InboundCallService reads the action and the extra keys, so these strings must match what
        // the service expects.
        val intent = Intent(context, InboundCallService::class.java)
        intent.action = "ACTION_CANCEL_CALL"
        intent.putExtra("CANCELLED_CALL_INVITE", cancelledCallInvite)
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        context.startService(intent)
    }

    private fun notifyIncomingCall(callInvite: CallInvite, notificationId: Int) {
        val intent = Intent(context, InboundCallService::class.java)
        intent.action = "ACTION_INCOMING_CALL"
        intent.putExtra("INCOMING_CALL_NOTIFICATION_ID", notificationId)
        intent.putExtra("INCOMING_CALL_INVITE", callInvite)
        context.startService(intent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun handleRemoteMessage(call: MethodCall, result: Result) {
        // The casts throw ClassCastException or NullPointerException when "remoteMessage" is
        // missing or is not a string map, and nothing here catches them.
        val arguments = call.arguments as HashMap<String, Any>
        val message = arguments["remoteMessage"] as Map<String, String>
        AppLogger.log(message["app_name"])

        // Voice.handleMessage returns whether the payload belongs to the Voice SDK. If it does,
        // the SDK calls exactly the matching listener method below.
        val valid = Voice.handleMessage(context, message, object : MessageListener {
            override fun onCallInvite(callInvite: CallInvite) {
                // toInt keeps only the low 32 bits of the millisecond clock. The id is used only
                // as an intent extra for the service.
                val notificationId = System.currentTimeMillis().toInt()
                notifyIncomingCall(callInvite, notificationId)
            }

            override fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?) {
                val notificationId = System.currentTimeMillis().toInt()
                notifyCallCancelled(cancelledCallInvite, notificationId)
            }
        })
        if (!valid) {
            Log.e("Twillio Voice", "The message was not a valid Twilio Voice SDK payload: $message")
        }
        // Flutter always gets the validity flag, so an invalid payload is reported as false and
        // not as an error.
        return result.success(valid)
    }

    private fun hasDrawable(context: Context, drawableName: String?): Boolean {
        // getIdentifier returns 0 when no drawable has that name, so the icon is set only if it
        // exists in this app's resources.
        return context.resources.getIdentifier(drawableName, "drawable", context.packageName) != 0;
    }

    private fun handleTokenRequest(call: MethodCall, result: Result, shouldRegister: Boolean) {
        val accessToken = call.argument<String?>("accessToken")
        val fcmToken = call.argument<String?>("deviceToken")

        // Both arguments are required. If either is missing, the call is answered with an error at
        // once and never reaches the SDK.
        if (accessToken == null || fcmToken == null) {
            result.error("REQUIRED_PARAMS_MISSING", "Could not retrieve the required params from the arguments.", null)
            return
        }

        if (shouldRegister) {
            registerToken(accessToken, fcmToken, result)
        } else {
            unregisterToken(accessToken, fcmToken, result)
        }
    }

    private fun registerToken(accessToken: String, fcmToken: String, result: Result) {
        // The result is answered later, once, by the callback, when registration completes or
        // fails.
        Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, RegistrationCallback(result, this@TwilioVoicePlugin))
    }

    private fun unregisterToken(accessToken: String, fcmToken: String, result: Result) {
        Voice.unregister(accessToken, Voice.RegistrationChannel.FCM, fcmToken, UnregistrationCallback(result, this@TwilioVoicePlugin))
    }

    fun releaseAudio() {
        // deactivate runs before stop. Any exception is swallowed, including the one raised when
        // initialize never created audioSwitch.
        try {
            audioSwitch.deactivate()
            audioSwitch.stop()
        } catch (_: Exception) {}
    }

    fun attachTwilioManager(twilioManager: TwilioManager) {
        this.twilioManager = twilioManager
    }

    fun initialize(activity: Activity) {
        this.activity = activity

        // Permissions are only requested here and nothing waits for the answer, so the setup steps
        // below run whether or not they are granted.
        requestPermissionForMicrophoneAndBluetooth(activity)
        audioSwitch = AudioSwitchProvider.getInstance().create(activity.applicationContext)

        // The listener forwards only the selected device. A change that leaves no selection sends
        // no event.
        audioSwitch.start { audioDevices, selectedDevice ->
            if(selectedDevice != null) {
                eventSink.sendEvent("audioDeviceUpdate", mapOf(
                    "name" to selectedDevice.name,
                    "type" to getDeviceTypeName(selectedDevice)
                ))
            }
        }

        val powerManager = activity.getSystemService(Context.POWER_SERVICE) as PowerManager
        // A proximity wake lock, tagged with the activity class name, lets TwilioManager blank the
        // screen near the ear. It is created here but not acquired.
        val wakeLock: PowerManager.WakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, activity.localClassName)
        val mNotifyMgr: NotificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Replaces any manager set earlier through attachTwilioManager.
        twilioManager = TwilioManager(activity, activity, wakeLock, audioSwitch, mNotifyMgr, eventSink)
   }

    @Suppress("UNCHECKED_CAST")
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "makeCall" -> {
                try {
                    // Clears any earlier explicit device choice before a new call, so AudioSwitch
                    // chooses the route itself.
                    audioSwitch.selectDevice(null)
                    val arguments = call.arguments as HashMap<String, Any>
                    val connectOptions = arguments["connectOptions"] as HashMap<String, Any?>
                    // Missing or non-string "icon", "accessToken" or "to" values throw. The catch
                    // below turns any exception in this branch into
                    // REQUIRED_CONNECT_PARAMS_MISSING.
                    val icon = connectOptions["icon"] as String
                    if(hasDrawable(context, icon)) {
                        twilioManager.setIcon(icon)
                    }
                    accessToken = connectOptions["accessToken"] as String
                    val callTo = connectOptions["to"] as String
                    // Audio is activated before the call is placed.
                    audioSwitch.activate()

                    // A safe cast, so missing or wrongly typed params become null instead of
                    // failing the call.
                    val params = connectOptions["params"] as? HashMap<String, String>
                    result.success(twilioManager.makeCall(callTo, accessToken, params))
                } catch (error: Exception) {
                    result.error("REQUIRED_CONNECT_PARAMS_MISSING", "Could not retrieve the required params from the arguments.", null)
                }
            }
            "registerToken" -> {
                handleTokenRequest(call, result, true)
            }
            "unregisterToken" -> {
                handleTokenRequest(call, result, false)
            }
            "getInitialIntent" -> {
                result.success(activity?.intent?.data?.toString())
            }
            "resetInitialIntent" -> {
                // With no activity attached, this still answers true. Otherwise it clears the
                // data, so a later "getInitialIntent" returns null.
                val intent = activity?.intent ?: return result.success(true)
                intent.data = null
                result.success(true)
            }
            "switchAudioToDevice" -> {
                // The type must be present, or the non-null assertion throws.
                val deviceType = call.argument<String>("type")!!
                val device = findAudioDevice(deviceType)

                audioSwitch.selectDevice(device)
                audioSwitch.activate()
            }
            "switchAudio" -> {
                // Works as a speaker toggle. If the speakerphone is selected, the selection is
                // cleared. Otherwise the speakerphone is chosen when one is listed, and audio is
                // activated.
                if(audioSwitch.selectedAudioDevice is AudioDevice.Speakerphone) {
                    audioSwitch.selectDevice(null)
                } else {
                    val speaker = audioSwitch.availableAudioDevices.find { audioDevice ->  audioDevice is AudioDevice.Speakerphone }
                    if(speaker != null) {
                        audioSwitch.selectDevice(speaker)
                    }
                    audioSwitch.activate()
                }
                callBack?.invoke()
            }
            "toggleHold" -> {
                // The result is sent before the hook runs, so the hook sees the state after the
                // toggle.
                result.success(twilioManager.toggleHold())
                callBack?.invoke()
            }
            "toggleMute" -> {
                result.success(twilioManager.toggleMute())
                callBack?.invoke()
            }
            "getAvailableAudioDevices" -> {
                val list = arrayListOf<Map<String, String>>()

                audioSwitch.availableAudioDevices.forEach { device ->
                    list.add(mapOf(
                        "name" to device.name,
                        "type" to getDeviceTypeName(device)
                    ))
                }

                result.success(list)
            }
            "getCurrentAudioDevice" -> {
                // Reads selectedAudioDevice up to three times. Each read is asserted non-null
                // after the first check.
                if(audioSwitch.selectedAudioDevice != null) {
                    result.success(mapOf(
                        "name" to audioSwitch.selectedAudioDevice!!.name,
                        "type" to getDeviceTypeName(audioSwitch.selectedAudioDevice!!)
                    ))
                } else {
                    result.success(null)
                }
            }
            "getMuteState" -> {
                result.success(twilioManager.isMuted())
            }
            "getHoldState" -> {
                result.success(twilioManager.isOnHold())
            }
            "endCall" -> {
                // Audio routing is released before TwilioManager ends the call.
                audioSwitch.deactivate()
                result.success(twilioManager.endCall())
            }
            "pressKey" -> {
                val digit = call.argument<String>("digit")!!
                twilioManager.pressKey(digit)
                result.success(true)
            }
            "handleMessage" -> {
                handleRemoteMessage(call, result)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    fun setCallBack(callBack: () -> Unit) {
        this.callBack = callBack
    }

    /**
     * Holds one Flutter Result and answers it exactly once, with success on registration or an
     * error built from the exception through the plugin's EventSink.
     */
    private class RegistrationCallback(
        private val result: Result,
        private val plugin: TwilioVoicePlugin
    ) : RegistrationListener {
        override fun onRegistered(accessToken: String, fcmToken: String) {
            result.success(true)
        }

        override fun onError(
            registrationException: RegistrationException,
            accessToken: String,
            fcmToken: String
        ) {
            result.error("TOKEN_REGISTRATION_FAILED", "Could not register the token to the Twilio", plugin.eventSink.errorDetails(registrationException))
        }

    }

    /**
     * Mirrors RegistrationCallback for unregistration and uses its own error code.
     */
    private class UnregistrationCallback(
        private val result: Result,
        private val plugin: TwilioVoicePlugin
    ) : UnregistrationListener {
        override fun onUnregistered(accessToken: String?, fcmToken: String?) {
            result.success(true)
        }

        override fun onError(
            registrationException: RegistrationException,
            accessToken: String,
            fcmToken: String
        ) {
            result.error("TOKEN_UNREGISTRATION_FAILED", "Could not unregister the token to the Twilio", plugin.eventSink.errorDetails(registrationException))
        }
    }

    companion object {
        private var instance: TwilioVoicePlugin? = null

        /**
         * The first context passed here is kept for the life of the process. Later calls return
         * that same instance and ignore their argument.
         */
        fun getOrCreate(applicationContext: Context) : TwilioVoicePlugin {
            if(instance == null) {
                instance = TwilioVoicePlugin(applicationContext)
            }

            return instance!!
        }
    }
}
