/*
 * Shows a survey as a scrolling list of rows, records the chosen answers and submits them.
 * setupContentLayout loads the survey, its saved state and an optional related trail, then builds
 * the view model and an adapter whose callbacks open links, store answers and redraw rows, or
 * start submission. submitSurvey shows either a missing-answers notice or a confirmation, and
 * confirming calls sendAnswers. sendAnswers picks a submission backend from a theme flag and
 * routes its listener callbacks to onSurveySent or onSendError. State is saved on pause and again
 * after a successful send.
 */
package uk.co.lanbetro.core.modules.survey

import android.app.Dialog
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.model.TrailBundle
import uk.co.lanbetro.core.modules.BaseFragment
import uk.co.lanbetro.core.theme.Theme
import uk.co.lanbetro.core.utils.handleUrl

class SurveyFragment : BaseFragment() {

    private lateinit var viewModel: SurveyViewModel

    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: SurveyAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    private lateinit var surveyManager: SurveyBundleManager

    override fun setupContentLayout(contentView: View?, savedInstanceState: Bundle?) {
        val context = this.context ?: return
        val view = contentView ?: return
        // Any missing context, view or survey id returns early with viewModel unset, which is why
        // onPause checks isInitialized.
        val surveyId = arguments?.getString(ARG_SURVEY_ID) ?: return

        surveyManager = SurveyBundleManager(context)
        val survey = surveyManager.survey(surveyId) ?: return

        activity?.title = Localiser.translate(survey.data?.title ?: "Survey")

        // The related item is optional; without the argument relatedItem stays null and the view
        // model gets no trail.
        val relatedItemId = arguments?.getString(ARG_RELATED_ITEMS)
        val relatedItem = relatedItemId?.let {
            LanbeTroBundleManager.getBundle(context, it, "Trails", null, TrailBundle::class.java)
        }

        val state = surveyManager.retrieveSurveyState(context, survey)
        viewModel = SurveyViewModel(survey, state, relatedItem)
        viewManager = LinearLayoutManager(context)
        viewAdapter = SurveyAdapter(viewModel, {
            it?.let { url -> activity?.handleUrl(false, url, null, null) }
        }, { questionIndex, option ->
            viewModel.setAnswerSelected(questionIndex, option)
            // A rating redraws as a single row; options redraw from the first to the last option of the question
            val firstItemIndex = viewModel.items.indexOfFirst { (it.type == SurveyViewModel.ItemType.OPTION || it.type == SurveyViewModel.ItemType.RATING) && it.index1 == questionIndex }
            // Example: if question 2's options are items 5 to 8, the range redraw is
            // notifyItemRangeChanged(5, 4), while a rating redraws only item 5.
            if (viewModel.items[firstItemIndex].type == SurveyViewModel.ItemType.RATING) {
                // post defers the redraw to the view's message queue instead of notifying from
                // inside the adapter's own callback.
                recyclerView.post { viewAdapter.notifyItemChanged(firstItemIndex) }
            } else {
                val lastOptionItemIndex = viewModel.items.indexOfLast { it.type == SurveyViewModel.ItemType.OPTION && it.index1 == questionIndex }
                recyclerView.post { viewAdapter.notifyItemRangeChanged(firstItemIndex, lastOptionItemIndex - firstItemIndex + 1) }
            }
        }) {
            submitSurvey()
        }

        recyclerView = view.findViewById<RecyclerView>(R.id.rcvSurvey).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    private fun submitSurvey() {
        var title: String?
        var message: String?
        val cancelButton: String?
        var actionButton: String? = null
        var action: (() -> Unit)? = null
        // A complete survey gets a confirm dialog whose positive button sends; otherwise only an
        // OK button is shown and nothing is sent.
        if (viewModel.allQuestionsAnswered()) {
            title = viewModel.data.submitConfirmTitle
            message = viewModel.data.submitConfirmMessage
            cancelButton = "BaseCancel"
            actionButton = viewModel.data.submitConfirmButton
            action = { sendAnswers() }
        } else {
            title = viewModel.data.missingTitle
            message = viewModel.data.missingMessage
            cancelButton = "BaseOK"
        }
        alert(title, message, cancelButton, actionButton, action)
    }

    private fun sendAnswers() {
        val context = this.context ?: return
        // When the survey's own collection is empty, the related item's "collection" value is
        // used, falling back to "default" when there is no related item.
        val collection = if (viewModel.data.collection == "") (arguments?.getString(ARG_RELATED_ITEMS)?.let { relatedItemId ->
            viewModel.relatedItemValue(relatedItemId, "collection", "default")
        } ?: "default") else viewModel.data.collection

        // The listener captures this variable, so it must exist before the listener; it stays null
        // unless the backend asks for progress, and dismiss is null-safe.
        var progressDialog: Dialog? = null

        val listener = object: SurveySubmissionListener {
            override fun surveySent() {
                progressDialog?.dismiss()
                onSurveySent()
            }

            override fun surveyError() {
                progressDialog?.dismiss()
                onSendError()
            }
        }

        val surveySubmission: SurveySubmission =
            if (Theme.getInstance().getBoolean("modules.surveys.use_firebase"))
                FirebaseSurveySubmission(collection, viewModel, listener)
            else
                PlaceTrailsSurveySubmission(viewModel.relatedTrail?.bundleId ?: collection, viewModel, listener)

        if (surveySubmission.shouldShowProgress()) {
            val message = Localiser.stringForIdentifier("Survey.Sending") ?: "Sending your answers"
            progressDialog = ProgressDialog.create(context, message)
            progressDialog.show()
        }

        surveySubmission.submit()
    }

    internal fun onSurveySent() {
        val context = this.context ?: return
        val activity = this.activity ?: return

        // The state is marked available and submitted, then persisted with the trail id, before
        // the thank-you dialog appears.
        SurveyBundleManager.cancelScheduledSurveyRequest(context)

        viewModel.state.isAvailable = true
        viewModel.state.isSubmitted = true
        surveyManager.updateSurveyState(context, viewModel.survey, viewModel.state, viewModel.relatedTrail?.bundleId)

        AlertDialog.Builder(context)
            .setTitle(Localiser.translate(viewModel.data.title))
            .setMessage(Localiser.translate(viewModel.data.submitThankyou))
            .apply {
                // The action button appears only when an action title exists; OK finishes the
                // activity.
                viewModel.data.submitActionTitle?.let { setPositiveButton(Localiser.translate(it)) { _, _ -> activity.handleUrl(false, viewModel.data.submitActionUrl!!, null, null) } }
            }
            .setNeutralButton(Localiser.stringForIdentifier("BaseOK")) { _, _ -> activity.finish() }
            .show()
    }

    internal fun onSendError() {
        // The message is a placeholder token that alert passes to Localiser.translate.
        alert(viewModel.data.title, "{\$Survey.SendError\$}", "BaseOK", null, null)
    }

    /**
     * Title, message and action label go through translate, the cancel label through
     * stringForIdentifier; the cancel button only dismisses.
     */
    private fun alert(title: String?, message: String?, cancelButton: String?, actionButton: String?, action: (() -> Unit)?) {
        val context = this.context ?: return
        AlertDialog.Builder(context)
            .setTitle(title?.let { Localiser.translate(it) })
            .setMessage(message?.let { Localiser.translate(it) })
            .apply {
                cancelButton?.let {
                    setNegativeButton(Localiser.stringForIdentifier(it), null)
                }
            }.apply {
                actionButton?.let {
                    setPositiveButton(Localiser.translate(it)) { _, _ -> action?.invoke() }
                }
            }
            .show()
    }

    override fun onPause() {
        super.onPause()
        if (::viewModel.isInitialized) context?.let {
            surveyManager.updateSurveyState(it, viewModel.survey, viewModel.state)
        }
    }

    override fun getContentLayout(): Int = R.layout.activity_survey

    companion object {
        const val ARG_SURVEY_ID = "SURVEY_ID"
        const val ARG_RELATED_ITEMS = "RELATED_ITEMS"
    }
}
