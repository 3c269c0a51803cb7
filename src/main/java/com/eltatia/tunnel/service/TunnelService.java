/*
 * Runs the tunnel as an Android foreground service. The first start command registers a
 * default-network callback and a local receiver for the stop and restart broadcasts; each start
 * replaces the status poller thread and, unless the intent carries START_SERVICE, shows an ongoing
 * notification and runs TunnelRunnable on a new thread. startTunnel logs the network state and
 * local IP and then starts V2RayVpnService, while stopTunnel stops the shared SSHThread,
 * interrupts its thread and clears it. Tunnel state lives in static fields (mTunnelManager,
 * tunnelThread, startTime, isRunning, lastNetworkState) that other classes read and write. Once
 * tunnelThread exists, each TkLogStatus state change rebuilds the notification.
 */
package com.eltatia.tunnel.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.tunnel.ssh2.tunnel.SSHThread;
import app.tunnel.ssh2.tunnel.vpn.TunnelUtils;
import app.tunnel.v2ray.service.V2RayVpnService;

import com.eltatia.tunnel.R;
import com.eltatia.tunnel.activities.OpenVPNClient;
import com.eltatia.tunnel.core.MainReceiver;
import com.eltatia.tunnel.utils.StatisticsGraphData;

import config.ConfigUtil;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.TkLogStatus;

import java.util.Date;

import unnamed.NotificationHelper;
import unnamed.StateReceiver;
import unnamed.TunnelBinder;
import unnamed.StopServiceRunnable;
import unnamed.NotificationChannels;
import unnamed.TunnelNetworkCallback;
import unnamed.TunnelRunnable;

public class TunnelService extends Service implements TkLogStatus.StateListener {

   /**
    * Null means no tunnel is held: startmanager runs it on tunnelThread, and stopTunnel stops it
    * and sets it back to null.
    */
   public static SSHThread mTunnelManager;
   public static final String START_SERVICE = "app.eltatia.vpn:startTunnel";

   public static String lastNetworkState;
   public NotificationManager notificationManager;
   public static final String NOTIFICATION_CHANNEL_BG_ID = "openvpn_bg";
   public static final String NOTIFICATION_CHANNEL_NEWSTATUS_ID = "openvpn_newstat";
   public static final String NOTIFICATION_CHANNEL_USERREQ_ID = "openvpn_userreq";
   public static final String TUNNEL_SSH_RESTART_SERVICE = TunnelService.class.getName() + "::restartservicebroadcast";
   public static final String TUNNEL_SSH_STOP_SERVICE = TunnelService.class.getName() + "::stopservicebroadcast";

   public Handler handler;
   public static Thread tunnelThread;
   public ConnectivityManager connectivityManager;
   public static TunListener tunListener;
   public StatusPoller statusPoller;
   public static boolean isRunning = false;
   public String lastChannelId;
   /**
    * Epoch milliseconds of the last startmanager call; 0 means not running, and getTime then shows
    * 00:00:00.
    */
   public static long startTime = 0;
   /**
    * Registered on the first start only on API 24 and up, and unregistered in onDestroy under the
    * same version check.
    */
   public final TunnelNetworkCallback networkCallback = new TunnelNetworkCallback(this);

   public final StateReceiver stateReceiver = new StateReceiver(this);

   //cette fonction renvoie un PendingIntent qui ouvre l'activité OpenVPNClient.
   public static PendingIntent getGraphPendingIntent(Context context) {
      Intent intent = new Intent(context, OpenVPNClient.class);
      // Request code 0 with FLAG_IMMUTABLE; Android 12 and later reject PendingIntents created
      // without a mutability flag.
      return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
   }

