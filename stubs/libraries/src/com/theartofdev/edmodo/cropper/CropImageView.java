// Stand-in for the Android Image Cropper library's CropImageView: the library is not served here.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.ImageView;

/** Shows the image with the centred square that will be kept, and its thirds when asked. */
public class CropImageView extends ImageView {

    /**
     * Has only ON, unlike the library's enum, which also offers OFF and ON_TOUCH.
     */
    public enum Guidelines {
        ON
    }

    private final Paint pincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean guias;

    CropImageView(Context context, boolean guias) {
        super(context);
        this.guias = guias;
        pincel.setStyle(Paint.Style.STROKE);
        pincel.setColor(Color.WHITE);
        pincel.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
    }

    /**
     * The square is drawn fixed; the library's view lets the user drag and resize it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            return;
        }
        RectF imagen = new RectF(getDrawable().getBounds());
        getImageMatrix().mapRect(imagen);
        imagen.offset(getPaddingLeft(), getPaddingTop());
        float lado = Math.min(imagen.width(), imagen.height());
        float x = imagen.centerX() - lado / 2;
        float y = imagen.centerY() - lado / 2;
        canvas.drawRect(x, y, x + lado, y + lado, pincel);
        if (guias) {
            for (int i = 1; i < 3; i++) {
                canvas.drawLine(x + lado * i / 3, y, x + lado * i / 3, y + lado, pincel);
                canvas.drawLine(x, y + lado * i / 3, x + lado, y + lado * i / 3, pincel);
            }
        }
    }
}
