package com.ralsalia.fmradio;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's managed dialogs as a device runs them: Robolectric's showDialog calls
 * onCreateDialog(int) where the framework calls onCreateDialog(int, Bundle), the method that
 * FMActivity overrides, so show, dismiss and remove go back to the framework's own code.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @ForType(Activity.class)
    interface FrameworkActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(FrameworkActivity.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(FrameworkActivity.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(FrameworkActivity.class, realActivity).removeDialog(id);
    }
}