   //cette fonction peut afficher le temps d'exécution de ce service
   public static String getTime() {
      // Elapsed time is computed before the zero check, so the fallback keeps a reset startTime
      // from showing time since the epoch. For example, 3,723,000 ms gives 01:02:03; hours wrap
      // modulo 24, so 25 hours shows 01:00:00.
      long timeConnected = new Date().getTime() - startTime;
      if (startTime != 0) {
         long second = (timeConnected / 1000) % 60;
         long minute = (timeConnected / (1000 * 60)) % 60;
         long hour = (timeConnected / (1000 * 60 * 60)) % 24;
         return String.format("%02d:%02d:%02d", hour, minute, second);
      }

      return "00:00:00";
   }

   /**
    * Static and overwritten by each call, so only the last listener is kept.
    */
   public static void setTunListener(TunListener tunListener) {
      TunnelService.tunListener = tunListener;
   }

   public static void startmanager() {

      // Set before the thread starts so getTime counts from here; mTunnelManager must already be
      // assigned, since the thread runs whatever it holds.
      startTime = new Date().getTime();
      tunnelThread = new Thread(mTunnelManager);
      tunnelThread.start();
      TkLogStatus.logInfo(R.string.tunnel_start);
   }

   // afficher une notification au premier plan indiquant l'état du service.
   public final void showNotification(String content, String tickerText, ConnectionStatus status) {

      int icon;

      // Only CONNECTED sets isRunning to true, and nothing in this method sets it back; every
      // other status gets the connecting icon.
      switch (status) {
         case CONNECTED:
            isRunning = true;
            icon = R.drawable.ic_connected;
            break;
         default:
            icon = R.drawable.ic_connecting;
      }

      NotificationManager mNotificationManager =
              (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

      Notification.Builder mBuilder;

      // Notifications need a channel on API 26 and up; the channels are created again on every
      // call, and creating a channel with an existing ID updates it instead of adding another.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         // Create Background notification Channel
         NotificationChannel notificationChannel = NotificationChannels.createBackgroundChannel(getString(R.string.channel_name_background));
         notificationChannel.setDescription(getString(R.string.channel_description_background));
         NotificationChannels.configureBackgroundChannel(notificationChannel);
         NotificationChannels.setLockscreenVisibility(notificationChannel);
         mNotificationManager.createNotificationChannel(notificationChannel);

         // Create Status notification Channel
         notificationChannel = NotificationChannels.createStatusChannel(getString(R.string.channel_name_status));
         notificationChannel.setDescription(getString(R.string.channel_description_status));
         NotificationChannels.configureStatusChannel(notificationChannel);
         NotificationChannels.setLockscreenVisibility(notificationChannel);
         mNotificationManager.createNotificationChannel(notificationChannel);

         // Create UserReq notification Channel
         notificationChannel = NotificationChannels.createUserRequestChannel(getString(R.string.channel_name_userreq));
         notificationChannel.setDescription(getString(R.string.channel_description_userreq));
         NotificationChannels.configureUserRequestChannel(notificationChannel);
         NotificationChannels.setLockscreenVisibility(notificationChannel);
         mNotificationManager.createNotificationChannel(notificationChannel);

         NotificationChannels.createNotificationGroup(this);
      }

         // The builder is created without a channel ID; on API 26 and up
         // NotificationHelper.setStatusChannel assigns one before build.
         mBuilder = new Notification.Builder(this);

      mBuilder.setContentTitle(getString(R.string.app_name))
            .setOnlyAlertOnce(true)
            .setOngoing(true);


         // The reconnect button broadcasts this action to MainReceiver; FLAG_CANCEL_CURRENT
         // replaces any earlier PendingIntent with the same request code and intent.
         Intent broadcastIntent = new Intent(this, MainReceiver.class);
         broadcastIntent.setAction("sshTunnelServiceRestsrt");
         PendingIntent buttonRestart = PendingIntent.getBroadcast(this, 0, broadcastIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mBuilder.addAction(R.drawable.ic_duration, getString(R.string.reconnect), buttonRestart);


      mBuilder.setCategory(Notification.CATEGORY_SERVICE);
            mBuilder.setLocalOnly(true);


      mBuilder.setSmallIcon(icon);
      mBuilder.setContentText(content);

      // Tapping the notification opens OpenVPNClient, the same target as getGraphPendingIntent.
      mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, OpenVPNClient.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         NotificationHelper.setStatusChannel(mBuilder);

         // The ticker is set only for non-null, non-empty text.
         if (tickerText != null && !tickerText.equals(""))
            mBuilder.setTicker(tickerText);

      Notification notification = mBuilder.build();
      // notify and startForeground use one ID, so each call replaces the foreground notification
      // in place instead of adding a new one.
      mNotificationManager.notify(1623130911, notification);
      startForeground(1623130911, notification);

      if (lastChannelId != null && !NOTIFICATION_CHANNEL_NEWSTATUS_ID.equals(lastChannelId))
         mNotificationManager.cancel(lastChannelId.hashCode());

      lastChannelId = NOTIFICATION_CHANNEL_NEWSTATUS_ID;
   }

   //cette fonction permet d'arrêter ce service dans le cas où il n'est plus utilisé.
   public void endTunnelService() {
      // Posted to the handler created in onCreate, so the stop runs on that thread even when
      // called from a worker such as the one running startTunnel.
      handler.post(new StopServiceRunnable(this));
   }

   // on peut obtenir l'adresse ip locale de l'appareil à l'aide de cette fonction
   public String getLocalIpAddress() {
      // Returns "Indisponivel" when there is no active network or it is neither connected nor
      // connecting; otherwise returns the TunnelUtils address.
      NetworkInfo network = connectivityManager.getActiveNetworkInfo();

      if (network != null && network.isConnectedOrConnecting()) {
         return TunnelUtils.getLocalIpAddress();
      }

      return "Indisponivel";

   }

   // cette fonction permet d'enregistrer des journaux.
   public void logs(String log) {
      TkLogStatus.logInfo(log);
   }

   //cette fonction peut obtenir l'état du réseau à tout moment, nous devons donc enregistrer l'état du réseau dans les journaux si nous avons un changement.
   public void networkStateChange(Context context, boolean force) {

      String state;

         try {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();


            if (networkInfo == null)
               state = "not connected";
            else {
               String subtypeName = networkInfo.getSubtypeName();
               if (subtypeName == null)
                  subtypeName = "";
               String extra = networkInfo.getExtraInfo();
               if (extra == null)
                  extra = "";

               // Arguments are picked by position: detailed state, subtype, type name, extra info.
               // For example, CONNECTED, LTE, MOBILE and "internet" give "CONNECTED LTE to MOBILE
               // internet".
               state = String.format("%2$s %4$s to %1$s %3$s", networkInfo.getTypeName(),
                       networkInfo.getDetailedState(), extra, subtypeName);
            }
         } catch (Exception e) {

            // Any exception while reading network info is logged as its message in place of a
            // state.
            state = e.getMessage();
         }

      // Logs only when the text changed or force is set; startTunnel and stopTunnel both force it.
      if (force || !state.equals(lastNetworkState))
         logs(state);

      lastNetworkState = state;

   }

   @Override
   public IBinder onBind(Intent intent) {
      // Each bind returns the same TunnelBinder, created when the service object is constructed.
      return this.binder;
   }

   @Override
   public void onCreate() {

      // ConfigUtil gets its instance from this service context before any other setup runs.
      ConfigUtil.getInstance(this);

      super.onCreate();
      handler = new Handler();
      connectivityManager = (ConnectivityManager)
              getSystemService(Context.CONNECTIVITY_SERVICE);

      StatisticsGraphData statisticsGraphData = StatisticsGraphData.getStatisticData();
      statisticsGraphData.getDataTransferStats();

      if (null == this.notificationManager)
         this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // The tunnel is stopped before the poller flag is set and the listeners are removed.
      stopTunnel();
      // The poller is null if onStartCommand never ran.
      if (this.statusPoller != null)
         this.statusPoller.stopped = true;
      LocalBroadcastManager.getInstance(this).unregisterReceiver(stateReceiver);

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
         connectivityManager.unregisterNetworkCallback(networkCallback);

      TkLogStatus.removeStateListener(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

      // Only the first start registers: a second registration of the callback throws, and a
      // second receiver would run each stop or restart twice.
      boolean firstStart = statusPoller == null;
      //registre d'écouteur de changement de réseau
      if (firstStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
         connectivityManager.registerDefaultNetworkCallback(networkCallback);

      IntentFilter filter = new IntentFilter();
      filter.addAction(TUNNEL_SSH_STOP_SERVICE);
      filter.addAction(TUNNEL_SSH_RESTART_SERVICE);

      if (firstStart)
         LocalBroadcastManager.getInstance(this).registerReceiver(stateReceiver, filter);

      // Adds this service as a TkLogStatus listener on every start, not only the first.
      TkLogStatus.addStateListener(this);
      // A later start replaces the poller, so the one it replaces stops.
      if (statusPoller != null)
         statusPoller.stopped = true;
      statusPoller = new StatusPoller();

      Thread timerThread = new Thread(statusPoller, "Status Poller");
      timerThread.start();

      // A START_SERVICE intent returns here with listeners and poller set up, but shows no
      // notification and runs no TunnelRunnable.
      if (intent != null && START_SERVICE.equals(intent.getAction()))
         return START_NOT_STICKY;


      // Any other start, including a null intent, shows the last known state at LEVEL_START and
      // then runs TunnelRunnable on its own thread.
      String localizedLastState = getString(TkLogStatus.getLocalizedState(TkLogStatus.getLastState()));
      showNotification(localizedLastState, localizedLastState, ConnectionStatus.LEVEL_START);
      new Thread(new TunnelRunnable(this)).start();
      return START_NOT_STICKY;

   }

   //cet objet nous permet d'accéder à notre service
   public final TunnelBinder binder = new TunnelBinder(this);

   public synchronized void startTunnel() {

      // Synchronized with stopTunnel, so a start and a stop on this instance never interleave.
      TkLogStatus.updateStateString("Getting Started", getString(R.string.starting_service_ssh));

      networkStateChange(this, true);
      logs(String.format("Local IP: %s", getLocalIpAddress()));


      try {

         // The tunnel itself starts as V2RayVpnService; if starting it throws, the exception is
         // logged and this service is stopped.
         startService(new Intent(this, V2RayVpnService.class));

      } catch (Exception e) {
         // nous enregistrons ce type d'exception
         TkLogStatus.logException(e);

         // la connexion peut-être avortée.
         endTunnelService();
      }


   }

   public synchronized void stopTunnel() {
      // Reset before the null check, so getTime reads 00:00:00 even when no manager is held.
      startTime = 0;
      if (mTunnelManager != null) {
         mTunnelManager.stopAll();
         // Forced so the network state is always logged after a stop.
         networkStateChange(this, true);

         if (tunnelThread != null) {
            tunnelThread.interrupt();
            TkLogStatus.logInfo(R.string.tunnel_stop);
         }

         // Cleared so later stop calls skip this block and a new start needs a new manager.
         mTunnelManager = null;
      }


   }

   @Override
   public void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level, int version) {


      // State changes are ignored until startmanager has created tunnelThread; stopTunnel does not
      // clear it, so after the first start every change rebuilds the notification.
      if (tunnelThread == null)
         return;

      String localizedLastState = getString(TkLogStatus.getLocalizedState(TkLogStatus.getLastState()));
      showNotification(localizedLastState, localizedLastState, level);
   }

   /**
    * Callback with one method, set through setTunListener and kept in a static field.
    */
   public interface TunListener {
      void updateBytesTime();
   }


}
