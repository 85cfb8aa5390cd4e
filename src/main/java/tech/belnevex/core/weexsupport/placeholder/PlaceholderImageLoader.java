package tech.belnevex.core.weexsupport.placeholder;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tech.belnevex.core.utils.MADPLogger;

/**
 * Shows a container's placeholder image until its page has rendered.
 */
public final class PlaceholderImageLoader {

    private PlaceholderImageLoader() {
    }

    /**
     * Puts the image into the placeholder view (which sits in the Activity's content view). A logo
     * (isLogo "true") is logoWidthDP x logoHeightDP, centred at the bottom, logoBottomMarginDP
     * above it; any other image is centred and fills the screen, or, where width or height pixels are
     * given, is at most that size (and the screen's) and not enlarged. A logo size not given is the
     * image's own.
     */
    public static void load(Activity activity, ImageView view, byte[] data, String name, String width, String height,
                            String logoBottomMarginDP, String isLogo, String logoWidthDP, String logoHeightDP) {
        if (activity == null || view == null) {
            return;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            MADPLogger.d("PlaceholderImageLoader::load::not an image: " + name);
            return;
        }
        view.setImageBitmap(bitmap);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams params;
        if ("true".equals(isLogo)) {
            params = new FrameLayout.LayoutParams(dp(activity, logoWidthDP, bitmap.getWidth()),
                    dp(activity, logoHeightDP, bitmap.getHeight()), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            params.bottomMargin = dp(activity, logoBottomMarginDP, 0);
        } else {
            // a size given is ImageView's maximum: the image keeps its aspect ratio and stays within the screen
            int maxWidth = pixels(width);
            int maxHeight = pixels(height);
            view.setAdjustViewBounds(true);
            view.setMaxWidth(maxWidth > 0 ? maxWidth : Integer.MAX_VALUE);
            view.setMaxHeight(maxHeight > 0 ? maxHeight : Integer.MAX_VALUE);
            params = new FrameLayout.LayoutParams(maxWidth > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT,
                    maxHeight > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        }
        view.setLayoutParams(params);
    }

    private static int pixels(String value) {
        try {
            return TextUtils.isEmpty(value) ? ViewGroup.LayoutParams.MATCH_PARENT : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    private static int dp(Activity activity, String value, int otherwise) {
        try {
            return TextUtils.isEmpty(value) ? otherwise : Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    Float.parseFloat(value.trim()), activity.getResources().getDisplayMetrics()));
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
