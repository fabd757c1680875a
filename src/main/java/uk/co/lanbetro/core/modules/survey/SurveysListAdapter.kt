package uk.co.lanbetro.core.modules.survey

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyBundle
import uk.co.lanbetro.core.model.SurveyBundleManager
import uk.co.lanbetro.core.theme.Theme

class SurveysListAdapter(private val surveys: List<SurveyBundle>, private val manager: SurveyBundleManager) : RecyclerView.Adapter<SurveysListAdapter.ViewHolder>() {

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val state: ImageView = view.findViewById(R.id.imgSurveyState)
        val title: TextView = view.findViewById(R.id.txtSurveyTitle)
        val disclosure: ImageView = view.findViewById(R.id.menu_disclosure)
        val divider: View = view.findViewById(R.id.menu_divider)
    }

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.surveys_list_item, parent, false)
        val vh = ViewHolder(root)

        // Theme styling is applied once per created holder, because it does not depend on
        // position. Binding changes only the title and state icon.
        Theme.getInstance().apply {
            applyColorToTextView("general.ui_screen_primary_text_color", vh.title)
            setFont("general.ui_screen_primary_text_font", vh.title)
            applyTintToImage("general.ui_accessory_tint_color", vh.disclosure)
            applyTintToImage("general.ui_accessory_tint_color", vh.state)
            applyColorToView("general.ui_table_separator_color", vh.divider)
        }

        return vh
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        val survey = surveys[position]
        // A survey with null data throws here, so every listed survey needs data.
        holder.title.text = Localiser.translate(survey.data!!.title)

        // State is fetched again on every bind, so the icon reflects the latest stored state when
        // a row is rebound.
        val surveyState = manager.retrieveSurveyState(holder.title.context, survey)
        holder.state.setImageResource(when {
            surveyState.isSubmitted -> R.drawable.survey_completed
            surveyState.isAvailable -> R.drawable.survey_unlocked
            // The override_unlock theme flag shows locked surveys as unlocked. A submitted survey
            // keeps the completed icon regardless.
            Theme.getInstance().getBoolean("modules.surveys.override_unlock") -> R.drawable.survey_unlocked
            else -> R.drawable.survey_locked
        })
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount(): Int {
        return surveys.size
    }
}
