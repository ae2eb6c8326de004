/*
 * Stand-in for PinView (com.chaos.view), which the registry does not serve. It is an EditText that
 * takes only digits and shows them masked, for PIN entry; its length comes from the layout's
 * android:maxLength. With the animation on, the field pulses as each digit is typed.
 */
package com.chaos.view;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Draws as one plain edit field, unlike the library's PinView, which draws a separate box for each
 * digit.
 */
public class PinView extends AppCompatEditText {
    private boolean animationEnable;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }

    public void setAnimationEnable(boolean animationEnable) {
        this.animationEnable = animationEnable;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (animationEnable && lengthAfter > lengthBefore) {
            setScaleX(1.05f);
            setScaleY(1.05f);
            animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        }
    }
}
