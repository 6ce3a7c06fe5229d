/*
 * View holder for the phone sign-in screen. The constructor looks up every view by id once from
 * the activity's inflated root and stores each in a public final field. DataBinderMapper returns
 * it for activity_phone_auth, and LayoutBinding supplies the empty binding lifecycle, so there are
 * no variables or expressions to execute.
 */
package com.nortanix.nortanix.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hbb20.CountryCodePicker;
import com.nortanix.nortanix.box.R;

/**
 * Binding of layout activity_phone_auth, written by hand as the data binding compiler would
 * generate it: one field per view that PhoneLoginActivity uses.
 */
public class PhoneAuthBinding extends LayoutBinding {
    public final TextView fullscreenContent;
    public final TextView statusText;
    public final TextView detailText;
    public final ProgressBar progressBar;
    /**
     * phoneAuthFields, phoneNumberLayout and signedInButtons are the LinearLayout groups around
     * the entry fields and buttons; their type must match the layout or the assignment throws
     * ClassCastException.
     */
    public final LinearLayout phoneAuthFields;
    public final LinearLayout phoneNumberLayout;
    /**
     * The country picker comes from the com.hbb20 library, so the layout must declare that view
     * class under this id.
     */
    public final CountryCodePicker countryCodePicker;
    public final EditText fieldPhoneNumber;
    public final EditText fieldVerificationCode;
    public final Button buttonStartVerification;
    public final Button buttonVerifyPhone;
    public final Button buttonResend;
    public final LinearLayout signedInButtons;
    public final Button signOutButton;
    public final Button skipButton;
    public final Button skipAllButton;
    public final TextView boxNotification;

    /**
     * Each lookup returns null when its id is missing from activity_phone_auth, leaving that field
     * null rather than failing here.
     */
    public PhoneAuthBinding(View root) {
        super(root);
        fullscreenContent = root.findViewById(R.id.fullscreen_content);
        statusText = root.findViewById(R.id.status_text);
        detailText = root.findViewById(R.id.detail_text);
        // The only id here in camelCase besides boxNotification, so it must be written exactly as
        // progressBar in the layout.
        progressBar = root.findViewById(R.id.progressBar);
        phoneAuthFields = root.findViewById(R.id.phone_auth_fields);
        phoneNumberLayout = root.findViewById(R.id.phone_number_layout);
        countryCodePicker = root.findViewById(R.id.country_code_picker);
        fieldPhoneNumber = root.findViewById(R.id.field_phone_number);
        fieldVerificationCode = root.findViewById(R.id.field_verification_code);
        buttonStartVerification = root.findViewById(R.id.button_start_verification);
        buttonVerifyPhone = root.findViewById(R.id.button_verify_phone);
        buttonResend = root.findViewById(R.id.button_resend);
        signedInButtons = root.findViewById(R.id.signed_in_buttons);
        signOutButton = root.findViewById(R.id.sign_out_button);
        skipButton = root.findViewById(R.id.skip_button);
        skipAllButton = root.findViewById(R.id.skip_all_button);
        boxNotification = root.findViewById(R.id.boxNotification);
    }
}
