// Stand-in for the toggle library (not served): a switch that flips on a tap, drawn green when on.
package com.github.angads25.toggle.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;

import com.github.angads25.toggle.model.ToggleableView;

public class LabeledSwitch extends ToggleableView {
    public LabeledSwitch(Context context) {
        super(context);
        setMinimumHeight(64);
        setOnClickListener(v -> {
            setOn(!isOn);
            if (onToggledListener != null) onToggledListener.onSwitched(this, isOn);
        });
    }

    @Override
    protected void onDraw(Canvas canvas) { canvas.drawColor(isOn ? Color.rgb(46, 125, 50) : Color.GRAY); }
}
