/*
 * Calls TripRecorder directly on the application context to check which fixes it keeps and what
 * stop returns when nothing was kept.
 */
package expo.modules.nativelocation

import android.location.Location
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TripRecorderTest {
  private val context = RuntimeEnvironment.getApplication()

  private fun fix(time: Long, accuracy: Float) = Location("gps").apply {
    latitude = 21.0
    longitude = 105.8
    this.accuracy = accuracy
    this.time = time
  }

  @Test
  fun skipsInaccurateFixesAndUnreadableLines() {
    TripRecorder.start(context)
    // The 80 m fix is dropped and the 10 m fix kept. The broken line written straight into the
    // active file between them is skipped, so the trip has one sample and is named after time
    // 2000.
    TripRecorder.onFix(context, fix(1000, 80f))
    File(context.filesDir, "trip-active.jsonl").appendText("{not json\n")
    TripRecorder.onFix(context, fix(2000, 10f))

    assertEquals("trip-2000.json", TripRecorder.stop(context))
    val samples = JSONObject(File(context.filesDir, "trip-2000.json").readText()).getJSONArray("samples")
    assertEquals(1, samples.length())
  }

  @Test
  fun stopWithoutSamplesGivesNullAndEndsTheRecording() {
    TripRecorder.start(context)

    assertNull(TripRecorder.stop(context))
    assertFalse(TripRecorder.isActive(context))
  }
}
