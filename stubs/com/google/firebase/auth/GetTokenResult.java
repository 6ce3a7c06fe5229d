// Stand-in for Firebase Auth's GetTokenResult (no registry serves Firebase).
package com.google.firebase.auth;

public class GetTokenResult {
    private final String token;

    GetTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
