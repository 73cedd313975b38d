/*
 * Starts a scan by adding a RunScanFragment configured from this wrapper's fields through a
 * Bundle. One constructor targets a data-object property and takes the object from the activity;
 * the other takes a node, a code type, flags and a JavaScript function. The function, data object,
 * target property and block flag are static, shared by every wrapper and read and cleared by
 * RunScanFragment after the result. A second wrapper built before the first result arrives
 * therefore replaces them. blockUntilResult polls that flag only when bExecuteCallback is false,
 * which neither constructor sets.
 */
package com.pelvera.android.barcodeplugin;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pelvera.interfaces.IXoneActivity;
import com.pelvera.interfaces.IXoneObject;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Function;

public class RunScanWrapper {

    private FragmentManager fragmentManager;
    private final String sTargetNode;
    private final String sCodeType;
    private final boolean bExecuteCallback;
    private final boolean bConfirmPicture;
    private final boolean bUseScanRectangle;
    private final boolean bSaveFile;

    private static boolean bBlockThread;
    private static Function jsFunction;
    private static IXoneObject dataObject;
    private static String sTargetProperty;

    public RunScanWrapper(@NonNull IXoneActivity activity, String sTargetProperty) {

        // The activity must also be a FragmentActivity for this cast to succeed.
        this.fragmentManager = ((FragmentActivity)activity).getSupportFragmentManager();
        this.sTargetNode = null;
        this.sCodeType = null;
        this.bExecuteCallback = true;
        this.bConfirmPicture = false;
        this.bUseScanRectangle = true;
        this.bSaveFile = true;
        // Stored statically so runScanWrapper and RunScanFragment see it; this constructor leaves
        // the static jsFunction as it is.
        RunScanWrapper.sTargetProperty = sTargetProperty;

        dataObject = activity.getCurrentXoneObject();
    }

    public RunScanWrapper(@NonNull FragmentActivity activity, IXoneObject xoneObject, String sTargetNode, String sCodeType, boolean bConfirmPicture, boolean bUseScanRectangle, boolean bSaveFile, Function jsFunction) {

        this.fragmentManager = activity.getSupportFragmentManager();
        this.sTargetNode = sTargetNode;
        this.sCodeType = sCodeType;
        this.bExecuteCallback = true;
        this.bConfirmPicture = bConfirmPicture;
        this.bUseScanRectangle = bUseScanRectangle;
        this.bSaveFile = bSaveFile;
        // Cleared so the fragment writes no property for this scan.
        sTargetProperty = null;
        dataObject = xoneObject;
        RunScanWrapper.jsFunction = jsFunction;
    }

    public void runScanWrapper() throws InterruptedException {

        RunScanFragment runScanFragment = new RunScanFragment();

        Bundle args = new Bundle();
        args.putString(RunScanFragment.EXTRA_TARGET_NODE, sTargetNode);
        args.putString(RunScanFragment.EXTRA_CODE_TYPE, sCodeType);
        args.putBoolean(RunScanFragment.EXTRA_EXECUTE_CALLBACK, bExecuteCallback);
        args.putBoolean(RunScanFragment.EXTRA_CONFIRM_PICTURE, bConfirmPicture);
        args.putBoolean(RunScanFragment.EXTRA_USE_SCAN_RECTANGLE, bUseScanRectangle);
        args.putBoolean(RunScanFragment.EXTRA_SAVE_FILE, bSaveFile);
        args.putString(RunScanFragment.EXTRA_TARGET_PROPERTY, sTargetProperty);
        // RunScanFragment's setArguments override copies these values into its fields before the
        // fragment is attached.
        runScanFragment.setArguments(args);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(runScanFragment, RunScanWrapper.class.getSimpleName());
        // Allows the fragment to be added even after the activity has saved its state; its
        // onAttach then launches the scan.
        fragmentTransaction.commitAllowingStateLoss();

        // Blocking must not happen on the main thread, because the result that clears the flag is
        // delivered there.
        if (!bExecuteCallback) blockUntilResult();
    }

    /**
     * Synchronized with the setter so a flag cleared on the main thread is seen by the polling
     * thread.
     */
    public static synchronized boolean getBlockThread() {
        return bBlockThread;
    }

    public static synchronized void setBlockThread(boolean bBlock) {
        bBlockThread = bBlock;
    }

    private void blockUntilResult() throws InterruptedException {

        setBlockThread(true);

        while (getBlockThread()) {
            // Polls once per second, so a waiting thread may resume up to about a second after the
            // flag is cleared.
            Thread.sleep(1000);
        }
    }

    public static Function getJavascriptFunction() {
        return jsFunction;
    }

    public static IXoneObject getDataObject() {
        return dataObject;
    }

    /**
     * RunScanFragment calls this with null to reset the shared function after a scan.
     */
    public static void setJavascriptFunction(BaseFunction javascriptFunction) {
        RunScanWrapper.jsFunction = javascriptFunction;
    }

    public static void setDataObject(IXoneObject dataObject) {
        RunScanWrapper.dataObject = dataObject;
    }

    public static void setTargetProperty(String sProperty) {
        RunScanWrapper.sTargetProperty = sProperty;
    }
}
