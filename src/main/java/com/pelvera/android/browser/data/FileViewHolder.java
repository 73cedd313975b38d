/*
 * Holds one list row, an image and a text inside a LinearLayout, and binds a FileItemData to it,
 * sizing and orienting the row from the hosting activity's thumbnail size and grid mode. A click
 * on a folder row updates the activity's current path and history stack and starts a new load. A
 * click on a file row returns the chosen file to the caller as the activity result and finishes.
 * The row's context must be the browser activity, since getActivity casts it directly.
 */
package com.pelvera.android.browser.data;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.pelvera.android.browser.R;
import com.pelvera.android.browser.activities.XoneFileBrowser;

public class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @NonNull
    private final ImageView vImageView;

    @NonNull
    private final TextView vTextView;

    @NonNull
    private final LinearLayout vContainer;

    /**
     * Last bound item; it stays null until setData gets past its activity check, and onClick
     * ignores clicks until then.
     */
    private FileItemData fileItemData;

    public FileViewHolder(@NonNull LinearLayout container) {
        super(container);

        if (container == null) {
            throw new NullPointerException("Container cannot be null");
        }

        vContainer = container;
        // Both child views are looked up once by id; the row layout must contain them or
        // construction fails with NullPointerException.
        vImageView = (ImageView) vContainer.findViewById(R.id.file_browser_list_item_image);
        vTextView = (TextView) vContainer.findViewById(R.id.file_browser_list_item_text);

        if (vImageView == null) {
            throw new NullPointerException("Cannot find image view in list item");
        }

        if (vTextView == null) {
            throw new NullPointerException("Cannot find text view in list item");
        }

        itemView.setOnClickListener(this);
    }

    public void setData(FileItemData fileItemData) {
        final XoneFileBrowser activity = getActivity();

        if (activity == null) {
            // Without an activity nothing is bound and the row keeps whatever it showed before.
            return;
        }

        this.fileItemData = fileItemData;
        vTextView.setText(fileItemData.getFileName());

        LinearLayout.LayoutParams imageViewLayoutParams = (LinearLayout.LayoutParams) vImageView.getLayoutParams();
        LinearLayout.LayoutParams textViewLayoutParams = (LinearLayout.LayoutParams) vTextView.getLayoutParams();

        // Layout params can be absent before the view has a parent, so square params are created;
        // otherwise the existing ones are resized so the image is getThumbnailSize on each side.
        if (imageViewLayoutParams == null) {
            imageViewLayoutParams = new LinearLayout.LayoutParams(activity.getThumbnailSize(), activity.getThumbnailSize());
        }
        else {
            imageViewLayoutParams.width = activity.getThumbnailSize();
            imageViewLayoutParams.height = activity.getThumbnailSize();
        }

        vImageView.setLayoutParams(imageViewLayoutParams);

        // Grid mode stacks the icon above the name with no weight on the text; list mode puts them
        // side by side and gives the text weight 1 so it fills the remaining width.
        if (activity.isInGridMode()) {

            vContainer.setOrientation(LinearLayout.VERTICAL);
            textViewLayoutParams.weight = 0;
        }
        else {
            vContainer.setOrientation(LinearLayout.HORIZONTAL);
            textViewLayoutParams.weight = 1;
        }

        vTextView.setLayoutParams(textViewLayoutParams);

        // Icon id 0 marks an image item: its loaded thumbnail is shown, or the generic file icon
        // when none was loaded.
        if (fileItemData.getIcon() == 0) {
            Drawable thumbnail = fileItemData.getThumbnail();
            if (thumbnail != null) {
                vImageView.setBackgroundDrawable(thumbnail);
            }
            else {
                vImageView.setBackgroundResource(R.drawable.ic_file_browser_file_icon);
            }
        }
        else {
            vImageView.setBackgroundResource(fileItemData.getIcon());
        }
    }

    @Nullable
    private XoneFileBrowser getActivity() {
        if (itemView == null) {
            return null;
        }
        return (XoneFileBrowser) itemView.getContext();
    }

    @Override
    public void onClick(View v) {
        final XoneFileBrowser activity = getActivity();

        if (activity == null) {
            return;
        }

        try {
            if (fileItemData == null) {
                return;
            }

            if (fileItemData.isFolder()) {

                int nFlags = activity.getFlags();
                // Navigation is refused when flag bit 0x1 is set and bit 0x2 is clear; for example
                // flags 1 block it, while flags 0 or 3 allow it.
                if (((nFlags & 1) > 0) && ((nFlags & 2) == 0)) {

                    // Can navigate?
                    return;
                }

                // When the history is empty the current folder is pushed first, so the starting
                // folder stays below the one being opened.
                if (activity.isStackEmpty()) {
                    activity.addToHistoryStack(activity.getCurrentPath());
                }

                activity.setCurrentPath(fileItemData.getFile());
                activity.addToHistoryStack(fileItemData.getFile());
                activity.runNewLoadFilesTask();
            }
            else {
                // Return selected file.
                Intent i = new Intent();
                // The file goes back as a file Uri in the intent data, with RESULT_OK.
                i.setData(Uri.fromFile(fileItemData.getFile()));
                activity.setResult(Activity.RESULT_OK, i);
                activity.finish();
            }
        }
        catch (Exception e) {
            // Any failure while navigating or delivering the result goes to the activity's error
            // handler instead of propagating.
            activity.handleError(e);
        }
    }
}
