/*
 * Button used as an edit tab. It shows a cleaned title, carries a tag, and can show an optional
 * 24dp icon on its left or right.
 */
package com.pelvera.android.framework.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.appcompat.widget.AppCompatButton;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;

import java.io.IOException;

import xone.utils.StringUtils;

public class EditTabCustomView extends AppCompatButton {
    public EditTabCustomView(Context context, String tag,String title,
                             String icon, String position) throws IOException {
        super(context);
        setAllCaps(false);

        // A null title counts as empty, and every '&' is removed: "Save & Exit" becomes "Save
        // Exit". A title left empty sets null text.
        if(title==null) title="";
        title=title.replace("&","");

        if(!TextUtils.isEmpty(title)) setText(title);
        else setText(null);

        setTag(tag);

        // The icon is loaded from the app's resources path. Only position "right" puts it on the
        // right; any other value, null included, puts it on the left.
        if (!StringUtils.IsEmptyString(icon)) {
            xoneApp app= xoneApp.get();
            Drawable d = app.loadExternalFixedDrawableFile(context,
                    Utils.getResourcesPath(app.getAppName(), app.getExecutionPath(), icon),
                     0,(int) Utils.toPixels(context, 24f), 0);
            // setCompoundDrawables uses the drawable's own bounds, so they are set to 24dp square
            // first.
            if (d != null)
            {
                d.setBounds(0, 0, (int) Utils.toPixels(context, 24f),
                        (int) Utils.toPixels(context, 24f));
                if (TextUtils.equals(position,"right"))
                    setCompoundDrawables(null,null,d,null);
                else
                    setCompoundDrawables(d,null,null,null);
            }
        }
    }
}
