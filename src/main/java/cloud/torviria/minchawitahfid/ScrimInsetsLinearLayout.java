/*
 * Linear layout that paints a drawable over the strips covered by system window insets, after its
 * children are drawn. The drawable is read from the insetForeground attribute when the view is
 * built; fitSystemWindows then keeps a copy of the insets, enables drawing and schedules a redraw,
 * and draw paints the top, bottom, left and right bands. While attached to a window the view
 * serves as the drawable's callback.
 */
package cloud.torviria.minchawitahfid;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

    private Drawable scrimDrawable;

    /**
     * Stays null until fitSystemWindows runs, and draw paints no bands before then.
     */
    private Rect insets;

    /**
     * One rectangle is reused for all four bands, so drawing a frame allocates nothing.
     */
    private Rect scrimBounds = new Rect();

    private InsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        initScrim(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        initScrim(context, attrs, defStyle);
    }

    /**
     * Uses the frame layout's styleable and reads its insetForeground drawable; without it there
     * is no scrim. Drawing stays off until fitSystemWindows supplies insets.
     */
    private void initScrim(final Context context, final AttributeSet attrs,
            final int defStyle) {
        final TypedArray attributes = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0
        );
        if (attributes == null) {
            return;
        }
        scrimDrawable = attributes.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        attributes.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas c) {
        // The scrim is painted after the children so it covers them.
        super.draw(c);
        final int width = getWidth();
        final int height = getHeight();
        // For a 720 by 1280 view with insets top 48, bottom 96 and zero sides, the bands are
        // (0,0,720,48) and (0,1184,720,1280); the left and right bands are zero wide, and they run
        // only between the top and bottom bands so no corner is painted twice.
        if ((insets != null) && (scrimDrawable != null)) {
            final int saveCount = c.save();
            // The scroll offset is added so the bands stay on the view's edges when content
            // scrolls; restoreToCount below removes it.
            c.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            // Right
            scrimBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom
            );
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(c);
            c.restoreToCount(saveCount);
        }
    }

    @Override
    protected boolean fitSystemWindows(final Rect insets) {
        // A copy is kept, so the caller changing its rectangle later does not affect the bands.
        this.insets = new Rect(insets);
        // Drawing is enabled only when a drawable exists.
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        // Returning true marks the insets as consumed, so they are not passed on to children.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registered so the drawable can invalidate this view when it changes; the link is
            // removed on detach.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(final InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }

    public interface InsetsCallback {
    }
}
