/*
 * Keeps the client's profile form in step with the service, the ClientModel singleton and the
 * "settingService" preferences. onCreate binds the views, fills them from the preferences, lays
 * them out with no requirements yet, then calls loadProfile, whose callbacks either overwrite
 * fields with the server's values or store Requirements and lay the form out again. doAction
 * checks the form against those same Requirements, starts a photo upload only when one was picked,
 * and sends the edited values; only after the service accepts them does saveCustomerInformation
 * copy them into the singleton and the preferences. Loading and saving share one progress dialog
 * through showProgressDialog and dismissProgressDialog.
 */
package org.ta.easy.activity.menu;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.ta.easy.R;
import org.ta.easy.activity.BaseActivity;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.FormStatus;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.queries.api.PersonalInfo;
import org.ta.easy.queries.api.PhotoUpload;
import org.ta.easy.queries.api.utils.Options;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.AvatarLoader;
import org.ta.easy.utils.KeyboardUtils;
import org.ta.easy.utils.TrustCertificate;
import org.ta.easy.utils.UIUtil;
import org.ta.easy.view.CustomViewHelper;

/**
 * Profile of the signed-in client, opened from the map's drawer: loads it from the service,
 * saves the edited names, e-mail and photo, and removes a stored payment card. The drawer header
 * reads the saved name from the "settingService" preferences and the photo from the "taxiadmin"
 * file, so both are kept up to date here.
 */
public class ProfileSettings extends BaseActivity {

    /**
     * Request code tying showFileChooser to onActivityResult; results under any other code are
     * ignored.
     */
    private static final int REQUEST_PHOTO = 124;

    private EditText mFirstName;
    private EditText mMiddleName;
    private EditText mLastName;
    private EditText mEmail;
    private AvatarLoader mAvatarLoader;
    private ProgressDialog mProgressDialog;
    /**
     * Null until onRequired runs; while null or isSetInDefault, settingView follows the service
     * form, checkFields accepts everything and the e-mail is checked only when something is typed.
     */
    private Requirements mRequirements;
    /**
     * Set once a photo is picked here, so only a new photo is uploaded.
     */
    private boolean mPhotoChanged = false;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile_settings;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirstName = findViewById(R.id.first);
        mMiddleName = findViewById(R.id.middle);
        mLastName = findViewById(R.id.last);
        mEmail = findViewById(R.id.email);

