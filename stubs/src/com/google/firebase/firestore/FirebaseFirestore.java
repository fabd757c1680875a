// Stand-in for the unserved firebase-firestore library: only the members this app calls.
// There is no server: collections live in memory for the life of the process.
package com.google.firebase.firestore;

import java.util.HashMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private final HashMap<String, CollectionReference> collections = new HashMap<>();

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /** The same name gives the same collection, so what was added can be read back. */
    public synchronized CollectionReference collection(String collectionPath) {
        CollectionReference collection = collections.get(collectionPath);
        if (collection == null) {
            collection = new CollectionReference(collectionPath);
            collections.put(collectionPath, collection);
        }
        return collection;
    }
}
