/*
 * Stand-in for the SwitchButton library (not served by a registry): a plain compound button that
 * toggles when clicked; the layout gives its look.
 */
package me.xiaopan.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
