/*
 * Profile form that collects first, middle and last name and email, plus an optional avatar picked
 * from the device, and sends them to the current taxi service. Field visibility and required
 * checks come from a Requirements extra when one is given and not default, otherwise from the
 * current service's form. On save, doAction validates, shows a progress dialog, starts a photo
 * upload if an image was picked and sends the profile, calling authorize on success.
 * baseAuthorized stores the entered values in preferences and closes the dialog, while
 * baseRegistrationLoad returns the user to phone authorization. A ClientModel extra prefills the
 * fields.
 */
package org.ta.easy.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import de.hdodenhof.circleimageview.CircleImageView;

import es.dmoral.toasty.Toasty;

import java.io.File;
import java.io.IOException;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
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

public class ProfileEdit extends BaseAuthorizationActivity {

    /**
     * Extra key for a ClientModel that prefills the form.
     */
    public static final String USER_PROFILE = "USER_PROFILE_DATA";
    /**
     * Extra key for Requirements that control which fields are shown and required.
     */
    public static final String PROFILE_FIELDS = "USER_PROFILE_FIELDS";

    private EditText mFirstName;
    private EditText mMiddleName;
    private EditText mLastName;
    private EditText mEmail;
    private AvatarLoader mAvatarLoader;
    /**
     * Shown while saving; dismissed on error, in baseAuthorized and in onPause.
     */
    private ProgressDialog mProgressDialog;
    private Button mAction;
    /**
     * Form of the current service, used when no non-default Requirements were passed; may be null.
     */
    private FormStatus personInfo;
    private Requirements mRequirements;

    @Override
    public int setResourceLayout() {
        return R.layout.activity_profile2;
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return false;
    }

    @Override
    public void baseRegistrationLoad() {
        // Save is disabled so no further submission happens while the activity switches to phone
        // authorization.
        if (mAction != null)
            mAction.setEnabled(false);
        Log.i("PersonalInfo", "ProfileEdit -> FAIL");
        Intent registration = new Intent(getBaseContext(), AuthPhoneActivity.class);
        // CLEAR_TASK together with finish leaves phone authorization as the only screen in the
        // task.
        registration.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        registration.putExtra("NUMBER_PARAMS", TaxiService.getInstance());
        startActivity(registration);
        finish();
    }

