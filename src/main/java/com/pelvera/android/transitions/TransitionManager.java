/*
 * Turns animation tokens written as ##NAME## into Android Animation objects. createAnimation
 * rewrites two alias tokens, tries the two 3D rotations built in code, then looks the token up in
 * a static token-to-resource table loaded through AnimationUtils, falling back to alpha_in, and
 * finally sets the duration. setStartOffsetIfNeeded is a separate step that delays bounce
 * animations.
 */
package com.pelvera.android.transitions;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.animationlibrary.R;

import java.util.HashMap;

public class TransitionManager {
	/**
	 * Built once when the class initializes; lookups are exact and case-sensitive, and some tokens
	 * share a resource, such as ##FADE_IN## and ##ALPHA_IN##.
	 */
	private static final HashMap<String, Integer> mapAnimations = loadAnimationsMap();

	private static HashMap<String, Integer> loadAnimationsMap(){
		HashMap<String, Integer> mapAnimations = new HashMap<>();

		mapAnimations.put("##BOUNCE##", R.anim.bounce);
		mapAnimations.put("##MOVE_AWAY##", R.anim.move_away);
		mapAnimations.put("##GROW##", R.anim.grow);
		mapAnimations.put("##SHRINK##", R.anim.shrink);
		mapAnimations.put("##ALPHA_IN##", R.anim.alpha_in);
		mapAnimations.put("##ALPHA_OUT##", R.anim.alpha_out);
		mapAnimations.put("##FADE_IN##", R.anim.alpha_in);
		mapAnimations.put("##FADE_OUT##", R.anim.alpha_out);
		mapAnimations.put("##BOTTOM_IN##", R.anim.bottom_in);
		mapAnimations.put("##BOTTOM_OUT##", R.anim.bottom_out);
		mapAnimations.put("##BOUNCE_BOTTOM##", R.anim.bounce_bottom);
		mapAnimations.put("##BOUNCE_TOP##", R.anim.bounce_top);
		mapAnimations.put("##LEFT##", R.anim.to_left);
		mapAnimations.put("##LEFT_IN##", R.anim.to_left);
		mapAnimations.put("##LEFT_OUT##", R.anim.to_left_out);
		mapAnimations.put("##PUSH_IN##", R.anim.push_up_in);
		mapAnimations.put("##PUSH_OUT##", R.anim.push_up_out);
		mapAnimations.put("##RIGHT##", R.anim.to_right);
		mapAnimations.put("##RIGHT_IN##", R.anim.to_right);
		mapAnimations.put("##RIGHT_OUT##", R.anim.to_right_out);
		mapAnimations.put("##ROTATE_IN##", R.anim.rotate_in);
		mapAnimations.put("##ROTATE_OUT##", R.anim.rotate_out);
		mapAnimations.put("##TOP_IN##", R.anim.top_in);
		mapAnimations.put("##TOP_OUT##", R.anim.top_out);
		mapAnimations.put("##ZOOM_IN##", R.anim.zoom_enter);
		mapAnimations.put("##ZOOM_OUT##", R.anim.zoom_exit);
		mapAnimations.put("##PUSH_DOWN_IN##", R.anim.push_down_in);
		mapAnimations.put("##PUSH_DOWN_OUT##", R.anim.push_down_out);

		return mapAnimations;
	}
	
	@NonNull
	public static Animation createAnimation(@NonNull Context context, @NonNull String szAnimation, int nAnimationTime){
		// Resources and the window service are fetched through the application context, not the
		// caller's.
		Context appContext = context.getApplicationContext();
		loadAnimationsMap();

		szAnimation = replaceMacroAliases(szAnimation);
		
		Animation a = getSpecialAnimation(appContext, szAnimation, nAnimationTime);
		
		if(a!=null){
			//animación especial
		}else{
			Integer nAnimation = mapAnimations.get(szAnimation);
			if(nAnimation!=null){
				a = AnimationUtils.loadAnimation(appContext,nAnimation);
			} else {
				// Any unknown token, including a differently cased known one, yields alpha_in
				// instead of failing.
				a = AnimationUtils.loadAnimation(appContext,R.anim.alpha_in);
			}
		}

		// A non-negative time, 0 included, becomes the duration in milliseconds and any negative
		// one gives 600, so -1 becomes 600; this also sets the length of the special rotations.
		if(nAnimationTime >= 0)
			a.setDuration(nAnimationTime); 
		else
			a.setDuration(600); 
		
		return a;
	}
	
	@NonNull
	private static String replaceMacroAliases(@NonNull String szAnimation){
		// Each alias and its target map to the same resource in the table, so the rewrite leaves
		// the loaded animation unchanged.
		if(szAnimation.compareTo("##LEFT_IN##")==0){
			szAnimation = "##LEFT##";
		}else if(szAnimation.compareTo("##RIGHT_IN##")==0){
			szAnimation = "##RIGHT##";
		}
		return szAnimation;
	}

	@Nullable
	private static Animation getSpecialAnimation(@NonNull Context context, 
						@NonNull String szAnimation, int nAnimationTime){
		Context appContext = context.getApplicationContext();
		loadAnimationsMap();
		
		// The start offset equals nAnimationTime, which createAnimation also uses as the duration:
		// with 500 it waits 500 ms, then runs 500 ms.
		if(szAnimation.equals("##ROTATE3D_IN##")){
			Display display = getWindowManager(appContext).getDefaultDisplay();
			Animation animation = new Rotate3dAnimation(270, 360, display.getWidth()/2f, 0, 0f, false);
			animation.setStartOffset(nAnimationTime);
			animation.setFillAfter(false);
			return animation;
		}else if(szAnimation.equals("##ROTATE3D_OUT##")){
			Display display = getWindowManager(appContext).getDefaultDisplay();
			// The exit rotation starts at once, with no offset.
			Animation animation = new Rotate3dAnimation(0, 90, display.getWidth()/2f, 0, 0f, false);
			animation.setStartOffset(0);
			animation.setFillAfter(false);
			return animation;
		}
		
		// Null makes createAnimation fall back to the resource table.
		return null;

	}
	
	@NonNull
	public static Animation setStartOffsetIfNeeded(@NonNull Animation a, @NonNull String szAnimation, int nTime){
		//establecer el tiempo de inicio para los bounces
		if(szAnimation.compareToIgnoreCase("##BOUNCE##")==0){
			a.setStartOffset(nTime);
		}

		return a;
	}
	
	@NonNull
	private static WindowManager getWindowManager(@NonNull Context context){
		// Throws NullPointerException when no window service is returned, keeping the @NonNull
		// result.
		Object windowService = context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		if(windowService == null)throw new NullPointerException("Cannot obtain WindowManager instance");
		return (WindowManager) windowService;
	}

}
