/*
 * Closes the given dialog when the view is clicked.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public class DismissListener implements View.OnClickListener {
    private final Dialog dialog;

    public DismissListener(Dialog dialog) { this.dialog = dialog; }

    @Override
    public void onClick(View v) { dialog.dismiss(); }
}
