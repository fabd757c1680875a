/*
 * Shows a dialog listing each AlertItem by its localised title and runs the tapped item's action;
 * Cancel only closes it.
 */
package uk.co.lanbetro.core.modules.mapping

import android.content.Context

import androidx.appcompat.app.AlertDialog

import uk.co.lanbetro.core.localisation.Localiser

class ActionSheet(context: Context, items: List<AlertItem>) {
	private val builder: AlertDialog.Builder = AlertDialog.Builder(context)
		.setItems(items.map { Localiser.stringForIdentifier(it.titleId) }.toTypedArray()) {_, i -> items[i].action()}
		.setNegativeButton(Localiser.stringForIdentifier("BaseCancel"), null)

	fun show() {
		builder.show()
	}
}
