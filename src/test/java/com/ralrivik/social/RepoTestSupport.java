package com.ralrivik.social;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.ralrivik.social.data.model.User;
import com.ralrivik.social.data.repository.AuthRepository;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** Test helpers: sign a user up the way the app does, and read back what the repositories stored. */
public final class RepoTestSupport {

    private static int emails;

    private RepoTestSupport() {}

    /** Sign-in accounts outlive a test, so each test takes fresh addresses. */
    public static String email(String name) {
        return name.toLowerCase().replace(" ", "") + (++emails) + "@example.com";
    }

    public static <T> T await(Task<T> task) {
        ShadowLooper.idleMainLooper();
        return task.getResult();
    }

    /** Signs up through AuthRepository (profile, bonus and all); the new user stays signed in. */
    public static User signUp(String name) {
        return signUp(name, email(name));
    }

    public static User signUp(String name, String email) {
        User[] out = new User[1];
        new AuthRepository().signUp(email, "secret1", name, new AuthRepository.AuthCallback() {
            @Override public void onSuccess(User user) { out[0] = user; }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        ShadowLooper.idleMainLooper();
        return out[0];
    }

    /** A document by its slash path, e.g. "posts/ID/comments/ID". */
    public static DocumentSnapshot doc(String path) {
        String[] p = path.split("/");
        DocumentReference ref = FirebaseFirestore.getInstance().collection(p[0]).document(p[1]);
        for (int i = 2; i < p.length; i += 2) ref = ref.collection(p[i]).document(p[i + 1]);
        return await(ref.get());
    }

    public static List<DocumentSnapshot> query(Query q) {
        return await(q.get()).getDocuments();
    }
}
