/*
 * Glide bitmap transformation that crops the centre square of an image and draws it with rounded
 * corners. The corner radius is the side length divided by divisor, 13 by default.
 */
package id.fb.video.downloader.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.Charset;
import java.security.MessageDigest;

public class RoundedCorners extends BitmapTransformation {

    /**
     * Fixed bytes that Glide mixes into its disk-cache key for results of this transformation.
     */
    private static final byte[] ID_BYTES = "myvdl.RoundedCorners".getBytes(Charset.defaultCharset());

    /**
     * Larger values give smaller corners, since the radius is side / divisor.
     */
    private float divisor;

    public RoundedCorners(Context context, float divisor) {
        super(context);
        this.divisor = divisor;
    }

    public RoundedCorners(Context context) {
        this(context, 13);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        //square crop, center pos
        int w = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // For a 200x100 bitmap w is 100, off_x is 50 and off_y is 0, selecting the middle 100x100
        // square.
        int off_x = (toTransform.getWidth() - w) / 2;
        int off_y = (toTransform.getHeight() - w) / 2;

        // The output is always w by w from Glide's pool; outWidth and outHeight are not used.
        Bitmap dest = pool.get(w, w, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (off_x != 0 || off_y != 0) {
            Matrix matrix = new Matrix();
            // Shifts the shader so the chosen square starts at the canvas origin.
            matrix.setTranslate(-off_x, -off_y);
            shader.setLocalMatrix(matrix);
        }

        paint.setShader(shader);
        paint.setAntiAlias(true);

        // With the default divisor a 130-pixel side gets a radius of 10.
        float radius = w / divisor;
        RectF rectF = new RectF(0, 0, w, w);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        return dest;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key holds only ID_BYTES, not divisor.
        messageDigest.update(ID_BYTES);
    }

}
