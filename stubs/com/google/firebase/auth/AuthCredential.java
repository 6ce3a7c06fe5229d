// Stand-in for Firebase Auth's AuthCredential (no registry serves Firebase): the type signInWithCredential takes.
package com.google.firebase.auth;

public abstract class AuthCredential {
}
