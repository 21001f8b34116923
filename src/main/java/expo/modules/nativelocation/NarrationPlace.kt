package expo.modules.nativelocation

/** A place whose script is narrated when a fix comes within radiusMeters of it. */
data class NarrationPlace(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Float,
    val script: String,
)
