/*
 * Handles a deep link that carries a request key plus sender and recipient phone numbers, and lets
 * the signed-in user accept, reject or ignore that request. onCreate checks the login state and
 * that the recipient matches the Firebase user's number, then asks FbManager for the request and
 * reveals the screen only while its status is PENDING or IGNORED. setupActions labels the request
 * with the sender's contact name or raw number once contacts permission is granted. It also wires
 * the three buttons to the matching FbManager calls, each of which closes the screen when its
 * callback runs.
 */
package com.nortanix.nortanix.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortanix.nortanix.App;
import com.nortanix.nortanix.box.R;
import com.nortanix.nortanix.costumViews.CircleTransform;
import com.nortanix.nortanix.fb_db.FbManager;
import com.nortanix.nortanix.support.PermissionHelper;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.Glide;
import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Contacts;
import com.google.firebase.auth.FirebaseAuth;

import java.util.List;

public class AcceptActivity extends AppCompatActivity {

    FbManager fbManager;
    private String key;
    private String fromNumber;
    private String toNumber;
    private TextView titleView;
    private String contactText;
    private Contact contact;
    private ImageView avatarView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When App.loggedIn is set, the activity finishes before any layout or injection
        // happens.
        if (App.loggedIn) {
            finish();
            return;
        }
        setContentView(R.layout.activity_accept);
        App.getStaticAppComponent().inject(this);

        avatarView = findViewById(R.id.contact_avatar);
        titleView = findViewById(R.id.title);
        TextView disclaimerView = findViewById(R.id.title_disclaimer);
        disclaimerView.setMovementMethod(new ScrollingMovementMethod());

        // The whole layout stays hidden until the request status comes back, so no button can be
        // pressed for a request that is missing or already settled.
        findViewById(R.id.root).setVisibility(View.GONE);

        Intent intent = getIntent();
        Uri data = intent.getData();
        key = data.getQueryParameter("key");
        fromNumber = data.getQueryParameter("from").trim();
        toNumber = data.getQueryParameter("to").trim();
        // A plus sign is prepended so the numbers compare against the Firebase user's phone number
        // and the contacts' normalized numbers, e.g. a from value of " 15551234567 " is trimmed
        // and becomes "+15551234567".
        fromNumber = "+" + fromNumber;
        toNumber = "+" + toNumber;
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            finishWithMessage("You must log in");
            return;
        }
        // Only the recipient named in the link may act on it; a signed-in user with any other
        // number is turned away.
        if (!toNumber.equals(FirebaseAuth.getInstance().getCurrentUser().getPhoneNumber())) {
            finishWithMessage("This message is not for you");
            return;
        }
        // The lookup answers through a callback, so the screen stays hidden until it arrives;
        // APPROVED and REJECTED requests get the same message as a missing one.
        fbManager.getRequestContact(key, toNumber, model -> {
            if (model == null) {
                finishWithMessage("Not Available");
                return;
            }
            switch (model.getStatusType()) {
                case PENDING:
                case IGNORED:
                    findViewById(R.id.root).setVisibility(View.VISIBLE);
                    setupActions();
                    break;
                case APPROVED:
                case REJECTED:
                    finishWithMessage("Not Available");
                    break;

            }
        });


    }

    private void finishWithMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        finish();
    }

    /**
     * The button listeners are set whether or not contacts permission is granted; without it the
     * title keeps its layout text and the sender is never looked up.
     */
    public void setupActions() {
        PermissionHelper.getInstance().requestContacts(granted -> {
            if (granted) {
                contact = findContactByPhone(fromNumber);
                if (contact != null) {
                    if (contact.getPhotoUri() != null) {
                        avatarView.setVisibility(View.VISIBLE);
                        // The avatar is shown only when the matched contact has a photo, loaded
                        // through Glide and cropped by CircleTransform.
                        Glide.with(App.getInstance().getApplicationContext()).load(contact.getPhotoUri())
                                .bitmapTransform(new Transformation[]{new CircleTransform(AcceptActivity.this)}).into(avatarView);
                    }

                    contactText = contact.getDisplayName() + '\n' +
                            getString(R.string.want_to_be_your_cg);
                } else {
                    contactText = fromNumber + '\n' +
                            getString(R.string.want_to_be_your_cg);
                }

                titleView.setText(contactText);


            }
        });

        findViewById(R.id.no).setOnClickListener(v -> fbManager.rejectCgRequest(key, toNumber, result -> {
            finish();
        }));
        // Accepting opens MainActivity before this screen finishes, while reject and ignore only
        // finish.
        findViewById(R.id.yes).setOnClickListener(v -> fbManager.acceptCgRequest(key, toNumber, result -> {
            MainActivity.launch(this);
            finish();
        }));
        findViewById(R.id.ignore).setOnClickListener(v -> fbManager.ignoreAndBlockCgRequest(key, toNumber, result -> {
            finish();
        }));
    }

    /**
     * Queries contacts by normalized phone number and returns the first match, or null when none
     * matches.
     */
    public Contact findContactByPhone(String phone) {
        List<Contact> matches = Contacts
                .getQuery()
                .whereEqualTo(Contact.Field.PhoneNormalizedNumber, phone).find();
        if (!matches.isEmpty()) {
            return matches.get(0);
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checks sign-in on every resume so the screen closes if the user signed out while it
        // was in the background.
        if (FirebaseAuth.getInstance().getCurrentUser() == null) {
            finishWithMessage("You must log in");
        }
    }
}
