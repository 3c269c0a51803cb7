/*
 * Handles the result of a Play app-update check. When an update exists and the store allows the
 * immediate type, it launches that flow from the client activity. Otherwise nothing happens.
 */
package unnamed;

import android.content.IntentSender;

import com.eltatia.tunnel.activities.OpenVPNClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/** A newer app on the store starts the immediate update flow. */
public class UpdateSuccessListener implements OnSuccessListener<AppUpdateInfo> {
    private final OpenVPNClient client;
    private final AppUpdateManager manager;

    public UpdateSuccessListener(OpenVPNClient client, AppUpdateManager manager) {
        this.client = client;
        this.manager = manager;
    }

    @Override
    public void onSuccess(AppUpdateInfo info) {
        // Both conditions are needed. An available update that only allows the flexible type does
        // not start the flow.
        if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            try {
                // The flow's result returns to the client activity's onActivityResult with request
                // code 530.
                manager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, client, 530);
            } catch (IntentSender.SendIntentException ignored) {
            }
        }
    }
}
