/*
 * Portrait variant of EditViewHyper that adds no members of its own.
 */
package com.pelvera.android.framework.activities;

public class EditViewHyperPortrait extends EditViewHyper {

}
