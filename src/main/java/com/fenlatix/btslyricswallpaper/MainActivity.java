/*
 * Configures DashboardActivity as the root screen, with its action bar shown and an ad. The
 * sections it lists are the class names in the activity_000_classes array, and the shared
 * AccessChecker decides whether the screen may open.
 */
package com.fenlatix.btslyricswallpaper;

/**
 * The launcher: the dashboard of the app's sections, with the action bar and a content ad.
 */
public class MainActivity extends DashboardActivity {

    /**
     * A single static checker is shared by every instance of this screen.
     */
    private static final AndromoActivity.AccessChecker accessChecker = new AndromoActivity.AccessChecker();

    @Override
    protected boolean hideActionBar() {
        return false;
    }

    @Override
    protected boolean showAd() {
        return true;
    }

    @Override
    protected boolean isRootActivity() {
        return true;
    }

    @Override
    public String[] getActivityClasses() {
        // The dashboard's entries are these class names, taken as stored in the resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityType() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.app_name);
    }

    @Override
    protected boolean isAccessAllowed() {
        return accessChecker.isAllowed(this, "none");
    }
}