    @Override
    public void baseAuthorized() {
        // Only the four text fields are copied into a fresh model, which saveCustomerInformation
        // stores unless the model reports itself empty.
        ClientModel customer = new ClientModel();
        customer.setName(mFirstName.getText().toString());
        customer.setLastName(mLastName.getText().toString());
        customer.setMiddleName(mMiddleName.getText().toString());
        customer.setEmail(mEmail.getText().toString());
        saveCustomerInformation(customer);
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle profile = getIntent().getExtras();

        getToolbar().setVisibility(View.INVISIBLE);
        personInfo = TaxiService.getInstance().getForm();

        // Requirements are read before initView because settingView, called inside it, depends on
        // them.
        if (profile != null && profile.containsKey(PROFILE_FIELDS))
            mRequirements = profile.getParcelable(PROFILE_FIELDS);

        initView();
        new File(getFilesDir(), "taxiadmin").delete();
        // Prefilling must follow initView, since fillField writes into the views found there.
        if (profile != null && profile.containsKey(USER_PROFILE)) {
            ClientModel customer = profile.getParcelable(USER_PROFILE);
            fillField(customer);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismissing here keeps the dialog from staying on screen after the activity is paused.
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
    }

    private void initView() {
        mFirstName = (EditText) findViewById(R.id.first);

        mMiddleName = (EditText) findViewById(R.id.middle);

        mLastName = (EditText) findViewById(R.id.last);

        mEmail = (EditText) findViewById(R.id.email);

        CircleImageView avatar = (CircleImageView) findViewById(R.id.profile_photo);
        mAvatarLoader = new AvatarLoader(this, avatar);
        avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens only when the storage permission is granted; a denial is
                // ignored.
                getQueryPermission(PERMISSION_EXTERNAL_STORAGE).getCheckPermission(ProfileEdit.this, new PermissionApplication.OnPermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        showFileChooser();
                    }

                    @Override
                    public void onPermissionDenied(String[] permissions) {
                    }
                });

            }
        });

        // Runs after the four fields are found, since it changes their visibility.
        settingView();

        mAction = (Button) findViewById(R.id.btnAction);
        mAction.setText(R.string.save);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doAction();
            }
        });
    }

    private void settingView() {
        // Without non-default Requirements, the service form hides fields it lacks; with no form
        // at all, every field stays visible.
        if (mRequirements == null || mRequirements.isSetInDefault()) {
            if (personInfo != null) {
                if (!personInfo.hasEmail())
                    mEmail.setVisibility(View.GONE);
                if (!personInfo.hasName())
                    mFirstName.setVisibility(View.GONE);
                if (!personInfo.hasLastName())
                    mLastName.setVisibility(View.GONE);
                if (!personInfo.hasMiddleName())
                    mMiddleName.setVisibility(View.GONE);
            }
        } else if (mRequirements != null) {
            // The Requirements getters supply View visibility values that are applied directly.
            mEmail.setVisibility(mRequirements.isEmailVisible());
            mFirstName.setVisibility(mRequirements.isFirstNameVisible());
            mLastName.setVisibility(mRequirements.isLastNameVisible());
            mMiddleName.setVisibility(mRequirements.isMiddleNameVisible());
        }
    }

    public void doAction() {

        // Missing required fields stop the save and leave red hints from checkFields.
        if (checkFields(mRequirements)) {
            boolean emailRequired;
            if (mRequirements == null || mRequirements.isSetInDefault()) {
                // Without a service form, as in settingView, no field is held to it.
                emailRequired = personInfo != null && personInfo.hasEmail();
            } else {
                emailRequired = mRequirements.isEmailRequired();
            }
            // Email format is checked only when email is required, so an invalid address in an
            // optional field is sent as typed.
            if (emailRequired && !UIUtil.isValidEmail(mEmail.getText()
                    .toString()))
                Toasty.error(this, R.string.validate_email, Toast.LENGTH_SHORT).show();
            else {
                KeyboardUtils.hideKeyboard(this);
                mProgressDialog = new ProgressDialog(this, R.style.AppCompatAlertDialogStyle);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.setMessage(getResources().getString(R.string.save_personal_info));
                mProgressDialog.show();
                // The photo upload is started separately, and its outcome does not affect the
                // profile request below.
                uploadMultipart(mAvatarLoader.getPath());
                // The request carries the current service, the phone and code held by the
                // ClientModel singleton, and the four field texts.
                PersonalInfo.Profile profile = new PersonalInfo.Profile(TaxiService.getInstance(), ClientModel.getInstance().getPhone(), ClientModel.getInstance().getCode(), mFirstName.getText().toString(), mMiddleName.getText().toString(), mLastName.getText().toString(), mEmail.getText().toString());
                new PersonalInfo(profile, new PersonalInfo.OnUpdatePersonalInfoListener() {
                    @Override
                    public void onSuccess() {
                        // Disabled before authorize so the same profile is not sent twice.
                        ProfileEdit.this.mAction.setEnabled(false);
                        ProfileEdit.this.authorize();
                    }

                    @Override
                    public void onError(ServerFails error) {
                        if (mProgressDialog != null && mProgressDialog.isShowing())
                            mProgressDialog.dismiss();
                        // NOT_FOUND gets its own message; every other failure asks the user to try
                        // again.
                        if (error == ServerFails.NOT_FOUND)
                            Toasty.info(getBaseContext(), R.string.profile_change_error).show();
                        else
                            Toasty.info(getBaseContext(), R.string.try_again).show();
                    }
                });
            }
        } else {
            Toasty.info(getBaseContext(), R.string.incomplete_registration).show();
        }
    }

    /**
     * Returns true when requirements are null or default; otherwise each required empty field gets
     * a red hint and the result is false if any is marked. Example: first name required and empty
     * while email is optional marks only the first name and returns false.
     */
    private boolean checkFields(Requirements requirements) {
        if (requirements != null && !requirements.isSetInDefault()) {
            boolean firstNameCheck = requirements.isFirstNameRequired() && mFirstName.getText().length() == 0;
            boolean middleNameCheck = requirements.isMiddleNameRequired() && mMiddleName.getText().length() == 0;
            boolean lastNameCheck = requirements.isLastNameRequired() && mLastName.getText().length() == 0;
            boolean emailCheck = requirements.isEmailRequired() && mEmail.getText().length() == 0;

            int red = ContextCompat.getColor(getBaseContext(), R.color.md_red_300);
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

        return true;
    }

    /**
     * Only non-empty values overwrite the fields, so layout defaults remain for the rest.
     */
    private void fillField(ClientModel customer) {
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

        if (!customer.isAvatarEmpty()) {
            new TrustCertificate();
            // The service's photo is a path on its host; one from a social sign-in is a whole
            // address.
            Uri avatarUri = Uri.parse(customer.getAvatar()).isAbsolute() ? Uri.parse(customer.getAvatar())
                    : TaxiService.getInstance().getServiceUri(customer.getAvatar()).build();
            mAvatarLoader.getAvatar(avatarUri);
        }

        // The prefilled profile is also written to preferences.
        saveCustomerInformation(customer);
    }

    private void saveCustomerInformation(ClientModel customer) {
        if (customer.isCustomerEmpty())
            return;
        SharedPreferences.Editor editProfile = this.getSharedPreferences("settingService", MODE_PRIVATE).edit();
        // The phone is written only when non-empty, so a blank value does not overwrite a saved
        // number.
        if (customer.getPhone() != null && !customer.getPhone().isEmpty())
            editProfile.putString("phoneNumber", customer.getPhone());
        editProfile.putString("firstName", customer.getName());
        editProfile.putString("lastName", customer.getLastName());
        editProfile.putString("middleName", customer.getMiddleName());
        editProfile.putString("email", customer.getEmail());
        // apply writes in the background, unlike the commit calls in Preloader.
        editProfile.apply();
    }

    private void uploadMultipart(String path) {
        // With no picked image there is nothing to upload.
        if (path == null || path.isEmpty())
            return;

        try {

            Options options = new Options(TaxiService.getInstance(), ClientModel.getInstance());
            new PhotoUpload(options, new File(path));

        } catch (Exception exc) {
            // Any exception while creating the upload is shown to the user as a long toast with
            // its message.
            Toasty.error(this, exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 123 is the request code used by showFileChooser.
        if (resultCode == RESULT_OK && requestCode == 123) {
            if (data != null && data.getData() != null) {
                try {

                    // A failure to read the picked image is only logged, and the avatar stays
                    // unchanged.
                    mAvatarLoader.setAvatar(data);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Any app that handles image content can answer; its result comes back through
        // onActivityResult with code 123.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"),
                123);
    }

}
