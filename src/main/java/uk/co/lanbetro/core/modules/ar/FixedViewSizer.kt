/*
 * Gives any view the same fixed width and height with zero depth; one vector, built once, is
 * returned on every call.
 */
package uk.co.lanbetro.core.modules.ar

import android.view.View

import pro.streem.ar.sceneform.math.Vector3
import pro.streem.ar.sceneform.rendering.ViewSizer

class FixedViewSizer(
    width: Float,
    height: Float,
) : ViewSizer {

    val sizeVector: Vector3 = Vector3(width, height, 0f)

    override fun getSize(view: View?): Vector3 {
        return sizeVector
    }

}
