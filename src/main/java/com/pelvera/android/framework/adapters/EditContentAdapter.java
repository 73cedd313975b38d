/*
 * Supplies ViewPager pages for an edit form, each page an EditFramePage built from part of an
 * XoneDataLayout. The constructor decides once whether the layout is paged. If it is, each
 * container child gets its own page and all non-container children share one extra page; otherwise
 * the whole layout is a single page. instantiateItem reuses a frame already tagged in the
 * container, or else it builds, attaches and creates a new one, registering it with the activity's
 * dispatcher before creation. Page state is neither saved nor restored.
 */
package com.pelvera.android.framework.adapters;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.listeners.LoseFocusClickListener;
import com.pelvera.android.framework.views.EditDrawerGroupView;
import com.pelvera.android.framework.views.EditFramePage;
import com.pelvera.interfaces.IEditBaseContent;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.layout.XoneViewLayoutV2;

import java.util.Iterator;

public class EditContentAdapter extends PagerAdapter
{
  private final XoneBaseActivity baseActivity;
  private final IXoneObject dataObject;
  private final XoneDataLayout dataLayout;
  /**
   * Sizes and zoom factors are passed unchanged to each page's initEditFrame.
   */
  private final int nParentWidth;
  private final int nParentHeight;
  private final int nScreenWidth;
  private final int nScreenHeight;
  private final int nZoomX;
  private final int nZoomY;

  /**
   * Computed once in the constructor by checkIfPaging and never updated afterwards.
   */
  private boolean bIsPaging;

  public EditContentAdapter(XoneBaseActivity activity,
                            IXoneObject dataObject,
                            XoneDataLayout dataLayout,
                            int nParentWidth,
                            int nParentHeight,
                            int nScreenWidth,
                            int nScreenHeight,
                            int nZoomX,
                            int nZoomY) {
    this.baseActivity = activity;
    this.dataObject = dataObject;
    this.dataLayout = dataLayout;
    this.nParentWidth= nParentWidth;
    this.nParentHeight = nParentHeight;
    this.nScreenWidth = nScreenWidth;
    this.nScreenHeight = nScreenHeight;
    this.nZoomX = nZoomX;
    this.nZoomY = nZoomY;

    this.bIsPaging = checkIfPaging();

  }

  @Override
  public int getCount() {
    // Example: a paged layout with two container children and three field children gives 2 + 1 = 3
    // pages; fields with no containers give 1.
    if (bIsPaging) {
      int containersCount = 0;
      boolean bHasObjectLayouts = false;
      Iterator<XoneDataLayout> layoutIterator = dataLayout.values().iterator();
      while(layoutIterator.hasNext()) {
        XoneDataLayout currentLayout = layoutIterator.next();
        if (currentLayout.isContainer()) {
          containersCount += 1;
        }
        else {
          bHasObjectLayouts = true;
        }
      }
      return containersCount + (bHasObjectLayouts ? 1 : 0);
    }
    else
      return 1;
  }

  @Override
  public boolean isViewFromObject(@NonNull View view, @NonNull Object frame) {
    // Matches with equals, so instantiateItem must return the exact view it added to the
    // container, which is the wrapper when one is used.
    return view.equals(frame);
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
    // Removes the object instantiateItem returned, which is the FrameLayout wrapper when wrapping
    // applied.
    container.removeView((View) object);
  }

  @NonNull
  @Override
  public View instantiateItem(@NonNull ViewGroup container, int position) {
    XoneDataLayout elementLayout;
    if (bIsPaging) {
      elementLayout = XoneViewLayoutV2.getElementPosition(dataLayout, position);
    }
    else
      elementLayout = dataLayout;

    // Looks for a page already tagged with this element's property name and returns it as it is,
    // without rebuilding it.
    EditFramePage frame = (EditFramePage) container.findViewWithTag("##FRAME##" + elementLayout.getPropData().getPropName()); //Try recycling
    if (frame != null) {
      return frame;
    }

    try {
      EditFramePage layoutView = new EditFramePage(container.getContext());
      // The container itself is cast to IEditBaseContent, so the pager hosting this adapter must
      // implement that interface.
      layoutView.initEditFrame(elementLayout,
          (IEditBaseContent) container,
          dataObject,
          dataLayout.isHidden(),
          nParentWidth,
          nParentHeight,
          nScreenWidth,
          nScreenHeight,
          1,
          nZoomX, nZoomY);

      View.OnClickListener onClickListener = layoutView.getOnClickListener();
      // Pages without their own click listener get a LoseFocusClickListener, with the click sound
      // turned off.
      if (onClickListener == null) {
        LoseFocusClickListener loseFocusClickListener = new LoseFocusClickListener(baseActivity);
        layoutView.setOnClickListener(loseFocusClickListener);
        layoutView.setSoundEffectsEnabled(false);
      }

      View viewToAddtoContainer = wrapViewIfNeeded(container, layoutView);
      container.addView(viewToAddtoContainer);

      // The dispatcher gets the page's hash code before createView builds the page's content.
      ViewDispatcher dispatcher = baseActivity.getDispatcher();
      if (dispatcher != null)
        dispatcher.setCurrentParentHashCode(layoutView.hashCode());

      layoutView.createView();
      return viewToAddtoContainer;
    }
    catch(Exception e) {
      // Runtime exceptions pass through unchanged and checked ones are wrapped, because
      // instantiateItem cannot declare checked exceptions.
      if (e instanceof RuntimeException) {
        RuntimeException runtimeException = (RuntimeException) e;
        throw runtimeException;
      }
      else
        throw new RuntimeException (e);
    }
  }

  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }

  @Override
  public Parcelable saveState() {
    return null;
  }

  /**
   * Paging applies when the layout is marked paginated, or when it holds exactly one child and
   * that child is a container; an empty or multi-child unpaginated layout stays one page.
   */
  private boolean checkIfPaging () {
    if (dataLayout.isPaginated())
      return true;

    if (dataLayout.size() == 1) {
      XoneDataLayout firstElement = dataLayout.values().iterator().next();
      return firstElement.isContainer();
    }
    else
      return false;
  }

  private View wrapViewIfNeeded(ViewGroup container, @NonNull View view)
  {
    // Pages of a ViewPager inside a drawer group are wrapped in a FrameLayout
    if ((container instanceof ViewPager) && (container.getParent() instanceof EditDrawerGroupView))
    {
      FrameLayout frame = new FrameLayout(view.getContext());
      frame.addView(view);
      return frame;
    }
    else
      return view;

  }
}
