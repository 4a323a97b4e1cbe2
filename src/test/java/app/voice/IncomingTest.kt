/*
 * Checks incoming-call handling through the method channel: token registration and its failure
 * codes, push messages that post an incoming-call notification, answering or declining through
 * that notification's buttons, cancellation into a missed call, and the launch intent that a
 * tapped invite produces.
 */
package app.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class IncomingTest {
    private val app = Example()

    /**
     * Builds a push payload with the twi_ keys that handleMessage reads; only the message type
     * changes between tests.
     */
    private fun message(type: String) = app.send("handleMessage", hashMapOf("remoteMessage" to
        mapOf("twi_message_type" to type, "twi_call_sid" to "CA01", "twi_from" to "+15550111", "twi_to" to "+15550100")))

    private fun token(method: String, token: String?) = app.send(method, hashMapOf("accessToken" to token, "deviceToken" to "fcm"))

    @Test
    fun tokensAreRegisteredAndUnregistered() {
        app.start()
        assertEquals("true", token("registerToken", Example.TOKEN))
        assertEquals("true", token("unregisterToken", Example.TOKEN))
        // Failures come back as errors whose details hold the SDK's code and message: 20101 for a
        // malformed token and 20104 for an expired one.
        assertTrue(token("registerToken", "x").matches(Regex("TOKEN_REGISTRATION_FAILED.*\\{code=20101, message=Invalid Access Token}")))
        assertTrue(token("unregisterToken", "a.eyJleHAiOjF9.b").matches(Regex("TOKEN_UNREGISTRATION_FAILED.*\\{code=20104, message=Access Token expired}")))
        // A missing access token gives REQUIRED_PARAMS_MISSING instead of an SDK code.
        assertTrue(token("registerToken", null).startsWith("REQUIRED_PARAMS_MISSING"))
    }

    @Test
    fun answeredCallIsControlledAndEnded() {
        app.start()
        assertEquals("true", message("twilio.voice.call"))
        assertEquals(listOf("Incoming call: +15550111"), app.showing())
        // Answer restarts the service with ACTION_ANSWER, and run then lets the posted onConnected
        // replace the invite with the ongoing-call notice, whose text is the callee.
        app.tap("Answer")
        assertEquals(listOf("Call in progress: +15550100"), app.showing())
        // The answered call is now the manager's current call, so the controls act on it.
        assertEquals("true", app.send("toggleMute"))
        assertEquals("true", app.send("endCall"))
        assertEquals(listOf<Any>(), app.showing())
    }

    @Test
    fun declinedCallIsRejected() {
        app.start()
        message("twilio.voice.call")
        app.tap("Decline")
        assertEquals(listOf<Any>(), app.showing())
        // reject ran exactly once, for the SID from the push.
        assertEquals("rejected CA01", ShadowLog.getLogsForTag("CallInvite").single().msg)
    }

    @Test
    fun cancelledCallIsMissedAndOthersAreNotTwilios() {
        app.start()
        message("twilio.voice.call")
        message("twilio.voice.cancel")
        // The cancel removed the tagged invite and left only the untagged missed-call notice.
        assertEquals(listOf("Missed call: +15550111"), app.showing())
        // A message type that is not a Twilio one is not handled and reports false.
        assertEquals("false", message("chat"))
    }

    @Test
    fun initialIntentIsTheTappedCallUntilReset() {
        app.start()
        message("twilio.voice.call")
        // Restarts the activity with the intent that tapping the invite would launch; its data
        // holds the call SID.
        app.start(shadowOf(app.notifications.activeNotifications.single().notification.contentIntent).savedIntent)
        // getInitialIntent gives that SID until resetInitialIntent clears it.
        assertEquals("CA01", app.send("getInitialIntent"))
        assertEquals("true", app.send("resetInitialIntent"))
        assertEquals("null", app.send("getInitialIntent"))
    }
}
