/*
 * Encodes a sequence of image files into an H.264 MP4 and exposes it to JavaScript as the Expo
 * module "VideoEncoder". The expected order is start, then appendFrame once per image, then either
 * finish or cancel, and optionally saveToGallery on the finished path. start chooses an encoder
 * and fixes the frame size. Each appended image is decoded, scaled, watermarked, converted to YUV
 * and queued to the codec. drain moves encoded output into the muxer. The codec, muxer, pixel
 * buffer, size and frame counter are shared state that lives from one start until finish or cancel
 * calls release.
 */
package expo.modules.videoencoder

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlin.math.min

/**
 * Encodes a slideshow to an H.264 MP4 with [MediaCodec] + [MediaMuxer], drawing a watermark
 * onto every frame.
 *
 * The output size is fixed in start(), rounded down to even dimensions, and every frame is
 * scaled to it. Frames are encoded one at a time as they arrive, converted to I420 and written
 * into MediaCodec's input image directly, so nothing accumulates.
 */
class VideoEncoderModule : Module() {
  /**
   * Null outside an active export; appendFrame and finish throw when it is missing, and drain
   * returns without doing anything.
   */
  private var codec: MediaCodec? = null
  private var muxer: MediaMuxer? = null
  /**
   * Track index returned by the muxer once the encoder reports its output format; reset to -1 by
   * release.
   */
  private var videoTrack = -1
  /**
   * Gates both sample writes in drain and the stop call in release, because the muxer is only
   * started once the output format is known.
   */
  private var muxerStarted = false

  // Reused across frames so a long export doesn't allocate a pixel buffer per frame.
  private var pixels = IntArray(0)
  /**
   * Even frame size fixed by start; the scaling check, the watermark position, writeYuv and the
   * input size all read these.
   */
  private var width = 0
  private var height = 0

  /**
   * Count of frames queued so far; it drives every timestamp, and the end-of-stream buffer takes
   * the slot after the last frame.
   */
  private var frameIndex = 0L
  private var fps = 24

  /**
   * Recycled and cleared by release, then rebuilt on the next start.
   */
  private var watermark: Bitmap? = null
  private var outputPath: String? = null

  override fun definition() = ModuleDefinition {
    Name("VideoEncoder")

    AsyncFunction("start") { path: String, w: Int, h: Int, frameRate: Int ->
      // Release anything a previous, aborted export left behind.
      release()

      // Round down to even dimensions.
      width = w and 1.inv()
      // Clearing bit 0 rounds odd sizes down, for example 1081 becomes 1080, so that 2x2 chroma
      // subsampling covers the frame exactly.
      height = h and 1.inv()
      fps = frameRate
      frameIndex = 0
      outputPath = path

      // ARGB pixels of the current frame, reused for every frame.
      pixels = IntArray(width * height)

      // Creates any missing parent directories so that MediaMuxer can create the file at this
      // path.
      File(path).parentFile?.mkdirs()
      watermark = buildWatermark(min(width, height))
      codec = openEncoder(width, height, frameRate)
      // The muxer is created here but not started; drain starts it when the encoder announces its
      // output format.
      muxer = MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    }

    AsyncFunction("appendFrame") { imagePath: String ->
      val c = codec ?: throw IllegalStateException("start() was not called")

      val file = File(imagePath.removePrefix("file://"))
      var frame = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply {
        // Required to draw the watermark onto it.
        inMutable = true
      }) ?: throw IllegalArgumentException("Could not decode ${file.absolutePath}")
      // The source image is deleted as soon as it is decoded, before any later step can fail, so
      // each path can be appended only once.
      file.delete()

      // Every frame must be the exact encoder size fixed in start().
      if (frame.width != width || frame.height != height) {
        // also runs before the assignment, so frame.recycle() frees the decoded original and keeps
        // the scaled copy.
        frame = Bitmap.createScaledBitmap(frame, width, height, true).also { frame.recycle() }
      }
      // Watermark built once in start(), drawn in the bottom-right corner.
      watermark?.let { mark ->
        val margin = min(width, height) * WATERMARK_MARGIN
        // The margin scales with the short side, for example 1080 * 0.035 = 37.8 px from the right
        // and bottom edges.
        Canvas(frame).drawBitmap(mark, width - mark.width - margin, height - mark.height - margin, null)
      }
      // Copies the frame into the shared ARGB array with a row stride of width; writeYuv reads
      // from this array, not from the bitmap.
      frame.getPixels(pixels, 0, width, 0, 0, width, height)
      frame.recycle()

      // Wait for an input buffer, draining finished output meanwhile, then write the frame
      // into it as I420.
      var input = c.dequeueInputBuffer(TIMEOUT_US)
      // Draining between attempts lets the encoder return finished output while it has no free
      // input buffer.
      while (input < 0) {
        drain(false)
        input = c.dequeueInputBuffer(TIMEOUT_US)
      }
      val image = c.getInputImage(input) ?: throw IllegalStateException("Encoder gave no input image")
      writeYuv(image)
      // Size of an I420 frame: a full Y plane plus two quarter-size chroma planes, for example
      // 1920x1080 gives 3,110,400 bytes.
      val inputSize = width * height * 3 / 2
      c.queueInputBuffer(input, 0, inputSize, presentationTimeUs(frameIndex), 0)
      frameIndex++

      drain(false)

      // Hint the GC every few frames.
      if (frameIndex % GC_EVERY_FRAMES == 0L) Runtime.getRuntime().gc()
    }

