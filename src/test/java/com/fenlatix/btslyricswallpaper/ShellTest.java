/*
 * Launches MainActivity through the launcher intent and checks its list of sections, what tapping
 * each entry starts, and the share menu item. The tall w400dp-h900dp qualifiers matter because
 * entry() depends on findViewHolderForAdapterPosition, which returns null for any position not
 * laid out. Each test gets a freshly set-up activity from the @Before hook.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h900dp")
public class ShellTest {

    private MainActivity activity;
    private RecyclerView recycler;

    @Before
    public void start() {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.fenlatix.btslyricswallpaper");
        // Confirms that the launcher intent for this package resolves to MainActivity before the
        // activity is built from it.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(main, 0).activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, so the recycler
        // has been laid out.
        activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private TextView entry(int position) {
        // Assumes every row's item view is a TextView.
        return (TextView) recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void startListsEverySectionWithItsTitle() {
        final List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            titles.add(entry(i).getText().toString());
        }
        // Seven sections in this exact order.
        assertEquals(Arrays.asList(activity.getString(R.string.Audio425169_activity_title),
                activity.getString(R.string.Audio425223_activity_title),
                activity.getString(R.string.Audio440268_activity_title),
                activity.getString(R.string.Gallery173440_activity_title),
                activity.getString(R.string.Gallery173441_activity_title),
                activity.getString(R.string.Gallery173442_activity_title),
                activity.getString(R.string.Email28603_activity_title)), titles);
        // The action bar shows the app name, not a section title.
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void tapOpensTheEntrysClassAndTheEmailEntryComposesMail() {
        // Entries hold class names relative to the package; the last entry is the mail entry, so
        // the loop stops one short of it.
        final String[] names = activity.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length - 1; i++) {
            entry(i).performClick();
            assertEquals("com.fenlatix.btslyricswallpaper." + names[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        entry(names.length - 1).performClick();
        final Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail goes to a mailto: URI built from the Email28603_address string resource.
        assertEquals("mailto:" + activity.getString(R.string.Email28603_address), mail.getDataString());
    }

    @Test
    public void shareStartsATextShareOfTheStorePage() {
        // The share intent is wrapped in a chooser, so its extra is unpacked below.
        shadowOf(activity).clickMenuItem(R.id.share);
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // The shared text must end with the store page address for this package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=com.fenlatix.btslyricswallpaper"));
    }
}
