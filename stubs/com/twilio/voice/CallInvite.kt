// Stand-ins for Twilio's call invites (see Voice.kt), made by Voice.handleMessage.
package com.twilio.voice

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

class CallInvite(val callSid: String, val from: String?, val to: String?) : Parcelable {
    /**
     * Connects at once on the main looper, where the real SDK first reaches Twilio's servers.
     */
    fun accept(context: Context, listener: Call.Listener) = Call(callSid, from, to, listener).also { Voice.post { listener.onConnected(it) } }

    fun reject(context: Context) { Log.i("CallInvite", "rejected $callSid") }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(callSid, from, to))
}

class CancelledCallInvite(val callSid: String, val from: String?, val to: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeStringArray(arrayOf(callSid, from, to))
}
