/*
 * Shows a quiz's intro page: a themed background, heading, instructions and a start button whose
 * target depends on saved progress. setupContentLayout returns before any theming if the view or
 * the quiz is missing, leaving the bare layout. Of the menu items, only reset can appear, and only
 * when the theme enables it. The title is set on every resume.
 */
package uk.co.lanbetro.core.modules.quiz

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.theme.Theme

class QuizIntroFragment : BaseQuizFragment() {
    companion object {
        fun newInstance(quizId: String): QuizIntroFragment {
            val quizIntroFragment = QuizIntroFragment()
            // Stores the id where BaseQuizFragment's quiz getter reads it.
            quizIntroFragment.arguments = BaseQuizFragment.arguments(quizId)
            return quizIntroFragment
        }
    }

    override fun shouldShowInfoMenuItem(): Boolean {
        return false
    }

    override fun shouldShowQuizOverviewMenuItem(): Boolean {
        return false
    }

    /**
     * Reset visibility is controlled by a theme flag rather than fixed.
     */
    override fun shouldShowResetMenuItem(): Boolean {
        return Theme.getInstance().getBoolean("modules.quiz.quiz_reset")
    }

    override fun getContentLayout(): Int {
        return R.layout.fragment_quiz_intro
    }

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        if (contentView == null) {
            return
        }
        val quiz = quiz ?: return

        // Background theme
        val theme = Theme.getInstance()
        if (theme.has("modules.quiz.intro_background_mode")) {
            val backgroundImageView: ImageView = contentView.findViewById(R.id.imgBackground)
            // Only the value "fill" changes scaling; any other mode leaves the scale type
            // unchanged.
            if (theme.getString("modules.quiz.intro_background_mode") == "fill") {
                backgroundImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        }
        // A dedicated intro colour takes priority over the module-wide background colour.
        if (theme.has("modules.quiz.intro_background_color")) {
            contentView.setBackgroundColor(theme.getColor("modules.quiz.intro_background_color"))
        } else {
            contentView.setBackgroundColor(theme.getColor("modules.quiz.background_color"))
        }

        // Body text theme
        val textColor = theme.getColor("modules.quiz.body_text_color")

        // Heading
        val headingTextView = contentView.findViewById<TextView>(R.id.txtHeading)
        headingTextView.setTextColor(textColor)
        theme.setFont("modules.quiz.heading_text_font", headingTextView)
        headingTextView.text = quiz.introTitle

        // Instructions
        val instructionsTextView = contentView.findViewById<TextView>(R.id.txtInstructions)
        instructionsTextView.setTextColor(textColor)
        theme.setFont("modules.quiz.body_text_font", instructionsTextView)
        instructionsTextView.text = quiz.introBody

        // Get started button
        val getStartedButton: Button = contentView.findViewById(R.id.btnGetStarted)
        theme.themeButton(getStartedButton, "modules.quiz.button_")
        getStartedButton.text = quiz.introDismiss
        getStartedButton.setOnClickListener {
            // If any answer has been marked, the user goes to the overview list; a fresh quiz
            // opens at question 0.
            if (quizContext.isQuizStarted()) {
                quizController?.showList()
            } else {
                quizController?.showQuestion(0)
            }
        }

        // Needed here because this override replaces the base version that enabled the menu.
        setHasOptionsMenu(true)
    }

    override fun onResume() {
        super.onResume()
        // Falls back to the theme title when the quiz or its title is null.
        val title = quiz?.title ?: Theme.getInstance().getString("modules.quiz.title")
        setTitle(title)
    }
}