    AsyncFunction("finish") {
      val path = outputPath ?: throw IllegalStateException("start() was not called")
      val c = codec ?: throw IllegalStateException("start() was not called")

      // Signal end of stream, then drain until the muxer sees it.
      var input = c.dequeueInputBuffer(TIMEOUT_US)
      while (input < 0) {
        drain(false)
        input = c.dequeueInputBuffer(TIMEOUT_US)
      }
      // An empty buffer that carries only the end-of-stream flag, timestamped one frame after the
      // last real frame.
      c.queueInputBuffer(input, 0, 0, presentationTimeUs(frameIndex), MediaCodec.BUFFER_FLAG_END_OF_STREAM)

      // Blocking drain that returns only after the end-of-stream buffer comes out, so the muxer
      // has every sample before release stops it.
      drain(true)
      release()
      path
    }

    // Stop a half-written export and delete it, so cancelling never leaves a corrupt file behind.
    AsyncFunction("cancel") {
      // release leaves outputPath as it is; if start was never called it is null and nothing is
      // deleted.
      val path = outputPath
      release()
      path?.let { File(it).delete() }
    }

    // Store the finished video in the public Movies/Roamly album, or in the app's own Movies
    // directory before Android 10.
    AsyncFunction("saveToGallery") { path: String, name: String ->
      val context = appContext.reactContext ?: throw IllegalStateException("No context")
      val source = File(path)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Scoped storage: insert the video through MediaStore.
        val values = ContentValues().apply {
          put(MediaStore.Video.Media.DISPLAY_NAME, name)
          put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
          put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/Roamly")
          // While IS_PENDING is 1 the row is hidden from other apps, so a partly copied video is
          // never listed.
          put(MediaStore.Video.Media.IS_PENDING, 1)
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
          ?: throw IllegalStateException("MediaStore refused the video")

        // Copies the encoded file's bytes into the MediaStore entry, and both streams are closed.
        resolver.openOutputStream(uri)!!.use { out -> source.inputStream().use { it.copyTo(out) } }

        // Flip the row out of "pending" so it becomes visible in the Gallery.
        values.clear()
        values.put(MediaStore.Video.Media.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
        // The temporary file is deleted only after the copy and the pending update have succeeded.
        source.delete()
        "Movies/Roamly/$name"
      } else {
        // Android 9 and below: copy into the app-specific Movies directory.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!
        val target = File(dir, name)
        // An existing file with the same name is replaced.
        source.copyTo(target, overwrite = true)
        source.delete()
        target.absolutePath
      }
    }
  }

  /**
   * Microsecond timestamp for a frame, for example frame 3 at 24 fps is 3,000,000 / 24 = 125,000
   * µs.
   */
  private fun presentationTimeUs(index: Long) = index * 1_000_000 / fps

  /** Translucent pill with the logo and wordmark, built once and reused for every frame. */
  private fun buildWatermark(shortSide: Int): Bitmap? {
    val context = appContext.reactContext ?: return null
    // Returns null when there is no context or the drawable cannot be decoded; frames are then
    // encoded without a watermark.
    val source = BitmapFactory.decodeResource(context.resources, R.drawable.sugtrip_watermark) ?: return null

    // The logo is a fraction of the short side, truncated to whole pixels, for example 1080 * 0.06
    // = 64.8 gives 64, with padding 11.52 and text size 35.2.
    val logoSize = (shortSide * WATERMARK_LOGO_SIZE).toInt().toFloat()
    val padding = logoSize * 0.18f
    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      color = Color.WHITE
      textSize = logoSize * 0.55f
      typeface = Typeface.DEFAULT_BOLD
    }
    val textWidth = textPaint.measureText(WATERMARK_TEXT)

