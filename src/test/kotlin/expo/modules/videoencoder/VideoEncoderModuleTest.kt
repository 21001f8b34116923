package expo.modules.videoencoder

import android.provider.MediaStore
import com.lanvetro.driverapp.example.Host
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoEncoderModuleTest {
  private val host = Host()
  private val files = host.app.filesDir

  @Test
  fun exportsWatermarkedFramesOfTheEvenSize() {
    val output = File(files, "out/trip.mp4").path
    // The size is 321x241 at 2 fps, yet the test expects 320x240 frames, with the 640x480 image
    // scaled down to that size too.
    host.call("VideoEncoder", "start", output, 321, 241, 2)
    val images = listOf(File(files, "a.png"), File(files, "b.png"))
    host.image(images[0], 640, 480)
    host.image(images[1], 320, 240)
    images.forEach { host.call("VideoEncoder", "appendFrame", it.path) }

    assertEquals(output, host.call("VideoEncoder", "finish"))
    images.forEach { assertFalse(it.exists()) }
    // The stand-in encoder passes the I420 frames through: two frames of 320x240.
    val bytes = File(output).readBytes()
    // Each I420 frame is 320*240 luma plus two quarter-size chroma planes, which is 115200 bytes,
    // so two frames make 230400.
    assertEquals(2 * 320 * 240 * 3 / 2, bytes.size)
    // Luma of the second frame: the background everywhere but the bottom-right corner.
    val luma = bytes.copyOfRange(320 * 240 * 3 / 2, 320 * 240 * 5 / 2)
    val background = luma[0]
    // Some pixel in the bottom-right block of 100 by 60 must differ from the first pixel, while
    // the whole top-left quarter must match it.
    val corner = (180 until 240).flatMap { y -> (220 until 320).map { x -> luma[y * 320 + x] } }
    assertTrue(corner.any { it != background })
    assertTrue((0 until 120).all { y -> (0 until 160).all { x -> luma[y * 320 + x] == background } })
  }

  @Test
  fun appendFrameRejectsAFrameBeforeStartAndAnUndecodableImage() {
    val image = File(files, "frame.png").also { host.image(it, 320, 240) }
    assertThrows(IllegalStateException::class.java) { host.call("VideoEncoder", "appendFrame", image.path) }

    host.call("VideoEncoder", "start", File(files, "out.mp4").path, 320, 240, 24)
    val broken = File(files, "broken.png").apply { writeText("not an image") }
    assertThrows(IllegalArgumentException::class.java) { host.call("VideoEncoder", "appendFrame", broken.path) }
  }

  @Test
  fun cancelDeletesTheHalfWrittenFile() {
    val output = File(files, "draft.mp4")
    host.call("VideoEncoder", "start", output.path, 320, 240, 24)
    assertTrue(output.exists())

    host.call("VideoEncoder", "cancel")

    assertFalse(output.exists())
  }

  @Test
  fun saveToGalleryCopiesIntoTheMoviesAlbum() {
    val source = File(files, "trip.mp4").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }

    val saved = host.call("VideoEncoder", "saveToGallery", source.path, "trip.mp4")

    val (uri, row) = host.mediaStore.rows.entries.single()
    assertEquals("Movies/Roamly/trip.mp4", saved)
    assertEquals("Movies/Roamly", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    assertEquals(0, row.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
    assertArrayEquals(byteArrayOf(1, 2, 3, 4), host.mediaStore.fileOf(uri).readBytes())
    assertFalse(source.exists())
  }
}
