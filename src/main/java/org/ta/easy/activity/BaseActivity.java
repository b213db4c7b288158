package org.ta.easy.activity;

import android.Manifest;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.ta.easy.Main;
import org.ta.easy.PermissionApplication;
import org.ta.easy.R;
import org.ta.easy.instances.TaxiService;
import org.ta.easy.instances.TaxiServiceInfo;
import org.ta.easy.instances.TaxiServiceSettings;

/**
 * Base of every screen: the layout from setResourceLayout(), the toolbar, the home arrow,
 * runtime permissions and the saved settings of the chosen taxi service.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public static final String[] PERMISSION_PHONE_CALL = {Manifest.permission.CALL_PHONE};

    public static final String[] PERMISSION_EXTERNAL_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    protected final String TAG = getClass().getSimpleName();

    private Toolbar mToolbar;

    private PermissionApplication mPermission;

    public abstract int setResourceLayout();

    public abstract boolean setDisplayHomeAsUpEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(setResourceLayout());

        mToolbar = findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(setDisplayHomeAsUpEnabled());
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public PermissionApplication getQueryPermission(String[] permissions) {
        mPermission = new PermissionApplication(permissions);
        return mPermission;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mPermission != null) {
            mPermission.getRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The settings saved for the chosen service; those of this process when none are saved.
     */
    public TaxiServiceSettings getCurrentSettings() {
        TaxiServiceSettings settings = Main.get(this).getDBInstance().getSettings();
        return settings != null ? settings : TaxiService.getInstance().getSettings();
    }

    /**
     * The description saved for the chosen service; an empty one when none is saved.
     */
    public TaxiServiceInfo getCurrentInfo() {
        TaxiServiceInfo info = Main.get(this).getDBInstance().getInfo();
        if (info == null) {
            try {
                info = new TaxiServiceInfo(new JSONObject());
            } catch (JSONException e) {
                e.fillInStackTrace();
            }
        }
        return info;
    }
}
