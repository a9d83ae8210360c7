/*
 * A TextView that draws a ring behind its text: a full circle plus an arc whose sweep shows
 * progress. Progress is set directly by setPercentTime or, once setTime gives nonzero start and
 * end times, recomputed from the clock on each draw. A handler loop started on attach redraws
 * every 25 ms until detach, and setTime also starts a Timer that requests a redraw every 5 s until
 * stop or the next setTime. Touch state switches both colours, and setRotate makes the arc spin.
 */
package ru.dalterel.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import ru.dalterel.R;

public class TvInCircleView extends TextView {

    private RectF mRect = new RectF();
    private Paint mPaint;
    private float mPerctime = 1f;
    private final float mStroke;
    private int mAngle = -90;
    private int mSize;
    private boolean isAttached;
    private long mTimeStart, mTimeEnd;
    private Timer swipeTimer;

    private final Handler mHandler;
    private boolean isPressed;
    private boolean isRotated;

    /**
     * Reposts itself, so once started it redraws about forty times a second until its callbacks
     * are removed.
     */
    Runnable mUpdater = new Runnable() {

        @Override
        public void run() {
            postInvalidate();
            mHandler.postDelayed(mUpdater, 25);
        }
    };

    public TvInCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mStroke = context.getResources().getDimension(R.dimen.circle_width);
        mPaint.setStrokeWidth(mStroke);
        mPaint.setAntiAlias(true);

        mHandler = new Handler();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // mSize changes only when width and height are equal, so a non-square spec keeps the
        // previous size, which starts at zero.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (width == height) {
            mSize = width;
        }
        setMeasuredDimension(width, height);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isResult;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                isPressed = false;
                invalidate();
                isResult = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_DOWN:
                isPressed = true;
                invalidate();
                isResult = super.onTouchEvent(event);
                break;
            // Move events are consumed without reaching TextView, which keeps the pressed colour
            // while the finger drags.
            case MotionEvent.ACTION_MOVE:
                isPressed = true;
                invalidate();
                isResult = true;
                break;
            default:
                isResult = super.onTouchEvent(event);
                break;
        }
        return isResult;
    }

    public void setPercentTime(float perc) {
        mPerctime = perc;
        postInvalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Running it directly redraws now and starts the repeating posts.
        mUpdater.run();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mUpdater);
    }

    public void setRotate(boolean isRotate) {
        this.isRotated = isRotate;
    }

    public void setTime(long timestart, long timeend) {
        this.mTimeStart = timestart;
        this.mTimeEnd = timeend;
        // The old timer is cancelled first so that repeated calls do not stack timers.
        if (swipeTimer != null) {
            swipeTimer.cancel();
            swipeTimer.purge();
        }
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                postInvalidate();

            }
        }, 0, 5000);
        invalidate();

    }

    public void stop() {
        isAttached = false;
        if (swipeTimer != null) {
            swipeTimer.cancel();
            swipeTimer.purge();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mTimeStart != 0 && mTimeEnd != 0) {
            // Example: start 1000, end 11000, now 6000 gives 5000 / 10000 = 0.5, a half ring;
            // times past the end give more than 1.
            mPerctime = (float) (System.currentTimeMillis() - mTimeStart) / (float) (mTimeEnd - mTimeStart);
        }
        mPaint.setColor(getResources().getColor(
                isPressed ? R.color.base_dark_red : R.color.base_dirt_red));
        // Example: mSize 100 and stroke 4 give 92, so the circle's centre is at 4 + 46 = 50 with
        // radius 46, keeping the stroke inside the view.
        int size = (int) (mSize - 2 * mStroke);
        canvas.drawCircle(mStroke + (size / 2), mStroke + (size / 2),
                size / 2, mPaint);
        mRect.set(mStroke, mStroke, size + mStroke, size + mStroke);
        mPaint.setColor(isPressed ? getResources().getColor(
                R.color.set_gray_light) : Color.WHITE);
        canvas.save();
        // Once the angle leaves -90 it keeps stepping even after rotation is turned off, and stops
        // only on its way back to -90, so the arc comes to rest at its starting position.
        if (isRotated || mAngle != -90) {
            mAngle -= 5;
        }
        if (mAngle <= -360) {
            mAngle = 0;
        }
        canvas.rotate(mAngle, mSize / 2, mSize / 2);
        // The sweep starts at 0 degrees, rotated by mAngle; at -90 it begins at the top and runs
        // clockwise.
        canvas.drawArc(mRect, 0, mPerctime * 360, false, mPaint);
        canvas.restore();
    }
}
