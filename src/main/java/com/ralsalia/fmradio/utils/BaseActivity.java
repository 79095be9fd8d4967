/*
 * Gates entry to FMActivity on runtime permissions. onCreate checks each entry from
 * getPermissions() and either forwards straight to FMActivity or requests the missing ones.
 * onRequestPermissionsResult rechecks those permissions: if all are granted it forwards, otherwise
 * it shows a screen with exit and settings actions. The settings action tries a custom
 * permission-manager action first and falls back to the system app details page. Subclasses may
 * override getPermissions() to change the list.
 */
package com.ralsalia.fmradio.utils;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.ralsalia.fmradio.R;
import com.ralsalia.fmradio.ui.FMActivity;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {
    public static final int JUMPTOSETTINGS = 17;
    private static final String TAG = "FMRadio.BaseActivity";
    public static final String MANAGE_PERMISSIONS = "android.intent.action.tct.MANAGE_PERMISSIONS";
    public static final String PACKAGE_NAME = "android.intent.extra.tct.PACKAGE_NAME";
    public static final String[] PERMISSIONS = new String[]{
                                                               Manifest.permission.RECORD_AUDIO,
                                                           }; // every permission you need

    // request code used when asking for the missing permissions
    private static final int ALL_PERMISSION_CODE = 3;

    /**
     * Filled in onCreate; if it is null, onCreate sets no layout and neither requests nor
     * forwards.
     */
    protected String[] permissions = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        permissions = getPermissions();

        ArrayList<String> unGrantedPer = new ArrayList<String>();

        if (permissions != null) {
            for (String per : permissions) {
                if (!PermissionUtil.hasSelfPermission(this, per)) {
                    unGrantedPer.add(per);
                }
            }

            int size = unGrantedPer.size();
            // For example, with RECORD_AUDIO denied the size is 1 and only that entry is
            // requested; with nothing missing the grant layout is skipped entirely.
            if (size > 0) {
                setContentView(R.layout.activity_grant_permission);
                String[] tmp = new String[size];
                unGrantedPer.toArray(tmp);

                // The answer comes back through onRequestPermissionsResult, matched on
                // ALL_PERMISSION_CODE.
                requestPermissions(tmp, ALL_PERMISSION_CODE);
            } else {
                Intent intent = new Intent(this, FMActivity.class);
                startActivity(intent);
                // Finishing drops this gate from the back stack, so backing out of FMActivity does
                // not return here.
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        if (ALL_PERMISSION_CODE == requestCode) {
            boolean isAllPermissionGrant = true;
            // Reads the live permission state rather than grantResults, and keeps looping after a
            // denial so every denied permission gets logged.
            for (String permission : permissions) {
                if (PermissionChecker.checkSelfPermission(this, permission) !=
                        PackageManager.PERMISSION_GRANTED) {
                    isAllPermissionGrant = false;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.i(TAG, permission + " has been DENIED !!!");
                    }
                }
            }

            if (isAllPermissionGrant) {
                Intent intent = new Intent(this, FMActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Replaces the request layout with a screen whose two actions either close the app
                // or go to settings.
                setContentView(R.layout.activity_grant_access);
                TextView exitView = (TextView) findViewById(R.id.id_exit);
                exitView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                TextView settingView = (TextView) findViewById(R.id.id_settings);
                settingView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        jumpToSettings();
                    }
                });
            }
        }
    }

    public String[] getPermissions() {
        return PERMISSIONS;
    }

    private void jumpToSettings() {
        boolean isEnterPermission = false;
        // If no activity handles the custom action, startActivityForResult throws and the catch
        // turns on the system settings fallback.
        try {
            Intent toPermisionManager = new Intent(MANAGE_PERMISSIONS);
            toPermisionManager.putExtra(PACKAGE_NAME, getPackageName());
            startActivityForResult(toPermisionManager,
                    JUMPTOSETTINGS);
        } catch (Exception e) {
            isEnterPermission = true;
        }

        if (isEnterPermission) {
            // The package URI makes the details page open for this app in particular.
            Uri packageURI = Uri.parse("package:" + getPackageName());
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            startActivityForResult(intent, JUMPTOSETTINGS);
        }

        // Runs after either branch, so this screen closes as soon as a settings page has been
        // launched.
        finish();
    }
}
