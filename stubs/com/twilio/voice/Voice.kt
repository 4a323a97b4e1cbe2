// Stand-in for Twilio's Voice SDK, which needs Android's native libraries and Twilio's servers: an
// access token must be an unexpired JWT; listeners hear on the main looper.
package com.twilio.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.util.UUID

object Voice {
    enum class RegistrationChannel { FCM }

    private val errors = mapOf(20101 to "Invalid Access Token", 20104 to "Access Token expired")

    internal fun post(block: () -> Unit) = Handler(Looper.getMainLooper()).post(block)

    /**
     * Judges the token locally from its exp claim, unlike the real SDK, which gets the outcome
     * from Twilio: anything unparsable gives 20101 and a past expiry gives 20104.
     */
    internal fun <E> check(token: String, error: (Int, String) -> E): E? {
        val code = try {
            val payload = token.split(".").also { require(it.size == 3) }[1]
            val expiry = JSONObject(String(Base64.decode(payload, Base64.URL_SAFE))).getLong("exp")
            if (expiry * 1000 > System.currentTimeMillis()) 0 else 20104
        } catch (_: Exception) { 20101 }
        return errors[code]?.let { error(code, it) }
    }

    /**
     * The channel and FCM token are ignored here; only the access token decides the outcome.
     */
    fun register(accessToken: String, channel: RegistrationChannel, registrationToken: String, listener: RegistrationListener) {
        post { check(accessToken, ::RegistrationException)?.let { listener.onError(it, accessToken, registrationToken) } ?: listener.onRegistered(accessToken, registrationToken) }
    }

    fun unregister(accessToken: String, channel: RegistrationChannel, registrationToken: String, listener: UnregistrationListener) {
        post { check(accessToken, ::RegistrationException)?.let { listener.onError(it, accessToken, registrationToken) } ?: listener.onUnregistered(accessToken, registrationToken) }
    }

    fun connect(context: Context, connectOptions: ConnectOptions, listener: Call.Listener): Call {
        // Only the To param is kept, while the real SDK passes every param on to the TwiML
        // application.
        val call = Call("CA" + UUID.randomUUID().toString().replace("-", ""), null, connectOptions.params["To"], listener)
        post {
            check(connectOptions.accessToken, ::CallException)?.let { listener.onConnectFailure(call, it) }
                ?: run { listener.onRinging(call); listener.onConnected(call) }
        }
        return call
    }

    fun handleMessage(context: Context, data: Map<String, String>, listener: MessageListener): Boolean {
        val sid = data["twi_call_sid"] ?: return false
        when (data["twi_message_type"]) {
            "twilio.voice.call" -> listener.onCallInvite(CallInvite(sid, data["twi_from"], data["twi_to"]))
            "twilio.voice.cancel" -> listener.onCancelledCallInvite(CancelledCallInvite(sid, data["twi_from"], data["twi_to"]), null)
            else -> return false
        }
        return true
    }
}

class ConnectOptions private constructor(val accessToken: String, val params: Map<String, String>) {
    class Builder(private val accessToken: String) {
        private var params = mapOf<String, String>()
        fun params(params: Map<String, String>) = apply { this.params = params }
        fun build() = ConnectOptions(accessToken, params)
    }
}

open class VoiceException(val errorCode: Int, message: String) : Exception(message)
class CallException(errorCode: Int, message: String) : VoiceException(errorCode, message)
class RegistrationException(errorCode: Int, message: String) : VoiceException(errorCode, message)

interface RegistrationListener {
    fun onRegistered(accessToken: String, fcmToken: String)
    fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String)
}

interface UnregistrationListener {
    fun onUnregistered(accessToken: String?, fcmToken: String?)
    fun onError(registrationException: RegistrationException, accessToken: String, fcmToken: String)
}

interface MessageListener {
    fun onCallInvite(callInvite: CallInvite)
    fun onCancelledCallInvite(cancelledCallInvite: CancelledCallInvite, callException: CallException?)
}
