/*
 * Robolectric tests of the app's custom views and its Glide setup. They cover how
 * AspectRatioImageView measures itself in each adjustMode and under a cap from a reference
 * ancestor, how DetachingRecyclerView lets go of its adapter and rows when removed from the
 * window, and which decode format Glide ends up with. Before each test a plain Activity is built,
 * which gives the views a context and a content frame to attach to.
 */
package com.mivorio.dev546104.app957956;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {

    private static final int EXACTLY = MeasureSpec.EXACTLY;
    private static final int AT_MOST = MeasureSpec.AT_MOST;

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Builds the view from an attribute set, as inflation would. reference and widthRatio may be
     * null to leave those attributes unset, and heightRatio is added only together with
     * widthRatio.
     */
    private AspectRatioImageView view(String mode, String reference, String widthRatio, String heightRatio,
                                      Drawable drawable) {
        org.robolectric.android.AttributeSetBuilder b = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjustMode, mode);
        if (reference != null) {
            b.addAttribute(R.attr.referenceView, reference);
        }
        if (widthRatio != null) {
            b.addAttribute(R.attr.widthRatio, widthRatio);
            b.addAttribute(R.attr.heightRatio, heightRatio);
        }
        AttributeSet attrs = b.build();
        AspectRatioImageView v = new AspectRatioImageView(activity, attrs);
        v.setImageDrawable(drawable);
        return v;
    }

    /**
     * An image with a 2:1 intrinsic size; the ColorDrawables below have no intrinsic size at all.
     */
    private static Drawable image100x50() {
        ShapeDrawable d = new ShapeDrawable();
        d.setIntrinsicWidth(100);
        d.setIntrinsicHeight(50);
        return d;
    }

    private static void measure(View v, int width, int widthMode, int height, int heightMode) {
        // Each dimension is passed as a size and a mode, packed by makeMeasureSpec.
        v.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Test
    public void aspectRatioImageViewSizesTheDrawableToItsRatio() {
        // Height follows the width: 100x50 at width 200 (plus 10 vertical padding) is 110 high.
        AspectRatioImageView v = view("height", null, null, null, image100x50());
        v.setPadding(0, 4, 0, 6);
        // The AT_MOST 1000 height leaves room, so the height comes from the ratio and not from the
        // spec.
        measure(v, 200, EXACTLY, 1000, AT_MOST);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(110, v.getMeasuredHeight());

        // Width follows the height.
        v = view("width", null, null, null, image100x50());
        // 100 high times 100/50 gives 200 wide, well inside the at-most 1000.
        measure(v, 1000, AT_MOST, 100, EXACTLY);
        assertEquals(200, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());

        // Both: the drawable fits inside the box by the smaller scale.
        v = view("height|width", null, null, null, image100x50());
        // The width scale is 300/100 = 3 and the height scale is 300/50 = 6, so the smaller scale
        // of 3 gives 300 by 150.
        measure(v, 300, AT_MOST, 300, AT_MOST);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(150, v.getMeasuredHeight());

        // Capped by half of a 400-wide reference ancestor: 200 available, so 100 high instead of 150.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // The ancestor is never measured or laid out, so its 400 width is set through
        // LayoutParams.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        v = view("height", "@android:id/content", "0.5", "0.5", image100x50());
        ancestor.addView(v);
        measure(v, 300, EXACTLY, 1000, AT_MOST);
        assertEquals(300, v.getMeasuredWidth());
        assertEquals(100, v.getMeasuredHeight());
    }

    @Test
    public void aspectRatioImageViewFallsBackWhereNoRatioApplies() {
        // A drawable without an intrinsic size is measured as a plain ImageView measures it.
        AspectRatioImageView v = view("height|width", null, null, null, new ColorDrawable(0xff336699));
        ImageView plain = new ImageView(activity);
        plain.setImageDrawable(new ColorDrawable(0xff336699));
        // A plain ImageView measured under the same specs serves as the expected result, in place
        // of fixed numbers.
        measure(v, 300, AT_MOST, 300, AT_MOST);
        measure(plain, 300, AT_MOST, 300, AT_MOST);
        assertEquals(plain.getMeasuredWidth(), v.getMeasuredWidth());
        assertEquals(plain.getMeasuredHeight(), v.getMeasuredHeight());

        // Ratios of 1.0 skip the reference cap: the full 300 width gives 150.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(android.R.id.content);
        // With ratios applied, this 100-wide ancestor would cap the width at 100 and the height at
        // 50; the expected 150 shows the cap is skipped.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(100, 100));
        v = view("height", "@android:id/content", "1.0", "1.0", image100x50());
        ancestor.addView(v);
        measure(v, 300, EXACTLY, 1000, AT_MOST);
        assertEquals(150, v.getMeasuredHeight());

        // A reference id that no ancestor up to the window carries sets no cap either.
        v = view("height", "@android:id/list", "0.5", "0.5", image100x50());
        ((FrameLayout) activity.findViewById(android.R.id.content)).addView(v);
        // The activity's content frame and its parents don't carry android.R.id.list, so nothing
        // caps the view and 300 × 50/100 gives 150.
        measure(v, 300, EXACTLY, 1000, AT_MOST);
        assertEquals(150, v.getMeasuredHeight());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        final TextView[] rows = new TextView[3];
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Each bound row is kept by position so the test can later check whether it is
                // still attached to a parent.
                rows[position] = (TextView) holder.itemView;
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // Attaching to the content frame lays the list out; rows[2] having a parent shows all
        // three rows were bound.
        content.addView(list);
        assertSame(adapter, list.getAdapter());
        assertNotNull(rows[2].getParent());

        // Removing the view detaches it from the window, which is the point at which the adapter
        // should be cleared.
        content.removeView(list);

        assertNull(list.getAdapter());
        // After detaching, the first row must also have been taken off the list.
        assertNull(rows[0].getParent());
    }

    @Test
    public void glideConfigurationDecodesAsArgb8888() {
        // Glide finds the module through the manifest's meta-data.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(Glide.get(activity), "decodeFormat"));
    }
}
