/*
 * Sets the shared location, stop and narration callbacks on LocationService and PlaceNarrator to
 * null.
 */
package expo.modules.nativelocation

class ClearLocationCallbacks : () -> Unit {
    override fun invoke() {
        LocationService.listener = null
        LocationService.onStopped = null
        PlaceNarrator.onNarration = null
    }

}
