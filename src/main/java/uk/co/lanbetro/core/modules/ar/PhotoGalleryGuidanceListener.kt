/*
 * Callbacks that guidance steps use to drive the screen, with null guidance meaning hide.
 */
package uk.co.lanbetro.core.modules.ar

interface PhotoGalleryGuidanceListener {
    fun addArFragment()
    fun stopScanning()
    fun addPhotos()
    fun guidanceUpdated(guidance: PhotoGalleryGuidance?)
}
