/*
 * Makes a new AudioSwitch for the given context on every create call; nothing is cached.
 */
package com.gohighlevel.twilio_voice.twilio_android

import android.content.Context
import com.twilio.audioswitch.AudioSwitch

object AudioSwitchProvider {
    fun getInstance() = this

    fun create(context: Context) = AudioSwitch(context)
}
