/*
 * Landscape variant of EditViewHyper that adds no members of its own.
 */
package com.pelvera.android.framework.activities;

public class EditViewHyperLandscape extends EditViewHyper {

}
