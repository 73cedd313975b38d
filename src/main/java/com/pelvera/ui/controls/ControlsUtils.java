/*
 * Static helpers that turn string properties of a data object into Android view state: disabled
 * and hidden flags, gravity, screen orientation, margins, padding and image-button backgrounds.
 * The disabled and hidden checks read "locked" and "disableedit" properties from the object or its
 * owner collection, and ask IDynamicLayout when the object implements it, otherwise the
 * XoneDataLayout. Gravity strings are pipe-separated tokens OR-ed into one Gravity mask, then
 * written to the view or to its layout params. createCustomButton finds or builds an ImageButton
 * inside a parent, sizes it, and calls createButtonStates to give it a pressed and an unpressed
 * background. Several methods cast the application context to IXoneAndroidApp for base sizes and
 * file paths, so the application class must implement it.
 */
package com.pelvera.ui.controls;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.formula.FormulaUtils;
import com.pelvera.interfaces.IDynamicLayout;
import com.pelvera.interfaces.IFloatingView;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;
import com.pelvera.utils.LocalizationUtils;

import xone.utils.StringUtils;

/**
 * Holds no state; every member is static and works only on the arguments it is given.
 */
public class ControlsUtils
{
    /**
     * A collection "locked" value wins: Boolean.parseBoolean accepts only "true" in any case, and
     * a null value counts as false. When the collection is locked the result is true and the group
     * formula is never evaluated. Otherwise an empty group name gives false, and a named group
     * returns evalFormula of that group's "disableedit" value. For example, locked "TRUE" with
     * group "G" gives true, and locked null with group "" gives false.
     */
    public static boolean isGroupDisabled(@NonNull final IXoneObject xoneObject,
                                          @NonNull final String groupName)
            throws Exception
    {
        final IXoneCollection xoneCollection = xoneObject.getOwnerCollection();
        final boolean disabled = Boolean.parseBoolean(xoneCollection.CollPropertyValue("locked"));

        return ((TextUtils.isEmpty(groupName) == false) &&
                (disabled == false)) ? FormulaUtils.evalFormula(xoneObject,
                        xoneCollection.GroupPropertyValue(groupName, "disableedit")) :
                disabled;
    }

