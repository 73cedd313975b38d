/*
 * A centered horizontal LinearLayout holding an indeterminate ProgressBar and an ImageView, both
 * created hidden in init. create gives both children the same box size. The show and hide methods
 * toggle their visibility from any thread: they act at once on the UI thread and otherwise post
 * the change to this view's queue.
 */
package com.pelvera.android.framework.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.ui.runtime.UiUtils;

public class MainListImageContainer extends LinearLayout
{
    private ProgressBar vProgressBar;
    private ImageView vImageView;

    public MainListImageContainer(Context context) {
        super(context);
        init();
    }

    public MainListImageContainer(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainListImageContainer(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public MainListImageContainer(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Every instance gets this same fixed id.
        setId(R.id.editimgframe);

        setGravity(Gravity.CENTER);
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        );

        // The progress bar is built from a themed context so it gets themed styling, while the
        // image view below uses the plain context.
        vProgressBar = new ProgressBar(UiUtils.getNewThemedContext(getContext()));
        vProgressBar.setVisibility(View.GONE);
        vProgressBar.setIndeterminate(true);
        // Adding the bar first puts it at child index 0, before the image at index 1.
        addView(vProgressBar, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        vImageView = new ImageView(getContext());
        vImageView.setVisibility(View.GONE);

        addView(vImageView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each dimension is resolved by Utils.getDimensionFromString against the app's base width or
     * height, with the given default and WRAP_CONTENT also passed in. Both children then get the
     * same resolved width and height.
     */
    public void create(String sBoxWidth, String sBoxHeight, int nDefWidth, int nDefHeight)
    {
        xoneApp app = xoneApp.get();
        int nWidth = Utils.getDimensionFromString(app, sBoxWidth, app.getBaseWidth(), 0, nDefWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        int nHeight = Utils.getDimensionFromString(app, sBoxHeight, app.getBaseHeight(), 0, nDefHeight, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The params are never null here, because init added both children with WRAP_CONTENT
        // params.
        ViewGroup.LayoutParams layoutParams = vProgressBar.getLayoutParams();
        layoutParams.width = nWidth;
        layoutParams.height = nHeight;
        vProgressBar.setLayoutParams(layoutParams);

        layoutParams = vImageView.getLayoutParams();
        layoutParams.width = nWidth;
        layoutParams.height = nHeight;
        vImageView.setLayoutParams(layoutParams);
    }

    public void showProgressBar() {
        if (vProgressBar == null) {
            return;
        }

        if (Utils.isUiThread()) {
            vProgressBar.setVisibility(View.VISIBLE);
        } else {
            // A posted change runs later on the UI thread, so the bar may still be hidden when
            // this method returns. View.post holds the runnable until the view is attached.
            post(new Runnable() {
                @Override
                public void run() {
                    // Rechecked because the field is read again when the runnable runs.
                    if (vProgressBar != null) {
                        vProgressBar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    public void hideProgressBar() {
        if (vProgressBar == null) {
            return;
        }

        if (Utils.isUiThread()) {
            vProgressBar.setVisibility(View.GONE);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (vProgressBar != null) {
                        vProgressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Returns the image view at once, even when its visibility change is still queued, so callers
     * can set content before it appears.
     */
    public ImageView showImageView()
    {
        if (vImageView == null) {
            return null;
        }

        if (Utils.isUiThread()) {
            vImageView.setVisibility(View.VISIBLE);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (vImageView != null) {
                        vImageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        return vImageView;
    }

    /**
     * Mirrors hideProgressBar: the image is hidden at once on the UI thread, otherwise through a
     * posted runnable.
     */
    public void hideImageView() {
        if (vImageView == null) {
            return;
        }

        if (Utils.isUiThread()) {
            vImageView.setVisibility(View.GONE);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (vImageView != null) {
                        vImageView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public ImageView getImageView() {
        return vImageView;
    }
}