        CircleImageView avatar = findViewById(R.id.profile_photo);
        // The loader both shows the server photo in fillField and keeps the path of a picked one,
        // which doAction uploads.
        mAvatarLoader = new AvatarLoader(this, avatar);
        File photo = new File(getFilesDir(), "taxiadmin");
        // The photo saved earlier in the files directory shows before the server answers.
        if (photo.exists())
            avatar.setImageBitmap(BitmapFactory.decodeFile(photo.getAbsolutePath()));
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFileChooser();
            }
        });

        Button action = findViewById(R.id.btnAction);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction();
            }
        });

        // The card belongs to payment system 2, the one that pays with a stored card.
        View removeCard = findViewById(R.id.remove_card);
        removeCard.setVisibility(getCurrentSettings().getIdPaymentSys() == 2 ? View.VISIBLE : View.GONE);
        removeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed in this class; the CustomViewHelper dialog is shown instead.
                new CustomViewHelper(ProfileSettings.this).showMessageBeforeRemoveCard(ProfileSettings.this);
            }
        });

        // What was saved last shows at once, and stays when the service cannot send the profile.
        SharedPreferences settings = getSharedPreferences("settingService", MODE_PRIVATE);
        mFirstName.setText(settings.getString("firstName", ""));
        mMiddleName.setText(settings.getString("middleName", ""));
        mLastName.setText(settings.getString("lastName", ""));
        mEmail.setText(settings.getString("email", ""));
        // mRequirements is still null at this point, so visibility comes from the service form.
        settingView();

        // Called after the preference fill, so non-empty server values replace the saved ones.
        loadProfile();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A dialog from loading or saving is closed whenever the screen pauses, even if its
        // request is still running.
        dismissProgressDialog();
    }

    private void loadProfile() {
        showProgressDialog(R.string.updating_data);
        // The client is identified by the phone and code held in the ClientModel singleton.
        PersonalInfo.Profile profile = new PersonalInfo.Profile(TaxiService.getInstance(), ClientModel.getInstance().getPhone(), ClientModel.getInstance().getCode());
        new PersonalInfo(profile, new PersonalInfo.OnRequestPersonalInfoListener() {
            @Override
            public void onSuccess(ClientModel clientModel) {
                fillField(clientModel);
            }

            @Override
            public void onRequired(Requirements requirements) {
                // Kept so doAction validates against the same rules the form is now laid out with.
                mRequirements = requirements;
                settingView();
                dismissProgressDialog();
            }

            @Override
            public void onOldApi() {
                dismissProgressDialog();
            }

            @Override
            public void onError(ServerFails fail) {
                dismissProgressDialog();
                // The fields keep whatever the preferences gave them.
                fail.showError(getBaseContext());
            }
        });
    }

    /**
     * The service's requirements decide which fields show; without them the service's form does,
     * as on the first profile screen.
     */
    private void settingView() {
        // A null form leaves each field with the visibility the layout gives it.
        if (mRequirements == null || mRequirements.isSetInDefault()) {
            FormStatus form = TaxiService.getInstance().getForm();
            if (form != null) {
                mEmail.setVisibility(form.hasEmail() ? View.VISIBLE : View.GONE);
                mFirstName.setVisibility(form.hasName() ? View.VISIBLE : View.GONE);
                mLastName.setVisibility(form.hasLastName() ? View.VISIBLE : View.GONE);
                mMiddleName.setVisibility(form.hasMiddleName() ? View.VISIBLE : View.GONE);
            }
        } else {
            // The Requirements values are passed straight to setVisibility, so they have to be
            // View visibility constants.
            mEmail.setVisibility(mRequirements.isEmailVisible());
            mFirstName.setVisibility(mRequirements.isFirstNameVisible());
            mLastName.setVisibility(mRequirements.isLastNameVisible());
            mMiddleName.setVisibility(mRequirements.isMiddleNameVisible());
        }
    }

    private void fillField(ClientModel customer) {
        // A null result leaves the fields as the preferences filled them; so does any empty value
        // below.
        if (customer == null)
            return;

        if (!customer.isNameEmpty())
            mFirstName.setText(customer.getName());
        if (!customer.isMiddleNameEmpty())
            mMiddleName.setText(customer.getMiddleName());
        if (!customer.isLastNameEmpty())
            mLastName.setText(customer.getLastName());
        if (!customer.isEmailEmpty())
            mEmail.setText(customer.getEmail());

        // The loaded photo is also written to the "taxiadmin" file, so the drawer shows it too.
        if (!customer.isAvatarEmpty() && !mPhotoChanged) {
            // A photo picked before this reply arrives is not replaced, since mPhotoChanged is
            // checked first; the avatar path is resolved against the service uri.
            new TrustCertificate();
            mAvatarLoader.getAvatar(TaxiService.getInstance().getServiceUri(customer.getAvatar()).build());
        }
    }

    public void doAction() {
        // Nothing is sent while a required field is empty; checkFields has already marked the
        // missing ones.
        if (!checkFields(mRequirements)) {
            Toasty.info(getBaseContext(), R.string.incomplete_registration).show();
            return;
        }

        // With service rules the e-mail is validated only when required; without them, whenever
        // something is typed, so an empty field passes but "abc" fails.
        boolean emailRequired = (mRequirements != null && !mRequirements.isSetInDefault())
                ? mRequirements.isEmailRequired() : mEmail.getText().length() > 0;
        if (emailRequired && !UIUtil.isValidEmail(mEmail.getText().toString())) {
            Toasty.error(this, R.string.validate_email, Toast.LENGTH_SHORT).show();
            return;
        }

        KeyboardUtils.hideKeyboard(this);
        showProgressDialog(R.string.save_personal_info);

        // The upload starts before, and apart from, the profile request; a thrown exception only
        // shows a toast and the save goes on.
        if (mPhotoChanged)
            uploadMultipart(mAvatarLoader.getPath());

        // A fresh model holds the edited values, so the singleton is touched only after the
        // service accepts them.
        final ClientModel customer = new ClientModel();
        customer.setName(mFirstName.getText().toString());
        customer.setMiddleName(mMiddleName.getText().toString());
        customer.setLastName(mLastName.getText().toString());
        customer.setEmail(mEmail.getText().toString());

        // All four values are sent, hidden fields included.
        PersonalInfo.Profile profile = new PersonalInfo.Profile(TaxiService.getInstance(), ClientModel.getInstance().getPhone(), ClientModel.getInstance().getCode(), customer.getName(), customer.getMiddleName(), customer.getLastName(), customer.getEmail());
        new PersonalInfo(profile, new PersonalInfo.OnUpdatePersonalInfoListener() {
            @Override
            public void onSuccess() {
                dismissProgressDialog();
                saveCustomerInformation(customer);
                Toasty.info(getBaseContext(), R.string.profile_saved).show();
                // The screen closes only on success; on error it stays with the edits in place.
                finish();
            }

            @Override
            public void onError(ServerFails error) {
                dismissProgressDialog();
                // NOT_FOUND gets its own message; every other failure asks to try again.
                if (error == ServerFails.NOT_FOUND)
                    Toasty.info(getBaseContext(), R.string.profile_change_error).show();
                else
                    Toasty.info(getBaseContext(), R.string.try_again).show();
            }
        });
    }

    /**
     * False when a field the service requires is empty; each such field gets a red hint.
     */
    private boolean checkFields(Requirements requirements) {
        if (requirements == null || requirements.isSetInDefault())
            return true;

        // Each flag is true when the field is required and empty; a required but blank last name
        // sets lastNameCheck, and the method returns false.
        boolean firstNameCheck = requirements.isFirstNameRequired() && mFirstName.getText().length() == 0;
        boolean middleNameCheck = requirements.isMiddleNameRequired() && mMiddleName.getText().length() == 0;
        boolean lastNameCheck = requirements.isLastNameRequired() && mLastName.getText().length() == 0;
        boolean emailCheck = requirements.isEmailRequired() && mEmail.getText().length() == 0;

        int red = ContextCompat.getColor(getBaseContext(), R.color.md_red_300);
        // All four are evaluated before returning, so every missing field is marked at once rather
        // than only the first.
        if (firstNameCheck) {
            mFirstName.setHintTextColor(red);
            mFirstName.setHint(Html.fromHtml(getString(R.string.required_name)));
        }
        if (middleNameCheck) {
            mMiddleName.setHintTextColor(red);
            mMiddleName.setHint(Html.fromHtml(getString(R.string.required_middle_name)));
        }
        if (lastNameCheck) {
            mLastName.setHintTextColor(red);
            mLastName.setHint(Html.fromHtml(getString(R.string.required_last_name)));
        }
        if (emailCheck) {
            mEmail.setHintTextColor(red);
            mEmail.setHint(Html.fromHtml(getString(R.string.required_email)));
        }

        return !(firstNameCheck || middleNameCheck || lastNameCheck || emailCheck);
    }

    /**
     * The drawer header of the map reads the first name from here.
     */
    private void saveCustomerInformation(ClientModel customer) {
        // The singleton gets the same values, so other screens see them without reloading.
        ClientModel client = ClientModel.getInstance();
        client.setName(customer.getName());
        client.setMiddleName(customer.getMiddleName());
        client.setLastName(customer.getLastName());
        client.setEmail(customer.getEmail());

        SharedPreferences.Editor editProfile = getSharedPreferences("settingService", MODE_PRIVATE).edit();
        editProfile.putString("firstName", customer.getName());
        editProfile.putString("lastName", customer.getLastName());
        editProfile.putString("middleName", customer.getMiddleName());
        editProfile.putString("email", customer.getEmail());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editProfile.apply();
    }

    private void uploadMultipart(String path) {
        // No picked path, no upload.
        if (path == null || path.isEmpty())
            return;

        try {
            new PhotoUpload(new Options(TaxiService.getInstance(), ClientModel.getInstance()), new File(path));
        } catch (Exception exc) {
            Toasty.error(this, exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with a returned uri counts; mPhotoChanged is set only if
        // setAvatar does not throw, so on an IOException the old photo stays and nothing is
        // uploaded.
        if (resultCode == RESULT_OK && requestCode == REQUEST_PHOTO && data != null && data.getData() != null) {
            try {
                mAvatarLoader.setAvatar(data);
                mPhotoChanged = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Picking a file needs no storage permission.
     */
    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PHOTO);
    }

    private void showProgressDialog(int message) {
        // Created on first use and reused; each call replaces the message, and an already showing
        // dialog is not shown again, so a save right after loading reuses it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
            mProgressDialog.setCanceledOnTouchOutside(false);
        }
        mProgressDialog.setMessage(getString(message));
        if (!mProgressDialog.isShowing())
            mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing when the dialog was never made or is already hidden.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }
}
