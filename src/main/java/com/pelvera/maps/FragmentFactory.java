/*
 * Static helpers, each of which begins one FragmentManager transaction, applies a single replace,
 * add, detach or remove, and commits it. Replace and add can also push the transaction onto the
 * back stack under a name. The commit style differs: replace, detach and remove use commit(),
 * which throws once the activity state is saved, while add uses commitAllowingStateLoss(), and one
 * remove runs synchronously with commitNowAllowingStateLoss().
 */
package com.pelvera.maps;

import android.annotation.SuppressLint;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class FragmentFactory {
	public static void replaceFragment(FragmentManager fm, int containerId, Fragment fragment, boolean bAddToBackStack) {
		// A null back-stack name leaves the entry unnamed.
		replaceFragment(fm, containerId, fragment, bAddToBackStack, null);
	}

	public static void replaceFragment(FragmentManager fm, int containerId, Fragment fragment, boolean bAddToBackStack, String sBackStackTag) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(containerId, fragment);
		if (bAddToBackStack)
			ft.addToBackStack(sBackStackTag);

		ft.commit();
	}

	public static void addFragment(FragmentManager fm, int containerId, Fragment fragment, boolean bAddToBackStack) {
		addFragment(fm, containerId, fragment, bAddToBackStack, null);
	}

	public static void addFragment(FragmentManager fm, int containerId, Fragment fragment, boolean bAddToBackStack, String sBackStackTag) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(containerId, fragment);
		if (bAddToBackStack)
			ft.addToBackStack(sBackStackTag);

		// Unlike replaceFragment, this add still commits after state is saved, and the change can
		// then be lost when the activity is restored.
		ft.commitAllowingStateLoss();
	}

	public static void detachFragment(FragmentManager fm, Fragment fragment) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.detach(fragment);
		ft.commit();
	}

	public static void removeFragment(FragmentManager fm, Fragment fragment) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(fragment);
		ft.commit();
	}

	@SuppressLint("CommitTransaction")
	public static void removeFragmentNowAllowingStateLoss(FragmentManager fm, Fragment fragment) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.remove(fragment);
		// Runs the removal immediately instead of scheduling it; commitNow does not allow
		// back-stack entries, and none is added here.
		ft.commitNowAllowingStateLoss();
	}
}
