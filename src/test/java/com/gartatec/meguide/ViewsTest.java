/*
 * Robolectric tests for the app's custom views and its broadcast receiver. They check how long
 * SlidingPanel's hide fade lasts, when the panel becomes gone, and how its hidden state survives
 * save and restore. They check which span count ColumnGridLayoutManager picks under resolution
 * qualifiers, and that SoundboardIntentReceiver is unexported and starts no service. Helper
 * methods build the panels and an activity-hosted grid, whose RecyclerView they keep in a field
 * for reuse.
 */
package com.gartatec.meguide;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A null duration adds no duration attribute, so the panel uses its default, which the first
     * test expects to be 300.
     */
    private SlidingPanel panel(String duration) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet();
        if (duration != null) attrs.addAttribute(R.attr.duration, duration);
        return new SlidingPanel(this.context, attrs.build());
    }

    /**
     * Fails the test unless hide has started an animation on the panel.
     */
    private Animation hide(SlidingPanel panel) {
        panel.hide();
        Animation fade = panel.getAnimation();
        assertNotNull(fade);
        return fade;
    }

    @Test
    public void slidingPanelFadesOverItsDurationAndIsThenGone() {
        Animation fade = hide(panel("120"));
        assertEquals(120, fade.getDuration());
        assertEquals(300, hide(panel(null)).getDuration());

        SlidingPanel panel = panel("120");
        // The panel is attached to an activity window so its animation can actually run once the
        // main looper is idled.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(panel);
        panel.hide();
        // Visibility only changes when the fade ends, so right after hide the panel is still
        // visible.
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void hiddenPanelStaysHiddenAfterRestore() {
        SlidingPanel hidden = panel(null);
        hidden.hide();
        // A panel hidden before saving must come back gone, while a never-hidden one comes back
        // visible.
        Parcelable state = hidden.onSaveInstanceState();
        SlidingPanel restored = panel(null);
        restored.onRestoreInstanceState(state);
        assertEquals(View.GONE, restored.getVisibility());

        SlidingPanel shown = panel(null);
        restored = panel(null);
        restored.onRestoreInstanceState(shown.onSaveInstanceState());
        assertEquals(View.VISIBLE, restored.getVisibility());
    }

    /**
     * Set by spanCountOnScreen so a test can detach and re-add the same RecyclerView later.
     */
    private RecyclerView grid;

    private int spanCountOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = this.grid = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(manager);
        // The fixed 1800 px width is the width the span search divides into columns, independent
        // of the qualifier's screen width.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1800, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling runs the layout pass in which the manager settles its span count.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void multiPaneGridPicksColumnsClosestToTarget() {
        // Content 1200 px / 3 = 400 px target; 1800 px / 5 = 360 px is closest.
        assertEquals(5, spanCountOnScreen());
        // Attached again, twice, the grid searches from its configured count each time.
        ViewGroup content = (ViewGroup) this.grid.getParent();
        // Each cycle re-triggers attachment; a search starting from the previous result rather
        // than the configured 3 would drift.
        for (int attach = 0; attach < 2; attach++) {
            content.removeView(this.grid);
            content.addView(this.grid);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, ((GridLayoutManager) this.grid.getLayoutManager()).getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "sw320dp-w320dp-h470dp-mdpi")
    public void singlePaneGridKeepsSpanCount() {
        // On a narrow single-pane screen the configured count of 3 is kept unchanged.
        assertEquals(3, spanCountOnScreen());
    }

    @Test
    public void receiverIsDeclaredAndDropsBroadcasts() throws Exception {
        ActivityInfo info = this.context.getPackageManager()
                .getReceiverInfo(new ComponentName(this.context, SoundboardIntentReceiver.class), 0);
        assertFalse(info.exported);
        Intent intent = new Intent("any").putExtra("key", "value");
        new SoundboardIntentReceiver().onReceive(this.context, intent);
        // The receiver leaves the intent's extras as they were and, as checked next, starts no
        // service.
        assertEquals("value", intent.getStringExtra("key"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
