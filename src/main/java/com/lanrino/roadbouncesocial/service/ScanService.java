/*
 * Runs road scanning as a foreground service with a notification, and lets bound clients reach the
 * running instance through ScanBinder. onStartCommand creates the channel where needed, posts the
 * notification under id 21 and asks to be restarted if killed. The static counter logs how many
 * instances have been constructed and not yet finalized. The other lifecycle callbacks only log
 * and defer to Service.
 */
package com.lanrino.roadbouncesocial.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.lanrino.roadbouncesocial.R;

public class ScanService extends Service {

  private static String TAG = ScanService.class.getSimpleName();
  /**
   * Incremented in the constructor and decremented in finalize, so it counts instances not yet
   * garbage collected across the whole process.
   */
  private static int instanceCount = 0;
  /**
   * One binder per instance, returned to every client that binds.
   */
  private final IBinder binder = new ScanBinder();
  private NotificationManager notificationManager;

  public ScanService() {
    super();
    instanceCount++;
    Log.i(TAG, "ScanService: instanceCount :" + instanceCount);
  }

  private NotificationManager getNotificationManager() {
    if (notificationManager == null) {
      notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
    return notificationManager;
  }

  @Override
  protected void finalize() {
    instanceCount--;
    Log.i(TAG, "finalize: instanceCount :" + instanceCount);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public void onCreate()
  {
    Log.d(TAG, "onCreate: ");
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    Log.d(TAG, "onDestroy: ");
    super.onDestroy();
  }

   @Override
  public void onRebind(Intent intent) {
    Log.d(TAG, "onRebind: ");
    super.onRebind(intent);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY below asks the system to recreate the service after killing it.
    super.onStartCommand(intent, flags, startId);
    Log.d(TAG, "onStartCommand: ");

      // Runs the service in the foreground with an ongoing notification

      Notification notification = null;

     // Android O and above require a channel; creating one with an existing id again leaves its
     // settings unchanged.
     if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
           NotificationChannel notificationChannel =
                  new NotificationChannel("SCAN_SERVICE_NOTIFICATION","Scan Service Notification",
                         NotificationManager.IMPORTANCE_DEFAULT);
          // Configure the notification channel.
 notificationChannel.enableLights(true);

           notificationChannel.enableVibration(true);

           notificationChannel.setLightColor(Color.GREEN);

           notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
  getNotificationManager().createNotificationChannel(notificationChannel);

          notification =
                  new Notification.Builder(this, "SCAN_SERVICE_NOTIFICATION")
                          .setContentTitle("ValroBex").setContentText("Road Scanning is in progress").setSmallIcon(
                                  R.mipmap.ic_launcher).build();
      }
     else {
         notification = new Notification.Builder(this).setContentTitle("ValroBex").setContentText(
                 "Road Scanning is in progress").setSmallIcon(R.mipmap.ic_launcher).build();
       }

    // Each start command calls this again with id 21, keeping the service in the foreground and
    // replacing its notification.
    startForeground(21, notification);
    return START_STICKY;
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    Log.d(TAG, "onTaskRemoved: ");
    super.onTaskRemoved(rootIntent);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "onUnbind: ");
    return super.onUnbind(intent);
  }

  /**
   * Nested class that allows returning of references to ScanService from the service.
   */
  public class ScanBinder extends Binder {
    /**
     * Returns the enclosing instance itself, so a client bound in the same process can call it
     * directly.
     */
    public ScanService getService() {
      return ScanService.this;
    }
  }
}
