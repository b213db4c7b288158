package org.ta.easy.activity;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.ta.easy.Main;
import org.ta.easy.R;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.Requirements;
import org.ta.easy.instances.Tariffs;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.queries.api.utils.ServerFails;
import org.ta.easy.utils.auth.FaceBookAuth;
import org.ta.easy.utils.auth.GoogleAuth;
import org.ta.easy.utils.auth.InstagramAuth;
import org.ta.easy.utils.auth.OnSocialAuthListener;

/**
 * Base of the start and sign-in screens: logs in to the chosen service with the stored phone and
 * code and opens the screen the answer asks for, and holds the social sign-in helpers.
 */
public abstract class BaseAuthorizationActivity extends BaseActivity {

    private GoogleAuth mGoogleAuth;
    private FaceBookAuth mFaceBookAuth;
    private InstagramAuth mInstagramAuth;

    /**
     * Called once the service accepts the client, before the next screen opens.
     */
    public abstract void baseAuthorized();

    /**
     * Called when the client has to sign in again: no stored phone or code, or the service does
     * not know them.
     */
    public abstract void baseRegistrationLoad();

    /**
     * Sends the login command for TaxiService.getInstance() with ClientModel.getInstance()'s phone
     * and code, keeps what the answer carries and opens the map, the waiting screen, payment,
     * rating or the profile.
     */
    public void authorize() {
        String messages = getSharedPreferences("settingService", MODE_PRIVATE).getString("messages", null);

        new org.ta.easy.queries.api.Authorization(messages, new org.ta.easy.queries.api.Authorization.OnAuthorizeTaskListener() {
            /**
             * A failed reply can report two errors in a row, so only the first one leads anywhere.
             */
            private boolean mFailed = false;

            @Override
            public void onNotAuthorized(String phone, String code) {
                baseRegistrationLoad();
            }

            @Override
            public void onProfileEmpty(Requirements requirements, ClientModel client) {
                saveTaxiServicesConfigToPreferences(TaxiService.getInstance());

                Intent intent = new Intent(getBaseContext(), ProfileEdit.class);
                intent.putExtra("USER_PROFILE_FIELDS", requirements);
                intent.putExtra("USER_PROFILE_DATA", client);
                openNext(intent);
            }

            @Override
            public void onServiceInfo(TaxiServiceInfo info) {
                Main.get(BaseAuthorizationActivity.this).getDBInstance().addSettings(info.getContentValues());
            }

            @Override
            public void onServiceSettings(LatLng latLng, TaxiServiceSettings settings, double measure, String currency) {
                if (latLng != null) TaxiService.getInstance().setLatLng(latLng);
                TaxiService.getInstance().setCurrency(currency);
                TaxiService.getInstance().setMeasure(measure > 0.5 && measure < 1.01 ? R.string.measure_km : R.string.measure_mile);
                TaxiService.getInstance().setSettings(settings, BaseAuthorizationActivity.this);
            }

            @Override
            public void onSuccess(Order order, boolean hasOrder) {
                authorized();

                Intent intent;
                if (hasOrder) {
                    intent = new Intent(getBaseContext(), SwitchMapOrderWaiting.class);
                    intent.putExtra("THIS_IS_WHOLE_ORDER", order);
                } else
                    intent = new Intent(getBaseContext(), MapAddressPickUp.class);
                openNext(intent);
            }

            @Override
            public void onUnRated(int id) {
                authorized();

                Intent intent = new Intent(getBaseContext(), EvaluateActivity.class);
                intent.putExtra("evaluate_order_id", id);
                openNext(intent);
            }

            @Override
            public void onUnPaid(Order order) {
                authorized();

                Intent intent = new Intent(getBaseContext(), PaymentActivity.class);
                intent.putExtra("ORDER_UNPAID", order);
                openNext(intent);
            }

            @Override
            public void onServiceTariffs(Tariffs tariffs) {
                TaxiService.getInstance().setTariffsList(tariffs);
            }

            /**
             * Only a phone and code the service does not know send the client back to sign in; on
             * any other failure the screen stays where it is.
             */
            @Override
            public void onError(ServerFails fails) {
                if (mFailed) return;
                mFailed = true;
                fails.showError(getBaseContext());
                if (fails == ServerFails.NOT_FOUND)
                    baseRegistrationLoad();
            }

            @Override
            public void onTopOrders(List<AddressPush> addresses, List<AddressPush> addressesTo) {
                TaxiService.getInstance().setTopOrders(addresses);
                TaxiService.getInstance().setTopOrdersTo(addressesTo);
            }

            @Override
            public void onComplete() {

            }
        });
    }

    private void authorized() {
        saveTaxiServicesConfigToPreferences(TaxiService.getInstance());
        baseAuthorized();
    }

    /**
     * A new task, so Back from the next screen does not return to the start or sign-in screens.
     */
    private void openNext(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void saveTaxiServicesConfigToPreferences(TaxiService taxiService) {
        SharedPreferences.Editor editor = getSharedPreferences("settingService", MODE_PRIVATE).edit();
        editor.putInt("id", taxiService.getId());
        editor.putString("protocol", taxiService.getProtocol());
        editor.putString("ip", taxiService.getIp());
        editor.putString("phoneFormat", taxiService.getPhoneFormat());
        editor.putString("info_user", taxiService.getForm().getStr());
        editor.apply();
    }

    private OnSocialAuthListener getSocialListener() {
        return (this instanceof OnSocialAuthListener) ? (OnSocialAuthListener) this : null;
    }

    public void getGoogleSignIn() {
        if (mGoogleAuth == null)
            mGoogleAuth = new GoogleAuth(this, getSocialListener());
        mGoogleAuth.getSignIn(this);
    }

    public void getFaceBookSignIn() {
        if (mFaceBookAuth == null)
            mFaceBookAuth = new FaceBookAuth(this, getSocialListener());
        mFaceBookAuth.getSignIn(this);
    }

    public void getInstagramSignIn() {
        if (mInstagramAuth == null)
            mInstagramAuth = new InstagramAuth(this, getSocialListener());
        mInstagramAuth.getSignIn(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each helper picks out its own request code.
        if (mGoogleAuth != null)
            mGoogleAuth.onActivityResult(requestCode, resultCode, data);
        if (mFaceBookAuth != null)
            mFaceBookAuth.onActivityResult(requestCode, resultCode, data);
        if (mInstagramAuth != null)
            mInstagramAuth.onActivityResult(requestCode, resultCode, data);
    }
}
