/*
 * Drives NativeLocation through the Host as JS would: narration on entering a place, a trip from
 * start to stop with its saved file, and what destroying the module leaves behind. Host.fix moves
 * the clock one second per fix and delivers the fix to the started LocationService, and the
 * module's events collect in host.events.
 */
package expo.modules.nativelocation

import com.lanvetro.driverapp.example.Host
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NativeLocationModuleTest {
  private val host = Host()
  private val lake = mapOf("id" to "lake", "latitude" to 21.0285, "longitude" to 105.8542, "radiusMeters" to 100, "script" to "Hồ Gươm")

  private fun events(name: String) = host.events.filter { it.second == name }.map { it.third }

  @Test
  fun setPlacesReplacesThePlacesThatNarrateOnEntering() {
    host.call("NativeLocation", "setPlaces", listOf(lake))
    // A place map without its coordinates fails, and the places set before it stay in use.
    assertThrows(NullPointerException::class.java) {
      host.call("NativeLocation", "setPlaces", listOf(mapOf("id" to "broken")))
    }
    assertEquals(listOf("lake"), PlaceNarrator.places.map { it.id })

    host.call("NativeLocation", "start")
    // 0.0015 degrees of latitude is about 167 m, beyond the 100 m radius. 0.0001 degrees is about
    // 11 m north or 10 m east here, which is inside, so only the two "entering" fixes narrate.
    host.fix(21.0300, 105.8542) // about 170 m north: outside
    host.fix(21.0286, 105.8542) // entering
    host.fix(21.0285, 105.8542) // still inside
    host.fix(21.0300, 105.8542) // left
    host.fix(21.0285, 105.8543) // entering again

    val narration = mapOf("id" to "lake", "script" to "Hồ Gươm")
    assertEquals(listOf(narration, narration), events("onNarration"))
  }

  @Test
  fun recordsTheTripFromStartToStop() {
    host.call("NativeLocation", "start")
    assertEquals(true, host.call("NativeLocation", "isRecording"))
    host.fix(21.0285, 105.8542)
    host.fix(21.0290, 105.8550)
    host.call("NativeLocation", "stop")

    val fixes = events("onLocation")
    assertEquals(listOf(21.0285, 21.0290), fixes.map { it!!["latitude"] })
    // The file is named after the first fix's time, and sample 1 is the second fix with longitude
    // 105.8550.
    val fileName = "trip-${fixes[0]!!["timestamp"]}.json"
    assertEquals(listOf(mapOf("fileName" to fileName)), events("onStopped"))
    val trip = JSONObject(File(host.app.filesDir, fileName).readText())
    assertEquals(fixes[0]!!["timestamp"], trip.getLong("startedAt"))
    assertEquals(105.855, trip.getJSONArray("samples").getJSONObject(1).getDouble("longitude"), 0.0)
    assertEquals(false, host.call("NativeLocation", "isRecording"))
  }

  @Test
  fun destroyDropsTheCallbacksAndKeepsThePlaces() {
    host.call("NativeLocation", "setPlaces", listOf(lake))
    host.call("NativeLocation", "start")

    host.destroy()

    assertNull(LocationService.listener)
    assertNull(LocationService.onStopped)
    assertNull(PlaceNarrator.onNarration)
    assertEquals(listOf("lake"), PlaceNarrator.places.map { it.id })
    // Destroying the module does not stop the service, so the recording goes on.
    assertEquals(true, host.call("NativeLocation", "isRecording"))
  }
}
