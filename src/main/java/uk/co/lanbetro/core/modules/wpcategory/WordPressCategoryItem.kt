/*
 * One category row's display text, optional image path, id and selection callback.
 */
package uk.co.lanbetro.core.modules.wpcategory

class WordPressCategoryItem(
    val title: String,
    val subtitle: String,
    val imagePath: String?,
    val itemId: String,
    val onSelected: () -> Unit
)
