/*
 * Keeps the process in the foreground while BackgroundStreamCore streams responses. Each start
 * command shows an ongoing notification with a Stop action, enters the foreground and then lets
 * the core launch pending requests. The Stop action comes back as another start command with the
 * action "stop" and fails all requests. Timeouts, refusals to enter the foreground and destruction
 * are reported to the core, so its entries end with an error instead of waiting.
 */
package expo.modules.backgroundstream;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

public final class BackgroundStreamService extends Service {

  private static final String CHANNEL = "chatbox-response-stream";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled before any notification work, so a stop never enters the foreground again.
    if (intent != null && "stop".equals(intent.getAction())) {
      BackgroundStreamCore.stopAll("Stopped from notification");
      stopForeground(true);
      stopSelf();
      return START_NOT_STICKY;
    }
    try {
      NotificationManager notificationManager = getSystemService(NotificationManager.class);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // Runs on every start; creating a channel that exists with the same id does not duplicate
        // it.
        notificationManager.createNotificationChannel(new NotificationChannel(
          CHANNEL,
          "Response generation",
          NotificationManager.IMPORTANCE_LOW
        ));
      }
      Intent stopIntent = new Intent(this, BackgroundStreamService.class).setAction("stop");
      PendingIntent stopPendingIntent = PendingIntent.getService(
        this,
        1,
        stopIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
      );
      Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        ? new Notification.Builder(this, CHANNEL)
        : new Notification.Builder(this);
      builder.setSmallIcon(android.R.drawable.stat_sys_download)
        .setContentTitle("Chatbox is receiving responses")
        .setContentText("Tap Stop to cancel active responses")
        .setOngoing(true)
        .addAction(new Notification.Action.Builder(
          null,
          "Stop",
          stopPendingIntent
        ).build());
      Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (openIntent != null) {
        builder.setContentIntent(PendingIntent.getActivity(
          this,
          0,
          openIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        ));
      }
      Notification notification = builder.build();
      // From API 29 the data-sync foreground type is passed explicitly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
          47031,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        );
      } else {
        startForeground(47031, notification);
      }
      // Reached only after startForeground succeeds, so requests begin once the service is in the
      // foreground.
      BackgroundStreamCore.serviceStarted(this, startId);
    } catch (Exception error) {
      // If entering the foreground throws, every request is failed rather than left waiting for a
      // launch.
      BackgroundStreamCore.stopAll(
        "Android did not grant foreground execution"
      );
      stopSelf();
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onTimeout(int startId, int fgsType) {
    // Called when the system ends the foreground service after its time limit; requests are failed
    // before the service stops.
    BackgroundStreamCore.stopAll("Android foreground service time limit reached");
    stopForeground(true);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Fails requests still owned by this instance before the service goes away.
    BackgroundStreamCore.serviceDestroyed(this);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
