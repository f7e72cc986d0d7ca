// Part of the Firebase Authentication stand-in: a refused sign-in or sign-up, "ERROR_CODE: message".
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(errorCode + ": " + message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
