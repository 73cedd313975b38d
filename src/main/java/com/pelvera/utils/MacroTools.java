/*
 * Handles the login-start macro by copying three login variables into an Intent and passing it to
 * the activity as its result before finishing the edit view. If the macro text contains the
 * replica token, the replicator is started first. The object overload also adds the object's index
 * in its owner collection; the collection overload does not. The constants serve both as macro
 * tokens and as Intent extra keys.
 */
package com.pelvera.utils;

import android.content.Intent;

import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneCollection;
import com.pelvera.interfaces.IXoneObject;

public class MacroTools {
    /**
     * No instances; only static helpers.
     */
    private MacroTools() {}

    public  static final String MACRO_LOGIN_START = "##LOGIN_START##";
    public  static final String MACRO_LOGIN_USERCOLL = "##LOGIN_USERCOLL##";
    public  static final String MACRO_LOGIN_NEWUSER = "##LOGIN_NEWUSER##";
    public  static final String MACRO_LOGIN_NEWPASS = "##LOGIN_NEWPASS##";
    public  static final String MACRO_STARTREPLICA = "##STARTREPLICA##";
    public  static final String MACRO_LOGIN_COLL_OBJECT_INDEX = "##LOGIN_COLL_OBJECT_INDEX##";

    /*handles ##LOGIN_START## in string property*/

    public static void handleLoginStartMacro(IXoneObject xoneObject, String macroValue, IXoneActivity activity){
        // macroValue must not be null, since contains() on null throws.
        if (macroValue.contains(MacroTools.MACRO_STARTREPLICA)){
            if (activity!=null)
                activity.startReplicator();
        }
        Intent resultIntent=new Intent();
        // Each variable is cast to String; a value of another type throws ClassCastException,
        // while a null value is stored as a null extra.
        resultIntent.putExtra(MacroTools.MACRO_LOGIN_USERCOLL, (String) xoneObject.getVariables(MacroTools.MACRO_LOGIN_USERCOLL));
        resultIntent.putExtra(MacroTools.MACRO_LOGIN_NEWUSER, (String)xoneObject.getVariables(MacroTools.MACRO_LOGIN_NEWUSER));
        resultIntent.putExtra(MacroTools.MACRO_LOGIN_NEWPASS, (String)xoneObject.getVariables(MacroTools.MACRO_LOGIN_NEWPASS));
        IXoneCollection coll= xoneObject.getOwnerCollection();
        // The index extra is present only when the object belongs to a collection, so readers must
        // treat it as optional.
        if (coll!=null) {
            int objectIndex=coll.ObjectIndex(xoneObject);
            resultIntent.putExtra(MACRO_LOGIN_COLL_OBJECT_INDEX,objectIndex);
        }

        // With a null activity the Intent is built and then dropped, and no result is set.
        if (activity!=null) {
            activity.setResultCodeAndData(10, resultIntent);
            activity.finishEditViewActivity(-255);
        }
    }



    /*handles ##LOGIN_START## in string property*/
    public static void handleLoginStartMacro(IXoneCollection collection, String macroValue, IXoneActivity activity){
        if (macroValue.contains(MacroTools.MACRO_STARTREPLICA)){
            if (activity!=null)
                activity.startReplicator();
        }
        Intent resultIntent=new Intent();
        resultIntent.putExtra(MacroTools.MACRO_LOGIN_USERCOLL, (String) collection.getVariables(MacroTools.MACRO_LOGIN_USERCOLL));
        resultIntent.putExtra(MacroTools.MACRO_LOGIN_NEWUSER, (String)collection.getVariables(MacroTools.MACRO_LOGIN_NEWUSER));
        resultIntent.putExtra(MacroTools.MACRO_LOGIN_NEWPASS, (String)collection.getVariables(MacroTools.MACRO_LOGIN_NEWPASS));

        if (activity!=null) {
            activity.setResultCodeAndData(10, resultIntent);
            activity.finishEditViewActivity(-255);
        }
    }






}
