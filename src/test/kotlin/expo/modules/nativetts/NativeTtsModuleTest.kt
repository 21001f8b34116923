/*
 * Checks NativeTts through the Host against Robolectric's TextToSpeech shadow. Speech waits for
 * the engine's init, the language follows the voice data that is available, and destroy shuts the
 * engine down; a further test covers the media volume call.
 */
package expo.modules.nativetts

import android.media.AudioManager
import com.lanvetro.driverapp.example.Host
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class NativeTtsModuleTest {
  private fun engine() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

  @Test
  fun speaksInVietnameseOnceReadyAndShutsDownOnDestroy() {
    val host = Host()
    // This is sent before onInit reports success, so it is not spoken, as the single spoken entry
    // below shows.
    host.call("NativeTts", "speak", "too early")
    host.ttsReady()
    host.call("NativeTts", "speak", "Xin chào")

    assertEquals(listOf("Xin chào"), engine().spokenTextList)
    assertEquals(Locale("vi", "VN"), engine().currentLanguage)
    host.destroy()
    assertTrue(engine().isShutdown)
  }

  @Test
  fun speaksInTheDefaultLocaleWithoutVietnameseVoiceData() {
    // Without vi-VN availability, the engine keeps the default locale.
    val host = Host(vietnameseVoice = false)
    host.ttsReady()
    host.call("NativeTts", "speak", "Hello")

    assertEquals(listOf("Hello"), engine().spokenTextList)
    assertEquals(Locale.getDefault(), engine().currentLanguage)
  }

  @Test
  fun setMediaVolumeMaxRaisesTheMusicStreamToItsMaximum() {
    val host = Host()
    val audio = host.app.getSystemService(AudioManager::class.java)!!
    // Starting at 1 makes the rise to the maximum visible.
    audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0)

    host.call("NativeTts", "setMediaVolumeMax")

    assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
  }
}
