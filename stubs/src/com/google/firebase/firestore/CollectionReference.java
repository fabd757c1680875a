// Stand-in for the unserved firebase-firestore library: only the members this app calls.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CollectionReference {
    private final String path;
    private final ArrayList<Object> documents = new ArrayList<>();

    CollectionReference(String path) {
        this.path = path;
    }

    /** Stores a copy of a map (its state at the time of the call) or the object itself. */
    public Task<DocumentReference> add(Object data) {
        Object stored = data instanceof Map ? new LinkedHashMap<>((Map<?, ?>) data) : data;
        synchronized (documents) {
            documents.add(stored);
        }
        return Tasks.forResult(new DocumentReference(path + "/" + UUID.randomUUID()));
    }

    /** The data added so far, oldest first. */
    public List<Object> getDocuments() {
        synchronized (documents) {
            return Collections.unmodifiableList(new ArrayList<>(documents));
        }
    }
}
