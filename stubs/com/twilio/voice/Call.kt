// Stand-in for Twilio's Call (see Voice.kt): it keeps hold and mute, logs DTMF, and ends once.
package com.twilio.voice

import android.util.Log

class Call internal constructor(val sid: String?, val from: String?, val to: String?, private val listener: Listener) {
    interface Listener {
        fun onConnectFailure(call: Call, callException: CallException)
        fun onRinging(call: Call)
        fun onConnected(call: Call)
        fun onReconnecting(call: Call, callException: CallException)
        fun onReconnected(call: Call)
        fun onDisconnected(call: Call, callException: CallException?)
    }

    var isOnHold = false
        private set
    var isMuted = false
        private set
    private var ended = false

    fun hold(hold: Boolean) { isOnHold = hold }

    fun mute(mute: Boolean) { isMuted = mute }

    /**
     * Only logs the digits; the real SDK sends them as DTMF tones into the call.
     */
    fun sendDigits(digits: String) { Log.i("Call", "DTMF $digits on $sid") }

    fun disconnect() {
        if (!ended) Voice.post { listener.onDisconnected(this, null) }
        ended = true
    }
}
