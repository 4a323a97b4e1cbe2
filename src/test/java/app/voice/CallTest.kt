/*
 * Checks placed calls through the method channel, driven by Example. A valid token rings and
 * connects, with a notification, a wake lock and working controls. A bad icon argument or a
 * refused token places no call. With no call, the controls answer false or do nothing.
 */
package app.voice

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class CallTest {
    private val app = Example()

    /**
     * Defaults to a valid token and an icon name that resolves as a drawable. icon takes any type
     * so that invalid arguments can be tested.
     */
    private fun call(token: String = Example.TOKEN, icon: Any = "ic_call") =
        app.send("makeCall", hashMapOf("connectOptions" to hashMapOf("to" to "+15550100", "accessToken" to token, "icon" to icon)))

    /**
     * Drops audio device events, which share the same event channel, so the assertions see only
     * call events.
     */
    private fun events() = app.events.map { it as Map<*, *> }.filter { it["event"] != "audioDeviceUpdate" }

    @Test
    fun placedCallIsControlledAndEnded() {
        app.start()
        // send runs the main looper, so the posted ringing and connected callbacks have already
        // arrived when it returns.
        assertEquals("true", call())
        assertEquals(listOf("callRinging", "callConnected"), events().map { it["event"] })
        val id = app.context.resources.getIdentifier("ic_call", "drawable", app.context.packageName)
        // The notification icon must be the named drawable, which shows that the icon argument
        // reached TwilioManager.
        assertEquals(id, app.notifications.activeNotifications.single().notification.smallIcon.resId)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        // Each toggle returns the new state and each getter reads it back: mute goes from off to
        // on and hold from off to on, so all four are true.
        assertEquals(listOf("true", "true", "true", "true"), listOf("toggleMute", "getMuteState", "toggleHold", "getHoldState").map { app.send(it) })
        assertEquals("true", app.send("pressKey", hashMapOf("digit" to "7")))
        // The digit is checked through the log line that sendDigits writes under the Call tag.
        assertTrue(ShadowLog.getLogsForTag("Call").any { it.msg.startsWith("DTMF 7") })
        assertEquals("true", app.send("endCall"))
        assertEquals("callDisconnected", events().last()["event"])
        // release has run, so the ongoing notification is gone and the wake lock is let go.
        assertEquals(listOf<Any>(), app.showing())
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun badConnectOptionsAndRefusedTokensPlaceNoCall() {
        app.start()
        assertTrue(call(icon = 5).startsWith("REQUIRED_CONNECT_PARAMS_MISSING"))
        // A token the SDK treats as expired: the call fails on the looper, and callConnectFailure
        // carries code 20104.
        call("a.eyJleHAiOjF9.b")
        assertEquals(mapOf("code" to 20104, "message" to "Access Token expired"), (events().single()["data"] as Map<*, *>)["error"])
        assertEquals("callConnectFailure", events().single()["event"])
        // release also ran on failure, so no notification is left.
        assertEquals(listOf<Any>(), app.showing())
    }

    @Test
    fun controlsWithoutCallDoNothing() {
        app.start()
        // pressKey still reports true while it does nothing. The toggles, getters and endCall
        // report false because no call exists.
        assertEquals(listOf("false", "false", "false", "false", "true", "false"),
            listOf("toggleMute", "getMuteState", "toggleHold", "getHoldState", "pressKey", "endCall").map { app.send(it, hashMapOf("digit" to "1")) })
    }
}
