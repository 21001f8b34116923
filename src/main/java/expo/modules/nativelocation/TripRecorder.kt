package expo.modules.nativelocation

import android.content.Context
import android.location.Location
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Records a trip as one JSON sample per line, appended to an active file.
 * The file doubles as the recording flag: its existence means a trip is
 * being recorded, and onFix only appends while it exists. stop() writes the
 * finished trip to its own file and deletes the active one.
 */
object TripRecorder {
    private const val TAG = "TripRecorder"
    private const val ACTIVE_FILE = "trip-active.jsonl"
    private const val MAX_ACCURACY_METERS = 50f

    private fun activeFile(context: Context) = File(context.filesDir, ACTIVE_FILE)

    /**
     * Every method locks the same object, so an append in onFix never interleaves with stop
     * reading, renaming or deleting the active file.
     */
    @Synchronized
    fun isActive(context: Context): Boolean = activeFile(context).exists()

    @Synchronized
    fun start(context: Context) {
        val file = activeFile(context)
        // Calling start while a trip is active keeps the existing file, so new fixes extend the
        // same trip.
        if (!file.exists()) {
            file.createNewFile()
        }
    }

    @Synchronized
    fun onFix(context: Context, location: Location) {
        val file = activeFile(context)
        if (!file.exists()) {
            return
        }
        // Fixes with a reported accuracy worse than MAX_ACCURACY_METERS are skipped.
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_METERS) {
            return
        }

        // Missing bearing or speed is written as JSON null, so every sample carries the same keys.
        val sample = JSONObject()
            .put("latitude", location.latitude)
            .put("longitude", location.longitude)
            .put("timestamp", location.time)
            .put("heading", if (location.hasBearing()) location.bearing.toDouble() else JSONObject.NULL)
            .put("speed", if (location.hasSpeed()) location.speed.toDouble() else JSONObject.NULL)

        try {
            file.appendText(sample.toString() + "\n")
        } catch (error: Exception) {
            // A failed append is logged and otherwise ignored.
            Log.w(TAG, "could not append trip sample", error)
        }
    }

    /**
     * Finalizes the recording and returns its filename, or null if no trip was
     * active, it held no samples, or the finished file could not be put in place.
     */
    @Synchronized
    fun stop(context: Context): String? {
        val file = activeFile(context)
        if (!file.exists()) {
            return null
        }

        val samples = JSONArray()
        file.forEachLine { line ->
            if (line.isBlank()) {
                return@forEachLine
            }
            try {
                samples.put(JSONObject(line))
            } catch (error: JSONException) {
                // An unreadable line loses one sample instead of the whole trip.
                Log.w(TAG, "skipping unreadable trip line")
            }
        }

        // With no readable samples the active file is removed, which also ends the recording.
        if (samples.length() == 0) {
            file.delete()
            return null
        }

        // The name comes from the first sample's timestamp, e.g. 123456 gives trip-123456.json.
        val startedAt = samples.getJSONObject(0).getLong("timestamp")
        val recordedFileName = "trip-$startedAt.json"
        val trip = JSONObject()
            .put("startedAt", startedAt)
            .put("samples", samples)

        // A tmp file plus rename keeps the finished trip whole: a crash in the
        // middle leaves the .tmp behind, never a half-written trip file.
        val temporaryFile = File(context.filesDir, "$recordedFileName.tmp")
        temporaryFile.writeText(trip.toString())
        // On failure the active file stays, so recording goes on and a later stop can retry.
        if (!temporaryFile.renameTo(File(context.filesDir, recordedFileName))) {
            Log.w(TAG, "could not finalize $recordedFileName, keeping the active trip file")
            temporaryFile.delete()
            return null
        }

        // The active file is removed only after the finished trip is in place.
        file.delete()
        return recordedFileName
    }
}
