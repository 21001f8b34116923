package expo.modules.nativelocation

import android.location.Location

/**
 * Raises onNarration once when a fix enters a place's radius; the place narrates again only
 * after a later fix has been outside it.
 */
object PlaceNarrator {
    @Volatile
    var places: List<NarrationPlace> = emptyList()

    @Volatile
    var onNarration: ((NarrationPlace) -> Unit)? = null

    // Ids of the places that the last fix was inside.
    private val inside = mutableSetOf<String>()

    @Synchronized
    fun onFix(location: Location) {
        val distance = FloatArray(1)
        for (place in places) {
            Location.distanceBetween(location.latitude, location.longitude, place.latitude, place.longitude, distance)
            if (distance[0] > place.radiusMeters) {
                inside.remove(place.id)
            } else if (inside.add(place.id)) {
                onNarration?.invoke(place)
            }
        }
    }
}
