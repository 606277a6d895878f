/*
 * Robolectric tests of three custom widgets: a checkbox preference whose title may wrap, an image
 * view sized from its drawable's aspect ratio, and a grid layout manager whose span count follows
 * the screen width.
 */
package com.solmetix.laguminang.terbaru;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View.MeasureSpec;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    @Test
    public void checkboxPreferenceTitleWrapsOnceBound() {
        LinearLayout row = new LinearLayout(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        // The title carries android.R.id.title, the id a bound preference row uses for its title.
        title.setId(android.R.id.title);
        // The title starts as single line, so the later assertion shows that binding lifted its
        // line limit.
        title.setSingleLine(true);
        row.addView(title);

        new CustomCheckboxPreference(RuntimeEnvironment.getApplication())
                .onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));

        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void aspectRatioImageViewFollowsTheDrawableRatio() {
        GradientDrawable drawable = new GradientDrawable();
        // A 200 by 100 drawable gives a 2:1 ratio, so a 300 px width yields a 150 px height.
        drawable.setSize(200, 100);
        AspectRatioImageView widthDriven = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        widthDriven.setImageDrawable(drawable);
        widthDriven.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, widthDriven.getMeasuredHeight());

        AspectRatioImageView both = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height").build());
        both.setImageDrawable(drawable);
        // With adjust "width|height" and an upper bound of 300 on both sides, the width keeps 300
        // and the height follows at 150.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());
        // An unspecified height, as inside a vertical scroll container, is also derived from the
        // exact width.
        both.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals("in a vertical scroll container", 150, both.getMeasuredHeight());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // @id/recycler is not among this view's parents, so the width comes from the window
        // instead, as the assertion below expects.
        AspectRatioImageView halfOfAView = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").addAttribute(R.attr.ratioViewId, "@id/recycler")
                .addAttribute(R.attr.widthFactor, "0.5").build());
        halfOfAView.setImageDrawable(drawable);
        activity.setContentView(halfOfAView);
        ShadowLooper.idleMainLooper();
        assertEquals("no such view among its parents: the window's width", activity.getWindow().getDecorView().getWidth(),
                halfOfAView.getMeasuredWidth());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
    public void columnGridKeepsPortraitColumnWidthInLandscape() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A landscape screen of 1920 dp at mdpi makes the recycler 1920 px wide.
        RecyclerView recycler = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();

        assertEquals(1920, recycler.getWidth());
        // The manager was given 2 columns, yet the wide landscape view holds 4 spans.
        assertEquals(4, layoutManager.getSpanCount());

        // Swapping the content view detaches the recycler and attaching it again must keep the
        // span count at 4.
        activity.setContentView(new TextView(activity));
        activity.setContentView(recycler);
        ShadowLooper.idleMainLooper();
        assertEquals("again after a new attach", 4, layoutManager.getSpanCount());
    }
}
