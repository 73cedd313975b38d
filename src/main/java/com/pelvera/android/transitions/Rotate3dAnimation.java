package com.pelvera.android.transitions;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a view about the vertical axis through (fCenterX, fCenterY), from fFromDegrees to
 * fToDegrees, as seen in perspective. The view is pushed fDepthZ away from the viewer: at the end
 * of the run when bReverse is true, at the start (coming closer) when it is false.
 */
public class Rotate3dAnimation extends Animation
{
    private final float fFromDegrees;
    private final float fToDegrees;
    private final float fCenterX;
    private final float fCenterY;
    private final float fDepthZ;
    private final boolean bReverse;
    private Camera camera;

    public Rotate3dAnimation(float fFromDegrees, float fToDegrees, float fCenterX, float fCenterY, float fDepthZ, boolean bReverse)
    {
        this.fFromDegrees = fFromDegrees;
        this.fToDegrees = fToDegrees;
        this.fCenterX = fCenterX;
        this.fCenterY = fCenterY;
        this.fDepthZ = fDepthZ;
        this.bReverse = bReverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
        // The camera is built here because the framework calls initialize before any frame is
        // drawn.
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float fInterpolatedTime, Transformation t)
    {
        // Linear between the two angles: from 0 to 90 at time 0.5 gives 45.
        float fDegrees = fFromDegrees + ((fToDegrees - fFromDegrees) * fInterpolatedTime);
        Matrix matrix = t.getMatrix();

        // save/restore keeps each frame's translate and rotate from adding up on the shared
        // camera.
        camera.save();
        // With fDepthZ 310 and time 0.25, reverse gives 77.5 (moving away). Otherwise it gives
        // 232.5 (coming closer, reaching 0 at the end).
        camera.translate(0.0f, 0.0f, bReverse ? fDepthZ * fInterpolatedTime : fDepthZ * (1.0f - fInterpolatedTime));
        camera.rotateY(fDegrees);
        // Writes straight into the transformation's matrix, which the framework then applies to
        // the view.
        camera.getMatrix(matrix);
        camera.restore();

        // The camera turns about the origin, so the centre is moved there and back.
        matrix.preTranslate(-fCenterX, -fCenterY);
        matrix.postTranslate(fCenterX, fCenterY);
    }
}
