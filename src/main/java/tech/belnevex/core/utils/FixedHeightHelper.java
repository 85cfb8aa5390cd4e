package tech.belnevex.core.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Keeps a page's content above the soft keyboard where the window itself does not shrink for it
 * (e.g. a full-screen window): while the keyboard covers more than a quarter of the screen, the
 * Activity's content view is cut to the height left visible above it, plus offset pixels (a view of
 * a fixed height that fits there keeps it).
 */
public final class FixedHeightHelper {

    private FixedHeightHelper() {
    }

    public static void assistActivity(Activity activity, final int offset) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        if (child == null) {
            return;
        }
        final ViewGroup.LayoutParams params = child.getLayoutParams();
        final int originalHeight = params.height;
        child.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private int lastVisible;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                child.getWindowVisibleDisplayFrame(visible);
                int visibleHeight = visible.bottom - visible.top + offset;
                if (visibleHeight == lastVisible) {
                    return;
                }
                lastVisible = visibleHeight;
                int screenHeight = child.getRootView().getHeight();
                boolean covered = screenHeight - visibleHeight > screenHeight / 4;
                params.height = covered && (originalHeight < 0 || visibleHeight < originalHeight) ? visibleHeight : originalHeight;
                child.requestLayout();
            }
        });
    }
}
