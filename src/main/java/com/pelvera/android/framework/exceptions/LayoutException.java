/*
 * Builds unchecked exceptions for failures while generating a layout control or a list row. The
 * public factories turn any throwable into a LayoutException whose message is assembled from the
 * layout, the data object and the data object's owner collection, so the log shows where
 * generation failed. Constructors are private, so the factories are the only way to create one.
 */
package com.pelvera.android.framework.exceptions;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.interfaces.IListItem;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;
import com.pelvera.layout.XoneDataLayout;

public class LayoutException extends RuntimeException
{
	private LayoutException(@NonNull CharSequence strError)
	{
		super(strError.toString());
	}
	
	private LayoutException(@NonNull CharSequence strError, @NonNull Throwable e)
	{
		super(strError.toString(), e);
	}
	
	@NonNull
	public static LayoutException newInstance(@NonNull CharSequence strError)
	{
		return new LayoutException(strError);
	}

	@NonNull
	public static LayoutException newInstance(@Nullable XoneDataLayout layout,
	                                          @Nullable IXoneObject dataObject,
	                                          @NonNull Throwable e)
	{
		// A throwable that is already a LayoutException is returned as is, so an inner failure
		// keeps its own message instead of being wrapped again.
		if (e instanceof LayoutException)
			return (LayoutException) e;

		CharSequence strError;
		
		strError = getGeneratingControlErrorMessage(layout, dataObject, e);
		
		return new LayoutException(strError, e);
	}

	@NonNull
	public static LayoutException newInstance(@Nullable IXoneObject dataObject,
	                                          @NonNull Throwable e)
	{
		if (e instanceof LayoutException)
			return (LayoutException) e;

		CharSequence strError;

		// No layout is passed, so the message gets no property, group or container line.
		strError = getGeneratingControlErrorMessage(null, dataObject, e);

		return new LayoutException(strError, e);
	}
	
	private static CharSequence getGeneratingControlErrorMessage(@Nullable XoneDataLayout layout,
	                                                             @Nullable IXoneObject dataObject, @Nullable Throwable e)
	{
		// The collection is taken from the data object itself; with a null data object neither row
		// details nor a collection line appear.
		return getGeneratingControlErrorMessage(layout,
				dataObject, 
				dataObject != null ? dataObject.getOwnerCollection() : null, e);
	}

	private static CharSequence getGeneratingControlErrorMessage(@Nullable XoneDataLayout layout,
	                                                             @Nullable IXoneObject dataObject,
	                                                             @Nullable IXoneCollection collection,
	                                                             @Nullable Throwable e)
	{
		// Example: a list item with ID " 42 ", a layout that is neither group nor container with
		// property NAME, owner collection Orders and a NullPointerException without message gives
		// the lines Error generating row for content., In row ID: 42, In row property name: NAME,
		// In content collection: Orders, Exception type: NullPointerException, and Exception
		// details: followed by a new line reading No stack trace available.
		StringBuilder sb = new StringBuilder();
		
		boolean bIsListItem;
		bIsListItem = dataObject instanceof IListItem;
		
		if (bIsListItem)
		{
			sb.append("Error generating row for content.");
		
			IListItem listItem;
			listItem = (IListItem) dataObject;
			
			String strId;
			strId = listItem.getsID();
			// An empty ID falls back to the row's index.
			if (!TextUtils.isEmpty(strId))
			{
				sb.append("\nIn row ID: ");
				sb.append(strId.trim());
			}
			else
			{
				sb.append("\nIn row index: ");
				sb.append(String.valueOf(listItem.getIndex()).trim());
			}
		}
		else
		{
			sb.append("Error generating control."); // Generic handling
		}

		if (layout != null)
		{
			String strPropName;
			strPropName = layout.getPropData().getPropName();

			// The whole property line is skipped when the layout has no property name; the label
			// checks group before container, so a layout that is both is labelled as a group.
			if (!TextUtils.isEmpty(strPropName))
			{
				boolean bIsGroup;
				bIsGroup = layout.isGroup();

				boolean bIsContainer;
				bIsContainer = layout.isContainer();

				boolean bIsScrollable;
				bIsScrollable = layout.isScrollable();

				if (bIsGroup)
				{
					sb.append("\nIn group name: ");
				}
				else if (bIsContainer)
				{
					if (bIsScrollable)
						sb.append("\nIn scrollable container name: ");
					else
						sb.append("\nIn container name: ");
				}
				else
				{
					if (bIsListItem)
					{
						sb.append("\nIn row property name: ");
					}
					else
					{
						sb.append("\nProperty name: ");
					}
				}

				sb.append(strPropName);
			}
		}

		if (collection != null)
		{
			if (bIsListItem)
			{
				sb.append("\nIn content collection: ");
			}
			else
			{
				sb.append("\nIn collection: ");
			}
			
			sb.append(collection.getName());
		}

		if (e != null)
		{
			String strErrorType;
			strErrorType = e.getClass().getSimpleName();
			
			sb.append("\nException type: ");
			sb.append(strErrorType);
			sb.append("\nException details: ");
			
			String strMessage;
			strMessage = e.getMessage();
			if (!TextUtils.isEmpty(strMessage))
			{
				sb.append(strMessage);
			}
			else
			{
				sb.append("\nNo stack trace available.");
			}
		}
		else
		{
			sb.append("\nException details: No stack trace available.");
		}
		
		return sb;
	}
}
