/*
 * Receives the end of a Play review-info request and writes to the debug log whether it succeeded.
 * The ReviewInfo result is not used.
 */
package unnamed;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

/** The review request's end is only logged. */
public class ReviewCompleteListener implements OnCompleteListener<ReviewInfo> {
    @Override
    public void onComplete(Task<ReviewInfo> task) { Log.d("Review", "review flow ready: " + task.isSuccessful()); }
}
