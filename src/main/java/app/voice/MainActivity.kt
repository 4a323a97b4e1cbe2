/*
 * Hosts Flutter and connects the process-wide plugin to it. On engine setup the plugin is fetched
 * or made from the application context, initialized with this activity, and then registered as
 * handler of the method channel and stream handler of the event channel. On destroy the plugin
 * releases audio.
 */
package app.voice

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val plugin = TwilioVoicePlugin.getOrCreate(applicationContext)
        // Runs before either channel gets its handler, so no method call or listener reaches a
        // plugin that has not been initialized.
        plugin.initialize(this)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "app.voice").setMethodCallHandler(plugin)
        EventChannel(messenger, "app.voice/events").setStreamHandler(plugin.eventSink)
    }

    override fun onDestroy() {
        TwilioVoicePlugin.getOrCreate(applicationContext).releaseAudio()
        super.onDestroy()
    }
}
