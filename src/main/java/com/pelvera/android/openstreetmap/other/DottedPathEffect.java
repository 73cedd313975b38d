/*
 * Makes a stroked path draw as a row of circles of radius 6 stamped every fnWidth units along it,
 * each rotated to follow the path, starting at phase zero.
 */
package com.pelvera.android.openstreetmap.other;

import android.graphics.Path;
import android.graphics.PathDashPathEffect;

import androidx.annotation.NonNull;

public class DottedPathEffect extends PathDashPathEffect
{
    public DottedPathEffect(float fnWidth)
    {
        super(getNewPath(), fnWidth, 0,
               PathDashPathEffect.Style.ROTATE);
    }

    @NonNull
    private static Path getNewPath()
    {
        Path p = new Path();

        p.addCircle(0.0f, 0.0f, 6.0f, Path.Direction.CW);
        return p;
    }
};
