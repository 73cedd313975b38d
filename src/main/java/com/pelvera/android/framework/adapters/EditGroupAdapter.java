/*
 * Builds one EditGroupView page per group key from that group's sub-layout under the root layout,
 * and takes each page title from the owner collection's group "name" property. Pages can be
 * instantiated off the UI thread. In that case the view is returned at once, while adding it to
 * the container and creating its content are posted to the container. Only the first page built
 * sets the dispatcher's current group. Errors while building a page go to the activity's
 * handleError, and a blank EditGroupView is returned in its place.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.util.HashMap;
import java.util.List;

/**
 * Pager adapter with one EditGroupView per group key; when caching is on, views are kept until the
 * visible groups are replaced and are never removed.
 */
public class EditGroupAdapter extends PagerAdapter
{
  private Handler handler;
  private IXoneObject dataObject;
  private XoneDataLayout rootDataLayout;
  /**
   * Keyed by pager position, not by group key, and created on the first cached view;
   * setVisibleGroups clears it.
   */
  private HashMap<Integer, EditGroupView> mapCachedGroups;
  /**
   * The same list object the caller passed in, so setVisibleGroups changes the caller's list as
   * well.
   */
  private final List<String> lstGroupKeys;
  private final boolean bCacheGroups;
  private int nMaxScreenWidth;
  private int nMaxScreenHeight;
  private int nZoomX;
  private int nZoomY;

  /**
   * True until the first non-cached instantiateItem, so only that call updates the dispatcher's
   * current group.
   */
  private boolean bFirstView;

  public EditGroupAdapter (Handler handler,
                           IXoneObject dataObject,
                           XoneDataLayout dataLayout,
                           @NonNull List<String> lstGroupKeys,
                           boolean bCacheGroups,
                           int nMaxScreenWidth,
                           int nMaxScreenHeight,
                           int nZoomX, int nZoomY)
  {
    this.handler = handler;
    this.dataObject = dataObject;
    this.rootDataLayout = dataLayout;
    this.lstGroupKeys = lstGroupKeys;
    this.bCacheGroups = bCacheGroups;
    this.nMaxScreenWidth = nMaxScreenWidth;
    this.nMaxScreenHeight = nMaxScreenHeight;
    this.nZoomX = nZoomX;
    this.nZoomY = nZoomY;

    this.bFirstView = true;
  }

  @Nullable
  private EditGroupView getCachedGroupView(int nPosition)
  {
    // Returns null when nothing was ever cached or when the position has no entry.
    if (mapCachedGroups == null)
      return null;

    if (!mapCachedGroups.containsKey(nPosition))
      return null;

    return mapCachedGroups.get(nPosition);
  }

  private void addCachedGroupView (int nPosition, @NonNull EditGroupView vEditGroupView)
  {
    // With caching off nothing is stored, so getCachedGroupView then always returns null.
    if (!bCacheGroups)
      return;

    if (mapCachedGroups == null)
      mapCachedGroups = new HashMap<>();

    mapCachedGroups.put(nPosition, vEditGroupView);
  }

  @Override
  public CharSequence getPageTitle(int position)
  {
    try
    {
      // An out-of-range position or a failing lookup yields an empty title instead of an
      // exception.
      String group = lstGroupKeys.get(position);
      return dataObject.getOwnerCollection().GroupPropertyValue(group, "name");
    }
    catch(Exception e)
    {
      return "";
    }
  }

  @Override
  public boolean isViewFromObject (@NonNull View view, @NonNull Object o) {
    return view.equals(o);
  }

  @Override
  public void startUpdate(@NonNull ViewGroup container) {

  }

  public void setVisibleGroups(@NonNull List<String> lstGroupKeysToAdd) {
    // Replaces the keys in place and drops the cache, because cached views are indexed by position
    // and would no longer match the new order.
    lstGroupKeys.clear();
    lstGroupKeys.addAll(lstGroupKeysToAdd);
    if (mapCachedGroups != null)
      mapCachedGroups.clear();
  }

  public String getItem(int position) {
    return lstGroupKeys.get(position);
  }