    /**
     * The field's "locked" value is parsed with a default of false. The || short-circuits, so the
     * "disableedit" formula is evaluated only for fields that are not locked.
     */
    public static boolean isPropertyDisabled(@NonNull final IXoneObject xoneObject,
                                             @NonNull final String fieldName) throws Exception
    {
        return StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(fieldName, "locked"), false)
                    || FormulaUtils.evalFormula(xoneObject,
                    xoneObject.FieldPropertyValue(fieldName, "disableedit"));
    }

    /**
     * Unlike the two-argument overload, this one never evaluates "disableedit". After the "locked"
     * check, an IDynamicLayout object answers for this field. Any other object gets the layout's
     * own isDisabled(), which does not look at fieldName at all.
     */
    public static boolean isPropertyDisabled(@NonNull final IXoneObject xoneObject,
                                             @NonNull final XoneDataLayout dataLayout,
                                             @NonNull final String fieldName) throws Exception
    {
        if(StringUtils.ParseBoolValue(xoneObject.FieldPropertyValue(fieldName, "locked"), false))
            return true;

        if(xoneObject instanceof IDynamicLayout)
            return ((IDynamicLayout)xoneObject).isDisabled(fieldName);
        else
            return dataLayout.isDisabled();
    }

    public static boolean isPropertyHidden(@NonNull final IXoneObject xoneObject,
                                               @NonNull final XoneDataLayout dataLayout,
                                               @NonNull final String fieldName)
            throws InterruptedException
    {
        // An empty name is rejected before any lookup. True means hidden.
        if(TextUtils.isEmpty(fieldName))
            throw new NullPointerException("Empty property name passed to isPropertyHidden()");

        // Only IDynamicLayout objects answer for this field; for any other object the whole
        // layout's hidden flag is returned and fieldName only takes part in the empty check above.
        if(xoneObject instanceof IDynamicLayout)
            return ((IDynamicLayout)xoneObject).isHidden(fieldName);
        else
            return dataLayout.isHidden();
    }
    /**
     * A null view makes this a no-op. Tokens are split on "|" and matched exactly and
     * case-sensitively; unknown tokens add nothing. For example, "center|left" gives
     * CENTER_VERTICAL | LEFT, and "top|right" gives TOP | RIGHT. LinearLayout, RelativeLayout and
     * TextView receive the mask as the gravity of their own content. A FrameLayout has the mask
     * written to its layout params instead, which sets where its parent places it.
     */
    public static void applyGravityToView(@Nullable final View contentView, @Nullable final  String gravityString)
    {
        if(contentView == null)
            return;

        int gravityValue = Gravity.NO_GRAVITY;
        if(TextUtils.isEmpty(gravityString) == false)
        {
            for (final String gravity : gravityString.split("\\|"))
            {
                if (TextUtils.equals(gravity, "center"))
                {
                    // Combined with a horizontal value, "center" only centers vertically and vice versa
                    if ((gravityString.split("\\|").length > 1) && ((gravityString.contains("left")) || (gravityString.contains("right"))))
                        gravityValue |= Gravity.CENTER_VERTICAL;
                    else if ((gravityString.split("\\|").length > 1) && ((gravityString.contains("top")) || (gravityString.contains("bottom"))))
                        gravityValue |= Gravity.CENTER_HORIZONTAL;
                    else
                        gravityValue |= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                }
                else if (TextUtils.equals(gravity, "left"))
                    gravityValue |= Gravity.LEFT;
                else if (TextUtils.equals(gravity, "right"))
                    gravityValue |= Gravity.RIGHT;
                else if (TextUtils.equals(gravity, "top"))
                    gravityValue |= Gravity.TOP;
                else if (TextUtils.equals(gravity, "bottom"))
                    gravityValue |= Gravity.BOTTOM;
            }
        }

        // An empty string, or one with no recognised token such as "middle", falls back to LEFT,
        // so a view always gets some gravity.
        if(gravityValue == Gravity.NO_GRAVITY)
            gravityValue = Gravity.LEFT;

        if (contentView instanceof LinearLayout)
            ((LinearLayout) contentView).setGravity(gravityValue);
        else if (contentView instanceof RelativeLayout)
            ((RelativeLayout) contentView).setGravity(gravityValue);
        else if(contentView instanceof FrameLayout)
        {
            // If the FrameLayout has no layout params, or params of another type, nothing is
            // applied and nothing is logged.
            final ViewGroup.LayoutParams layoutParam = contentView.getLayoutParams();

            if(layoutParam instanceof FrameLayout.LayoutParams)
            {
                ((FrameLayout.LayoutParams)layoutParam).gravity = gravityValue;
                // The params object is set back on the view so the new gravity causes a layout
                // request.
                contentView.setLayoutParams(layoutParam);
            }
            else if(layoutParam instanceof LinearLayout.LayoutParams)
            {
                ((LinearLayout.LayoutParams)layoutParam).gravity = gravityValue;
                // Same as the FrameLayout.LayoutParams branch, for a FrameLayout whose parent is a
                // LinearLayout.
                contentView.setLayoutParams(layoutParam);
            }
        } else if((contentView instanceof TextView) && (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD))
        {
            ((TextView)contentView).setGravity(gravityValue);
        } else
            Utils.DebugLog("XoneAndroidFramework", "applyGravityToView(): Unknown view type " + contentView.getClass().getName() +
                ", cannot apply gravity to view.");
    }

    /**
     * Token parsing matches applyGravityToView, but the result is OR-ed into defValue instead of
     * replacing it, and there is no LEFT fallback. An empty string leaves defValue as it is, even
     * NO_GRAVITY. This method only changes the params object and never calls setLayoutParams, so
     * the caller must attach the params to a view.
     */
    public static void applyGravityToLayout(@Nullable final ViewGroup.LayoutParams layoutParam,
                                            @Nullable final String gravityString,
                                            int defValue)
    {
        if(layoutParam == null)
            return;

        int gravityValue = Gravity.NO_GRAVITY;
        if(TextUtils.isEmpty(gravityString) == false)
        {
            for (final String gravity : gravityString.split("\\|"))
            {
                if (TextUtils.equals(gravity, "center"))
                {
                    // Combined with a horizontal value, "center" only centers vertically and vice versa
                    if ((gravityString.split("\\|").length > 1) && ((gravityString.contains("left")) || (gravityString.contains("right"))))
                        gravityValue |= Gravity.CENTER_VERTICAL;
                    else if ((gravityString.split("\\|").length > 1) && ((gravityString.contains("top")) || (gravityString.contains("bottom"))))
                        gravityValue |= Gravity.CENTER_HORIZONTAL;
                    else
                        gravityValue |= Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                }
                else if (TextUtils.equals(gravity, "left"))
                    gravityValue |= Gravity.LEFT;
                else if (TextUtils.equals(gravity, "right"))
                    gravityValue |= Gravity.RIGHT;
                else if (TextUtils.equals(gravity, "top"))
                    gravityValue |= Gravity.TOP;
                else if (TextUtils.equals(gravity, "bottom"))
                    gravityValue |= Gravity.BOTTOM;
            }
        }

        // Bits in defValue can only be added to, never cleared. For example, defValue
        // CENTER_VERTICAL with "left" gives CENTER_VERTICAL | LEFT.
        if(gravityValue != Gravity.NO_GRAVITY)
            defValue |= gravityValue;

        if(layoutParam instanceof FrameLayout.LayoutParams)
            ((FrameLayout.LayoutParams)layoutParam).gravity = defValue;
        else if(layoutParam instanceof LinearLayout.LayoutParams)
            ((LinearLayout.LayoutParams)layoutParam).gravity = defValue;
        else
            Utils.DebugLog("XoneAndroidFramework", "applyGravityToLayout(): Unknown LayoutParams type " + layoutParam.getClass().getName() +
                ", cannot apply gravity to layout.");
    }

    /**
     * An empty string is checked before the activity, and each rejected case is only logged. Only
     * the exact lowercase values "portrait", "landscape" and "sensor" are mapped to ActivityInfo
     * constants, and each is handed to the int overload.
     */
    public static void setScreenOrientation(@Nullable final Activity targetActivity, final String screenOrientation)
    {
        if(TextUtils.isEmpty(screenOrientation))
        {
            Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Empty screen orientation, ignoring request.");
            return;
        }

        if(targetActivity == null)
        {
            Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Invoked with null activity parameter, ignoring request.");
            return;
        }

        switch(screenOrientation)
        {
            case "portrait":
                setScreenOrientation(targetActivity, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                setScreenOrientation(targetActivity, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case "sensor":
                setScreenOrientation(targetActivity, ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                break;
            default:
                Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Unknown screen orientation value " + screenOrientation + ", ignoring request.");
        }
    }

    public static void setScreenOrientation(@NonNull final Activity targetActivity, int actInfoScreenOrientation)
    {
        if(targetActivity == null)
        {
            Utils.DebugLog("XoneAndroidFramework", "setScreenOrientation(): Invoked with null activity parameter, ignoring request.");
            return;
        }

        targetActivity.setRequestedOrientation(actInfoScreenOrientation);
    }

    /**
     * Only a BitmapDrawable background is cleared. Colors, state lists and other drawables are
     * kept.
     */
    public static void removeBitmapBackground(@NonNull final View targetView)
    {
        if(targetView == null)
            return;

        if(targetView.getBackground()!=null && targetView.getBackground() instanceof BitmapDrawable)
            targetView.setBackgroundDrawable(null);
    }

    /**
     * Despite the name, this sets the four margins, not the padding. Each side reads lmargin,
     * tmargin, rmargin or bmargin from the field. Horizontal sides are converted with the app base
     * width, column width, control width and xSize; vertical sides use the height values and
     * ySize. Floating views and views without layout params are left untouched.
     */
    public static void applyPaddingToView(@NonNull final View targetView, @NonNull final IXoneObject xoneObject, @NonNull final String propertyName,
                                          final int colWidth, final int colHeight, final int controlWidth, final int controlHeight,
                                          final int xSize, final int ySize)
            throws Exception
    {
        if((targetView instanceof IFloatingView)  && ((IFloatingView)targetView).isFloating())
            return;

        final ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();

        if(layoutParams == null)
            return;

        if (layoutParams instanceof ViewGroup.MarginLayoutParams)
        {
            final ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) layoutParams;

            // The application context must implement IXoneAndroidApp, otherwise this cast throws
            // ClassCastException.
            Context myContext = targetView.getContext().getApplicationContext();
            IXoneAndroidApp xoneApp = (IXoneAndroidApp) myContext;

            margins.setMargins(Utils.getZoom(Utils.getMarginFromString(myContext, xoneObject.FieldPropertyValue(propertyName, "lmargin"), xoneApp.getBaseWidth(), colWidth, controlWidth), xSize),
                               Utils.getZoom(Utils.getMarginFromString(myContext, xoneObject.FieldPropertyValue(propertyName, "tmargin"), xoneApp.getBaseHeight(), colHeight, controlHeight), ySize),
                               Utils.getZoom(Utils.getMarginFromString(myContext, xoneObject.FieldPropertyValue(propertyName, "rmargin"), xoneApp.getBaseWidth(), colWidth, controlWidth), xSize),
                               Utils.getZoom(Utils.getMarginFromString(myContext, xoneObject.FieldPropertyValue(propertyName, "bmargin"), xoneApp.getBaseHeight(), colHeight, controlHeight), ySize));
        }
        else
            Utils.DebugLog("XoneAndroidFramework", "applyPaddingToView(): LayoutParams type " + layoutParams.getClass().getName() + " is not an instance of MarginLayoutParams, cannot apply margins");
    }

    /**
     * Always sets all four paddings. It passes 0 as the last argument of each conversion and uses
     * the app base width and height as references, whereas setPadding passes the view's current
     * padding and caller-supplied maximum sizes.
     */
    public static void setInsidePadding(@NonNull final IXoneAndroidApp xoneApp,
                                        @NonNull final Context context,
                                        @NonNull final View targetView,
                                        @Nullable String leftPadding,
                                        @Nullable String topPadding,
                                        @Nullable String rightPadding,
                                        @Nullable String bottomPadding,
                                        final int colWidth, final int colHeight, final int xScreenSize, final int yScreenSize) {
        targetView.setPadding(Utils.getDimensionFromString(context, leftPadding, xoneApp.getBaseWidth(), colWidth, xScreenSize, 0),
                              Utils.getDimensionFromString(context, topPadding, xoneApp.getBaseHeight(), colHeight, yScreenSize, 0),
                              Utils.getDimensionFromString(context, rightPadding, xoneApp.getBaseWidth(), colWidth, xScreenSize, 0),
                              Utils.getDimensionFromString(context, bottomPadding, xoneApp.getBaseHeight(), colHeight, yScreenSize, 0));
    }

    /**
     * Returns without touching the view only when all four strings are empty. Otherwise every side
     * is converted, and each conversion gets the view's current padding on that side as its last
     * argument. Because of this, a side given as null or "" takes part in the call with the
     * existing value.
     */
    public static void setPadding(@NonNull final View targetView,
                                  @Nullable final String leftPadding,
                                  @Nullable final String topPadding,
                                  @Nullable final String rightPadding,
                                  @Nullable final String bottomPadding,
                                  final int maxWidth, final int maxHeight,
                                  final int colWidth, final int colHeight,
                                  final int xScreenSize, final int yScreenSize)
    {
        if(TextUtils.isEmpty(leftPadding) && TextUtils.isEmpty(topPadding) && TextUtils.isEmpty(rightPadding) && TextUtils.isEmpty(bottomPadding))
            return;

        targetView.setPadding(Utils.getDimensionFromString(targetView.getContext(), leftPadding, maxWidth, colWidth, xScreenSize, targetView.getPaddingLeft()),
                              Utils.getDimensionFromString(targetView.getContext(), topPadding, maxHeight, colHeight, yScreenSize, targetView.getPaddingTop()),
                              Utils.getDimensionFromString(targetView.getContext(), rightPadding, maxWidth, colWidth, xScreenSize, targetView.getPaddingRight()),
                              Utils.getDimensionFromString(targetView.getContext(), bottomPadding, maxHeight, colHeight, yScreenSize, targetView.getPaddingBottom()));
    }

    /**
     * The image name comes from propName, and an empty "img" property falls back to "icon". The
     * pressed image name is read from propName + "-sel" first, then from propName + "sel". Both
     * names are resolved to absolute paths, localized and loaded at the button size. If the base
     * image fails to load, the background is left unchanged.
     */
    public static void createButtonStates(@NonNull final Context context, @NonNull final IXoneObject xoneFile, @NonNull final String fieldName,
                                          @NonNull final String propName, final int buttonWidth, final int buttonHeight, @NonNull final View buttonView)
            throws Exception
    {
        final IXoneAndroidApp xoneApp = (IXoneAndroidApp) context.getApplicationContext();
        String imgName = xoneFile.FieldPropertyValue(fieldName, propName);

        if(TextUtils.isEmpty(imgName))
        {
            if(propName.equals("img"))
                imgName = xoneFile.FieldPropertyValue(fieldName, "icon");
        }

        String imgSelName = xoneFile.FieldPropertyValue(fieldName, propName + "-sel");
        if(TextUtils.isEmpty(imgSelName))
            imgSelName = xoneFile.FieldPropertyValue(fieldName, propName + "sel");

        final String imgPath = Utils.getAbsolutePath(xoneApp.getAppName(), xoneApp.getExecutionPath(), imgName, false, 2);

        final Drawable buttonDrawable = xoneApp.loadExternalFixedDrawableFile(context, LocalizationUtils.getLocaleFileName(context, imgPath, xoneApp.useTranslation()), 0, buttonWidth, buttonHeight);
        if(buttonDrawable != null)
        {
            StateListDrawable toReturn = new StateListDrawable();
            // The state set {-state_pressed} matches every state in which the view is not pressed,
            // so this entry covers the normal look and the pressed entry is reached only on press.
            toReturn.addState(new int[]{-android.R.attr.state_pressed}, buttonDrawable);

            if(TextUtils.isEmpty(imgSelName) == false)
            {
                final Drawable colorDrawable;
                // When the pressed name equals the normal name, the already loaded drawable is
                // reused and the file is not loaded a second time.
                if (imgSelName.equals(imgName))
                    colorDrawable = buttonDrawable.getCurrent();
                else
                {
                    final String imgSelPath = Utils.getAbsolutePath(xoneApp.getAppName(), xoneApp.getExecutionPath(), imgSelName, false, 2);
                    colorDrawable = xoneApp.loadExternalFixedDrawableFile(context, LocalizationUtils.getLocaleFileName(context, imgSelPath, xoneApp.useTranslation()), 0, buttonWidth, buttonHeight);
                }

                // If the pressed image fails to load, only the unpressed state is registered.
                if (colorDrawable != null)
                    toReturn.addState(new int[]{android.R.attr.state_pressed}, colorDrawable);
            }
            else if(buttonDrawable instanceof BitmapDrawable)
            {
                // No pressed image: build one from a shrunken copy of the image over a gray background
                Bitmap sourceImage = ((BitmapDrawable)buttonDrawable).getBitmap();
                if(sourceImage != null)
                {
                    // The blank bitmap has the same width, height and config as the source, so the
                    // pressed image lines up with the normal one.
                    BitmapDrawable targetDrawable = new BitmapDrawable(context.getResources(),
                                                                       Bitmap.createBitmap(sourceImage.getWidth(), sourceImage.getHeight(), sourceImage.getConfig()));

                    Paint mPaint = new Paint();
                    // An alpha of 60 out of 255 draws the image at roughly a quarter of its
                    // opacity over the gray.
                    mPaint.setAlpha(60);

                    Canvas c = new Canvas(targetDrawable.getBitmap());
                    c.drawColor(Color.GRAY);
                    c.drawARGB(0, 255, 255, 255);
                    // The image is shrunk by Utils.toPixels(context, 8) on each axis and drawn at
                    // 4 converted units on x and y, which insets it inside the gray fill. For
                    // example, if 8 converts to 16 pixels and 4 to 8, a 100×100 source becomes
                    // 84×84 at (8,8), leaving an 8-pixel gray border. A source smaller than the
                    // shrink amount gives a non-positive size, and createScaledBitmap throws.
                    c.drawBitmap(Bitmap.createScaledBitmap(sourceImage,
                                                           sourceImage.getWidth() - (int) Utils.toPixels(context, 8), sourceImage.getHeight() - (int) Utils.toPixels(context, 8), true),
                                 (int)Utils.toPixels(context, 4), Utils.convertFromDIPtoPixel(context, 4), mPaint);
                    // The bitmap was drawn into after the drawable wrapped it, so the drawable is
                    // invalidated to show the new pixels.
                    targetDrawable.invalidateSelf();

                    toReturn.addState(new int[]{android.R.attr.state_pressed}, targetDrawable);
                }
            }

            // Reached only when the base image loaded, so a failed load keeps the background
            // resource set earlier.
            buttonView.setBackgroundDrawable(toReturn);
        }
    }

    /**
     * Each call is keyed by buttonID. If the parent or any of its descendants already holds a view
     * with that ID, it is reused and only its visibility is updated. That view must be an
     * ImageButton, or the cast throws. Otherwise a new button is created, sized, given its
     * background and click listener, and added to the parent.
     */
    @NonNull
    public static ImageButton createCustomButton(@NonNull final ViewGroup parentControl, @NonNull final Context context, @NonNull final IXoneObject xoneFile,
                                                 @NonNull final View.OnClickListener onClickListener,
                                                 @NonNull final String fieldName, final int buttonID, final int buttonDrawable,
                                                 @NonNull final String sizeProp, @NonNull final String sizePropY, @NonNull final String imgPropName,
                                                 final boolean isHidden, final int maxWidth, final int maxHeight,
                                                 final int xSize, final int ySize)
            throws Exception
    {
        ImageButton buttonControl = (ImageButton)parentControl.findViewById(buttonID);

        if(buttonControl == null)
        {
            buttonControl = new ImageButton(context);
            buttonControl.setBackgroundResource(buttonDrawable);
            buttonControl.setId(buttonID);

            final IXoneAndroidApp xoneApp = (IXoneAndroidApp) context.getApplicationContext();
            final String targetSizeStr = xoneFile.FieldPropertyValue(fieldName, sizeProp);
            final String targetYSizeStr = xoneFile.FieldPropertyValue(fieldName, sizePropY);

            int buttonWidth;
            int buttonHeight;

            // When neither size property is set, the button is a 28-unit square converted by
            // Utils.toPixels. When one side converts to zero or less, it copies the other, so a
            // width-only value such as "40" gives a square. If both convert to zero or less, both
            // keep that value as the layout size.
            if(TextUtils.isEmpty(targetSizeStr) && TextUtils.isEmpty(targetYSizeStr))
                buttonWidth = buttonHeight = (int) Utils.toPixels(context, 28);
            else
            {
                buttonWidth = Utils.getDimensionFromStringCompat(context.getResources(), targetSizeStr, xoneApp.getBaseWidth(), maxWidth, xSize, -1);
                buttonHeight = Utils.getDimensionFromStringCompat(context.getResources(), targetYSizeStr, xoneApp.getBaseHeight(), maxHeight, ySize, -1);

                if(buttonWidth <= 0)
                    buttonWidth = buttonHeight;

                if(buttonHeight <= 0)
                    buttonHeight = buttonWidth;
            }

            // A button created just above has no layout params yet, so this is null and new
            // LinearLayout params are built.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonControl.getLayoutParams();

            if (params != null)
            {
                params.width = buttonWidth;
                params.height = buttonHeight;
            } else
                params = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);

            // The params are set before createButtonStates, which loads the images at params.width
            // by params.height.
            buttonControl.setLayoutParams(params);

            // The state drawable is built only when this exact property is non-empty. Otherwise
            // the button keeps the buttonDrawable resource as its background.
            if (StringUtils.IsEmptyString(xoneFile.FieldPropertyValue(fieldName, imgPropName)) == false)
                createButtonStates(context, xoneFile, fieldName, imgPropName, params.width, params.height, buttonControl);


            // Gravity is set on the same params object that addView receives, so it still takes
            // effect although it comes after setLayoutParams.
            params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            parentControl.addView(buttonControl, params);
            buttonControl.setOnClickListener(onClickListener);
        }

        // Visibility is applied on every call, for reused buttons too. GONE also removes the
        // button's space from the layout.
        if (isHidden == false)
            buttonControl.setVisibility(View.VISIBLE);
        else
            buttonControl.setVisibility(View.GONE);

        return buttonControl;
    }
}
