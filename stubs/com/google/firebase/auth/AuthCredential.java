// Part of the Firebase Authentication stand-in: a provider credential (a Google id token here).
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) { this.idToken = idToken; }
}
