// Stand-in for the unserved firebase-auth library: only the members this app calls.
// There is no sign-in service: anonymous sign-in always succeeds.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<Void> signInAnonymously() {
        return Tasks.forResult(null);
    }
}
