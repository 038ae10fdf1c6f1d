// Stand-in for FirebaseFunctions (the Cloud Functions behind it send pushes and e-mail from servers
// not reachable here): every callable accepts the call, records it in FirebaseFunctions.calls
// (readable by tests) and succeeds on the main looper with a result holding an empty map.
// resetForTests() clears the record.
package com.google.firebase.functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    /** One call seen by the stand-in: the function's name and the data passed to call(). */
    public static final class RecordedCall {
        public final String name;
        public final Object data;

        RecordedCall(String name, Object data) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String toString() {
            return name + "(" + data + ")";
        }
    }

    /** Every call made, in order. */
    public static final List<RecordedCall> calls = Collections.synchronizedList(new ArrayList<>());

    private FirebaseFunctions() {}

    /**
     * This always returns the one instance. Firebase's getInstance() needs an initialized default
     * FirebaseApp and throws without one.
     */
    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    /** Test hook: forgets the recorded calls. */
    public static void resetForTests() {
        calls.clear();
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }

    static void record(String name, Object data) {
        calls.add(new RecordedCall(name, data));
    }
}
