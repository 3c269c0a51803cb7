package unnamed

import android.view.View
import android.widget.TextView

/** The edited field and its end-icon view. */
class EditTextHolder(@JvmField val textView: TextView?, @JvmField val targetView: View)
