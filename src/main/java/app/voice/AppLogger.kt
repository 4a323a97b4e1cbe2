/*
 * Writes each message to Android's debug log under one fixed tag, with null shown as the text
 * null.
 */
package app.voice

import android.util.Log

object AppLogger {
    fun log(message: String?) {
        Log.d("TwilioVoice", "$message")
    }
}
