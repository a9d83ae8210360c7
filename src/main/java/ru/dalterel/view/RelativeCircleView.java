/*
 * Circular button background that paints a red circle and a white arc whose sweep is the elapsed
 * share of a time window. A 25 ms Handler loop redraws continuously; it starts on attach and is
 * removed on detach. While rotation is on, each pass turns the arc 5 degrees. setTime also starts
 * a Timer that requests a redraw every 5 seconds, and stop cancels it.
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
import android.view.View;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import ru.dalterel.R;

public class RelativeCircleView extends RelativeLayout
{
    
    private final Paint mPaint;
    
    private final float mStroke;
    
    private RectF mRect = new RectF();
    
    private final Handler mHandler;
    
    /**
     * Side of the ring in pixels; it is taken only from square measure specs and stays 0 until a
     * square pass happens.
     */
    private int mSize;
    
    private boolean isPressed;

    private boolean isAttached;
    
    /**
     * Share of the ring to draw, where 1.0 is a full circle; 0.98 leaves a small gap before any
     * time is set. The arc's start angle is -90, which puts it at the top.
     */
    private float mPerctime = 0.98f;
    
    private int mAngle = -90;

    private boolean isRotated;

    private long mTimeStart;

    private long mTimeEnd;

    private Timer swipeTimer;
    
    public RelativeCircleView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mStroke = context.getResources().getDimension(R.dimen.circle_width);
        mPaint.setStrokeWidth(mStroke);
        mPaint.setAntiAlias(true);
        mHandler = new Handler();
        // onDraw recomputes the progress on every draw, with or without a background.
        setWillNotDraw(false);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        
        // Only a square measure updates mSize, so a non-square pass keeps the previous ring size.
        if (parentWidth == parentHeight)
        {
            mSize = parentWidth;
        }
        
        this.setMeasuredDimension(parentWidth, parentHeight);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        boolean usedTouchEvent = true;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_CANCEL:
            // Release or cancel clears the pressed colours and then falls through to default, so
            // the parent's handling still runs. MOVE sets the pressed look and reports the event
            // as handled without calling the parent.
            case MotionEvent.ACTION_UP:
                isPressed = false;
                invalidate();
            default:
                usedTouchEvent = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                isPressed = true;
                invalidate();
                break;
        }
        
        return usedTouchEvent;
    }
    
    public void setPercentTime(float percent) 
    {
        mPerctime = percent;
        postInvalidate();
    };
    
    public void setTime(long timestart, long timeend) 
    {
        mTimeStart = timestart;
        mTimeEnd = timeend;
        if (mTimeStart!=0&&mTimeEnd!=0)
        {
            // Elapsed share of the window: start 1000, end 2000 and now 1500 give 0.5, which is an
            // arc of 180 degrees. Past the end, the value goes above 1.
            mPerctime = (float)(System.currentTimeMillis()-mTimeStart)/(float)(mTimeEnd-mTimeStart);
        }
        // The old Timer is cancelled before a new one is made, so each call leaves one 5-second
        // redraw timer running.
        if (swipeTimer != null)
        {
            swipeTimer.cancel();
            swipeTimer.purge();
        }
        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            
            @Override
            public void run()
            {
                // postInvalidate is used because a TimerTask runs on the Timer's own thread, not
                // the UI thread.
                postInvalidate();
            }
        }, 0, 5000);
        invalidate();
    };

    Runnable mUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            postInvalidate(); 
            
            mHandler.postDelayed(mUpdater, 25);
        }
    };
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        mUpdater.run();
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        mHandler.removeCallbacks(mUpdater);
    }
    
    public void setRotate(boolean rotate)
    {
        isRotated = rotate;
    }

    public void stop()
    {
        isAttached = false;
        if (swipeTimer != null)
        {
            swipeTimer.cancel();
            swipeTimer.purge();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        
        mPaint.setColor(getResources().getColor(isPressed ? R.color.base_dark_red : R.color.base_dirt_red));
        // With mSize 100 and a stroke of 5, size is 90; the circle is centred at 50,50 with radius
        // 45, and the arc rectangle spans 5 to 95.
        int size = (int)(mSize - (mStroke * 2));
        canvas.drawCircle(size / 2 + mStroke, size / 2 + mStroke, (size / 2), mPaint);
        
        mRect.set(mStroke, mStroke, size + mStroke, size + mStroke);
        mPaint.setColor( isPressed ? getResources().getColor(R.color.set_gray_light) : Color.WHITE);
        canvas.save();
        // Once rotating, the angle keeps stepping even after rotation is switched off, until it is
        // back at -90. From -355 it goes to -360, wraps to 0, then steps down to -90 and stops.
        if (isRotated || mAngle!=-90)mAngle-=5;
        if (mAngle<=-360) mAngle = 0;
        canvas.rotate(mAngle, mSize/2, mSize/2);
        canvas.drawArc(mRect, 0, 360*mPerctime, false, mPaint);
        canvas.restore();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (mTimeStart!=0&&mTimeEnd!=0)
        {
            mPerctime = (float)(System.currentTimeMillis()-mTimeStart)/(float)(mTimeEnd-mTimeStart);
        }
        // dispatchDraw then draws the ring over the children, once a pass.
    }
    
}
