/*
 * Exercises standalone classes one test at a time: FileAssetProvider through a ContentResolver,
 * Email28603.runIntent, ColumnGridLayoutManager's span choice, CustomCheckboxPreference's binding
 * and ExtendedWebView's scroll-end checks. The tests share no state; each gets the application
 * context or builds its own views.
 */
package com.fenlatix.btslyricswallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class StandaloneFilesTest {

    /**
     * The path after this authority is read as an asset path.
     */
    private static final String ASSETS = "content://com.fenlatix.btslyricswallpaper.provider.FileAssetProvider/";

    @Test
    public void assetProviderServesAnAssetThroughTheResolver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse(ASSETS + "Audio425169/playlist_82/tone_a4.wav");
        byte[] expected = new byte[64];
        InputStream asset = context.getAssets().open("Audio425169/playlist_82/tone_a4.wav");
        // available() on the asset stream is taken as the asset's full length, for comparison with
        // the provider's SIZE column.
        int assetLength = asset.available();
        asset.read(expected);

        assertEquals("image/jpeg", resolver.getType(uri));
        Cursor row = resolver.query(uri, null, null, null, null);
        assertTrue(row.moveToFirst());
        // The display name is the last path segment and the size is the whole asset's length.
        assertEquals("tone_a4.wav", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        assertEquals(assetLength, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        byte[] opened = new byte[64];
        resolver.openInputStream(uri).read(opened);
        // ISO-8859-1 maps each byte to one character, so comparing the strings compares the first
        // 64 raw bytes.
        assertEquals(new String(expected, "ISO-8859-1"), new String(opened, "ISO-8859-1"));

        Uri missing = Uri.parse(ASSETS + "no/such.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            // The message is the unable_to_open_file string formatted with the missing URI.
            assertEquals(context.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    @Test
    public void runIntentComposesTheEmail() {
        // A plain Activity is enough for runIntent to start the mail intent from.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new Email28603().runIntent(activity);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:" + activity.getString(R.string.Email28603_address), sent.getDataString());
        assertEquals(activity.getString(R.string.Email28603_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email28603_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The javadoc's example: reference 1080 px (360 dp at xxhdpi), 2 spans, a 1600 px view: 3 spans, on every attach. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void columnGridChoosesTheSpanNearestTheReferenceColumn() {
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, 1600, 900);

        // The span count is computed from the view's 1600 px width when the manager is attached.
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
        // Attached again, as after a rotation: the count adapts from the asked-for 2 again.
        manager.onDetachedFromWindow(view, null);
        manager.onAttachedToWindow(view);
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void checkboxPreferenceLetsTheTitleWrap() {
        Context context = RuntimeEnvironment.getApplication();
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        // Single-line mode limits the title to one line, so a larger limit after binding shows
        // that the preference changed it.
        title.setSingleLine(true);
        FrameLayout row = new FrameLayout(context);
        row.addView(title);

        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void webViewReportsBothEndsOfItsScrollRange() {
        // An array cell lets the anonymous subclass read an offset the test changes later.
        final int[] offset = {0};
        ExtendedWebView view = new ExtendedWebView(RuntimeEnvironment.getApplication()) {
            @Override protected int computeHorizontalScrollOffset() { return offset[0]; }
            @Override protected int computeHorizontalScrollRange() { return 300; }
            // Range 300 with extent 100 leaves a span of 200; the test expects offset 0 to be the
            // left end and offset 199 to already count as the right end.
            @Override protected int computeHorizontalScrollExtent() { return 100; }
        };

        assertFalse(view.canScrollHorizontallyTowards(-1));
        assertTrue(view.canScrollHorizontallyTowards(1));
        offset[0] = 199;
        assertTrue(view.canScrollHorizontallyTowards(-1));
        assertFalse(view.canScrollHorizontallyTowards(1));
    }
}
