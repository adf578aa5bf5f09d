/*
 * Abstract base for dashboard screens whose subclasses decide, through hideActionBar and showAd,
 * whether the title is shown and whether a banner ad is loaded into contentAdLayout. When the
 * action bar stays visible, onCreate finds this activity's index in getActivityClasses by
 * comparing fully qualified class names. The options menu adds an always-visible share item. A
 * selected item goes to the share intent first, then to ListeningText, then to the superclass.
 */
package com.fenlatix.btslyricswallpaper;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {

    /**
     * -1 means no matching entry in getActivityClasses.
     */
    int position = -1;

    private ImageView headerImage;

    protected abstract boolean hideActionBar();

    protected abstract boolean showAd();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hideActionBar()) {
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
        } else if (position==-1) {
            // Find the position of the item associated with this Activity
            final String[] activityClasses = getActivityClasses();
            final String className = this.getClass().getName();
            final String packagePrefix = this.getPackageName()+".";
            int c = 0;
            while (c < activityClasses.length) {
                // Entries are names relative to the package: in package
                // com.fenlatix.btslyricswallpaper, the entry "Home" matches only the class
                // com.fenlatix.btslyricswallpaper.Home.
                if (className.equals(packagePrefix+activityClasses[c])) {
                    position = c;
                    break;
                }
                ++c;
            }
        }

        if (showAd()) {
            AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }

        // Ads are prepared even when showAd returns false.
        AdHelper.prepareAds();
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the header's drawables and drops the reference, so the images are not held after
        // the activity is destroyed.
        if (headerImage != null) {
            headerImage.setImageDrawable(null);
            headerImage.setBackgroundDrawable(null);
            headerImage = null;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        final MenuInflater menuInflater = getMenuInflater();
        if (menuInflater != null) {
            menuInflater.inflate(R.menu.dashboard_options_menu, menu);
        }

        // The share item is added in code after the menu is inflated and is always shown as an
        // action.
        MenuItem shareItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        if (itemId == R.id.share) {
            startActivity(AppFeatures.createShareIntent(this));
            return true;
        } else {
            // The superclass handles the item only if ListeningText returns false for it.
            return ListeningText.handleMenuItem(this, item)
                    || super.onOptionsItemSelected(item);
        }
    }

}
