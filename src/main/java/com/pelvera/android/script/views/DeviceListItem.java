/*
 * Builds a list row in code that shows a Bluetooth device's name in large text with its address
 * beneath it, and keeps the device the row stands for. Each constructor creates the two text views
 * and then calls init, which styles them, positions the address below the name and adds both to
 * the layout. Callers fill in the text through getName and getAddress and attach the device with
 * setPosition, which getBluetoothDevice later returns.
 */
package com.pelvera.android.script.views;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.pelvera.android.script.runtimeobjects.R;
import com.pelvera.android.utils.Utils;

public class DeviceListItem
        extends RelativeLayout
{
    private final AppCompatTextView vName;
    private final AppCompatTextView vAddress;
    private BluetoothDevice btDevice;

    public DeviceListItem(Context context)
    {
        super(context);

        // The text views are built in every constructor rather than in init because they are final
        // fields and can only be assigned in a constructor.
        vName = new AppCompatTextView(getContext());
        vAddress = new AppCompatTextView(getContext());

        init();
    }

    public DeviceListItem(Context context,
                          @Nullable AttributeSet attrs)
    {
        super(context, attrs);

        vName = new AppCompatTextView(getContext());
        vAddress = new AppCompatTextView(getContext());

        init();
    }

    @TargetApi(11)
    public DeviceListItem(Context context,
                          @Nullable AttributeSet attrs,
                          int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        vName = new AppCompatTextView(getContext());
        vAddress = new AppCompatTextView(getContext());

        init();
    }

    @TargetApi(21)
    public DeviceListItem (Context context,
                           AttributeSet attrs,
                           int defStyleAttr,
                           int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);

        vName = new AppCompatTextView(getContext());
        vAddress = new AppCompatTextView(getContext());

        init();
    }

    private void init()
    {
        // One typeface, taken from the application context, is shared by both text views.
        final Typeface normalTypeface = Utils.getDefaultTypeface(getApplicationContext());
        // Converts 5 dp to pixels for the screen density and applies it to all four sides, e.g. 10
        // px at density 2.0.
        final int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getContext().getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Name
        vName.setTypeface(normalTypeface);
        vName.setTextColor(0xFF000000);
        // The id is what the address view's BELOW rule refers to; without it the address would be
        // drawn over the name.
        vName.setId(R.id.list_item_name);
        vName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 19);
        addView(vName, layoutParams);

        // Address
        layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // A fresh LayoutParams is used because the first instance now belongs to the name view,
        // and adding this rule to it would move the name as well.
        layoutParams.addRule(RelativeLayout.BELOW, R.id.list_item_name);
        vAddress.setTypeface(normalTypeface);
        vAddress.setTextColor(0xFF000000);
        vAddress.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        addView(vAddress, layoutParams);
    }

    private Context getApplicationContext()
    {
        return this.getContext().getApplicationContext();
    }

    public TextView getName()
    {
        return vName;
    }

    public TextView getAddress()
    {
        return vAddress;
    }

    /**
     * Returns null until setPosition has been called.
     */
    public BluetoothDevice getBluetoothDevice()
    {
        return btDevice;
    }

    /**
     * Only stores the device for getBluetoothDevice; the name and address text are left unchanged.
     */
    public void setPosition(BluetoothDevice btDevice)
    {
        this.btDevice = btDevice;
    }
}
