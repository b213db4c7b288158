/*
 * Main map screen for choosing the pick-up point, which is always road index 0 of the shared
 * Order. getInitializeView wires the pick-up button and fills the navigation drawer header from
 * the "settingService" preferences. It also shows or hides company links based on TaxiServiceInfo.
 * onStart shows the privacy and welcome dialogs. The drawer toggle is created in
 * initNavigationView and then fed by onPostCreate, onConfigurationChanged and
 * onOptionsItemSelected; onDestroy detaches it. Pick-up goes through the same confirmation dialog
 * and setConfirmedOrder path as the edit screen, but with the consistent flag false. Back must be
 * pressed twice to leave the screen.
 */
package org.ta.easy.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputEditText;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.dmoral.toasty.Toasty;

import java.io.File;

import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.activity.menu.ActivityPromo;
import org.ta.easy.activity.menu.ActivityTaxiServiceList;
import org.ta.easy.activity.menu.BonusActivity;
import org.ta.easy.activity.menu.ProfileSettings;
import org.ta.easy.activity.menu.SwitchTripsLists;
import org.ta.easy.instances.AddressPush;
import org.ta.easy.instances.ClientModel;
import org.ta.easy.instances.Order;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;
import org.ta.easy.map.iMap;
import org.ta.easy.view.CustomViewHelper;

public class MapAddressPickUp extends BaseMapActivity {

    private TextView placeMapTitlePoint, mapTitleAddress;
    private Button mAction;
    private iMap.Presenter presenterMaps;
    private ImageView gpsButton;
    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mToggle;
    private NavigationView mNavigationView;

    /**
     * The toolbar gets the bonus menu only when the current settings enable the bonus system;
     * otherwise it gets the plain search menu.
     */
    @Override
    protected int getActivityToolbarMenu() {
        if (!getCurrentSettings().isUseBonusSystem())
            return R.menu.menu_search;
        else
            return R.menu.menu_bonus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenterMaps = getPresenterMaps();
    }

    @Override
    public boolean setDisplayHomeAsUpEnabled() {
        return true;
    }

    @Override
    public int setResourceLayout() {
        return R.layout.activity_main_map_pick;
    }

    @Override
    protected int getActivityIndex() {
        return 0;
    }

