/*
 * Sends the survey's answers to a Firestore collection after an anonymous sign-in, and reports the
 * result to the listener. No progress flag is checked here; callers read shouldShowProgress
 * separately.
 */
package uk.co.lanbetro.core.modules.survey

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore

class FirebaseSurveySubmission(
    private val collection: String,
    private val viewModel: SurveyViewModel,
    private val listener: SurveySubmissionListener
) : SurveySubmission {
    override fun shouldShowProgress(): Boolean {
        return true
    }

    override fun submit() {
        // The write runs only once anonymous sign-in succeeds. A failed sign-in and a failed add
        // both end in surveyError.
        FirebaseAuth.getInstance().signInAnonymously().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                FirebaseFirestore.getInstance()
                    .collection(collection)
                    .add(viewModel.state.answers)
                    .addOnSuccessListener { listener.surveySent() }
                    .addOnFailureListener { listener.surveyError() }
            } else {
                listener.surveyError()
            }
        }
    }
}
