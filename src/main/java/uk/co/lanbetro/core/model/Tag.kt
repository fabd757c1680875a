/*
 * Holds one tag's fixed data, plus an image and a category that can be replaced later.
 */
package uk.co.lanbetro.core.model

import android.graphics.Bitmap

class Tag(
        val tagId: String,
        val name: String,
        val iconIndex: Int,
        val list: Boolean,
        val order: Int,
        var image: Bitmap? = null,
        var category: TagCategory)
