package expo.modules.nativetts

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.Locale

class NativeTtsModule : Module() {
  private var textToSpeechInstance: TextToSpeech? = null
  private var isReady = false

  private val textToSpeech: TextToSpeech by lazy {
    TextToSpeech(appContext.reactContext) { status ->
      if (status == TextToSpeech.SUCCESS) {
        val vietnamese = Locale("vi", "VN")
        // The callback reads textToSpeechInstance, which .also sets once the constructor returns.
        val available = textToSpeechInstance!!.isLanguageAvailable(vietnamese)
        // Vietnamese is used unless its data is missing or it is unsupported; otherwise the device
        // default locale applies.
        val languageAvailable = available != TextToSpeech.LANG_MISSING_DATA
          && available != TextToSpeech.LANG_NOT_SUPPORTED
        textToSpeechInstance!!.language = if (languageAvailable) vietnamese else Locale.getDefault()
        isReady = true
      } else {
        isReady = false
      }
    }.also { textToSpeechInstance = it }
  }

  override fun definition() = ModuleDefinition {
    Name("NativeTts")

    // Instantiate the engine when the module is created, so it can finish
    // initializing before the first speak().
    OnCreate {
      textToSpeech
    }

    OnDestroy {
      textToSpeech.shutdown()
    }

    AsyncFunction("speak") { text: String ->
      if (!isReady) {
        // Don't enqueue against a not-yet-initialized engine; the text is dropped.
        Log.w("NativeTtsModule", "speak() called before TTS engine ready, dropping: $text")
        return@AsyncFunction
      }
      val params = Bundle()
      params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f)
      // QUEUE_FLUSH discards any utterance still queued or playing, so the newest text replaces
      // it.
      textToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, params, "geofence-tts")
    }

    // Sets the MUSIC stream to its maximum volume. Where the change is not
    // allowed (e.g. under Do Not Disturb) the SecurityException is logged and
    // ignored.
    AsyncFunction("setMediaVolumeMax") {
      // Without a React context nothing is changed.
      val reactContext = appContext.reactContext ?: return@AsyncFunction null
      val audio = reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      try {
        audio.setStreamVolume(
          AudioManager.STREAM_MUSIC,
          audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
          0
        )
      } catch (error: SecurityException) {
        Log.w("NativeTtsModule", "setMediaVolumeMax blocked (Do Not Disturb?)", error)
      }
    }
  }
}
