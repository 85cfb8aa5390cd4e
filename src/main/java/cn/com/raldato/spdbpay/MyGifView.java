/*
 * Draws the loading animation resource frame by frame near the centre given by XiaoPuPayActivity's
 * width and height, looping without end. Each onDraw picks the frame from the time elapsed since
 * the first draw, modulo the clip duration, then calls invalidate to request the next frame.
 */
package cn.com.raldato.spdbpay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class MyGifView extends View {
    private long movieStart;
    /**
     * Decoded once for each view as it is constructed. Movie.decodeStream yields null for
     * undecodable data, and onDraw then draws nothing.
     */
    @SuppressLint("ResourceType")

    private Movie movie = Movie.decodeStream(getResources().openRawResource(
            R.drawable.loading));
    public MyGifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onDraw(Canvas canvas) {

        long now = SystemClock.uptimeMillis();
        // Zero marks that no frame has been drawn yet, so the first draw sets the start time.
        if (movieStart == 0) {
            movieStart = now;
        }
        if (movie != null) {
            int duration = movie.duration();
            // With a 1200 ms clip, 2500 ms after the first draw shows the frame at 100 ms.
            int relTime = (int) ((now - movieStart) % duration);
            movie.setTime(relTime);
            // Placed 70 pixels left of and above the centre computed from XiaoPuPayActivity.width
            // and height.
            movie.draw(canvas, XiaoPuPayActivity.width / 2 - 70,
                    XiaoPuPayActivity.height / 2 - 70);
            invalidate();
        }
    }
}
