/*
 * Places outgoing calls through the Voice SDK and receives the lifecycle callbacks of every call,
 * keeping the current call in one field that the control methods act on. When a call connects, it
 * holds a wake lock, starts call audio and posts an ongoing notification. A failed connect or a
 * disconnect undoes all of that in release and clears the field. Each callback reports an event to
 * Flutter with the call's SID, from, to and any error. With no current call, the controls return
 * false or do nothing.
 */
package calls

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import app.voice.EventSink
import com.twilio.audioswitch.AudioSwitch
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice

/**
 * Places calls and, as their Call.Listener, controls the call in progress, outgoing or answered.
 */
class TwilioManager(
    private val context: Context,
    private val activity: Activity,
    private val wakeLock: PowerManager.WakeLock,
    private val audioSwitch: AudioSwitch,
    private val notificationManager: NotificationManager,
    private val eventSink: EventSink
) : Call.Listener {
    private var call: Call? = null
    /**
     * Drawable resource name for the ongoing-call notification; while it is null, the app icon is
     * used at connect time.
     */
    private var icon: String? = null

    fun setIcon(icon: String) {
        this.icon = icon
    }

    fun makeCall(to: String, accessToken: String, params: Map<String, String>?): Boolean {
        // The caller's params are kept, but a To entry among them is replaced by the to argument,
        // since the right-hand pair wins in Map plus: params {To: a, x: 1} with to b give {To: b,
        // x: 1}.
        val options = ConnectOptions.Builder(accessToken).params((params ?: emptyMap()) + ("To" to to)).build()
        call = Voice.connect(context, options, this)
        return call != null
    }

    /**
     * Flips the hold state and returns it as read back after the flip: a call that is not held
     * gets hold(true) and the result is true. With no call the result is false. toggleMute works
     * the same way.
     */
    fun toggleHold() = call?.run { hold(!isOnHold); isOnHold } ?: false

    fun toggleMute() = call?.run { mute(!isMuted); isMuted } ?: false

    fun isOnHold() = call?.isOnHold ?: false

    fun isMuted() = call?.isMuted ?: false

    fun pressKey(digit: String) {
        call?.sendDigits(digit)
    }

    /**
     * True when a call existed and disconnect was invoked on it. The field stays set until
     * onDisconnected runs release.
     */
    fun endCall() = call?.disconnect() != null

    /**
     * The error key is added only when an exception is given, so on success it is absent rather
     * than null.
     */
    private fun send(event: String, call: Call, e: CallException? = null) {
        val data = hashMapOf<String, Any?>("sid" to call.sid, "from" to call.from, "to" to call.to)
        if (e != null) data["error"] = eventSink.errorDetails(e)
        eventSink.sendEvent(event, data)
    }

    /**
     * The wake lock is released only if it is held, because releasing a lock that is not held
     * throws. This lets release run after a failed connect, which never acquired it.
     */
    private fun release() {
        if (wakeLock.isHeld) wakeLock.release()
        notificationManager.cancel(NOTIFICATION_ID)
        audioSwitch.deactivate()
        call = null
    }

    override fun onRinging(call: Call) = send("callRinging", call)

    /**
     * Stores the call again because an answered invite connects here without going through
     * makeCall, and the controls need it.
     */
    override fun onConnected(call: Call) {
        this.call = call
        wakeLock.acquire()
        audioSwitch.activate()
        // Creating a channel that already exists changes nothing important, so doing it on every
        // connect is harmless.
        notificationManager.createNotificationChannel(NotificationChannel(CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW))
        // getIdentifier looks up the drawable by name in this app's package; when no icon was set,
        // iconId is null and the app icon is used.
        val iconId = icon?.let { context.resources.getIdentifier(it, "drawable", context.packageName) }
        // Tapping the notification opens this activity's class; FLAG_IMMUTABLE is required for
        // PendingIntents on Android 12 and later.
        val tap = PendingIntent.getActivity(context, 0, Intent(context, activity.javaClass), PendingIntent.FLAG_IMMUTABLE)
        // Shows the callee, or the caller when to is null. Ongoing keeps the user from swiping it
        // away while the call lasts.
        notificationManager.notify(NOTIFICATION_ID, Notification.Builder(context, CHANNEL)
            .setSmallIcon(iconId ?: context.applicationInfo.icon).setContentTitle("Call in progress")
            .setContentText(call.to ?: call.from).setOngoing(true).setContentIntent(tap).build())
        send("callConnected", call)
    }

    /**
     * Releases before reporting, so Flutter hears of the failure only after the wake lock,
     * notification and audio have been let go.
     */
    override fun onConnectFailure(call: Call, callException: CallException) {
        release()
        send("callConnectFailure", call, callException)
    }

    /**
     * Reconnecting and reconnected only report to Flutter; the call and everything it holds stay
     * as they are.
     */
    override fun onReconnecting(call: Call, callException: CallException) = send("callReconnecting", call, callException)

    override fun onReconnected(call: Call) = send("callReconnected", call)

    override fun onDisconnected(call: Call, callException: CallException?) {
        release()
        send("callDisconnected", call, callException)
    }

    /**
     * NOTIFICATION_ID is fixed, so only one ongoing-call notification exists at a time, and
     * release cancels it whichever call posted it.
     */
    private companion object {
        const val CHANNEL = "calls"
        const val NOTIFICATION_ID = 1
    }
}
