/*
 * Bridges the location service to JS. OnCreate points LocationService's and PlaceNarrator's static
 * callbacks at sendEvent, so fixes, narrations and the stop result become the events onLocation,
 * onNarration and onStopped. The functions start and stop the service by intent and ask
 * TripRecorder whether a recording is active.
 */
package expo.modules.nativelocation

import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Exposes trip recording and place narration to JavaScript as the Expo module "NativeLocation".
 */
class NativeLocationModule : Module() {
    /**
     * This throws when the AppContext has no Android context, so start, stop and isRecording fail
     * instead of doing nothing.
     */
    private val context
        get() = appContext.reactContext ?: throw IllegalStateException("No context")

    override fun definition() = ModuleDefinition {
        Name("NativeLocation")

        Events("onLocation", "onNarration", "onStopped")

        OnCreate {
            // heading and speed are null when the fix lacks them. timestamp is the fix time in
            // milliseconds, which the test also expects in the trip's file name.
            LocationService.listener = { location ->
                sendEvent("onLocation", mapOf(
                    "latitude" to location.latitude,
                    "longitude" to location.longitude,
                    "timestamp" to location.time,
                    "heading" to if (location.hasBearing()) location.bearing.toDouble() else null,
                    "speed" to if (location.hasSpeed()) location.speed.toDouble() else null,
                ))
            }
            PlaceNarrator.onNarration = { place ->
                sendEvent("onNarration", mapOf("id" to place.id, "script" to place.script))
            }
            LocationService.onStopped = { fileName -> sendEvent("onStopped", mapOf("fileName" to fileName)) }
        }

        OnDestroy(ClearLocationCallbacks())

        AsyncFunction("setPlaces") { places: List<Map<String, Any>> ->
            ConvertMapsToPlaces()(arrayOf(places))
        }

        AsyncFunction("start") {
            val intent = Intent(context, LocationService::class.java)
            // On O and later this uses startForegroundService, which requires LocationService to
            // call startForeground soon after; its onStartCommand does so.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent) else context.startService(intent)
            null
        }

        AsyncFunction("stop") {
            context.stopService(Intent(context, LocationService::class.java))
            null
        }

        AsyncFunction("isRecording") {
            TripRecorder.isActive(context)
        }
    }
}
