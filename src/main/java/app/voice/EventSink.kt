/*
 * Keeps the sink from the latest onListen as one process-wide value, so every sender reaches the
 * same listener, and onCancel drops it. errorDetails turns a Voice SDK error into a map that
 * callers nest inside event data.
 */
package app.voice

import com.twilio.voice.VoiceException
import io.flutter.plugin.common.EventChannel

/**
 * Sends events to Flutter as {"event": name, "data": data}, while someone listens.
 */
object EventSink : EventChannel.StreamHandler {
    private var sink: EventChannel.EventSink? = null

    fun getInstance() = this

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun sendEvent(name: String, data: Any?) {
        sink?.success(mapOf("event" to name, "data" to data))
    }

    /**
     * Gives a two-key map of the SDK error code and message, which TwilioManager puts under an
     * event's error key.
     */
    fun errorDetails(e: VoiceException) = mapOf("code" to e.errorCode, "message" to e.message)
}
