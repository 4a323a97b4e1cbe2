/*
 * Handles one intent per start and chooses the work by its action. An incoming call posts a
 * high-importance notification whose buttons restart this service with the original extras and a
 * new action. Answer and decline remove that notification and then accept or reject the invite. A
 * cancel replaces the notification with a missed-call notice. An accepted call reports to the
 * plugin's TwilioManager and from then on behaves like a placed call. Nothing is kept between
 * starts.
 */
package com.gohighlevel.twilio_voice.twilio_android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.net.Uri
import app.voice.TwilioVoicePlugin
import com.twilio.voice.CallInvite
import com.twilio.voice.CancelledCallInvite

/**
 * Shows incoming calls with Answer and Decline. A call's notification is tagged with its SID, as each
 * start may reach a new instance.
 */
@Suppress("DEPRECATION")
class InboundCallService : Service() {
    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        // This value is used both as the notification id and as the PendingIntent request code. It
        // is 0 when the extra is missing, and the action intents copy it along.
        val id = intent.getIntExtra("INCOMING_CALL_NOTIFICATION_ID", 0)
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL, "Incoming calls", NotificationManager.IMPORTANCE_HIGH))
        // Read before the action is known. For a cancel the intent carries a CancelledCallInvite
        // instead, and this is not used.
        val invite = intent.getParcelableExtra<CallInvite>("INCOMING_CALL_INVITE")
        when (intent.action) {
            "ACTION_INCOMING_CALL" -> {
                // The call SID goes into the launch intent's data. Intent.filterEquals compares
                // data, so each call gets its own content PendingIntent even when two calls share
                // an id.
                val open = packageManager.getLaunchIntentForPackage(packageName)!!.setData(Uri.parse(invite!!.callSid))
                // The SID tag and the id together name this notification, which is how answer and
                // decline cancel it later.
                manager.notify(invite.callSid, id, notification("Incoming call", invite.from)
                    .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE))
                    .addAction(action("Answer", intent, id)).addAction(action("Decline", intent, id)).build())
            }
            "ACTION_ANSWER" -> {
                manager.cancel(invite!!.callSid, id)
                // TwilioManager is the listener, so its onConnected stores the answered call for
                // the controls and replaces this notice with the ongoing-call one.
                invite.accept(applicationContext, TwilioVoicePlugin.getOrCreate(applicationContext).twilioManager)
            }
            "ACTION_DECLINE" -> {
                manager.cancel(invite!!.callSid, id)
                invite.reject(applicationContext)
            }
            "ACTION_CANCEL_CALL" -> {
                val cancelled = intent.getParcelableExtra<CancelledCallInvite>("CANCELLED_CALL_INVITE")!!
                // Matches by tag only, so the invite's notification is removed whatever id it was
                // posted with.
                manager.activeNotifications.filter { it.tag == cancelled.callSid }.forEach { manager.cancel(it.tag, it.id) }
                // Posted without a tag, so it never collides with the tagged invite notification,
                // even when both use the same id.
                manager.notify(id, notification("Missed call", cancelled.from).build())
            }
        }
        return START_NOT_STICKY
    }

    private fun notification(title: String, caller: String?) =
        Notification.Builder(this, CHANNEL).setSmallIcon(applicationInfo.icon).setContentTitle(title).setContentText(caller)

    private fun action(title: String, incoming: Intent, id: Int): Notification.Action {
        // Copies the incoming intent, extras included, and builds the action from the title:
        // Answer becomes ACTION_ANSWER and Decline becomes ACTION_DECLINE, the values
        // onStartCommand dispatches on.
        val intent = Intent(incoming).setAction("ACTION_" + title.uppercase())
        // Both buttons share request code id and differ only in action, which filterEquals
        // compares, so they stay two separate PendingIntents.
        return Notification.Action.Builder(null, title, PendingIntent.getService(this, id, intent, PendingIntent.FLAG_IMMUTABLE)).build()
    }

    private companion object {
        const val CHANNEL = "incoming_calls"
    }
}
