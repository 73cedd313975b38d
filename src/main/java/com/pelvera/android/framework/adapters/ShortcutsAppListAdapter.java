/*
 * Shows a RecyclerView grid or list of IconCreationTask entries, each with its app name and an
 * icon loaded from the task's file. Each holder listens for taps on its own icon and uses its
 * current task to create a home-screen shortcut through Utils.createAppShortcut for this app's
 * package. setData copies the given tasks in without notifying, so the caller must call a notify
 * method afterwards for the rows to update.
 */
package com.pelvera.android.framework.adapters;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.framework.AppLauncherAndShortcuts;
import com.pelvera.android.framework.R;
import com.pelvera.android.utils.IconCreationTask;
import com.pelvera.android.utils.Utils;

import java.util.ArrayList;

public class ShortcutsAppListAdapter
        extends RecyclerView.Adapter<ShortcutsAppListAdapter.ViewHolder>{

    private final ArrayList<IconCreationTask> lstTasks;
    private final AppLauncherAndShortcuts activity;

    public ShortcutsAppListAdapter(@NonNull AppLauncherAndShortcuts activity){
        super();

        this.activity = activity;

        lstTasks = new ArrayList<>();
    }

    @SuppressLint("InflateParams")
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        // The second argument is the view type; whatever task it selects here is overwritten when
        // onBindViewHolder binds the real position.
        IconCreationTask task = lstTasks.get(i);
        LinearLayout view =
                (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.shortcuts_item_layout, null);
        ViewHolder viewHolder = new ViewHolder(view);
        viewHolder.setTask(task);

        viewHolder.vTitle.setText(task.getAppName());
        // Drawable.createFromPath returns null when the file cannot be decoded, which leaves the
        // icon empty.
        viewHolder.vIcon.setImageDrawable(Drawable.createFromPath(task.getIcon().getAbsolutePath()));
        viewHolder.vIcon.setScaleType(ImageView.ScaleType.FIT_XY);
        // The holder itself handles the tap, so it always uses the task from its latest bind.
        viewHolder.vIcon.setOnClickListener(viewHolder);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {

        // Rebinding replaces task, title and icon, which keeps recycled holders in step with their
        // new position.
        IconCreationTask task = lstTasks.get(i);

        viewHolder.setTask(task);
        viewHolder.vTitle.setText(task.getAppName());
        viewHolder.vIcon.setImageDrawable(Drawable.createFromPath(task.getIcon().getAbsolutePath()));
    }

    @Override
    public int getItemCount() {
        return lstTasks.size();
    }

    public void setData(ArrayList<IconCreationTask> lstTasks) {
        this.lstTasks.clear();
        // Copies references from the caller's list, so later changes to that list do not affect
        // this adapter.
        this.lstTasks.addAll(lstTasks);
    }

    public static class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        private IconCreationTask task;

        private final ImageButton vIcon;
        private TextView vTitle;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            vTitle = itemView.findViewById(R.id.shortcuts_activity_item_title);
            vIcon = itemView.findViewById(R.id.shortcuts_activity_item_icon);
        }

        public void setTask(IconCreationTask task) {
            this.task = task;
        }

        @Override
        public void onClick(View view) {
            try {
                Utils.createAppShortcut(view.getContext().getApplicationContext(),
                        task.getIcon(),
                        view.getContext().getPackageName(),
                        task.getAppName());
            } catch (Exception e) {
                // Shortcut failures are only printed and never shown to the user.
                e.printStackTrace();
            }
        }
    }
}
