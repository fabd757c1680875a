package uk.co.lanbetro.core.modules.survey

import android.content.Context
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView

import uk.co.lanbetro.core.R
import uk.co.lanbetro.core.localisation.Localiser
import uk.co.lanbetro.core.model.SurveyQuestion
import uk.co.lanbetro.core.theme.Theme

internal class SurveyAdapter(
    private val viewModel: SurveyViewModel,
    private val urlHandler: (String?) -> Unit,
    private val answerSelected: (Int, Int) -> Unit,
    private val submit: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    internal class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtTitle)
        val instructions: TextView = view.findViewById(R.id.txtInstructions)
        val button: Button = view.findViewById(R.id.btnTitleLink)
    }

    internal class QuestionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.txtQuestionTitle)
        val body: TextView = view.findViewById(R.id.txtQuestionBody)
        val button: Button = view.findViewById(R.id.btnQuestionLink)
    }

    internal class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radioButton: TextView = view.findViewById(R.id.txtOption)
    }

    internal class RatingViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val options: LinearLayout = view.findViewById(R.id.lyt_options)
    }

    internal class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val editText: SurveyEditText = view.findViewById(R.id.txtText)
        val lengthText: TextView = view.findViewById(R.id.txtLength)
    }

    internal class SubmitViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: Button = view.findViewById(R.id.btnSubmit)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val theme = Theme.getInstance()

        if (viewType == SurveyViewModel.ItemType.QUESTION.value) {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_survey_question, parent, false)
            val holder = QuestionViewHolder(view)

            holder.title.setTextColor(theme.getColor("modules.surveys.title_color"))
            theme.setFont("modules.surveys.title_font", holder.title)

            holder.body.setTextColor(theme.getColor("modules.surveys.instructions_color"))
            theme.setFont("modules.surveys.instructions_font", holder.body)

            theme.themeButton(holder.button, null)

            return holder
        } else if (viewType == SurveyViewModel.ItemType.TEXT.value) {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_survey_text, parent, false)
            val holder = TextViewHolder(view)

            holder.editText.setTextColor(theme.getColor("modules.surveys.instructions_color"))
            theme.setFont("modules.surveys.option_font", holder.editText)

            holder.lengthText.setTextColor(theme.getColor("modules.surveys.instructions_color"))
            theme.setFont("modules.surveys.option_font", holder.lengthText)

            return holder
        } else if (viewType == SurveyViewModel.ItemType.OPTION.value) {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_survey_option, parent, false)
            val holder = OptionViewHolder(view)

            holder.radioButton.setTextColor(theme.getColor("modules.surveys.option_color"))
            theme.setFont("modules.surveys.option_font", holder.radioButton)

            return holder
        } else if (viewType == SurveyViewModel.ItemType.RATING.value) {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_survey_rating, parent, false)
            val holder = RatingViewHolder(view)

            return holder
        } else if (viewType == SurveyViewModel.ItemType.SUBMIT.value) {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_survey_submit, parent, false)
            val holder = SubmitViewHolder(view)

            theme.themeButton(holder.button, null)

            return holder
        }

        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_survey_title, parent, false)
        val holder = TitleViewHolder(view)

        holder.title.setTextColor(theme.getColor("modules.surveys.title_color"))
        theme.setFont("modules.surveys.title_font", holder.title)

        holder.instructions.setTextColor(theme.getColor("modules.surveys.instructions_color"))
        theme.setFont("modules.surveys.instructions_font", holder.instructions)

        theme.themeButton(holder.button, null)

        return holder
    }

    override fun getItemViewType(position: Int): Int {
        return viewModel.items[position].type.value
    }

    override fun getItemCount(): Int {
        return viewModel.items.size
    }

    private fun populateOption(holder: OptionViewHolder, option: String, selected: Boolean) {
        val context = holder.radioButton.context

        val parsed = parseOptionString(context, option, selected)

        holder.radioButton.text = getLabelText(parsed.first)
        holder.radioButton.setCompoundDrawablesWithIntrinsicBounds(parsed.second, 0, 0, 0)
    }

    private fun populateRating(holder: RatingViewHolder, question: SurveyQuestion, selected: Int) {
        var index = 0
        val optionCount = question.options.size

        for (view in holder.options.children) {
            val optionView = view as? ImageView

            if (optionView != null) {
                if (index < optionCount) {
                    optionView.visibility = View.VISIBLE

                    val parsed = parseOptionString(
                        holder.options.context, question.options[index].text, index <= selected)
                    optionView.setImageResource(parsed.second)
                    optionView.contentDescription = Localiser.translate(parsed.first)

                    val capturedIndex = index
                    optionView.setOnClickListener {
                        answerSelected(viewModel.indexOfQuestion(question), capturedIndex)
                    }
                } else {
                    optionView.visibility = View.GONE
                }
            }

            index += 1
        }
    }

    // Options may be given as "unselectedDrawable|selectedDrawable|text"
    private fun parseOptionString(context: Context, option: String, selected: Boolean): Pair<String, Int> {
        val components = option.split("|")

        val text: String
        val drawableName: String

        if (components.count() == 3) {
            text = components[2]
            drawableName = if (selected) components[1] else components[0]
        } else {
            text = option
            drawableName = if (selected) {
                "answer_selected"
            } else {
                "answer_unselected"
            }
        }

        val resourceId = context.resources.getIdentifier(
            drawableName,
            "drawable",
            context.packageName)

        return Pair(text, resourceId)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = viewModel.items[position]

        when (item.type) {
            SurveyViewModel.ItemType.OPTION -> {
                val optionHolder = holder as? OptionViewHolder ?: return
                val optionIndex = item.index1 ?: return
                val questionIndex = item.index2 ?: return

                populateOption(
                    optionHolder,
                    viewModel.answer(optionIndex, questionIndex).text,
                    viewModel.showSelectedForAnswer(optionIndex, questionIndex))

                optionHolder.radioButton.setOnClickListener { answerSelected(optionIndex, questionIndex) }
            }
            SurveyViewModel.ItemType.QUESTION -> {
                val questionHolder = holder as? QuestionViewHolder ?: return
                val index = item.index1 ?: 0
                val question = viewModel.question(index)

                questionHolder.title.text = Localiser.translate(question.title)
                questionHolder.body.text = Localiser.translate(question.text)

                questionHolder.body.visibility = if (questionHolder.body.text.isEmpty()) {
                    View.GONE
                } else {
                    View.VISIBLE
                }

                val linkTitle = question.linkTitle

                if (linkTitle != null) {
                    questionHolder.button.text = Localiser.translate(linkTitle)
                    questionHolder.button.setOnClickListener { urlHandler(question.linkUrl) }
                    questionHolder.button.visibility = View.VISIBLE
                }
                else {
                    questionHolder.button.visibility = View.GONE
                }
            }
            SurveyViewModel.ItemType.RATING -> {
                val ratingHolder = holder as? RatingViewHolder ?: return
                val index = item.index1 ?: return
                val question = viewModel.question(index)

                populateRating(
                    ratingHolder,
                    question,
                    viewModel.selectedAnswerIndex(index)
                )
            }
            SurveyViewModel.ItemType.SUBMIT -> {
                val submitHolder = holder as? SubmitViewHolder ?: return
                submitHolder.button.text = getLabelText(viewModel.survey.data?.submitConfirmTitle ?: "")
                submitHolder.button.setOnClickListener { submit() }
            }
            SurveyViewModel.ItemType.TEXT -> {
                val textHolder = holder as? TextViewHolder ?: return
                val index = item.index1 ?: return
                val question = viewModel.question(index)

                val text = viewModel.answerText(index)

                // The filters are set first, so a recycled row's old length limit cannot cut this
                // question's text.
                textHolder.editText.filters = question.maxLength?.let {
                    arrayOf(InputFilter.LengthFilter(it))
                } ?: arrayOf()
                textHolder.editText.setText(text)

                val updateLength: (String) -> Unit = { updatedText ->
                    viewModel.setAnswerText(index, updatedText)

                    textHolder.lengthText.text = question.maxLength?.let {
                        "${updatedText.length}/$it"
                    } ?: ""
                }

                updateLength(text)

                textHolder.editText.setOnChanged { updatedText ->
                    viewModel.setAnswerText(index, updatedText)
                    updateLength(updatedText)
                }
            }
            else -> {
                val titleHolder = holder as? TitleViewHolder ?: return
                titleHolder.title.visibility = View.GONE
                titleHolder.instructions.text = getLabelText(viewModel.data.instructions)
                titleHolder.button.text = getLabelText(viewModel.data.linkTitle ?: "")

                viewModel.data.linkTitle?.let { linkTitle ->
                    titleHolder.button.text = getLabelText(linkTitle)
                    titleHolder.button.setOnClickListener { urlHandler(viewModel.data.linkUrl) }
                    titleHolder.button.visibility = View.VISIBLE
                   } ?: {
                        titleHolder.button.visibility = View.GONE
                    }()
            }
        }
    }

    private fun getLabelText(key: String): String {
        var string = Localiser.translate(key)

        viewModel.relatedTrail?.let {
            string = string?.replace("\$\$trailname\$\$", it.title) ?: string
        }

        return string
    }
}
