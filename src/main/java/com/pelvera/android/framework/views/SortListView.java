package com.pelvera.android.framework.views;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvera.android.framework.R;
import com.pelvera.android.utils.Utils;
import com.pelvera.layout.FieldSortType;
import com.pelvera.properties.PropData;

import java.util.ArrayList;
import java.util.List;

/**
 * Sort panel of a collection list: one row per sortable property. Tapping a row sorts by it,
 * ascending first and then toggling; the new sort goes to the list's handler as message arg1 101
 * with the ORDER BY text under "sort", and the handler reloads the list.
 */
public class SortListView extends ListView implements AdapterView.OnItemClickListener
{
    private final Handler handler;
    private final List<PropData> lstProps;
    private final ArrayList<String> lstTitles;
    private final ArrayAdapter<String> adapter;
    private int nSortIndex;
    private int nSortState;

    public SortListView(Context context, Handler handler, List<PropData> lstProps)
    {
        super(context);
        this.handler = handler;
        this.lstProps = lstProps;
        this.lstTitles = new ArrayList<>();
        // -1 means no row is sorted yet, so the first tap on any row sorts ascending.
        this.nSortIndex = -1;
        this.nSortState = FieldSortType.SortNone;
        for (int i = 0; i < lstProps.size(); i++)
            lstTitles.add(getTitle(i));

        // The adapter holds lstTitles itself, so setting its entries and calling
        // notifyDataSetChanged updates the rows.
        adapter = new ArrayAdapter<>(context, R.layout.simple_list_item_1, android.R.id.text1, lstTitles);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    /**
     * The property title, or its name when it has none; the sorted row ends with an up arrow for
     * ascending or a down arrow for descending.
     */
    private String getTitle(int nPosition)
    {
        PropData prop = lstProps.get(nPosition);
        String sTitle = TextUtils.isEmpty(prop.getPropTitle()) ? prop.getPropName() : prop.getPropTitle();
        if (nPosition != nSortIndex)
            return sTitle;
        return sTitle + (nSortState == FieldSortType.SortDescending ? " \u25BC" : " \u25B2");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Taps on positions outside the property list are ignored.
        if (position < 0 || position >= lstProps.size())
            return;

        // The same row again turns the order round; another row starts ascending.
        if (position == nSortIndex && nSortState == FieldSortType.SortAscending)
            nSortState = FieldSortType.SortDescending;
        else
            nSortState = FieldSortType.SortAscending;
        nSortIndex = position;

        for (int i = 0; i < lstProps.size(); i++)
        {
            // Every property's state is rewritten, so only the tapped property keeps a sort state.
            // The titles are rebuilt after nSortState changes because getTitle reads it.
            lstProps.get(i).setSortState(i == nSortIndex ? nSortState : FieldSortType.SortNone);
            lstTitles.set(i, getTitle(i));
        }
        adapter.notifyDataSetChanged();

        // For example, property "name" gives "name" when ascending and "name DESC" when
        // descending.
        String sSort = lstProps.get(nSortIndex).getPropName();
        if (nSortState == FieldSortType.SortDescending)
            sSort += " DESC";

        Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.arg1 = Utils.SORT_LISTVIEW;
        Bundle data = new Bundle();
        data.putString("sort", sSort);
        msg.setData(data);
        handler.sendMessage(msg);
    }
}
