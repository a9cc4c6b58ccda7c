/*
 * Tests the app's custom views off-screen in a bare Activity: which rows the selective divider
 * spaces and how wide it draws, attribute parsing in SlidingPanel and TintableImageView, nested
 * scrolling in NestedScrollWebView, the pager's question about horizontal room in a WebView, and a
 * layout that reads texture limits once. RecyclerViews are measured and laid out by hand so
 * decorations see real children. Reflection sets and reads private fields, and dynamic Proxies
 * wrap the WebView's provider so the test sees each touch event after the view has shifted it.
 */
package com.mivorio.dev137436.app610400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.TypedArray;
import android.databinding.ObservableInt;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance per test method, so every test gets its own fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A row holder whose selection the divider asks for. */
    static final class Row extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.Selectable {
        final boolean selected;

        Row(View view, boolean selected) {
            super(view);
            this.selected = selected;
        }

        @Override
        public boolean isSelected() {
            return selected;
        }
    }

    /** Five rows of 500 x 500, the second selected. */
    private RecyclerView rows(int orientation) {
        final RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity, orientation, false));
        recycler.setAdapter(new RecyclerView.Adapter<Row>() {
            @Override
            public Row onCreateViewHolder(ViewGroup parent, int viewType) {
                // Only view type 1 makes a selected row, and only position 1 has that type.
                return new Row(new View(activity), viewType == 1);
            }

            @Override
            public void onBindViewHolder(Row holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 1 ? 1 : 0;
            }

            @Override
            public int getItemCount() {
                return 5;
            }
        });
        // Without a measure and layout pass the RecyclerView has no children, and offsets reads
        // all five with getChildAt.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 500, 500);
        return recycler;
    }

    private Rect[] offsets(int orientation) {
        final RecyclerView recycler = rows(orientation);
        final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, orientation);
        final Rect[] result = new Rect[5];
        for (int i = 0; i < 5; i++) {
            result[i] = new Rect();
            // The state argument is null, so the decoration must work out offsets from the view
            // and parent alone.
            decoration.getItemOffsets(result[i], recycler.getChildAt(i), recycler, null);
        }
        return result;
    }

    @Test
    public void dividerOffsetsGoBeforeSelectedRowsOnly() {
        // The expected offsets are built from the theme's divider size and the padding resource,
        // not fixed numbers.
        final int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        final TypedArray attrs = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        final int height = attrs.getDrawable(0).getIntrinsicHeight();
        final int width = attrs.getDrawable(0).getIntrinsicWidth();
        attrs.recycle();
        final Rect[] vertical = offsets(RecyclerView.VERTICAL);
        assertEquals(new Rect(), vertical[0]);
        // The selected row gets padding, divider and padding before it: with padding 16 and a
        // divider 2 high, the top would be 34.
        assertEquals(new Rect(0, 2 * padding + height, 0, 0), vertical[1]);
        assertEquals(new Rect(), vertical[2]);
        // The last row gets one padding after it; unselected rows in between get nothing.
        assertEquals(new Rect(0, 0, 0, padding), vertical[4]);
        final Rect[] horizontal = offsets(RecyclerView.HORIZONTAL);
        // Side by side, the same space goes to the left of the selected row and uses the divider's
        // width.
        assertEquals(new Rect(2 * padding + width, 0, 0, 0), horizontal[1]);
        assertEquals(new Rect(0, 0, padding, 0), horizontal[4]);

        // A side by side divider is drawn as wide as the space kept for it.
        final SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(activity, null, RecyclerView.HORIZONTAL);
        final GradientDrawable divider = new GradientDrawable();
        divider.setSize(3, 2);
        // Replaces the private divider so its size, 3 by 2, is known before drawing.
        ReflectionHelpers.setField(decoration, "divider", divider);
        decoration.onDraw(new Canvas(), rows(RecyclerView.HORIZONTAL), null);
        // Drawn 3 wide: the divider's own width, as much as was kept for it.
        assertEquals(3, divider.getBounds().width());
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerRejectsAnUnknownOrientation() {
        // 2 is neither RecyclerView.HORIZONTAL (0) nor RecyclerView.VERTICAL (1).
        new SelectiveDividerItemDecoration(activity, null, 2);
    }

    @Test
    public void panelAndImageReadTheirAttributes() throws Exception {
        // The attribute is given as the text "500" and must be parsed to the int field.
        final AttributeSet panelAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        // The field is private, so it is read by reflection.
        final Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(new SlidingPanel(activity, panelAttrs)));

        final AttributeSet imageAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
        final TintableImageView image = new TintableImageView(activity, imageAttrs);
        // The tint attribute must become an SRC_IN filter in that color.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), image.getColorFilter());
        // Binding a new value replaces the filter set from the attribute.
        TintableImageView.bindTint(image, new ObservableInt(Color.BLUE));
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), image.getColorFilter());
    }

    /**
     * A nested-scrolling parent that takes 10 px of each pre-scroll, moving the child up as far,
     * and records what it gets.
     */
    static final class Parent extends FrameLayout {
        int preScrolled;
        int scrolled;

        Parent(Activity activity) {
            super(activity);
        }

        @Override
        public boolean onStartNestedScroll(View child, View target, int axes) {
            return true;
        }

        @Override
        public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
            // Adds up every dy offered before the child scrolls.
            preScrolled += dy;
            // Takes 10 px of vertical movement on every pre-scroll, whatever dy is.
            consumed[1] = 10;
            // Moving the child up means the same finger position lands 10 px lower in the child's
            // coordinates from now on.
            target.offsetTopAndBottom(-10);
        }

        @Override
        public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
            scrolled += dyConsumed;
        }
    }

    @Test
    public void webViewDragScrollsWithItsParent() {
        final Parent parent = new Parent(activity);
        final NestedScrollWebView web = new NestedScrollWebView(activity);
        parent.addView(web);
        activity.setContentView(parent);
        final List<Float> seen = touches(web);
        // The down at y 500 reaches the WebView unshifted.
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 470, 0));
        // The move from 500 to 470 offers dy 30; the parent takes 10 and the other 20 come back to
        // it as consumed in onNestedScroll.
        assertEquals(30, parent.preScrolled);
        assertEquals(20, parent.scrolled);
        // The nested scroll started on the drag is still running during the move.
        assertTrue(web.hasNestedScrollingParent());
        // The WebView gets each move shifted by all that the parent moved it: 20 px by now.
        web.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 0, 460, 0));
        web.onTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, 0, 460, 0));
        // The up ends the nested scroll.
        assertFalse(web.hasNestedScrollingParent());
        // Each event arrives lowered by all the parent's pre-scrolls so far: 470 - 10 = 460, then
        // 460 - 20 = 440, and the up at 460 also arrives as 440.
        assertEquals(Arrays.asList(500f, 460f, 440f, 440f), seen);
    }

    /** The y of each event that reaches the WebView itself, through its provider's view delegate. */
    private static List<Float> touches(WebView web) {
        final List<Float> ys = new ArrayList<>();
        // The WebView passes touches on through its private provider's view delegate, so that is
        // where raw events can be seen.
        final Object provider = ReflectionHelpers.getField(web, "mProvider");
        final Object delegate = ReflectionHelpers.callInstanceMethod(provider, "getViewDelegate");
        // Records the y of each onTouchEvent and then forwards every call to the real delegate;
        // Proxy can only do this because the delegate is reached through interfaces.
        final Object recorder = Proxy.newProxyInstance(delegate.getClass().getClassLoader(), delegate.getClass().getInterfaces(), (proxy, method, args) -> {
            if (method.getName().equals("onTouchEvent")) ys.add(((MotionEvent) args[0]).getY());
            return method.invoke(delegate, args);
        });
        // The provider is swapped for a proxy whose getViewDelegate returns the recorder; all
        // other calls go to the real provider.
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(provider.getClass().getClassLoader(), provider.getClass().getInterfaces(),
                (proxy, method, args) -> method.getName().equals("getViewDelegate") ? recorder : method.invoke(provider, args)));
        // The list is live and fills as events reach the WebView.
        return ys;
    }

    @Test
    public void pagerAsksTheWebViewForHorizontalRoom() {
        // An array so the anonymous subclass reads the value as the test changes it.
        final int[] offset = {0};
        final ExtendedWebView web = new ExtendedWebView(activity) {
            @Override
            protected int computeHorizontalScrollOffset() {
                return offset[0];
            }

            @Override
            protected int computeHorizontalScrollRange() {
                return 1000;
            }

            @Override
            protected int computeHorizontalScrollExtent() {
                return 400;
            }
        };
        final WebViewPager pager = new WebViewPager(activity, null);
        // At offset 0 there is no content to the left but 600 px (1000 - 400) to the right.
        assertFalse(web.hasHorizontalScrollRoom(-1));
        assertTrue(web.hasHorizontalScrollRoom(1));
        // A swipe to the left (dx < 0) asks for room on the right.
        assertTrue(pager.canScroll(web, false, -5, 0, 0));
        // With range 1000 and extent 400, offset 599 already counts as the right edge, so only
        // leftward room remains.
        offset[0] = 599;
        assertTrue(web.hasHorizontalScrollRoom(-1));
        assertFalse(web.hasHorizontalScrollRoom(1));
        // With no room left on the right, canScroll returns false and the pager may take the
        // swipe.
        assertFalse(pager.canScroll(web, false, -5, 0, 0));
        // A swipe to the right (dx > 0) asks for room on the left, which there is.
        assertTrue(pager.canScroll(web, false, 5, 0, 0));
    }

    @Test
    public void textAlwaysFocusedAndTextureLimitsReadOnce() {
        final ScrollingTextView text = new ScrollingTextView(activity);
        // Focused without any call to request focus.
        assertTrue(text.isFocused());

        final MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(activity, null);
        // Drawing must be on at first, or onDraw would never run to read the limits.
        assertFalse(layout.willNotDraw());
        // A hardware-accelerated canvas whose largest bitmap is 4096 by 2048, values the static
        // TextureLimits must copy.
        layout.onDraw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        assertEquals(4096, TextureLimits.maxWidth);
        assertEquals(2048, TextureLimits.maxHeight);
        // After reading the limits the layout turns its own drawing off, so onDraw does not run
        // again.
        assertTrue(layout.willNotDraw());
    }
}
