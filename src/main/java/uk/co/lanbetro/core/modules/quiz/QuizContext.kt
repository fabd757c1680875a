/*
 * Keeps one quiz's progress in memory and mirrors it to the private "quiz" SharedPreferences file.
 * Progress means which questions were answered correctly or wrongly and which answer was picked
 * for each. load must run first, because quizId prefixes every storage key. markAnswer and reset
 * write through via save, while the counters read only the in-memory sets. Question numbers are
 * strings in the two sets and Int keys in the selection map.
 */
package uk.co.lanbetro.core.modules.quiz

import android.content.Context
import android.content.SharedPreferences
import uk.co.lanbetro.core.model.LanbeTroBundleManager
import uk.co.lanbetro.core.model.QuizBundle

class QuizContext(context: Context) {

    /**
     * Uses the application context, so a long-lived holder does not keep an activity alive.
     */
    private val context: Context = context.applicationContext
    /**
     * Question numbers are kept as strings because string sets are the stored format. After
     * markAnswer, a question sits in at most one of the two sets.
     */
    private val correctAnswers = mutableSetOf<String>()
    private val wrongAnswers = mutableSetOf<String>()
    private val selectedAnswers = mutableMapOf<Int, Int>()

    var quizId: String? = null

    fun load(quizId: String) {
        this.quizId = quizId
        val preferences = preferences()

        correctAnswers.clear()
        // addAll copies the stored elements into the mutable set; the elvis covers a null return.
        correctAnswers.addAll(preferences.getStringSet(correctAnswersKey(), emptySet<String>()) ?: emptySet<String>())

        wrongAnswers.clear()
        wrongAnswers.addAll(preferences.getStringSet(wrongAnswersKey(), emptySet<String>()) ?: emptySet<String>())

        // Selected answers are stored as "question=answer" entries
        selectedAnswers.clear()
        preferences.getStringSet(selectedAnswersKey(), emptySet<String>())?.forEach {
            // For example, "3=1" means answer 1 was chosen for question 3. A malformed entry
            // throws from the index or from toInt.
            val selection = it.split("=")
            val questionNumber = selection[0].toInt()
            val answerNumber = selection[1].toInt()
            selectedAnswers[questionNumber] = answerNumber
        }
    }

    fun save() {
        val editor = preferences().edit()
        // toSet hands the editor copies, so later edits to the in-memory sets do not alter them.
        editor.putStringSet(correctAnswersKey(), correctAnswers.toSet())
        editor.putStringSet(wrongAnswersKey(), wrongAnswers.toSet())
        editor.putStringSet(selectedAnswersKey(), selectedAnswers.map { "${it.key}=${it.value}" }.toSet())
        // apply writes asynchronously and reports no failure.
        editor.apply()
    }

    fun selectedAnswer(questionNumber: Int): Int? {
        return selectedAnswers[questionNumber]
    }

    fun hasAnswerBeenAttempted(questionNumber: Int): Boolean {
        return correctAnswers.contains(questionNumber.toString()) || wrongAnswers.contains(questionNumber.toString())
    }

    fun isAnswerCorrect(questionNumber: Int): Boolean {
        return correctAnswers.contains(questionNumber.toString())
    }

    fun isAnswerWrong(questionNumber: Int): Boolean {
        return wrongAnswers.contains(questionNumber.toString())
    }

    fun markAnswer(questionNumber: Int, answerNumber: Int, correct: Boolean) {
        if (correct) {
            // The number is removed from the opposite set first, so a re-answered question flips
            // status. For example, question 2 answered wrong and then right ends with "2" only in
            // correctAnswers.
            wrongAnswers.remove(questionNumber.toString())
            correctAnswers.add(questionNumber.toString())
        } else {
            correctAnswers.remove(questionNumber.toString())
            wrongAnswers.add(questionNumber.toString())
        }
        selectedAnswers[questionNumber] = answerNumber
        save()
    }

    fun isQuizStarted(): Boolean {
        // The quiz counts as started once any answer has been marked.
        return correctAnswers.size > 0 || wrongAnswers.size > 0
    }

    fun isQuizCompletedCorrectly(): Boolean {
        // Loads the bundle on each call to get the question count. Completion means all questions
        // are correct, e.g. 5 correct of 5.
        val quiz = (LanbeTroBundleManager.getBundle(context, quizId, "Quizzes", "quiz", QuizBundle::class.java) as QuizBundle).quiz ?: return false
        return correctAnswers.size == quiz.questions.size
    }

    fun numberOfQuestions(): Int {
        // Returns 0 when the bundle has no quiz.
        val quiz = (LanbeTroBundleManager.getBundle(context, quizId, "Quizzes", "quiz", QuizBundle::class.java) as QuizBundle).quiz ?: return 0
        return quiz.questions.size
    }

    fun numberOfCorrectAnswers(): Int {
        return correctAnswers.size
    }

    fun numberOfWrongAnswers(): Int {
        return wrongAnswers.size
    }

    private fun preferences(): SharedPreferences {
        // All quizzes share this one file; their keys differ only by the quizId prefix.
        return context.getSharedPreferences("quiz", Context.MODE_PRIVATE)
    }

    private fun correctAnswersKey(): String {
        return "${this.quizId}.correct"
    }

    private fun wrongAnswersKey(): String {
        return "${this.quizId}.wrong"
    }

    private fun selectedAnswersKey(): String {
        return "${this.quizId}.selected"
    }

    fun reset() {
        // Clears memory and saves empty sets over the stored ones rather than removing the keys.
        correctAnswers.clear()
        wrongAnswers.clear()
        selectedAnswers.clear()
        save()
    }
}