    @Override
    public void getInitializeView(final Order order) {
        mapTitleAddress = findViewById(R.id.mapTitleAddress);
        placeMapTitlePoint = findViewById(R.id.PlaceMapTitlePoint);
        mAction = findViewById(R.id.btnAction);
        mAction.setText(R.string.pick_up);
        mAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pick-up screen always works on index 0 with consistent set to false. The
                // dialog appears only when extra options are visible.
                if (isExtraOptionsVisible())
                    getConfirmation(order, 0, false);
                else
                    getButtonAction(order, 0, false);
            }
        });

        // The "settingService" preferences are also read by initMenu, showCustomInformation and
        // the drawer-open handler. Missing name or phone values become empty strings in the
        // header.
        final SharedPreferences settings = getSharedPreferences("settingService", Context.MODE_PRIVATE);
        ClientModel clientModel = new ClientModel();
        clientModel.setName(settings.getString("firstName", ""));
        clientModel.setPhone(settings.getString("phoneNumber", ""));
        initNavigationView(clientModel);

        TextView copyright = findViewById(R.id.copyright);
        copyright.setVisibility(getResources().getBoolean(R.bool.copyright_visible) ? View.VISIBLE : View.INVISIBLE);
        copyright.setMovementMethod(LinkMovementMethod.getInstance());
        copyright.setText(Html.fromHtml(String.format("%s: %s", getString(R.string.copyright_title), getString(R.string.copyright_title_company))));

        gpsButton = findViewById(R.id.gpsButton);
        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenterMaps.doDetectPosition();
            }
        });

        final TaxiServiceInfo info = getCurrentInfo();
        // An empty company name hides the whole helpful block, and about and operator are never
        // wired. With a name present, about and operator are each hidden separately when their
        // data is empty.
        if (info.isNameEmpty()) {
            View container = findViewById(R.id.helpful);
            container.setVisibility(View.INVISIBLE);
        } else {
            TextView companyName = findViewById(R.id.company_name);
            companyName.setText(info.getName());

            if (info.isAboutEmpty()) {
                View container = findViewById(R.id.about);
                container.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The drawer closes first so the about dialog is not shown over the open
                        // drawer.
                        mDrawerLayout.closeDrawers();
                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                        builder.setTitle(R.string.about).setView(info.getAboutView(v.getContext())).setCancelable(true)
                                .setPositiveButton(R.string.do_continue, null).create().show();
                    }
                });
            }

            if (info.isPhonesEmpty()) {
                View call = findViewById(R.id.operator);
                call.setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.operator).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDrawerLayout.closeDrawers();
                        // The call dialog opens only after the phone-call permission is granted. A
                        // denial does nothing.
                        getQueryPermission(BaseActivity.PERMISSION_PHONE_CALL).getCheckPermission(MapAddressPickUp.this, new PermissionApplication.OnPermissionListener() {
                            @Override
                            public void onPermissionGranted() {
                                new CustomViewHelper(MapAddressPickUp.this).showCallDialog(info.getPhones());
                            }

                            @Override
                            public void onPermissionDenied(String[] permission) {
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * The privacy dialog shows on every start until the policy is agreed. The welcome message
     * shows only when "infoShow" is absent or false and isWelcomeAvailable() is true. Both branches
     * reduce to that one condition.
     */
    private void showCustomInformation() {

        SharedPreferences settings = getSharedPreferences("settingService", Context.MODE_PRIVATE);
        TaxiServiceSettings serviceSettings = getCurrentSettings();
        TaxiServiceInfo info = getCurrentInfo();
        if (info != null) {

            // Runs on every onStart, so the privacy dialog keeps appearing until the stored
            // agreement flag is set.
            if (info.isPrivacyAvailable() && !serviceSettings.getPrivacyPolicyAgree()) {
                new CustomViewHelper(this).showOurPrivacy(this, info.getPrivacyPolicy(), settings.edit());
            }

            if (settings.contains("infoShow")) {
                if (!settings.getBoolean("infoShow", false) && info.isWelcomeAvailable()) {
                    new CustomViewHelper(this).showWelcomeMessage(info);
                }
            } else {
                if (info.isWelcomeAvailable()) {
                    new CustomViewHelper(this).showWelcomeMessage(info);
                }
            }

            // The flag is set to true after each pass where info is present. After that, the
            // welcome check fails unless something resets "infoShow". When info is null, the
            // method does nothing and the flag stays unset.
            settings.edit().putBoolean("infoShow", true).apply();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the screen becomes visible again, not only on first creation, so
        // these checks repeat on return from other screens.
        showCustomInformation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // When both views were found, initNavigationView also created mToggle, so the listener
        // removed here is the one that was added.
        if (mDrawerLayout != null && mNavigationView != null) {
            mDrawerLayout.removeDrawerListener(mToggle);
            mNavigationView.setNavigationItemSelectedListener(null);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toggle consumes the home/up press to open or close the drawer. Any other item goes
        // to the superclass.
        if (mToggle != null)
            return mToggle.onOptionsItemSelected(menuItem) || super.onOptionsItemSelected(menuItem);
        else
            return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // syncState after restore makes the drawer indicator match whether the drawer was left
        // open or closed.
        if (mToggle != null)
            mToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mToggle != null)
            mToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Works with layouts that lack a drawer or navigation view: each setup step is skipped when
     * its view is missing. In that case mToggle stays null, and the lifecycle overrides check for
     * that.
     */
    private void initNavigationView(ClientModel clientModel) {
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mNavigationView = findViewById(R.id.navigation);
        if (mNavigationView != null) {
            initMenu(mNavigationView);
            mNavigationView.setNavigationItemSelectedListener(getNavigationViewListener());
            // Only the first header is used. If the navigation view has none, the header fields
            // and profile photo are not set up.
            View headerView = mNavigationView.getHeaderView(0);
            ImageView profilePhoto = null;
            if (headerView != null) {
                TextView name = headerView.findViewById(R.id.header_name);
                TextView phone = headerView.findViewById(R.id.header_number_phone);
                name.setText(clientModel.getName());
                phone.setText(clientModel.getPhone());
                profilePhoto = headerView.findViewById(R.id.profile_image);
                profilePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mDrawerLayout != null)
                            mDrawerLayout.closeDrawer(GravityCompat.START);
                        openMenuActivityItem(ProfileSettings.class);
                    }
                });
            }
            // The anonymous toggle subclass below needs a final copy of the possibly null photo
            // view.
            final ImageView finalProfilePhoto = profilePhoto;

            if (mDrawerLayout != null) {
                // The profile photo is read from the "taxiadmin" file in app storage. It and the
                // name reload on every drawer open, so a profile changed in ProfileSettings appears
                // without recreating the screen.
                final File imgFile = new File(getFilesDir(), "taxiadmin");
                mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, getToolbar(), R.string.drawer_open, R.string.drawer_close) {

                    public void onDrawerStateChanged(int newState) {
                        super.onDrawerStateChanged(newState);
                    }

                    // Rebuilds the toolbar menu once the drawer closes.
                    public void onDrawerClosed(View view) {
                        invalidateOptionsMenu();
                    }

                    public void onDrawerOpened(View drawerView) {
                        // Refreshes only the name from preferences, not the phone. If the header
                        // had no photo view, nothing is refreshed at all.
                        if (finalProfilePhoto != null) {
                            ((TextView) mNavigationView.getHeaderView(0).findViewById(R.id.header_name))
                                    .setText(getSharedPreferences("settingService", Context.MODE_PRIVATE).getString("firstName", ""));
                            if (imgFile.exists()) {
                                Log.i("PersonalInfo", "file exists =" + imgFile.getAbsolutePath());
                                // The plain file path is parsed as a URI with no scheme.
                                finalProfilePhoto.setImageURI(Uri.parse(imgFile.toString()));
                            } else
                                finalProfilePhoto.setImageResource(R.drawable.ic_user);
                        }
                    }
                };

                mToggle.setDrawerIndicatorEnabled(true);
                mDrawerLayout.addDrawerListener(mToggle);
            }
        }
    }

    /**
     * Returns true for every item, including ids not handled below, so any tapped item counts as
     * handled. The taxi list receives the current position under the "GoogleMapLatLngCoordinates"
     * extra.
     */
    private NavigationView.OnNavigationItemSelectedListener getNavigationViewListener() {
        return new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.item_taxilist:
                        openMenuActivityItem(new Intent(getBaseContext(), ActivityTaxiServiceList.class).putExtra("GoogleMapLatLngCoordinates", getMyPosition()));
                        break;
                    case R.id.item_settings:
                        openMenuActivityItem(ProfileSettings.class);
                        break;
                    case R.id.item_promo:
                        openMenuActivityItem(ActivityPromo.class);
                        break;
                    case R.id.item_bonus:
                        openMenuActivityItem(BonusActivity.class);
                        break;
                    case R.id.item_trips:
                        openMenuActivityItem(SwitchTripsLists.class);
                        break;
                }
                return true;
            }
        };
    }

    /**
     * The taxi-list item shows only when the stored "services" flag is true, and it defaults to
     * hidden. Promo and bonus are always shown or hidden together, following the bonus-system
     * setting.
     */
    private void initMenu(NavigationView navigationView) {
        Menu menu = navigationView.getMenu();
        SharedPreferences settings = getApplicationContext().getSharedPreferences("settingService", Context.MODE_PRIVATE);
        boolean services = settings.getBoolean("services", false);
        menu.findItem(R.id.item_taxilist).setVisible(services);

        Log.i("viewsettings", "useBonusSystem=" + getCurrentSettings().isUseBonusSystem());

        if (!getCurrentSettings().isUseBonusSystem()) {
            menu.findItem(R.id.item_promo).setVisible(false);
            menu.findItem(R.id.item_bonus).setVisible(false);
        } else {
            menu.findItem(R.id.item_promo).setVisible(true);
            menu.findItem(R.id.item_bonus).setVisible(true);
        }
    }

    /**
     * Both overloads close the drawer and set FLAG_ACTIVITY_NEW_TASK before launching; this one
     * builds the Intent from a class.
     */
    private void openMenuActivityItem(Class activityClass) {
        mDrawerLayout.closeDrawers();
        Intent intent = new Intent(this, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void openMenuActivityItem(Intent intent) {
        mDrawerLayout.closeDrawers();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void setPlaceMapTitlePoint(String text) {
        placeMapTitlePoint.setText(text);
    }

    @Override
    public void setMapTitleAddress(String text) {
        mapTitleAddress.setHint(text);
    }

    @Override
    public void useConfirmButton(boolean active) {
        mAction.setEnabled(active);
    }

    @Override
    public void showGpsButton(boolean show) {
        gpsButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Arms the exit gesture. The first back press shows a toast and sets this flag for 2000 ms.
     * For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms and 2500 ms show the
     * toast twice.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        // An open drawer takes the back press before the exit logic runs.
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else {

            if (doubleBackToExitPressedOnce) {
                // The shared Order singleton is cleared before the activity finishes, so its
                // addresses do not carry over.
                Order.getInstance().cleanAll();
                super.onBackPressed();
                return;
            }

            this.doubleBackToExitPressedOnce = true;
            Toasty.info(this, R.string.back_button_press_for_exit, Toast.LENGTH_SHORT).show();

            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 2000);
        }
    }

    /**
     * Unlike the edit screen, this version also guards against a null order and shows an info
     * toast rather than an error. It prefills only the comment, never housing, entrance or room.
     */
    private void getConfirmation(final Order order, final int editIndex, final boolean consistent) {

        if (order == null || order.getTemp() == null) {
            Toasty.info(getBaseContext(), R.string.please_add_address, Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_address_confirm, null);
        builder.setView(view);

        ((TextView) view.findViewById(R.id.title_point)).setText(placeMapTitlePoint.getText());
        ((TextView) view.findViewById(R.id.address_point)).setHint(mapTitleAddress.getHint());

        final TextInputEditText housing = view.findViewById(R.id.housing);
        final TextInputEditText entrance = view.findViewById(R.id.entrance);
        entrance.requestFocus();
        final TextInputEditText room = view.findViewById(R.id.room);
        final TextInputEditText comments = view.findViewById(R.id.comments);
        comments.setText(order.getComment());

        final AlertDialog dialog = builder.create();
        dialog.show();
        View btnContinue = view.findViewById(R.id.btnContinue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setConfirmedOrder(order, editIndex, consistent, housing.getText().toString(), entrance.getText().toString(), room.getText().toString(), comments.getText().toString());
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Same flow as on the edit screen: the four values go in the order housing, entrance, room,
     * comment. The comment is stored on the Order, and then getButtonAction runs. Nothing happens
     * when temp is null.
     */
    private void setConfirmedOrder(Order order, int editIndex, boolean consistent, String... params) {
        AddressPush temp = order.getTemp();
        if (temp != null) {
            if (params != null && params.length > 0) {
                temp.setHousing(params[0]);
                temp.setEntrance(params[1]);
                temp.setRoom(params[2]);
                order.setComment(params[3]);
            }
            order.setTemp(temp);
            getButtonAction(order, editIndex, consistent);
        }
    }
}
