/*
 * Builds one row per configurator option inside optionsContainer and fades the outer container in
 * and out. setConfigurator inflates each row and wires its click handler, which updates
 * configurator.state and then passes it to onChange. updateImage chooses each row's icon from that
 * shared state. Checkboxes in the same category behave like radio buttons.
 */
package uk.co.lanbetro.core.modules.mapping

import android.view.LayoutInflater
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.theme.Theme

class MapToolbarConfiguratorController(val container: View, val optionsContainer: LinearLayout) {
	private val theme = Theme.getInstance()

	fun setConfigurator(configurator: MapToolbarConfigurator) {
		optionsContainer.removeAllViews()
		val inflater = LayoutInflater.from(optionsContainer.context)

		// Icons are stored in option order, so icons[otherIndex] in a click handler is the icon
		// for that option; by the time any click runs, the loop has filled the list.
		val icons = mutableListOf<ImageView>()
		configurator.options.forEachIndexed { index, option ->
			val view = inflater.inflate(R.layout.item_map_toolbar_configurator, optionsContainer, false)
			val titleTextView = view.findViewById<TextView>(R.id.txt_option_title)
			val iconImage = view.findViewById<ImageView>(R.id.img_option_image)
			icons.add(iconImage)
			theme.setFont("modules.map.toolbar_help_font", titleTextView)
			titleTextView.text = Localiser.stringForIdentifier(option.textIdentifier)
			updateImage(configurator, index, option, iconImage)

			view.setOnClickListener {
				if (option.type == MapToolbarConfigOptionType.CHECKBOX) {
					// A null entry in state counts as off. An uncategorised checkbox toggles on
					// every click. A categorised one can only be switched on: clicking it while it
					// is on leaves state unchanged, but onChange is still called.
					if (option.category == null || configurator.state[index] != true) {
						configurator.state[index] = configurator.state[index] != true
						// Switching one option on turns off every other option with the same
						// category. Every icon is then redrawn, including the clicked one, so each
						// row matches the new state.
						configurator.options.forEachIndexed { otherIndex, other ->
							if (option.category != null && otherIndex != index && other.category == option.category) {
								configurator.state[otherIndex] = false
							}

							updateImage(configurator, otherIndex, other, icons[otherIndex])
						}
					}
				}

				// This runs for every click, including BUTTON options and clicks that changed
				// nothing.
				configurator.onChange(index, configurator.state)
			}
			optionsContainer.addView(view)
		}
	}

	private fun updateImage(configurator: MapToolbarConfigurator, index: Int, option: MapToolbarConfigOption, view: ImageView) {
		// A BUTTON with a null iconId hides its image.
		val iconId = when (option.type) {
			MapToolbarConfigOptionType.CHECKBOX -> if (configurator.state[index] == true) R.drawable.map_toolbar_popout_on else R.drawable.map_toolbar_popout_off
			MapToolbarConfigOptionType.BUTTON -> option.iconId
		}
		if (iconId != null) {
			view.setImageResource(iconId)
			theme.applyTintToImage("modules.map.toolbar_tint", view)
			view.visibility = View.VISIBLE

			// Screen readers hear on or off for checkbox icons, and the option's title for button
			// icons.
			view.contentDescription = when(iconId) {
				R.drawable.map_toolbar_popout_off -> Localiser.stringForIdentifier("BaseOff")
				R.drawable.map_toolbar_popout_on -> Localiser.stringForIdentifier("BaseOn")
				else -> Localiser.stringForIdentifier(option.textIdentifier)
			}
		} else {
			view.visibility = View.GONE
		}
	}

	fun show(animated: Boolean = true) {
		container.visibility = View.VISIBLE

		if (animated) {
			// Fading starts from 0.1 rather than from the current alpha. This also undoes the 0.1
			// alpha that an animated hide leaves behind.
			container.alpha = 0.1f
			container.animate()
				.apply {
					interpolator = LinearInterpolator()
					duration = 250
					alpha(1.0f)
					start()
				}
		} else {
			container.alpha = 1.0f
		}
	}

	fun hide(animated: Boolean = true) {
		if (animated) {
			container.animate()
				.apply {
					interpolator = LinearInterpolator()
					duration = 250
					alpha(0.1f)
					// The container is removed from layout only after the 250 ms fade ends, and
					// its alpha stays at 0.1.
					withEndAction {
						container.visibility = View.GONE
					}
					start()
				}
		} else {
			container.visibility = View.GONE
		}
	}
}
