// Stand-in for Firebase Functions' HttpsCallableResult (the functions' servers are not reachable
// here): the value a callable answered; the stand-in answers an empty map.
package com.google.firebase.functions;

public class HttpsCallableResult {
    private final Object data;

    HttpsCallableResult(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
