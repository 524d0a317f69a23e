package raltalix.memeheaven.core;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

public abstract class DrawableTouchListener implements View.OnTouchListener {
    private Drawable endDrawable;

    /**
     * Index 2 of the compound drawables is taken as the end drawable; when the array is shorter or
     * that slot is null, every touch is passed on unhandled.
     */
    protected DrawableTouchListener(EditText editText) {
        Drawable[] compoundDrawables = editText.getCompoundDrawables();
        if (compoundDrawables.length > 2) {
            this.endDrawable = compoundDrawables[2];
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (this.endDrawable != null && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            // The touch is in the view's own coordinates, so the right edge is its width. A
            // 10-pixel margin on each side widens the hit area around the drawable; a touch
            // inside it is consumed.
            if (x >= ((view.getWidth() - endDrawable.getBounds().width()) - 10)
                    && x <= (view.getWidth() - view.getPaddingRight()) + 10) {
                if (y >= view.getPaddingTop() - 10 && y <= (view.getHeight() - view.getPaddingBottom()) + 10) {
                    onDrawableClick();
                    return true;
                }
            }
        }
        return false;
    }

    protected abstract void onDrawableClick();
}