  @Override
  public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object view)
  {
    // With caching on, views stay attached to the container; with it off, they are removed
    // directly on the UI thread or posted to the container from other threads.
    if (bCacheGroups)
      return;

    if (Utils.isUiThread())
      container.removeView((View) view);
    else
      container.post(new RemoveViewRunnable(container, view));
  }

  /**
   * Posted to the container so that the removal runs on the UI thread.
   */
  private static class RemoveViewRunnable implements Runnable {
    private final ViewGroup vContainer;
    private final Object view;

    public RemoveViewRunnable(ViewGroup vContainer, Object view)
    {
      this.vContainer = vContainer;
      this.view = view;
    }

    @Override
    public void run()
    {
      vContainer.removeView((View) view);
    }
  }

  @Override
  public int getCount() {
    return lstGroupKeys.size();
  }

  @SuppressWarnings("UnnecessaryBoxing")
  @NonNull
  @Override
  public EditGroupView instantiateItem(@NonNull ViewGroup container, int position)
  {
    try
    {
      EditGroupView vEditGroupView;

      String sGroup = lstGroupKeys.get(position);

      // An empty or null key becomes a NullPointerException, which the catch below turns into an
      // error report and a blank view.
      if (TextUtils.isEmpty(sGroup))
        throw new NullPointerException("EditGroupAdapter.instantiateItem(): Cannot find group in position" + String.valueOf(position));

      vEditGroupView = getCachedGroupView(position);
      if (vEditGroupView != null)
        return vEditGroupView;

      if (bFirstView)
      {
        Context baseContext = container.getContext();
        ViewDispatcher dispatcher = ((XoneBaseActivity)baseContext).getDispatcher();
        if (dispatcher != null)
          dispatcher.setCurrentGroup(sGroup);
      }

      bFirstView = false;

      // Reuses a view already in the container that is tagged "##GROUP##" for this group, such as
      // one left attached while caching was on.
      vEditGroupView = (EditGroupView)container.findViewWithTag(Utils.getTagFormat("##GROUP##", sGroup));
      if (vEditGroupView == null) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, 0, 0);
        lp.gravity = Gravity.FILL;
        vEditGroupView = new EditGroupView(container.getContext());

        // The group's layout is rootDataLayout.get(sGroup); the zoom values are applied later, in
        // createView.
        vEditGroupView.initEditGroupView(handler, dataObject, rootDataLayout.get(sGroup), sGroup, nMaxScreenWidth, nMaxScreenHeight);

        // Adding and creating views happen on the UI thread; from any other thread the work is
        // posted, so the view returned below is not yet attached or created.
        if (Utils.isUiThread())
        {
          container.addView(vEditGroupView, lp);
          vEditGroupView.createView(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, nZoomX, nZoomY);
          // The tag is set only after createView, so findViewWithTag finds only groups whose
          // content was created.
          vEditGroupView.setTag(Utils.getTagFormat("##GROUP##", sGroup));
        }
        else
        {
          container.post(new AddAndCreateViewRunnable(container, vEditGroupView, lp, nZoomX, nZoomY, sGroup));
        }
      }

      // Cached straight away, even when the posted runnable has not run yet.
      addCachedGroupView(position, vEditGroupView);

      return vEditGroupView;
    }
    catch (Exception e)
    {
      handleError(container, e);
      // A fresh, uninitialised view is returned so that the pager always gets a non-null page
      // object.
      return new EditGroupView(container.getContext());
    }
  }

  /**
   * Performs the same add, create and tag steps as the UI-thread branch, and reports errors
   * through handleError.
   */
  private static class AddAndCreateViewRunnable implements Runnable
  {
    private final ViewGroup vContainer;
    private final EditGroupView vEditGroupView;
    private final FrameLayout.LayoutParams lp;
    private final int nZoomX;
    private final int nZoomY;
    private final String sGroup;

    public AddAndCreateViewRunnable(ViewGroup vContainer, EditGroupView vEditGroupView, FrameLayout.LayoutParams lp, int nZoomX, int nZoomY, String sGroup)
    {
      this.vContainer = vContainer;
      this.vEditGroupView = vEditGroupView;
      this.lp = lp;
      this.nZoomX = nZoomX;
      this.nZoomY = nZoomY;
      this.sGroup = sGroup;
    }

    @Override
    public void run()
    {
      try
      {
        vContainer.addView(vEditGroupView, lp);
        vEditGroupView.createView(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, nZoomX, nZoomY);
        vEditGroupView.setTag(Utils.getTagFormat("##GROUP##", sGroup));
      }
      catch(Exception e)
      {
        handleError(vContainer, e);
      }
    }
  }

  /**
   * Sends errors to the activity when the view's context is a XoneBaseActivity, and prints the
   * stack trace otherwise.
   */
  private static void handleError(View view, Exception e)
  {
    Context baseContext = view.getContext();
    if (baseContext instanceof XoneBaseActivity)
      ((XoneBaseActivity)baseContext).handleError(e);
    else
      e.printStackTrace();
  }

  @Override
  public void restoreState(Parcelable arg0, ClassLoader arg1) {
  }

  @Override
  public Parcelable saveState() {
    return null;
  }
}
