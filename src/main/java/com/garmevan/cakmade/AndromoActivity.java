package com.garmevan.cakmade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. It sets the screen's content, makes the toolbar the action bar,
 * offers Up to a parent screen, and tells the screen the toolbar theme's colours once it is
 * built.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a context's theme is of a given kind.
     */
    static class ThemeChecker {
        /** "material": the theme carries the material colour attributes. */
        boolean matchesTheme(Context context, String themeName) {
            // Only "material" can match, and only when colorPrimary resolves to a non-zero
            // resource id in this context.
            return "material".equals(themeName)
                    && ThemeUtils.resolveResourceId(context, R.attr.colorPrimary) != 0;
        }
    }

    /** The class names of the screens Up may lead to; the first is opened. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the screen is built, with the toolbar theme's background and text colours
     * (-1 where the theme has none).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called when the ads may be loaded. */
    public void onDelayedAdLoad() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, before the layout is set.
        ConnectivityChecker.init(getApplicationContext());
        setContentView();

        // The toolbar becomes the action bar only when it is enabled and the layout has
        // R.id.toolbar. Otherwise getSupportActionBar gives whatever bar the theme provides, or
        // null.
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        // Up is offered only when a parent class name exists, because onOptionsItemSelected opens
        // the first entry.
        if (actionBar != null && isParentReachable() && getParentClassNamesArray().length > 0) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 is passed on for both colours when the theme has no toolbar_theme.
        int background = -1;
        int text = -1;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        // A resource id of 0 means the attribute is not set.
        if (theme != 0) {
            Context themed = ThemeUtils.getThemedContext(this, theme);
            background = ThemeUtils.resolveColor(themed, R.attr.colorPrimary);
            text = ThemeUtils.getPrimaryColor(themed);
        }
        // Always called once per create, even when both values are still -1.
        onToolbarSwatchReady(background, text);
    }

    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The action bar title is set as well as the activity title, because the toolbar set
            // in onCreate may not pick up the later setTitle.
            actionBar.setTitle(titleRes);
        }
    }

    /** Finishes the options menu the screen has inflated. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        // The home item with no parent class names falls through to super.
        if (item.getItemId() == android.R.id.home && parents.length > 0) {
            Intent intent = new Intent();
            intent.setClassName(this, parents[0]);
            // If the parent screen is already in the task, the screens above it are closed and it
            // is reused. This screen is then finished.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
