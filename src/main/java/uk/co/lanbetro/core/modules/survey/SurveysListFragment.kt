/*
 * Shows the list of surveys and sends a tap either to the survey screen or to a locked-survey
 * dialog. setupContentLayout builds a SurveyBundleManager, gives its surveys to
 * SurveysListAdapter, and attaches a touch listener that looks up the tapped survey by position in
 * the same manager. surveySelected then checks availability, where a theme flag can unlock any
 * survey, and either starts SurveyActivity or shows an AlertDialog.
 */
package uk.co.lanbetro.core.modules.survey

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.modules.RecyclerTouchListener
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class SurveysListFragment : BaseFragment() {
    private val theme = Theme.getInstance()
    private var recyclerView: RecyclerView? = null
    private lateinit var viewAdapter: SurveysListAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var surveyManager: SurveyBundleManager

    override fun getContentLayout(): Int = R.layout.activity_surveys_list

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        // Returns early when there is no context or view, leaving the lateinit fields unset; the
        // click listener that reads them is attached only after they are assigned.
        val ctx = context ?: return
        if (null == contentView) {
            return
        }

        surveyManager = SurveyBundleManager(ctx)
        viewManager = LinearLayoutManager(ctx)
        viewAdapter = SurveysListAdapter(surveyManager.surveys, surveyManager)

        recyclerView = contentView.findViewById<RecyclerView>(R.id.rcvSurveysList).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }.also {
            it.addOnItemTouchListener(RecyclerTouchListener(ctx, object : RecyclerTouchListener.RecyclerItemClickListener {
                override fun onClick(view: View, position: Int) {
                    // The position indexes surveyManager.surveys, the same property the adapter's
                    // list came from, so taps map to the rows shown.
                    surveySelected(surveyManager.surveys[position])
                }
            }))
        }
    }

    private fun surveySelected(survey: SurveyBundle) {
        val ctx = context ?: return
        val surveyState = surveyManager.retrieveSurveyState(ctx, survey)

        // Matches the adapter's unlocked-icon condition, except that the adapter checks
        // isSubmitted first, so a completed survey opens only if it is also available or the
        // override is set.
        if (surveyState.isAvailable || theme.getBoolean("modules.surveys.override_unlock")) {
            showSurvey(survey)
        } else {
            showSurveyLocked(survey)
        }
    }

    private fun showSurvey(survey: SurveyBundle) {
        context?.let { ctx ->
            val intent = Intent(ctx, SurveyActivity::class.java)
            // The activity receives only the bundle id under this key, not the survey object.
            intent.putExtra("SURVEY_ID", survey.bundleId)

            ctx.startActivity(intent)
        }
    }

    private fun showSurveyLocked(survey: SurveyBundle) {
        val ctx = context ?: return
        val act = activity ?: return
        // Shows nothing if the fragment is detached or the survey has no data.
        val data = survey.data ?: return

        // Build the alert dialog
        val dialogBuilder = AlertDialog.Builder(ctx)
            .setTitle(Localiser.translate(data.title))
            .setMessage(Localiser.translate(data.availability.unavailableMessage))
            .setNeutralButton(Localiser.stringForIdentifier("BaseCancel"), null)

        // The link button appears only when its title is non-empty; the neutral cancel button has
        // no listener and just closes the dialog.
        if (data.availability.unavailableLinkTitle.isNotEmpty()) {
            dialogBuilder.setPositiveButton(Localiser.translate(data.availability.unavailableLinkTitle)) { _, _ ->
                handleUrl(act, false, data.availability.unavailableLinkUrl, null, null)
            }
        }

        // Show the dialog
        dialogBuilder.show()
    }
}
