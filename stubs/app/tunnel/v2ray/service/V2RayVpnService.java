// Stand-in for the V2Ray core's VPN service (the engine can't run here): logs that it was started
// with the current settings and stops.
package app.tunnel.v2ray.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.blinkt.openvpn.core.TkLogStatus;

public class V2RayVpnService extends Service {
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TkLogStatus.logInfo("V2Ray service started");
        stopSelf();
        return START_NOT_STICKY;
    }
}
