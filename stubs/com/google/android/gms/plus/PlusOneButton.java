/* Stand-in for the Google+ +1 button (play-services-plus): a plain button that says +1 and sends nothing. */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {
    public PlusOneButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("+1");
    }

    /**
     * Ignored here; the real button binds its +1 target.
     */
    public void initialize(String url, int activityRequestCode) {
    }
}
