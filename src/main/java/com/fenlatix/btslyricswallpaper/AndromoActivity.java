package com.fenlatix.btslyricswallpaper;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen. onCreate sets the subclass's layout through setupContentView, so a
 * subclass may look up its views right after super.onCreate, and gives the action bar the
 * screen's title. Once the subclass's onCreate has run, onThemeColorsChanged receives the
 * theme's colours. Ads are loaded again through reloadAds when the screen comes back, as long as
 * isAccessAllowed says the user is on the ad-supported (unpaid) version.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Asks the billing stand-in whether the purchase of a key has been made. A key that has not
     * been bought leaves the ad-supported version in place, so isAllowed answers true for it.
     */
    public static class AccessChecker {

        public boolean isAllowed(Context context, String key) {
            return !Billing.isPurchased(context, key);
        }
    }

    /** True for the launcher screen; the others show the up button, which closes them. */
    protected abstract boolean isRootActivity();

    /** The dashboard's entries: class names relative to the package. */
    public abstract String[] getActivityClasses();

    protected abstract String getActivityType();

    protected abstract String getActivityTitle();

    protected abstract boolean isAccessAllowed();

    /** Sets the screen's layout; onCreate calls it before the subclass looks up its views. */
    protected abstract void setupContentView();

    /** Loads the screen's ads again; subclasses call super first, then fill their ad layout. */
    public void reloadAds() {
    }

    /**
     * Receives the theme's colours: the toolbar colour (colorPrimary) for the controls'
     * background and -1 for the text colour, which asks for the colour of the toolbar_theme.
     */
    protected void onThemeColorsChanged(int toolbarColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupContentView();
        setTitle(getActivityTitle());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && !isRootActivity()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onThemeColorsChanged(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (isAccessAllowed()) {
            reloadAds();
        }
    }

    public void setActivityTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** The menu items every screen shares (none beyond the action bar's own), after the subclass's. */
    public boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && !isRootActivity()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
