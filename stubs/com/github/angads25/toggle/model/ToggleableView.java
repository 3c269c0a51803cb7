// Stand-in for the toggle library (not served): a view that is on or off and tells its listener.
package com.github.angads25.toggle.model;

import android.content.Context;
import android.view.View;

import com.github.angads25.toggle.interfaces.OnToggledListener;

public class ToggleableView extends View {
    protected boolean isOn;
    protected OnToggledListener onToggledListener;

    public ToggleableView(Context context) { super(context); }

    public boolean isOn() { return isOn; }

    public void setOn(boolean on) {
        isOn = on;
        invalidate();
    }

    public void setOnToggledListener(OnToggledListener listener) { onToggledListener = listener; }
}
