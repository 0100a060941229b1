// Stand-in for the material-menu library's MaterialMenuDrawable: the library is not served here.
package com.balysv.materialmenu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Draws three bars (burger) or an arrow pointing back. The transformation offset runs from 0
 * (burger) to 1 (arrow) and on to 2 (burger again), turning the icon half a turn per unit.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState {
        BURGER, ARROW
    }

    public enum AnimationState {
        BURGER_ARROW
    }

    /** Bar thickness in dp. */
    public enum Stroke {
        THIN(2);

        final int dp;

        Stroke(int dp) {
            this.dp = dp;
        }
    }

    private static final int LADO_DP = 24;
    // Ends of the three bars (x1, y1, x2, y2 in dp from the centre) as a burger and as an arrow
    // pointing right, which half a turn brings to the left.
    private static final float[][] BURGER = {{-9, -6, 9, -6}, {-9, 0, 9, 0}, {-9, 6, 9, 6}};
    private static final float[][] FLECHA = {{1, -7, 8, 0}, {-8, 0, 8, 0}, {1, 7, 8, 0}};

    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float densidad;
    private float offset;

    public MaterialMenuDrawable(Context context, int color, Stroke stroke) {
        densidad = context.getResources().getDisplayMetrics().density;
        pincel.setColor(color);
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setStrokeCap(Paint.Cap.ROUND);
        pincel.setStrokeWidth(stroke.dp * densidad);
    }

    public void setIconState(IconState iconState) {
        offset = iconState == IconState.ARROW ? 1 : 0;
        invalidateSelf();
    }

    public void setTransformationOffset(AnimationState animationState, float value) {
        offset = Math.max(0, Math.min(2, value));
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        float t = offset <= 1 ? offset : 2 - offset;
        float cx = getBounds().exactCenterX();
        float cy = getBounds().exactCenterY();
        canvas.save();
        canvas.rotate(offset * 180, cx, cy);
        for (int i = 0; i < 3; i++) {
            float[] p = new float[4];
            for (int j = 0; j < 4; j++) {
                p[j] = (BURGER[i][j] + (FLECHA[i][j] - BURGER[i][j]) * t) * densidad;
            }
            canvas.drawLine(cx + p[0], cy + p[1], cx + p[2], cy + p[3], pincel);
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return Math.round(LADO_DP * densidad);
    }

    @Override
    public int getIntrinsicHeight() {
        return Math.round(LADO_DP * densidad);
    }

    @Override
    public void setAlpha(int alpha) {
        pincel.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        pincel.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
