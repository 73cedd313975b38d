/*
 * Wraps an arbitrary object so it can be passed through an Android Parcel. writeToParcel writes
 * the value's class name and then the value itself. The Parcel constructor reads them back in the
 * same order, resolving the name to a Class so that its class loader can be passed to readValue.
 */
package xone.runtime.core;

import android.os.Parcel;
import android.os.Parcelable;

public class XoneValue implements Parcelable {

    public static final Creator<XoneValue> CREATOR = new Creator<XoneValue>()
    {
        @Override
        public XoneValue createFromParcel(final Parcel parcel)
        {
            return new XoneValue(parcel);
        }

        @Override
        public XoneValue[] newArray(int i)
        {
            return new XoneValue[i];
        }
    };
    private final Object value;

    public XoneValue(Object value)
    {
        this.value = value;
    }

    /**
     * When the stored class name cannot be resolved, the wrapped value becomes null and readValue
     * is not called.
     */
    public XoneValue(Parcel parcel)
    {
        Class type;
        try {
            type = Class.forName(parcel.readString());
        } catch (ClassNotFoundException e) {
            value = null;
            return;
        }

        if (type == null)
        {
            value = null;
            return;
        }

        // The class loader of the named class is used so that readValue can rebuild values of that
        // class.
        value = parcel.readValue(type.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int i)
    {
        // A null value is written under Object's class name, which the reader can resolve. The
        // name has to be written before the value, because the constructor reads them in that
        // order.
        parcel.writeString((value != null ? value.getClass() : Object.class).getName());
        parcel.writeValue(value);
    }
}
