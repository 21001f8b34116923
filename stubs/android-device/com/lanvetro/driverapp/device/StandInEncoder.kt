// Stand-in for a device's hardware H.264 encoder, which Robolectric doesn't have. It registers
// one encoder (flexible YUV 420, High profile, up to 1920x1080) whose output is its input bytes,
// so the muxed file holds the I420 frames as the module wrote them. ShadowStandInMediaCodec gives
// MediaCodec.getInputImage a YUV_420_888 Image over the codec's input buffer; it is named in
// src/test/resources/robolectric.properties.
package com.lanvetro.driverapp.device

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

object StandInEncoder {
  const val NAME = "stand-in.h264.encoder"
  private const val MAX_FRAME_BYTES = 1920 * 1080 * 3 / 2

  fun install() {
    val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
      .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
      .setIsEncoder(true)
      .setProfileLevels(arrayOf(CodecProfileLevel().apply {
        profile = CodecProfileLevel.AVCProfileHigh
        level = CodecProfileLevel.AVCLevel41
      }))
      .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
      .build()
    ShadowMediaCodecList.addCodec(
      MediaCodecInfoBuilder.newBuilder()
        .setName(NAME)
        .setIsEncoder(true)
        .setIsHardwareAccelerated(true)
        .setCapabilities(capabilities)
        .build()
    )
    ShadowMediaCodec.addEncoder(
      NAME,
      ShadowMediaCodec.CodecConfig(MAX_FRAME_BYTES, MAX_FRAME_BYTES) { input, output -> output.put(input) },
    )
  }
}

@Implements(MediaCodec::class)
class ShadowStandInMediaCodec : ShadowMediaCodec() {
  /** The input image is an I420 view of the input buffer at the configured size. */
  @Implementation
  protected fun getImage(input: Boolean, index: Int): Image {
    val format = getInputFormat()
    val width = format.getInteger(MediaFormat.KEY_WIDTH)
    val height = format.getInteger(MediaFormat.KEY_HEIGHT)
    val buffer = getBuffer(input, index)
    fun plane(offset: Int, size: Int, rowStride: Int) = object : Image.Plane() {
      private val bytes = buffer.duplicate().apply { position(offset); limit(offset + size) }.slice()
      override fun getRowStride() = rowStride
      override fun getPixelStride() = 1
      override fun getBuffer(): ByteBuffer = bytes
    }
    val luma = width * height
    val planes = arrayOf(plane(0, luma, width), plane(luma, luma / 4, width / 2), plane(luma * 5 / 4, luma / 4, width / 2))
    return object : Image() {
      override fun getFormat() = ImageFormat.YUV_420_888
      override fun getWidth() = width
      override fun getHeight() = height
      override fun getTimestamp() = 0L
      override fun getTransform() = 0
      override fun getScalingMode() = 0
      override fun getPlanes() = planes
      override fun close() {}
    }
  }
}
