/*
 * Runs trip recording as a foreground location service. Each start command shows an ongoing
 * notification, starts TripRecorder and asks for GPS fixes every second on the main looper; each
 * fix then passes to TripRecorder, PlaceNarrator and listener in that order. The callbacks sit in
 * the companion, so the module can set them before any service instance exists. onDestroy stops
 * the updates before it ends the recording and hands the result to onStopped.
 */
package expo.modules.nativelocation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper

/**
 * Foreground service that records the trip while it runs: each GPS fix goes to TripRecorder,
 * then to PlaceNarrator, then to listener. Destroying it ends the recording and reports the
 * finished file's name to onStopped.
 */
class LocationService : Service(), LocationListener {
    private val locationManager
        get() = getSystemService(Context.LOCATION_SERVICE) as LocationManager

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Android O and later need a channel for the notification, so it is created before the
        // builder that names it.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Trip recording", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(applicationInfo.loadLabel(packageManager))
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        TripRecorder.start(this)
        // A minimum distance of 0 delivers a fix each interval even when standing still, and
        // passing the main looper makes onLocationChanged run there.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0f, this, Looper.getMainLooper())
        // If the system kills the service, START_STICKY lets it recreate the service and call
        // onStartCommand again, which starts the recorder and the updates anew.
        return START_STICKY
    }

    override fun onLocationChanged(location: Location) {
        TripRecorder.onFix(this, location)
        PlaceNarrator.onFix(location)
        listener?.invoke(location)
    }

    override fun onDestroy() {
        // Updates are removed first so that no fix reaches TripRecorder after stop.
        // TripRecorderTest expects stop to give the file name, or null when no sample was kept.
        locationManager.removeUpdates(this)
        onStopped?.invoke(TripRecorder.stop(this))
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "trip-recording"
        private const val NOTIFICATION_ID = 1
        private const val INTERVAL_MS = 1000L

        /**
         * This is written from the module and read on the main looper. While it is null, fixes
         * still reach TripRecorder and PlaceNarrator but no event goes out.
         */
        @Volatile
        var listener: ((Location) -> Unit)? = null

        @Volatile
        var onStopped: ((String?) -> Unit)? = null
    }
}
