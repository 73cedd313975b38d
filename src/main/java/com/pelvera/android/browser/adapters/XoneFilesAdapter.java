package com.pelvera.android.browser.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;
import com.pelvera.android.browser.data.FileItemData;
import com.pelvera.android.browser.data.FileViewHolder;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Backs a RecyclerView with the entries of one directory listing; items are appended in arrival
 * order and cleared wholesale before each new load.
 */
public class XoneFilesAdapter extends RecyclerView.Adapter<FileViewHolder> {

    private final Context context;
    /**
     * Copy-on-write so the background load task can read the list through getIndexFromName while
     * the UI thread appends to it.
     */
    private final CopyOnWriteArrayList<FileItemData> lstFiles = new CopyOnWriteArrayList<>();

    public XoneFilesAdapter(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        @SuppressLint("InflateParams")
        final LinearLayout vContainer = (LinearLayout) ViewGroup.inflate(context, R.layout.file_browser_list_item, null);
        return new FileViewHolder(vContainer);
    }

    @Override
    public synchronized void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        holder.setData(lstFiles.get(position));
    }

    @Override
    public synchronized int getItemCount() {

        return lstFiles.size();
    }

    /**
     * Get index based on given name.
     *
     * @param sName Name to search position
     * @param bIsFolder Whether the name belongs to a folder
     * @return Index from name
     */
    public synchronized int getIndexFromName(String sName, boolean bIsFolder) {

        // An empty list returns 0, the first slot, for both folders and files.
        if (lstFiles.size() == 0) {
            return 0;
        }
        else if (bIsFolder) {

            // Folders sort before files, so a folder belongs before the first file or before the
            // first folder whose name sorts after it.
            for (int i = 0; i < lstFiles.size(); i++) {

                final FileItemData data = lstFiles.get(i);
                if (!data.isFolder()) {
                    return i;
                }
                else if (sName.compareToIgnoreCase(data.getFileName().toLowerCase()) < 0) {
                    return i;
                }
            }
        }
        else {
            // Search for first file in list
            int nBaseIndex = 0;
            // Skips the leading folder block so a file is only ever placed among files.
            while (nBaseIndex < lstFiles.size()) {
                if (!lstFiles.get(nBaseIndex).isFolder()) {
                    break;
                }
                ++nBaseIndex;
            }

            for (int i = nBaseIndex; i < lstFiles.size(); i++) {
                if (sName.compareToIgnoreCase(lstFiles.get(i).getFileName().toLowerCase()) < 0) {
                    return i;
                }
            }
        }

        // No larger name was found, so the entry belongs at the end.
        return lstFiles.size();
    }

    /**
     * Remove all data
     */
    public synchronized void clearAll() {

        // Clear all files
        lstFiles.clear();

        // Inform data refresh
        notifyDataSetChanged();
    }

    /**
     * Add new File do adapter
     *
     * @param data New file to add
     */
    public synchronized void addNewFile(@NonNull FileItemData data) {

        // Add new file to list
        lstFiles.add(data);

        // Inform if have new file
        notifyItemInserted(lstFiles.size() - 1);
    }

    /*
     * Get resources from context.
     */
    public Resources getResources() {
        return context.getResources();
    }

    /**
     * Handle error from tasks
     *
     * @param e Exception to handle
     */
    public void handleError(Throwable e) {

        // Only the browser activity can show errors; any other context just logs the stack trace.
        if (context instanceof XoneFileBrowser) {
            ((XoneFileBrowser) context).handleError(e);
        }
        else {
            e.printStackTrace();
        }
    }
}