    val gap = padding * 0.8f
    // Left padding, then logo, gap and text, then a wider right padding of 1.6 times padding.
    val pillWidth = (padding + logoSize + gap + textWidth + padding * 1.6f).toInt()
    val pillHeight = (logoSize + padding * 2).toInt()
    val pill = Bitmap.createBitmap(pillWidth, pillHeight, Bitmap.Config.ARGB_8888)

    val canvas = Canvas(pill)
    val backdrop = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(110, 0, 0, 0) }
    // A corner radius of half the height gives fully rounded ends.
    canvas.drawRoundRect(RectF(0f, 0f, pillWidth.toFloat(), pillHeight.toFloat()), pillHeight / 2f, pillHeight / 2f, backdrop)

    canvas.drawBitmap(source, null, RectF(padding, padding, padding + logoSize, padding + logoSize), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    // Offsets the baseline by the midpoint of ascent and descent so the text sits centred
    // vertically in the pill.
    val baseline = pillHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
    canvas.drawText(WATERMARK_TEXT, padding + logoSize + gap, baseline, textPaint)

    // Only the decoded logo is freed here; the pill is kept and owned by the watermark field.
    source.recycle()
    return pill
  }

  /**
   * The first device H.264 encoder that accepts this size in flexible YUV 420, in order of
   * preference:
   *
   *  - **Hardware** over software.
   *  - **High profile** before the encoder's default profile, when the encoder lists it. A
   *    rejected `configure()` falls back to the default profile, then to the next candidate.
   *
   * Frame layout and timing are identical either way.
   */
  private fun openEncoder(width: Int, height: Int, fps: Int): MediaCodec {
    var lastError: Throwable? = null

    val codecList = MediaCodecList(MediaCodecList.REGULAR_CODECS)

    // Encoders that support H.264 (video/avc).
    val codecs = codecList
      .codecInfos
      .filter { info ->
        info.isEncoder && info.supportedTypes.any { t -> t.equals(MIME, ignoreCase = true) }
      }
      // Only keep encoders that support this size and take flexible YUV 420 input.
      .filter { info ->
        runCatching {
          // runCatching treats a codec whose capability query throws as unsupported instead of
          // aborting the search.
          val caps = info.getCapabilitiesForType(MIME)
          caps.videoCapabilities.isSizeSupported(width, height)
            && caps.colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        }.getOrDefault(false)
      }
      // Prefer hardware accelerated codecs over generic software encoders.
      .sortedWith(compareBy<MediaCodecInfo> { !isHardware(it) })

    for (codecInfo in codecs) {
      // High profile is only tried when the encoder lists it; configure() may still refuse it,
      // in which case the default profile is tried next.
      val supportsHighProfile = runCatching {
        codecInfo.getCapabilitiesForType(MIME).profileLevels
          .any { it.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileHigh }
      }.getOrDefault(false)

      // A fresh codec is created for each attempt, because a failed configure is followed by
      // releasing the codec.
      val profileAttempts = if (supportsHighProfile) {
        listOf(true, false)
      } else {
        listOf(false)
      }

      for (tryHighProfile in profileAttempts) {
        // A codec that can't even be created is skipped entirely.
        val codec = runCatching { MediaCodec.createByCodecName(codecInfo.name) }.getOrNull() ?: break
        try {
          val format = videoFormat(width, height, fps, useHighProfile = tryHighProfile)

          codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
          codec.start()
          Log.i(
            TAG,
            "Encoding ${width}x$height with ${codecInfo.name}, ${if (tryHighProfile) "High" else "default"} profile",
          )
          return codec
        } catch (error: Exception) {
          lastError = error
          Log.w(
            TAG,
            "Encoder ${codecInfo.name} refused ${width}x$height in ${if (tryHighProfile) "High" else "default"} profile",
            error,
          )
          // The failed instance is released before the next attempt creates a new one.
          runCatching { codec.release() }
        }
      }
    }

    // Reached only when every candidate and profile failed or none matched; lastError is null if
    // there were no candidates at all.
    throw IllegalStateException("No H.264 encoder on this device accepts ${width}x$height", lastError)
  }

  /**
   * The format every candidate is configured with; the High attempt only adds the profile key.
   */
  private fun videoFormat(width: Int, height: Int, fps: Int, useHighProfile: Boolean) =
    MediaFormat.createVideoFormat(MIME, width, height).apply {
      setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible
      )
      // Bit rate scales with the area, for example 1920 * 1080 * 9 = 18,662,400 bits per second.
      setInteger(MediaFormat.KEY_BIT_RATE, width * height * BITS_PER_PIXEL_PER_SECOND)
      setInteger(MediaFormat.KEY_FRAME_RATE, fps)
      // A key frame interval of 1 second.
      setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)

      if (useHighProfile) {
        setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
      }
    }

  /** Before Android 10, the platform's software encoders are recognised by their name prefix. */
  private fun isHardware(info: MediaCodecInfo) =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      info.isHardwareAccelerated
    } else {
      // Android 9 and below cannot report hardware acceleration, so only these name prefixes mark
      // a codec as software.
      !info.name.startsWith("OMX.google.") && !info.name.startsWith("c2.android.")
    }

  /**
   * BT.601 limited-range ARGB→I420 conversion in integer math, written byte by byte into the
   * codec's input image.
   *
   * The destination is `ImageFormat.YUV_420_888`, whose planes may be strided or interleaved, so
   * the index includes `rowStride` and `pixelStride`.
   */
  private fun writeYuv(image: Image) {
    // Planes 0, 1 and 2 are Y, U and V for YUV_420_888.
    val yPlane = image.planes[0]
    val uPlane = image.planes[1]
    val vPlane = image.planes[2]

    val yBuffer = yPlane.buffer
    val uBuffer = uPlane.buffer
    val vBuffer = vPlane.buffer

    for (j in 0 until height) {
      val row = j * width
      for (i in 0 until width) {
        val argb = pixels[row + i]
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF

        // Worked example for white (255, 255, 255): Y = ((220 * 255 + 128) >> 8) + 16 = 235, and U
        // and V both come out at 128.
        val y = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
        yBuffer.put(yPlane.rowStride * j + yPlane.pixelStride * i, y.toByte())

        // Chroma is subsampled 2x2, so only the even pixel of each 2x2 block writes it.
        if ((j and 1) == 0 && (i and 1) == 0) {
          val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
          val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128

          // The chroma row and column are the pixel's halved, for example pixel (i=4, j=6) writes
          // chroma position (2, 3).
          uBuffer.put((j shr 1) * uPlane.rowStride + (i shr 1) * uPlane.pixelStride, u.toByte())
          vBuffer.put((j shr 1) * vPlane.rowStride + (i shr 1) * vPlane.pixelStride, v.toByte())
        }
      }
    }
  }

  /** Pull whatever the encoder has finished. When [endOfStream] is false, return as soon as it runs dry. */
  private fun drain(endOfStream: Boolean) {
    val c = codec ?: return
    val m = muxer ?: return
    val bufferInfo = MediaCodec.BufferInfo()

    while (true) {
      // When not at end of stream the timeout is 0, so polling never blocks a frame append.
      val index = c.dequeueOutputBuffer(bufferInfo, if (endOfStream) TIMEOUT_US else 0L)

      when (index) {
        // At end of stream, "try again later" is ignored and polling continues until the
        // end-of-stream flag arrives.
        MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
        MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          // The format-change event comes before any encoded sample, so the single track is added
          // and the muxer started here.
          videoTrack = m.addTrack(c.outputFormat)
          m.start()
          muxerStarted = true
        }
        else -> if (index >= 0) {
          val data = c.getOutputBuffer(index)!!

          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            bufferInfo.size = 0 // already supplied through the output format
          }
          // Samples that arrive before the muxer has started, or that have no payload, are
          // dropped.
          if (bufferInfo.size > 0 && muxerStarted) {
            data.position(bufferInfo.offset)
            data.limit(bufferInfo.offset + bufferInfo.size)
            m.writeSampleData(videoTrack, data, bufferInfo)
          }

          // Every output buffer is handed back to the codec, whether or not it was written.
          c.releaseOutputBuffer(index, false)

          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return
        }
      }
    }
  }

  private fun release() {
    // Each call is wrapped separately so that a failing stop still lets release run.
    codec?.let { runCatching { it.stop() }; runCatching { it.release() } }
    codec = null

    // MediaMuxer.stop is only valid after start, hence the muxerStarted check.
    muxer?.let { if (muxerStarted) runCatching { it.stop() }; runCatching { it.release() } }
    muxer = null
    muxerStarted = false
    videoTrack = -1

    watermark?.recycle()
    watermark = null
  }

  companion object {
    private const val TAG = "VideoEncoder"
    private const val MIME = "video/avc"
    /**
     * 10 ms wait for each dequeue attempt.
     */
    private const val TIMEOUT_US = 10_000L
    private const val BITS_PER_PIXEL_PER_SECOND = 9
    private const val GC_EVERY_FRAMES = 10L

    private const val WATERMARK_LOGO_SIZE = 0.06f
    private const val WATERMARK_MARGIN = 0.035f
    private const val WATERMARK_TEXT = "Roamly"
  }
}
