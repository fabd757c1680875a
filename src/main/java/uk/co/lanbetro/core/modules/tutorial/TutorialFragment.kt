/*
 * Shows tutorial pages from the theme list "modules.tutorial.pages" one at a time, with previous
 * and next buttons and a page indicator. currentPage is the only cursor: showPreviousPage and
 * showNextPage keep it in bounds, and updateContent pushes it to both the text and the indicator.
 * The close button hands control to onClose. The companion marks the tutorial as shown in private
 * shared preferences when newInstance is called, and isShownBefore reads that flag back.
 */
package uk.co.lanbetro.core.modules.tutorial

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.modules.onboarding.PageControlView
import uk.co.lanbetro.core.theme.Theme

class TutorialFragment : Fragment() {

	/**
	 * Set by the host; while it is null, tapping close does nothing.
	 */
	var onClose: (() -> Unit)? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_tutorial, container, false) ?: return null

		// Must be loaded before updateContent runs further down, since that reads tutorialPages.
		tutorialPages = Theme.getInstance().getList("modules.tutorial.pages", String::class.java)

		tutorialContent = view.findViewById(R.id.txt_tutorial)
		pageControl = view.findViewById(R.id.v_page_control)

		// A single page hides the indicator and arrows. With zero pages the else branch runs
		// instead, and updateContent shows empty text.
		if (tutorialPages.size == 1) {
			pageControl.visibility = View.INVISIBLE
			view.findViewById<ImageButton>(R.id.btn_previous).visibility = View.INVISIBLE
			view.findViewById<ImageButton>(R.id.btn_next).visibility = View.INVISIBLE
		} else {
			pageControl.numberOfPages = tutorialPages.size
			pageControl.strokeColor = Color.WHITE
			pageControl.fillColor = Color.BLACK

			view.findViewById<ImageButton>(R.id.btn_previous).setOnClickListener { showPreviousPage() }
			view.findViewById<ImageButton>(R.id.btn_next).setOnClickListener { showNextPage() }
		}

		view.findViewById<ImageButton>(R.id.btn_close).setOnClickListener { onClose?.invoke() }

		updateContent()

		return view
	}

	private lateinit var tutorialPages: List<String>
	/**
	 * Not reset in onCreateView, so a recreated view of the same fragment reopens on this page.
	 */
	private var currentPage: Int = 0

	private lateinit var tutorialContent: TextView
	private lateinit var pageControl: PageControlView

	private fun updateContent() {
		// getOrNull shows empty text instead of throwing when the index is out of range, as with
		// an empty page list.
		tutorialContent.text = tutorialPages.getOrNull(currentPage) ?: ""
		pageControl.currentPage = currentPage
	}

	private fun showPreviousPage() {
		if (currentPage > 0) {
			currentPage--
			updateContent()
		}
	}

	private fun showNextPage() {
		// Stops at the last page; with 3 pages, next from index 2 does nothing.
		if (currentPage + 1 < tutorialPages.size) {
			currentPage++
			updateContent()
		}
	}

	companion object {

		fun newInstance(context: Context?): TutorialFragment {
			// The flag is written when the fragment is created, not when the user closes it; a
			// null context skips the write.
			context?.getSharedPreferences(prefs, Context.MODE_PRIVATE)?.edit()
                ?.putBoolean(shownBeforePref, true)
                ?.apply()
			return TutorialFragment()
		}

		fun isShownBefore(context: Context?): Boolean {
			// A missing context counts as never shown.
			if (context == null) return false

			return context
					.getSharedPreferences(prefs, Context.MODE_PRIVATE)
                    .getBoolean(shownBeforePref, false)
		}

		private const val prefs = "tutorial"
		private const val shownBeforePref = "tutorial_shown_before"

	}

}
