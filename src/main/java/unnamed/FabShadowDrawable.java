/*
 * Drawable that paints only the drop shadow of a FloatingActionButton. It first draws a filled
 * circle with a shadow layer, then draws the same circle with a CLEAR transfer mode, which erases
 * the fill and leaves the shadow that falls outside it. The radius is half the button's size
 * dimension, widened by the progress ring width when the button shows a progress background.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.github.clans.fab.FloatingActionButton;

public final class FabShadowDrawable extends Drawable {

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final FloatingActionButton button;

    public float radius;

    public FabShadowDrawable(FloatingActionButton fab) {
        button = fab;
        // A software layer is set so that the shadow layer on the fill paint is rendered and the
        // CLEAR pass erases pixels in the view's own layer.
        fab.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fab.getColorNormal());
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        // In the layout editor the shadow is skipped, so there the drawable paints a circle that
        // the second pass then erases.
        if (!fab.isInEditMode()) {
            fillPaint.setShadowLayer(fab.getShadowRadius(), fab.getShadowXOffset(), fab.getShadowYOffset(), fab.getShadowColor());
        }
        // getDimensionPixelSize returns an int, so halving it truncates; for example 57 px gives a
        // radius of 28.
        radius = fab.getResources().getDimensionPixelSize(fab.getButtonSize() == FloatingActionButton.SIZE_NORMAL ? com.github.clans.fab.R.dimen.fab_size_normal : com.github.clans.fab.R.dimen.fab_size_mini) / 2;
        // If the reflective read fails, the fallback false skips the widening; if it succeeds, the
        // stored progress width is added to the radius.
        if ((Boolean) privateField(fab, "mProgressBarEnabled", false) && fab.isProgressBackgroundShown()) {
            radius += (Integer) privateField(fab, "mProgressWidth", 0);
        }
    }

    /** The button's progress bar flag and progress width have no accessor. */
    private static Object privateField(FloatingActionButton fab, String name, Object fallback) {
        try {
            java.lang.reflect.Field f = FloatingActionButton.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(fab);
        } catch (ReflectiveOperationException e) {
            // A renamed or missing field gives the caller's fallback instead of an exception.
            return fallback;
        }
    }

    @Override
    public final void draw(Canvas canvas) {
        // Integer division places the centre on whole pixels; an odd measured width of 57 puts it
        // at 28.
        canvas.drawCircle(
                (button.getMeasuredWidth() / 2),
                (button.getMeasuredHeight() / 2),
                radius,
                fillPaint);
        // Drawn after the fill at the same centre and radius, this pass clears the circle so that
        // only the shadow outside it remains.
        canvas.drawCircle(
                (button.getMeasuredWidth() / 2),
                (button.getMeasuredHeight() / 2),
                radius,
                shadowPaint);
    }

    /**
     * Alpha and color filter are ignored, so callers cannot fade or tint this drawable.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }

    @Override
    public final int getOpacity() {
        // UNKNOWN opacity, because the result is a partly transparent shadow ring.
        return PixelFormat.UNKNOWN;
    }
}
