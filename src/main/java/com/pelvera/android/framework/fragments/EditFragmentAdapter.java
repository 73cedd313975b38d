/*
 * Pages an edit form, one fragment per visible group of its layout, through a
 * FragmentPagerAdapter. The constructor keeps the handler, object, layout, zoom and maximum screen
 * size in static fields, which the nested EditFragmentView reads when it builds its view, so each
 * new adapter replaces these values for every page. Page keys are the layout's ordered group keys
 * minus the excluded ones. getCount and getItem apply the same visibility rule, so position n is
 * the n-th visible group. The first page created is flagged and sets the dispatcher's current
 * group.
 */
package com.pelvera.android.framework.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.XoneBaseActivity;
import com.pelvera.android.framework.hypermedia.ViewDispatcher;
import com.pelvera.android.framework.views.EditGroupView;
import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditFragmentAdapter extends FragmentPagerAdapter {

    /**
     * Static so the static nested EditFragmentView can read it in onCreateView; every adapter
     * built overwrites it.
     */
    private static XoneDataLayout  _rootLayout;

    private static IXoneObject _objItem;
    private static Handler _handler;

    private static int _MaxScreenWidth;
    private static int _MaxScreenHeight;
    private static int _ZoomX;
    private static int _ZoomY;

    /**
     * Held weakly; getContext and getBaseActivity return null once the context has been collected.
     */
    private final WeakReference<Context> weakReferenceContext;

    /**
     * Stays null when rootLayout is null; getCount then catches the resulting exception and
     * returns 0.
     */
    private List<String> _groupKeys;
    /**
     * Comes from the collection's "fixed-group" property, and that group is never shown as a page;
     * if the lookup throws it stays null and no group is left out this way.
     */
    private String _fixedGroup;

    /**
     * True until getItem first creates a fragment; an early null return for an empty group leaves
     * it true.
     */
    private boolean bFirstView;

    public EditFragmentAdapter(FragmentManager fm, Context context, Handler handler,
                               IXoneObject objItem, XoneDataLayout rootLayout,
                               List<String> groupView2Exclude, HashMap<String, EditGroupView> viewsMap,
                               int maxScreenWidth, int maxScreenHeight, int zoomX, int zoomY) {
        super(fm);

        weakReferenceContext = new WeakReference<>(context);

        _handler = handler;

        _objItem = objItem;
        _rootLayout = rootLayout;
        if (rootLayout != null) {
            _groupKeys = getNormalGroups(groupView2Exclude, viewsMap,
                    rootLayout.getOrderedKeys());
        }

        _ZoomX = zoomX;
        _ZoomY = zoomY;

        _MaxScreenWidth = maxScreenWidth;
        _MaxScreenHeight = maxScreenHeight;

        try{
            _fixedGroup=_objItem.getOwnerCollection().CollPropertyValue("fixed-group");
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        bFirstView = true;
    }

    @Override
    public int getCount() {
        try{
            return getCountVisiblesGroups(_groupKeys);
        }
        catch(Exception ex){
            ex.printStackTrace();
            return 0;
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Pages are kept; nothing is removed here
    }

    /**
     * Evaluated again on every call, so the page count follows the object's current data. With a
     * non-empty "disablevisible" formula the group is visible only when that formula evaluates
     * false; with no formula it is always visible.
     */
    private boolean isVisibleGroup(String key) throws Exception{
        if (key.equals(_fixedGroup)) return false;

        final String groupdisablevisible=_objItem.getOwnerCollection().GroupPropertyValue(key,
                "disablevisible");
        if (!TextUtils.isEmpty(groupdisablevisible))
            return (!FormulaUtils.evalFormula(_objItem,groupdisablevisible));

        return true;
    }

    private int getCountVisiblesGroups(List<String> groupViews) throws Exception {
        int count = 0;
        for(int i=0; i<groupViews.size(); i++){
            String key=groupViews.get(i);
            if (isVisibleGroup(key)) count++;
        }
        return count;
    }

    /**
     * count starts at -1 and rises only on visible keys, so it is the zero-based index among
     * visible groups. Example: keys A (hidden), B, C with position 1 give -1, 0, 1 and return C.
     * Returns null when position is past the last visible group.
     */
    private String getVisibleGroup(List<String> groupViews, int position) throws Exception{
        int count  = -1;
        for(int i = 0; i< groupViews.size(); i++){
            String key= groupViews.get(i);
            if (isVisibleGroup(key)) count++;
            if (position == count) return key;
        }
        return null;
    }

    /**
     * With nothing to exclude, the layout's own list is returned. Otherwise both the listed groups
     * and every key of viewsMap are removed, each in all its occurrences.
     */
    private List<String> getNormalGroups(List<String> groupViews2Exclude,
                                         HashMap<String, EditGroupView> viewsMap, List<String> groupKeys){
        final boolean existList2Exclude = groupViews2Exclude != null && groupViews2Exclude.size()>0;
        final boolean existMap2Exclude = viewsMap != null && viewsMap.size()>0;
        List<String> newList = groupKeys;

        if (existList2Exclude || existMap2Exclude) {
            // A copy of groupKeys, so removeAll here leaves the layout's own ordered list as it is.
            newList = new ArrayList<>(groupKeys);

            if (groupViews2Exclude != null)
                newList.removeAll(groupViews2Exclude);
            if (viewsMap != null)
                newList.removeAll(viewsMap.keySet());
        }

        return newList;
    }

    /**
     * Returns null when no group matches or on an exception, which goes to the activity's
     * handleError when the activity is still reachable.
     */
    @Override
    public Fragment getItem(int position) {
        try {
            String group=getVisibleGroup(_groupKeys,position);
            if (TextUtils.isEmpty(group)) return null;

            // Only the first page built tells the activity's dispatcher which group is current.
            if(bFirstView){
                ViewDispatcher activityDispatcher=getBaseActivity().getDispatcher();
                if(activityDispatcher!=null) activityDispatcher.setCurrentGroup(group);
            }

            Fragment fragment = EditFragmentView.newInstance(group, bFirstView);
            bFirstView = false;

            return fragment;
        } catch (Exception e) {
            XoneBaseActivity baseActivity=getBaseActivity();
            if(baseActivity!=null) baseActivity.handleError(e);
            else e.printStackTrace();
        }

        return null;
    }

    /**
     * Unchecked cast to whatever type the caller expects.
     */
    private <T extends Context> T getContext() {
        return (T) weakReferenceContext.get();
    }

    private XoneBaseActivity getBaseActivity(){
        return (XoneBaseActivity)getContext();
    }

    /**
     * Page fragment for one group. Its arguments carry the group name, and onCreateView builds an
     * EditGroupView from the adapter's static fields.
     */
    public static class EditFragmentView extends Fragment {
        public EditFragmentView() {
            super();
        }

        /**
         * Arguments go in a Bundle so a fragment recreated by the framework still knows its group;
         * "isFirstGroup" is stored, but onCreateView here reads only "group".
         */
        public static Fragment newInstance(String groupPage, boolean firstView) {
            Fragment fragment = new EditFragmentView();
            Bundle args = new Bundle();
            args.putString("group", groupPage);
            args.putBoolean("isFirstGroup", firstView);
            fragment.setArguments(args);
            return fragment;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_container, container, false);
            Bundle bundle = getArguments();

            // Reached when the fragment was made without newInstance.
            if(bundle==null) throw new NullPointerException("Cannot get arguments");

            String group = bundle.getString("group");

            EditGroupView groupView = new EditGroupView(getContext());

            groupView.initEditGroupView(_handler, _objItem, _rootLayout.get(group), group,
                    _MaxScreenWidth, _MaxScreenHeight);

            try {
                // A createView failure is passed to the activity's handleError; the view is still
                // tagged and added below.
                groupView.createView(-1, -1, _ZoomX, _ZoomY);
            } catch (Exception e) {
                getBaseActivity().handleError(e);
            }

            groupView.setTag(Utils.getTagFormat("##GROUP##", group));

            // MATCH_PARENT for both sizes, so the group fills the container.
            RelativeLayout.LayoutParams eGroupViewParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The four align-parent rules pin the group view to every edge of the container.
            eGroupViewParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            eGroupViewParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            eGroupViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            eGroupViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            ((ViewGroup) rootView).addView(groupView, eGroupViewParams);

            return rootView;
        }

        /**
         * Casts the fragment's host context, so the host must implement IXoneActivity.
         */
        private IXoneActivity getBaseActivity(){
            return (IXoneActivity)getContext();
        }
    }
}
