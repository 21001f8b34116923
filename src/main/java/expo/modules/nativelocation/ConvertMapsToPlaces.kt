/*
 * Replaces PlaceNarrator's place list with NarrationPlace objects built from the list of maps in
 * the first argument, and returns Unit.
 */
package expo.modules.nativelocation

class ConvertMapsToPlaces : (Array<Any>) -> Any {
    override fun invoke(args: Array<Any>): Any {
        val placesList = args[0] as List<*>
        // A missing or mistyped key throws during the mapping, before places is assigned, so the
        // old list stays.
        PlaceNarrator.places = placesList.map { map ->
            @Suppress("UNCHECKED_CAST")
            val m = map as Map<String, Any>
            val id = m["id"] as String
            // Casting to Number accepts any numeric type, so an Int 40 becomes 40.0.
            val latitude = (m["latitude"] as Number).toDouble()
            val longitude = (m["longitude"] as Number).toDouble()
            val radiusMeters = (m["radiusMeters"] as Number).toFloat()
            val script = m["script"] as String
            NarrationPlace(id, latitude, longitude, radiusMeters, script)
        }
        return Unit
    }

}
