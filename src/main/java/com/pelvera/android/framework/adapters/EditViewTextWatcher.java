/*
 * TextWatcher that enforces a character mask on edited text. After every change it deletes each
 * character that does not fit its position in the mask. Errors go to the
 * MainListCollectionActivity that hosts the parent view, if there is one.
 */
package com.pelvera.android.framework.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.pelvera.android.framework.activities.MainListCollectionActivity;

public class EditViewTextWatcher implements TextWatcher
{
  private View vParentView;
  /**
   * Mask codes: 'A' or 'Z' take an uppercase letter, 'a' or 'z' a lowercase letter, 'X' uppercase
   * or a digit, 'x' lowercase or a digit, 'N' or '#' a digit; any other character must match
   * literally, and a final '$' allows any number of extra characters.
   */
  private String sMask;

  public EditViewTextWatcher (View vParent, String sMask)
  {
    this.vParentView = vParent;
    this.sMask = sMask;
  }

  private void applyMask(Editable editable)
  {
    try
    {
      // A null or empty mask leaves the text unchanged.
      if (TextUtils.isEmpty(sMask))
        return;

      for (int nIndex = 0; nIndex < editable.length(); ++nIndex)
      {
        char cCurrentChar = editable.charAt(nIndex);
        // Checks each position covered by the mask except a final '$'; with mask "AA#$", the text
        // "AB12xy" is kept whole, because 'A', 'B' and '1' fit and positions 3 onward fall under
        // the '$'.
        if (nIndex < sMask.length() && !((nIndex == sMask.length() - 1) && (sMask.charAt(nIndex) == '$')))
        {
          if (
                !(((sMask.charAt(nIndex) == 'A') || (sMask.charAt(nIndex) == 'Z')) && Character.isLetter(cCurrentChar) && Character.isUpperCase(cCurrentChar))&&
                !(((sMask.charAt(nIndex) == 'a') || (sMask.charAt(nIndex) == 'z')) && Character.isLetter(cCurrentChar) && Character.isLowerCase(cCurrentChar))&&
                !((sMask.charAt(nIndex) == 'X') && ((Character.isLetter(cCurrentChar) && Character.isUpperCase(cCurrentChar)) || Character.isDigit(cCurrentChar)))&&
                !((sMask.charAt(nIndex) == 'x') && ((Character.isLetter(cCurrentChar) && Character.isLowerCase(cCurrentChar)) || Character.isDigit(cCurrentChar)))&&
                !(((sMask.charAt(nIndex) == 'N') || (sMask.charAt(nIndex) == '#')) && Character.isDigit(cCurrentChar))&&
                (sMask.charAt(nIndex) != cCurrentChar)
            )
          {
            editable.delete(nIndex, nIndex + 1);
          }
        }
        else
        {
          // Past the end of a mask without a final '$', extra characters are deleted, so mask
          // "AA##" cuts "AB123" to "AB12".
          if (sMask.charAt(sMask.length() - 1) != '$') //Indeterminate length
            editable.delete(nIndex, nIndex + 1);
        }
      }
    }
    catch(Exception e)
    {
      handleError(e);
    }
  }

  @Override
  public void afterTextChanged(Editable editable)
  {
    // Deleting from the Editable here notifies the watchers again, so the mask is reapplied to the
    // shortened text.
    applyMask (editable);
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {

  }

  private void handleError(Exception e)
  {
    if (vParentView != null)
    {
      Context baseContext = vParentView.getContext();
      // Only a MainListCollectionActivity context gets the error; any other context prints the
      // stack trace.
      if (baseContext instanceof MainListCollectionActivity)
        ((MainListCollectionActivity)baseContext).handleError(e);
      else
        e.printStackTrace();
    }
    else
      e.printStackTrace();
  }
}
