/*
 * Checks two custom views in a plain Robolectric activity. AspectRatioImageView gets a 200 x 100
 * drawable, a 2:1 ratio, and is measured under different width and height specs. It can also be
 * capped by a widthRatio of the ancestor with id android:id/content; measure() reports each result
 * as "WxH". DetachingRecyclerView is laid out with three rows and then removed from its parent.
 */
package com.mivorio.dev614087.app992430;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  /**
   * freeDirections chooses which sides follow the drawable; with widthRatio, parentId names the
   * ancestor whose width sets the cap.
   */
  private AspectRatioImageView imageView(String directions, String widthRatio) {
    Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.freeDirections, directions);
    if (widthRatio != null) {
      attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.parentId, "@android:id/content");
    }
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
    ShapeDrawable drawable = new ShapeDrawable();
    drawable.setIntrinsicWidth(200);
    drawable.setIntrinsicHeight(100);
    view.setImageDrawable(drawable);
    return view;
  }

  private static String measure(View view, int widthSpec, int heightSpec) {
    view.measure(widthSpec, heightSpec);
    return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
  }

  private static int exactly(int size) {
    return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
  }

  private static int atMost(int size) {
    return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
  }

  @Test
  public void aspectRatioImageViewFollowsTheDrawableAlongItsFreeDirections() {
    // A fixed width of 300 gives a height of 150, and a fixed height of 50 gives a width of 100.
    // With both sides free under 300, the width bound wins (300 x 150), since a height of 300
    // would need a width of 600.
    assertEquals("300x150", measure(imageView("width", null), exactly(300), atMost(1000)));
    assertEquals("100x50", measure(imageView("height", null), atMost(1000), exactly(50)));
    assertEquals("300x150", measure(imageView("width|height", null), atMost(300), atMost(300)));
  }

  @Test
  public void aspectRatioImageViewIsCappedByAFractionOfItsAncestor() {
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(android.R.id.content);
    // These layout params give the ancestor the 400 width that the cap is taken from.
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
    FrameLayout parent = new FrameLayout(activity);
    ancestor.addView(parent);
    AspectRatioImageView widthDriven = imageView("width", "0.5");
    AspectRatioImageView bothDriven = imageView("width|height", "0.5");
    parent.addView(widthDriven);
    parent.addView(bothDriven);

    // The cap is 400 * 0.5 = 200 wide: the height follows the capped width.
    assertEquals("300x100", measure(widthDriven, exactly(300), atMost(1000)));
    assertEquals("200x100", measure(bothDriven, atMost(300), atMost(300)));
  }

  @Test
  public void aspectRatioImageViewWithoutItsAncestorOrWithAFreeHeightKeepsTheRatio() {
    AspectRatioImageView view = imageView("width|height", "0.5");
    // No ancestor is android:id/content here: the search ends at the window's root.
    activity.getWindowManager().addView(view, new WindowManager.LayoutParams());
    assertEquals("300x150", measure(view, atMost(300), atMost(300)));
    // In a vertical scroll the height is left free: the width alone gives the scale.
    assertEquals("300x150", measure(view, atMost(300), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)));
  }

  @Test
  public void detachingRecyclerViewLetsGoOfItsAdapterWhenItLeavesTheWindow() {
    // Leaving the window drops the adapter but keeps the layout manager.
    DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
      @Override
      public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new TextView(parent.getContext())) {
        };
      }

      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((TextView) holder.itemView).setText("row " + position);
      }

      @Override
      public int getItemCount() {
        return 3;
      }
    });
    activity.setContentView(recycler);
    recycler.measure(exactly(480), exactly(800));
    recycler.layout(0, 0, 480, 800);
    // Three rows show the adapter was in use before the removal.
    assertEquals(3, recycler.getChildCount());

    ((ViewGroup) recycler.getParent()).removeView(recycler);
    assertNull(recycler.getAdapter());
    assertNotNull(recycler.getLayoutManager());
  }
}
