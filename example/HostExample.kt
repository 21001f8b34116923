// The host example: under Robolectric it plays what the Expo host and JS do for this app's
// modules, and the devices under them. Run it as `mvn -q test -Dtest=HostExample -Dcalls=FILE`.
package com.lanvetro.driverapp.example

import android.Manifest
import android.app.Application
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.media.AudioManager
import android.os.SystemClock
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import com.lanvetro.driverapp.device.StandInEncoder
import com.lanvetro.driverapp.device.StandInMediaStore
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Creates the modules that expo-module.config.json lists, with an AppContext on the application,
 * runs their OnCreate and plays the devices: location granted, vi-VN voice data (unless
 * [vietnameseVoice] is false), the stand-in encoder and media store, and the services that the
 * app starts and stops.
 */
class Host(vietnameseVoice: Boolean = true, private val print: (String) -> Unit = {}) {
  val app: Application = RuntimeEnvironment.getApplication()
  val mediaStore: StandInMediaStore
  val events = mutableListOf<Triple<String, String, Map<String, Any?>?>>()
  private val definitions = linkedMapOf<Module, ModuleDefinitionData>()
  private val services = mutableMapOf<String, ServiceController<out Service>>()

  init {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    if (vietnameseVoice) ShadowTextToSpeech.addLanguageAvailability(Locale("vi", "VN"))
    StandInEncoder.install()
    mediaStore = Robolectric.setupContentProvider(StandInMediaStore::class.java, MediaStore.AUTHORITY)

    val appContext = AppContext(app) { module, name, body ->
      val moduleName = definitions.getValue(module).name
      events += Triple(moduleName, name, body)
      print("event $moduleName.$name ${JSONObject(body ?: emptyMap<String, Any?>())}")
    }
    val config = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until config.length()) {
      val module = Class.forName(config.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      definitions[module] = module.definition()
    }
    definitions.values.forEach { it.create() }
  }

  val modules = definitions.values.associateBy { it.name }

  /** Calls [module].[function] as JS would, then lets Android start or stop the services asked for. */
  fun call(module: String, function: String, vararg args: Any?): Any? =
    try {
      modules.getValue(module).call(function, arrayOf(*args))
    } finally {
      runServices()
    }

  fun ttsReady() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)

  /** Delivers a GPS fix one second after the last one. */
  fun fix(latitude: Double, longitude: Double, accuracy: Float = 5f) {
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
    val location = Location(LocationManager.GPS_PROVIDER).also {
      it.latitude = latitude
      it.longitude = longitude
      it.accuracy = accuracy
      it.time = ShadowSystem.currentTimeMillis()
      it.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
    ShadowLooper.idleMainLooper()
  }

  fun destroy() = definitions.values.forEach { it.destroy() }

  /** Renders a plain frame into [file], as JS does before it appends it. */
  fun image(file: File, width: Int, height: Int) {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 90, 160)) }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
  }

  private fun runServices() {
    val shadow = shadowOf(app)
    while (true) {
      val intent = shadow.nextStartedService ?: break
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(intent.component!!.className) as Class<out Service>
      services.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }.startCommand(0, 1)
    }
    while (true) {
      val intent = shadow.nextStoppedService ?: break
      services.remove(intent.component!!.className)?.destroy()
    }
    ShadowLooper.idleMainLooper()
  }
}

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val host = Host(System.getProperty("tts.vi") != "false", ::println)
    val files = host.app.filesDir
    File(System.getProperty("calls") ?: "example/calls.txt").forEachLine { raw ->
      val line = raw.trim()
      val words = line.split(Regex("\\s+"))
      when {
        line.isEmpty() || line.startsWith("#") -> Unit
        words[0] == "tts-ready" -> host.ttsReady()
        words[0] == "fix" -> host.fix(words[1].toDouble(), words[2].toDouble(), words.getOrNull(3)?.toFloat() ?: 5f)
        words[0] == "read" -> println(File(files, words[1]).readText())
        // JS renders a frame into the files folder.
        words[0] == "image" -> host.image(File(files, words[1]), words[2].toInt(), words[3].toInt())
        else -> {
          val call = line.substringBefore(' ')
          val args = JSONArray(line.substringAfter(' ', "[]").replace("\$files", files.path))
          try {
            val result = host.call(call.substringBefore('.'), call.substringAfter('.'), *Array(args.length()) { plain(args.get(it)) })
            println("$call -> $result")
          } catch (error: Exception) {
            println("$call !! ${error.message}")
          }
        }
      }
    }
    host.destroy()

    val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    tts.spokenTextList.forEach { println("tts spoke \"$it\" in ${tts.currentLanguage}") }
    val audio = host.app.getSystemService(AudioManager::class.java)!!
    println("music volume ${audio.getStreamVolume(AudioManager.STREAM_MUSIC)}/${audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)}")
    host.mediaStore.rows.forEach { (uri, row) ->
      val size = host.mediaStore.fileOf(uri).length()
      println("media store ${row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)} $size bytes pending=${row.getAsInteger(MediaStore.MediaColumns.IS_PENDING)}")
    }
  }

  /** JSON values as JS hands them to native code: objects as maps, arrays as lists. */
  private fun plain(value: Any?): Any? = when (value) {
    is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
    is JSONArray -> List(value.length()) { plain(value.get(it)) }
    JSONObject.NULL -> null
    else -> value
  }
}
