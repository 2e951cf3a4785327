/*
 * An ImageView that works as a pressed-state button: while a finger is down it shows one
 * background drawable, and on release or cancel it shows another. Each constructor registers the
 * view as its own touch listener, and onTouch never consumes the event, so ordinary click handling
 * still runs.
 */
package com.ixlarel.faceswap1;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

public class CustomButton extends ImageView implements View.OnTouchListener {
    /**
     * Drawable resource ids set by setBackgrounds; 0 skips the swap for that phase, so a button
     * never given ids behaves like a plain ImageView.
     */
    int pressedBackground  = 0;
    int releasedBackground = 0;

    public CustomButton(Context context) {
        super(context);
        this.setOnTouchListener(this);
    }


    public CustomButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.setOnTouchListener(this);
    }

    public CustomButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.setOnTouchListener(this);
    }

    public void setBackgrounds(int downImgRsrc, int upImgRsrc) {
        this.pressedBackground = downImgRsrc;
        this.releasedBackground = upImgRsrc;
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                if (pressedBackground != 0)
                    this.setBackgroundResource(pressedBackground);
                break;
            }
            // A cancel, as when a scrolling parent takes the touch, also ends the press.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (releasedBackground != 0)
                    this.setBackgroundResource(releasedBackground);
                break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling, including
        // any OnClickListener, still runs after the background change.
        return false;
    }
}
