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
  private String nMask;

  public EditViewTextWatcher (View vParent, String nMask)
  {
    this.vParentView = vParent;
    this.nMask = nMask;
  }

  /**
   * Deletes each character that does not fit its mask position: A/Z upper letter, a/z lower
   * letter, X upper letter or digit, x lower letter or digit, N/# digit, any other mask character
   * only itself.
   */
  private void applyMask(Editable editable)
  {
    try
    {
      if (TextUtils.isEmpty(nMask))
        return;

      // After a deletion the next character shifts to nIndex but the index still advances, so that
      // character is not checked in this pass.
      for (int nIndex = 0; nIndex < editable.length(); ++nIndex)
      {
        char cCurrentChar = editable.charAt(nIndex);
        if (nIndex < nMask.length() && !((nIndex == nMask.length() - 1) && (nMask.charAt(nIndex) == '$')))
        {
          if (
                !(((nMask.charAt(nIndex) == 'A') || (nMask.charAt(nIndex) == 'Z')) && Character.isLetter(cCurrentChar) && Character.isUpperCase(cCurrentChar))&&
                !(((nMask.charAt(nIndex) == 'a') || (nMask.charAt(nIndex) == 'z')) && Character.isLetter(cCurrentChar) && Character.isLowerCase(cCurrentChar))&&
                !((nMask.charAt(nIndex) == 'X') && ((Character.isLetter(cCurrentChar) && Character.isUpperCase(cCurrentChar)) || Character.isDigit(cCurrentChar)))&&
                !((nMask.charAt(nIndex) == 'x') && ((Character.isLetter(cCurrentChar) && Character.isLowerCase(cCurrentChar)) || Character.isDigit(cCurrentChar)))&&
                !(((nMask.charAt(nIndex) == 'N') || (nMask.charAt(nIndex) == '#')) && Character.isDigit(cCurrentChar))&&
                (nMask.charAt(nIndex) != cCurrentChar)
            )
          {
            // Editing here fires afterTextChanged again, so the mask is reapplied to the changed
            // text.
            editable.delete(nIndex, nIndex + 1);
          }
        }
        else
        {
          // Text longer than the mask is removed unless the mask ends with '$', which allows any
          // length.
          if (nMask.charAt(nMask.length() - 1) != '$') //Indeterminate length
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
      if (baseContext instanceof MainListCollectionActivity)
        ((MainListCollectionActivity)baseContext).handleError(e);
      else
        e.printStackTrace();
    }
    else
      e.printStackTrace();
  }
}
