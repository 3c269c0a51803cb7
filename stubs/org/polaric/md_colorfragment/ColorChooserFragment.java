// Stand-in for the colour chooser library (not served): a dialog of colours; a tap reports the
// colour, Apply and Cancel report the end to the activity (its ColorFragmentCallback).
package org.polaric.md_colorfragment;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.GridLayout;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class ColorChooserFragment extends DialogFragment {
    public interface ColorFragmentCallback {
        void onColorSelection(int color);

        void onFragmentDone(String tag);
    }

    public static final int[] COLORS = {0xFF5403FB, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
            0xFF009688, 0xFF4CAF50, 0xFFFF9800, 0xFF795548, 0xFF607D8B, 0xFF000000};
    private int preselected;

    public ColorChooserFragment preselect(int color) {
        preselected = color;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ColorFragmentCallback cb = (ColorFragmentCallback) requireActivity();
        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(4);
        for (int color : COLORS) {
            View swatch = new View(requireContext());
            swatch.setBackgroundColor(color);
            swatch.setMinimumWidth(96);
            swatch.setMinimumHeight(96);
            swatch.setAlpha(color == preselected ? 1f : 0.6f);
            swatch.setOnClickListener(v -> cb.onColorSelection(color));
            grid.addView(swatch);
        }
        return new AlertDialog.Builder(requireContext()).setView(grid)
                .setPositiveButton("Apply", (d, w) -> cb.onFragmentDone("Apply"))
                .setNegativeButton("Cancel", (d, w) -> cb.onFragmentDone("Cancel")).create();
    }
}
