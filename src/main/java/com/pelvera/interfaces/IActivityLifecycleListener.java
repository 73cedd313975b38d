/*
 * Callbacks for pause and resume, taking no arguments and returning nothing.
 */
package com.pelvera.interfaces;

public interface IActivityLifecycleListener {

    public void onPause();

    public void onResume();
}
