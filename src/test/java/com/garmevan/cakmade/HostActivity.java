package com.garmevan.cakmade;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Prepares a managed dialog each time it is shown again, as Android does (Robolectric's
 * ShadowActivity calls onPrepareDialog only when it creates the dialog).
 */
@Implements(Activity.class)
public class HostActivity extends ShadowActivity {

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle bundle) {
        // A dialog made by an earlier showDialog is prepared again here before the superclass
        // shows it. On the first show this is null, and the superclass prepares the dialog once
        // when it creates it.
        final Dialog dialog = getDialogById(id);
        if (dialog != null) {
            ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog",
                    ClassParameter.from(int.class, id), ClassParameter.from(Dialog.class, dialog));
        }
        return super.showDialog(id, bundle);
    }
}
