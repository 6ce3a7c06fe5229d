/*
 * Signs a user in by phone number through Firebase, then logs into the app's backend with the
 * resulting ID token before opening the main screen. A verification request reports to the shared
 * callbacks object, which either stores the verification id and resend token or passes a ready
 * credential straight to sign-in. A code typed by the user is turned into a credential and follows
 * the same path. Every screen change goes through applyUiState, which takes one of six state
 * constants plus an optional user or credential. After Firebase sign-in, a fresh token is fetched
 * and stored, then handed to a two-step backend call whose single callback chooses between the
 * main screen and a failure message. Repeated taps on the background count down to a technician
 * mode that sets the app's logged-in flag.
 */
package com.nortanix.nortanix.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import retrofit2.Call;
import retrofit2.Response;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.backend.structures.CareGiverUserData.CaregiverModel;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.databinding.PhoneAuthBinding;
import com.nortanix.nortanix.fb_db.FbManager;
import com.nortanix.nortanix.util.Preferences;
import com.nortanix.nortanix.services.AppLifeCycleService;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class PhoneLoginActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG = "Login";

    /**
     * Bundle key for the in-progress flag, so that a recreated activity can restart verification
     * in onStart.
     */
    private static final String KEY_VERIFY_IN_PROGRESS = "key_verify_in_progress";

    /**
     * UI states passed to applyUiState; the values only need to differ from one another.
     */
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_CODE_SENT = 2;
    private static final int STATE_VERIFY_FAILED = 3;
    private static final int STATE_VERIFY_SUCCESS = 4;
    private static final int STATE_SIGNIN_FAILED = 5;
    private static final int STATE_SIGNIN_SUCCESS = 6;

    /**
     * Start this activity from the given activity
     */
    @SuppressWarnings("ConstantConditions")
    public static void start(Activity callerActivity) {
        callerActivity.startActivity(new Intent(callerActivity, PhoneLoginActivity.class));
    }

    /**
     * Set by validatePhoneNumber from the picker, then used for resending and saved to preferences
     * after sign-in.
     */
    private String phoneNumber;
    /**
     * Both set only in onCodeSent; the verify and resend buttons read them.
     */
    private String verificationId;

    private PhoneAuthProvider.ForceResendingToken resendToken;
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks callbacks;

    private FirebaseAuth auth;

    /**
     * True from sendVerificationCode until the callbacks report completion or failure; kept across
     * recreation via onSaveInstanceState.
     */
    private boolean verifyInProgress = false;

    PhoneAuthBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_phone_auth);

        // The flag must be restored before onStart, and the framework's own restore call comes
        // after onStart.
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }

        // Fills the @Inject field fbManager, which onPhoneVerified needs.
        App.getStaticAppComponent().inject(this);

        // Links the picker to the text field, so getFullNumberWithPlus combines the chosen country
        // code with the typed digits.
        binding.countryCodePicker.registerCarrierNumberEditText(binding.fieldPhoneNumber);

        // Assign click listeners
        binding.buttonStartVerification.setOnClickListener(this);
        binding.buttonVerifyPhone.setOnClickListener(this);
        binding.buttonResend.setOnClickListener(this);

        binding.signOutButton.setOnClickListener(this);
        binding.boxNotification.setOnClickListener(this);

        // The skip buttons appear only in technician (gateway) mode; onStart evaluates this again,
        // using INVISIBLE instead of GONE.
        binding.skipButton.setVisibility(App.loggedIn ? View.VISIBLE : View.GONE);
        // Skipping records the choice in preferences and opens the main screen without signing in.
        binding.skipButton.setOnClickListener(view -> {
            Preferences.LOGIN_SKIPPED.set(true);
            finish();
            MainActivity.launch(this);
        });

        binding.skipAllButton.setVisibility(App.loggedIn ? View.VISIBLE : View.GONE);
        binding.skipAllButton.setOnClickListener(view -> {
            Preferences.LOGIN_SKIPPED.set(true);
            Preferences.SKIP_ALL.set(true);
            finish();
            MainActivity.launch(this);
        });

        binding.fullscreenContent.setOnClickListener(this);

        auth = FirebaseAuth.getInstance();

        // Initialize phone auth callbacks
        callbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

            @Override
            public void onVerificationCompleted(PhoneAuthCredential credential) {
                verifyInProgress = false;

                // Update the UI and attempt sign in with the phone credential
                showStateWithCredential(STATE_VERIFY_SUCCESS, credential);
                signInWithCredential(credential);
            }

            @Override
            public void onVerificationFailed(FirebaseException e) {
                verifyInProgress = false;

                // Bad number format shows on the phone field; an exhausted SMS quota and any other
                // error show as different snackbars.
                if (e instanceof FirebaseAuthInvalidCredentialsException) {
                    // Invalid request
                    binding.fieldPhoneNumber.setError(getString(R.string.invalid_phone));

                } else if (e instanceof FirebaseTooManyRequestsException) {
                    // SMS quota exceeded
                    Snackbar.make(findViewById(android.R.id.content), R.string.FBLoginFailureQuota,
                            Snackbar.LENGTH_SHORT).show();
                } else {
                    Snackbar.make(findViewById(android.R.id.content), R.string.FBLoginFailureSkip,
                            Snackbar.LENGTH_SHORT).show();
                }

                // Update the UI
                refreshUi(STATE_VERIFY_FAILED);
            }

            @Override
            public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                // Save verification ID and resending token so we can use them later
                verificationId = sentVerificationId;
                resendToken = forceResendingToken;

                refreshUi(STATE_CODE_SENT);
            }

            @Override
            public void onCodeAutoRetrievalTimeOut(String s) {
                refreshUi(STATE_INITIALIZED);
                Snackbar.make(findViewById(android.R.id.content), "SMS timeout", Snackbar.LENGTH_SHORT).show();
            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        // Brings the screen in line with the current Firebase user: a user who is already signed
        // in goes straight to the signed-in state, with no backend call.
        onUserChanged(auth.getCurrentUser());

        binding.skipButton.setVisibility(App.loggedIn ? View.VISIBLE : View.INVISIBLE);
        binding.skipAllButton.setVisibility(App.loggedIn ? View.VISIBLE : View.INVISIBLE);
        binding.boxNotification.setVisibility(App.loggedIn ? View.VISIBLE : View.INVISIBLE);

        // After recreation mid-verification, the number is read again from the picker and the code
        // is sent again, because phoneNumber itself is not saved in the bundle.
        if (verifyInProgress && validatePhoneNumber()) {
            sendVerificationCode(phoneNumber);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_VERIFY_IN_PROGRESS, verifyInProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        verifyInProgress = savedInstanceState.getBoolean(KEY_VERIFY_IN_PROGRESS);
    }

    /**
     * Shows progress, then asks Firebase to send an SMS. Auto-retrieval times out after 60
     * seconds, and the activity scopes the callbacks.
     */
    private void sendVerificationCode(String phoneNumber) {
        binding.progressBar.setVisibility(View.VISIBLE);
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks);

        verifyInProgress = true;
    }

    private void signInWithCode(String verificationId, String code) {
        signInWithCredential(PhoneAuthProvider.getCredential(verificationId, code));
    }


    /**
     * Same request as sendVerificationCode, but the token makes Firebase send a new SMS; the
     * progress bar and the in-progress flag are left unchanged.
     */
    private void resendCode(String phoneNumber, PhoneAuthProvider.ForceResendingToken token) {
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                phoneNumber,
                60,
                TimeUnit.SECONDS,
                this,
                callbacks,
                token);
    }

    /**
     * On failure, both listeners run and each applies STATE_SIGNIN_FAILED. On success, a fresh ID
     * token is fetched before the backend login starts.
     */
    private void signInWithCredential(PhoneAuthCredential credential) {
        auth.signInWithCredential(credential)
                .addOnFailureListener(this, exception -> refreshUi(STATE_SIGNIN_FAILED))
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "signInWithCredential:success");

                            FirebaseUser user = task.getResult().getUser();

                            // Passing true forces a token refresh from the server instead of using
                            // a cached one.
                            user.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    // Without a fresh token there is no backend login.
                                    if (!task.isSuccessful()) {
                                        Snackbar.make(findViewById(android.R.id.content), R.string.cannot_connect_to_server,
                                                Snackbar.LENGTH_SHORT).show();
                                        refreshUi(STATE_SIGNIN_FAILED);
                                        return;
                                    }
                                    // Stores the typed number first; the signed-in state below
                                    // then overwrites it with the number Firebase holds for the
                                    // user.
                                    Preferences.PHONE_NUMBER.set(phoneNumber);
                                    onPhoneVerified(user.getUid(), task.getResult().getToken());

                                    showStateWithUser(STATE_SIGNIN_SUCCESS, user);

                                    startService(new Intent(App.getInstance(), AppLifeCycleService.class));
                                }
                            });

                        } else {
                            // Sign in failed, display a message and update the UI
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            // Only a credential error is blamed on the code field; other failures
                            // just update the status text.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
                                binding.fieldVerificationCode.setError("Invalid code.");
                            }
                            refreshUi(STATE_SIGNIN_FAILED);
                        }
                    }
                });
    }

    /**
     * Ends only the Firebase session; stored preferences such as the token are left as they are.
     */
    private void signOut() {
        auth.signOut();
        refreshUi(STATE_INITIALIZED);
    }

    /**
     * Uses the current Firebase user for the signed-in/signed-out part of applyUiState.
     */
    private void refreshUi(int uiState) {
        applyUiState(uiState, auth.getCurrentUser(), null);
    }

    private void onUserChanged(FirebaseUser user) {
        if (user != null) {
            showStateWithUser(STATE_SIGNIN_SUCCESS, user);
        } else {
            refreshUi(STATE_INITIALIZED);
        }
    }

    private void showStateWithUser(int uiState, FirebaseUser user) {
        applyUiState(uiState, user, null);
    }

    private void showStateWithCredential(int uiState, PhoneAuthCredential credential) {
        applyUiState(uiState, null, credential);
    }

    /**
     * Each state sets its own controls in the switch. STATE_SIGNIN_SUCCESS returns early and needs
     * a non-null user for getPhoneNumber. Every other state, and any unknown value, then runs the
     * shared block below, which switches between the phone fields and the signed-in buttons
     * according to user.
     */
    private void applyUiState(int uiState, FirebaseUser user, PhoneAuthCredential cred) {
        switch (uiState) {
            case STATE_INITIALIZED:
                // Initialized state, show only the phone number field and start button
                setViewsEnabled(binding.buttonStartVerification, binding.phoneNumberLayout);
                setViewsDisabled(binding.buttonVerifyPhone, binding.buttonResend, binding.fieldVerificationCode);
                binding.detailText.setText(null);
                break;
            case STATE_CODE_SENT:
                // Code sent state, show the verification field
                binding.progressBar.setVisibility(View.GONE);
                setViewsEnabled(binding.buttonVerifyPhone, binding.buttonResend, binding.phoneNumberLayout,
                        binding.fieldVerificationCode);
                binding.fieldVerificationCode.setVisibility(View.VISIBLE);
                binding.buttonStartVerification.setVisibility(View.GONE);
                binding.phoneNumberLayout.setVisibility(View.GONE);
                binding.buttonVerifyPhone.setVisibility(View.VISIBLE);
                setViewsDisabled(binding.buttonStartVerification);
                binding.detailText.setText(R.string.status_code_sent);
                break;
            case STATE_VERIFY_FAILED:
                // Verification has failed, show all options
                setViewsEnabled(binding.buttonStartVerification, binding.buttonVerifyPhone, binding.buttonResend,
                        binding.phoneNumberLayout, binding.fieldVerificationCode);
                binding.detailText.setText(R.string.status_verification_failed);
                binding.progressBar.setVisibility(View.INVISIBLE);
                break;
            case STATE_VERIFY_SUCCESS:
                // Verification has succeeded, proceed to firebase sign in
                setViewsDisabled(binding.buttonStartVerification, binding.buttonVerifyPhone, binding.buttonResend,
                        binding.phoneNumberLayout, binding.fieldVerificationCode);
                binding.detailText.setText(R.string.status_verification_succeeded);

                // Set the verification text based on the credential
                if (cred != null) {
                    if (cred.getSmsCode() != null) {
                        binding.fieldVerificationCode.setText(cred.getSmsCode());
                    } else {
                        binding.fieldVerificationCode.setText(R.string.instant_validation);
                    }
                }

                break;
            case STATE_SIGNIN_FAILED:
                binding.detailText.setText(R.string.status_sign_in_failed);
                binding.progressBar.setVisibility(View.INVISIBLE);
                break;
            case STATE_SIGNIN_SUCCESS:
                // The progress bar stays visible while the backend login started by
                // onPhoneVerified runs.
                setViewsDisabled(findViewById(R.id.main_layout));
                binding.phoneAuthFields.setVisibility(View.INVISIBLE);
                binding.fieldPhoneNumber.setText(null);
                binding.fieldVerificationCode.setText(null);
                binding.statusText.setText(R.string.signed_in);
                Preferences.PHONE_NUMBER.set(user.getPhoneNumber());
                binding.progressBar.setVisibility(View.VISIBLE);
                return;
        }

        if (user == null) {
            // Signed out
            binding.phoneAuthFields.setVisibility(View.VISIBLE);
            binding.signedInButtons.setVisibility(View.INVISIBLE);

            binding.statusText.setText(R.string.signed_out);
        } else {
            binding.phoneAuthFields.setVisibility(View.INVISIBLE);
            binding.signedInButtons.setVisibility(View.VISIBLE);
            setViewsEnabled(binding.phoneNumberLayout, binding.fieldVerificationCode);

            binding.fieldPhoneNumber.setText(null);
            binding.fieldVerificationCode.setText(null);

            binding.detailText.setText(getString(R.string.firebase_status_fmt, user.getUid()));
        }
    }

    /**
     * Injected in onCreate; used only to create a record when the app is not in gateway mode.
     */
    @Inject
    FbManager fbManager;

    /**
     * The token is stored before the backend call because loginWithBackend reads it back from
     * Preferences and does not take it as a parameter.
     */
    private void onPhoneVerified(String userId, String firebaseToken) {
        // Store the token for future API calls
        Preferences.FIREBASE_TOKEN.set(firebaseToken);
        Log.d(TAG, String.format("USER_ID=%s", userId));

        loginWithBackend(new BackendLoginCallback() {
            @Override
            public void onUserData(Object result) {
                // A false result marks a failed backend call
                if (result != null && !Boolean.FALSE.equals(result)) {
                    if (!App.loggedIn) {
                        // Outside gateway mode, createCR runs first and the main screen opens from
                        // its callback; in gateway mode the main screen opens at once.
                        fbManager.createCR(id -> goToMain());
                    } else goToMain();
                } else {
                    Log.d(TAG, "Morgan failed us, yet again");
                    Snackbar.make(findViewById(android.R.id.content), R.string.cannot_connect_to_server,
                            Snackbar.LENGTH_SHORT).show();
                    refreshUi(STATE_SIGNIN_FAILED);
                }
            }
        });
    }

    private void loginWithBackend(final BackendLoginCallback callback) {
        // Two steps: backend login, then caregiver fetch. Every branch calls callback.onUserData
        // exactly once.
        App.backendAdapter.login(Preferences.FIREBASE_TOKEN.get()).enqueue(new retrofit2.Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                boolean success = response.isSuccessful();

                if (success) {

                    // Fetched only after the backend accepted the login.
                    App.backendAdapter.cgOperations().fetchCG().enqueue(new retrofit2.Callback<CaregiverModel>() {
                        @Override
                        public void onResponse(Call<CaregiverModel> call, Response<CaregiverModel> response) {

                            if (response.isSuccessful() && response.body() != null) {

                                Log.d(TAG, "ExampleCareID=" + response.body().id);
                                // Saves the caregiver id and time zone, marks the user logged in
                                // (success is always true here), and clears any earlier skip so it
                                // no longer applies.
                                Preferences.CAREGIVER_ID.set(response.body().id);
                                Preferences.TIME_ZONE.set(response.body().getTz().toString());
                                Preferences.LOGGED_IN.set(success);
                                Preferences.LOGIN_SKIPPED.set(false);

                                App.getInstance().startLifeCycleService();

                                callback.onUserData(response.body().id.toString());
                            } else {
                                callback.onUserData(null);
                            }
                        }

                        @Override
                        public void onFailure(Call<CaregiverModel> call, Throwable t) {
                            callback.onUserData(false);
                        }
                    });
                } else {
                    callback.onUserData(false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onUserData(false);
            }
        });
    }

    /**
     * Closes the login screen before launching the main one, so back navigation does not return
     * here.
     */
    void goToMain() {
        finish();
        MainActivity.launch(this);
    }

    /**
     * The Object parameter carries three outcomes: an id string, null or Boolean.FALSE.
     */
    private interface BackendLoginCallback {
        void onUserData(Object result);
    }

    /**
     * Reads the full phone number from the picker and stores it.
     *
     * @return true if a phone number has been entered
     */
    private boolean validatePhoneNumber() {
        // Overwrites phoneNumber even when the check fails; only emptiness is checked here, not
        // the number's format.
        phoneNumber = binding.countryCodePicker.getFullNumberWithPlus();
        if (TextUtils.isEmpty(phoneNumber)) {
            binding.fieldPhoneNumber.setError(getString(R.string.invalid_phone));
            return false;
        }

        return true;
    }

    private void setViewsEnabled(View... arr) {
        for (View v : arr) {
            v.setEnabled(true);
        }
    }

    private void setViewsDisabled(View... arr) {
        for (View v : arr) {
            v.setEnabled(false);
        }
    }

    /**
     * Taps left until technician mode. Starting from 8, taps 1 to 4 do nothing visible, taps 5 to
     * 7 announce 3, 2 and 1 steps, and tap 8 turns the mode on.
     */
    int technicianTapCount = 8;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_resend:
                // Uses the number and token saved by the last validation and onCodeSent.
                resendCode(phoneNumber, resendToken);
                break;

            case R.id.button_start_verification:
                if (!validatePhoneNumber()) {
                    return;
                }
                // Hides the keyboard first, so it does not cover the progress and code field that
                // come next.
                hideKeyboard(this, view);
                sendVerificationCode(phoneNumber);
                break;

            case R.id.button_verify_phone:
                String code = binding.fieldVerificationCode.getText().toString();
                if (TextUtils.isEmpty(code)) {
                    binding.fieldVerificationCode.setError("Cannot be empty.");
                    return;
                }

                // Pairs the typed code with the verification id from onCodeSent.
                signInWithCode(verificationId, code);
                break;

            case R.id.sign_out_button:
                signOut();
                break;

            case R.id.fullscreen_content: {
                countTechnicianTap();
            }
            break;

            case R.id.boxNotification:
                disableGateway();
                break;
        }
    }

    private void countTechnicianTap() {
        // Once the count reaches 0, further taps are ignored. disableGateway does not reset the
        // count, so the same activity instance cannot count down again.
        if (technicianTapCount == 0) return;

        technicianTapCount--;
        if (technicianTapCount == 0) {
            Toast.makeText(this, "This is a Gateway now", Toast.LENGTH_LONG).show();

            App.getInstance().setLoggedIn(true);
            binding.skipButton.setVisibility(View.VISIBLE);
            binding.skipAllButton.setVisibility(View.VISIBLE);
            binding.boxNotification.setVisibility(View.VISIBLE);

        } else if (technicianTapCount < 4) {
            Toast.makeText(this, String.format(Locale.ENGLISH, "You are %d steps from technician mode", technicianTapCount),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the logged-in flag and hides the gateway-only buttons, undoing countTechnicianTap.
     */
    private void disableGateway() {
        App.getInstance().setLoggedIn(false);
        binding.skipButton.setVisibility(View.GONE);
        binding.skipAllButton.setVisibility(View.GONE);
        binding.boxNotification.setVisibility(View.GONE);

        Toast.makeText(this, "This is no longer a Gateway", Toast.LENGTH_LONG).show();
    }

    @SuppressWarnings({"UnusedReturnValue", "WeakerAccess"})
    public static void hideKeyboard(Context ctx, View view) {
        IBinder windowToken = view.getWindowToken();
        InputMethodManager mgr = (InputMethodManager) ctx.getSystemService(INPUT_METHOD_SERVICE);
        assert mgr != null;
        mgr.hideSoftInputFromWindow(windowToken, 0);

    }
}
