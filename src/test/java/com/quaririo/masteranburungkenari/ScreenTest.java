/*
 * Robolectric tests start each screen in SCREENS and check its action bar title, the colours of
 * its music controls, its options menu and its shuffle and repeat buttons; TITLES and ARRAYS are
 * read with the same screen index. A new Host is made before each test and closed after it. The
 * last two tests measure an AspectRatioImageView that imageInFrame places in a 400x400 frame, and
 * check how the drawable's ratio and the ratio view set its height.
 */
package com.quaririo.masteranburungkenari;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /**
     * Index i here must match index i in TITLES and ARRAYS. Every test loops over SCREENS.length,
     * so all three tables need the same order and length.
     */
    private static final Class<?>[] SCREENS = { Audio284651.class, Audio284653.class, Audio284656.class };
    private static final int[] TITLES = { R.string.Audio284651_activity_title,
            R.string.Audio284653_activity_title, R.string.Audio284656_activity_title };
    /**
     * Each row holds the track-types array and then the track-files array, the order in which the
     * menu test passes them to Playlist.isExpandable.
     */
    private static final int[][] ARRAYS = {
            { R.array.Audio284651_track_types, R.array.Audio284651_track_files },
            { R.array.Audio284653_track_types, R.array.Audio284653_track_files },
            { R.array.Audio284656_track_types, R.array.Audio284656_track_files } };

    private Host host;

    @Before
    public void setUp() {
        host = new Host();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * The cast is unchecked because SCREENS holds Class<?>. setup() takes the activity through
     * create, start, resume and visible, and Host.idle() is called before the activity is
     * returned.
     */
    @SuppressWarnings("unchecked")
    private static AppCompatActivity start(int screen) {
        AppCompatActivity activity = Robolectric.buildActivity(
                (Class<? extends AppCompatActivity>) SCREENS[screen]).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * A view with no colour filter makes getColor throw NullPointerException, and any other filter
     * type throws ClassCastException, so a missing tint fails the test with an exception rather
     * than an assertion.
     */
    private static int tint(Activity activity, int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void eachScreenStartsWithItsTitleAndTintedControls() {
        for (int i = 0; i < SCREENS.length; i++) {
            AppCompatActivity activity = start(i);
            ActionBar bar = activity.getSupportActionBar();
            assertEquals(activity.getString(TITLES[i]), bar.getTitle().toString());
            // the app has no parent screens, so the bar shows no Up arrow
            assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

            // the controls take the bar's colours: its background and its (white) text colour,
            // dimmed for shuffle and repeat while they are off
            assertEquals(ThemeUtils.resolveColor(activity, R.attr.colorPrimary),
                    ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
            // The track title's colour is the reference that every control below is compared
            // against.
            int text = ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor();
            assertEquals(Color.WHITE, text);
            assertEquals(text, ((TextView) activity.findViewById(R.id.time_total)).getCurrentTextColor());
            assertEquals(text, tint(activity, R.id.play));
            assertEquals(text, tint(activity, R.id.prev));
            assertEquals(text, tint(activity, R.id.next));
            int off = tint(activity, R.id.indicator_shuffle);
            assertEquals(off, tint(activity, R.id.indicator_repeat));
            // Masking with 0xffffff drops the alpha byte: white 0xFFFFFFFF becomes 0xFFFFFF, so
            // the off tint keeps white's colour channels and differs only in alpha.
            assertEquals(text & 0xffffff, off & 0xffffff);
            assertTrue(Color.alpha(off) < Color.alpha(text));
        }
    }

    @Test
    public void optionsMenuHoldsTheActionsAndGoToCurrentTrackToasts() {
        for (int i = 0; i < SCREENS.length; i++) {
            AppCompatActivity activity = start(i);
            // The menu is filled by hand through the same two callbacks, create before prepare, so
            // that prepare finds the items whose checked state it sets.
            Menu menu = new MenuBuilder(activity);
            assertTrue(activity.onCreateOptionsMenu(menu));
            activity.onPrepareOptionsMenu(menu);

            MenuItem share = menu.findItem(R.id.share);
            assertNotNull(share);
            assertNotNull(share.getIcon());
            assertNotNull(menu.findItem(R.id.stop));
            // refresh is there only for a playlist that a folder makes expandable
            boolean expandable = Playlist.isExpandable(activity, ARRAYS[i][0], ARRAYS[i][1]);
            assertEquals(expandable, menu.findItem(R.id.refresh) != null);
            // the saved modes (none yet: sequential, repeat off) are checked
            assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
            assertTrue(!menu.findItem(R.id.shuffle_mode_on).isChecked());
            assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
            assertTrue(!menu.findItem(R.id.repeat_mode_all).isChecked());

            // getTextOfLatestToast reads the newest toast, so each pass checks the toast this
            // screen's click made, not one left by an earlier screen.
            assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track)));
            assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shuffleAndRepeatButtonsToastTheirModeAndTintTheirIcon() {
        for (int i = 0; i < SCREENS.length; i++) {
            AppCompatActivity activity = start(i);
            // The play button's tint serves as the on colour and the shuffle indicator's starting
            // tint as the off colour; both are read before any click changes them.
            int on = tint(activity, R.id.play);
            int off = tint(activity, R.id.indicator_shuffle);

            // A second click must return shuffle to off and to its starting tint, so the toggle
            // has only two states.
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
            assertEquals(on, tint(activity, R.id.indicator_shuffle));
            activity.findViewById(R.id.indicator_shuffle).performClick();
            assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(off, tint(activity, R.id.indicator_shuffle));

            // repeat cycles off -> current song -> all songs -> off
            View repeat = activity.findViewById(R.id.indicator_repeat);
            repeat.performClick();
            assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
            assertEquals(on, tint(activity, R.id.indicator_repeat));
            repeat.performClick();
            assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
            assertEquals(on, tint(activity, R.id.indicator_repeat));
            repeat.performClick();
            assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
            assertEquals(off, tint(activity, R.id.indicator_repeat));
        }
    }

    /** An image view in a 400x400 frame, its drawable 200x100, with the given attributes. */
    private static AspectRatioImageView imageInFrame(Activity activity, String ratioView, String widthRatio) {
        // The frame gets the id contentAdLayout, so "@id/contentAdLayout" names the image's own
        // parent. Any other id names a view outside the hierarchy.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.flags, "width")
                .addAttribute(R.attr.ratioViewId, ratioView)
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build();
        AspectRatioImageView image = new AspectRatioImageView(activity, attrs);
        image.setImageDrawable(new BitmapDrawable(activity.getResources(),
                Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.contentAdLayout);
        // MATCH_PARENT width and WRAP_CONTENT height leave AspectRatioImageView to derive the
        // height from the 400 pixels of width.
        frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(frame, new FrameLayout.LayoutParams(400, 400));
        // Measuring the frame with exact 400x400 specs is enough to fill getMeasuredWidth and
        // getMeasuredHeight; no layout pass runs.
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        return image;
    }

    @Test
    public void imageTakesItsHeightFromTheDrawableRatioCappedByTheRatioView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView image = imageInFrame(activity, "@id/contentAdLayout", "0.5");
        assertEquals(400, image.getMeasuredWidth());
        // the frame caps the width used for the ratio at 400 * 0.5, so 200x100 gives 100
        assertEquals(100, image.getMeasuredHeight());
    }

    @Test
    public void ratioViewThatIsNoAncestorLeavesTheSizeUncapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the search climbs past the window's root, whose parent is not a View
        AspectRatioImageView image = imageInFrame(activity, "@id/recycler", "0.5");
        // With no ratio view found, the height follows the drawable alone: 400 wide times 100/200
        // gives 200.
        assertNull(activity.findViewById(R.id.recycler));
        assertEquals(200, image.getMeasuredHeight());
    }
}
