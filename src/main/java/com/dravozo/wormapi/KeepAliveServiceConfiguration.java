package com.dravozo.wormapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;


import java.util.ArrayList;

import l0.DocumentInfo;
import l0.NotificationExtras;

/**
 * Configures the behavior of a {@link com.dravozo.wormapi.WormKeepAliveService} and
 * its GUI representation (notification).
 *
 * The KeepAliveServiceConfiguration class provides helper methods to automatically write the
 * required Intent (method createServiceIntent()) and retrieve the KeepAliveServiceConfiguration
 * from the Intent (createFromIntent()).
 */
class KeepAliveServiceConfiguration {

  /**
   * the default id used for registering/unregistering the service notification
   */
  private static final int DEFAULT_NOTIFICATION_ID = 1053485283;


  /**
   * the notification (so you can use your own), displayed if the service is started
   */
  private Notification notification;
  
  /**
   * the id used for registering/unregistering the service notification
   */
  private int notificationId;

  /**
   * the Intent-extra key for which to look to set/retrieve the Notification
   */
  private static final String NOTIFICATION_EXTRA_NAME = "worm.keepalive.notification";
  /**
   * the Intent-extra key for which to look to set/retrieve the notification-id
   */
  private static final String NOTIFICATION_EXTRA_ID = NOTIFICATION_EXTRA_NAME + ".id";


  /**
   * the id of the notification channel used for the default notification
   */
  private static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "worm.keepalive.notification.channel";


  /**
   * A new instance has a null notification and notificationId 0 until the setters are called.
   */
  public KeepAliveServiceConfiguration()
  {
  }

  /**
   * creates a default (simple) keep-alive notification
   */
  private Notification createDefaultNotification( Context context)
  {
    final ArrayList<Notification.Action> actions;
    ArrayList<String> people;
    final ArrayList<Notification.Action> publicActions;
    final ArrayList<Notification.Action> carActions;
    final Notification notification = new Notification();
    // This timestamp feeds setWhen and is displayed because setShowWhen(true) is set further down.
    notification.when = System.currentTimeMillis();
    notification.audioStreamType = Notification.STREAM_DEFAULT;

    final CharSequence contentTitle;
    final CharSequence contentText;

    // All four lists stay empty, so the loops over them below never run their bodies and people
    // stays empty.
    actions = new ArrayList<>();
    people = new ArrayList<>();
    publicActions = new ArrayList<>();
    carActions = new ArrayList<>();


    final String android_o_notification_channelId;
    // Channels exist only from O on. Creating the channel again with the same id on every call is
    // allowed, and importance is kept as the user left it.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      android_o_notification_channelId = DEFAULT_NOTIFICATION_CHANNEL_ID;

      NotificationChannel notificationChannel = new NotificationChannel(android_o_notification_channelId, "WORM KeepAlive-Service Channel",
              NotificationManager.IMPORTANCE_DEFAULT
      );

      // register the notification channel ...
      context.getSystemService(NotificationManager.class).createNotificationChannel(notificationChannel);
    }
    else
      android_o_notification_channelId = null;


    /******************************************************
     * create persistent notification defining a channel
     *****************************************************/
    final CharSequence titleTemp = "WORM KeepAlive-Service";
    final CharSequence txtOnNotificationBarTemp = "Keeps the TSE-Module alive (powered).";

    // texts are limited to 5120 characters
    contentTitle = titleTemp.length() > 5120 ?
            titleTemp.subSequence(0, 5120) :
            titleTemp;
    contentText = txtOnNotificationBarTemp.length() > 5120 ?
            txtOnNotificationBarTemp.subSequence(0, 5120) :
            txtOnNotificationBarTemp;

    // A small icon is required for a notification to be shown. This platform drawable is handed to
    // setSmallIcon below.
    notification.icon = android.R.drawable.ic_notification_overlay;

    final Bundle extras = new Bundle();

    final Notification.Builder builder;
    // From O on the notification has to name its channel, so the builder is created with the
    // channel id registered above.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      builder = new Notification.Builder(context, android_o_notification_channelId);
    else
      builder = new Notification.Builder(context);

    // Apart from when and icon, the fields read here are still the defaults of a fresh
    // Notification (null or 0). With flags at 0, ongoing, only-alert-once and auto-cancel are all
    // false.
    builder.setWhen(notification.when)
            .setSmallIcon(notification.icon, notification.iconLevel)
            .setContent(notification.contentView)
            .setTicker(notification.tickerText,
                    null)
            .setVibrate(notification.vibrate)
            .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
            .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
            .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
            .setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0)
            .setDefaults(notification.defaults)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentInfo(null)
            .setContentIntent(null)
            .setDeleteIntent(notification.deleteIntent)
            .setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
            .setNumber(0)
            .setProgress(0, 0, false)
            .setLargeIcon((Icon) null);

    builder.setSubText(null)
            .setUsesChronometer(false)
            .setPriority(Notification.PRIORITY_DEFAULT);

    // the collected entries cannot be cast to a type the builder accepts
    for (final Notification.Action action : actions)
    {
      throw new ClassCastException();
    }

    builder.setShowWhen(true);
    builder.setLocalOnly(false);
    builder.setGroup(null);
    builder.setSortKey(null);
    builder.setGroupSummary( false );
    builder.setCategory(null);
    builder.setColor(Notification.COLOR_DEFAULT);
    builder.setVisibility(Notification.VISIBILITY_PRIVATE);
    builder.setPublicVersion(null);
    builder.setSound(notification.sound, notification.audioAttributes);

    if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
    {
      final ArrayList<String> wearActions = new ArrayList<>(publicActions.size());
      for (Notification.Action action : publicActions)
      {
        throw new ClassCastException();
      }
      // merge the converted entries with the people (without duplicates)
      final int cap = wearActions.size() + people.size();
      // Both inputs are empty here, so cap is 0 and people stays empty.
      final java.util.LinkedHashSet combined = new java.util.LinkedHashSet(cap);
      combined.addAll(wearActions);
      combined.addAll(people);
      people = new ArrayList<>(combined);
    }

    if (!people.isEmpty())
    {
      for( String person : people )
        builder.addPerson(person);
    }

    final Bundle carExtensions;
    // carActions is never filled, so carExtensions is always null when it reaches setExtras.
    if (carActions.size() > 0)
    {
      carExtensions = new Bundle();
      Bundle carExtensionBundle =
              carExtensions.getBundle("android.car.EXTENSIONS");
      if (carExtensionBundle == null)
      {
        carExtensionBundle = new Bundle();
      }

      final Bundle carConversationBundle = new Bundle(carExtensionBundle);
      Bundle carControlBundle = new Bundle();
      if (carActions.size() > 0)
      {
        // the collected entries cannot be converted into bundles
        if (carActions.get(0) == null)
          throw new NullPointerException();
        throw new ClassCastException();
      }
      carExtensionBundle.putBundle(
              "invisible_actions", carControlBundle
      );
      carConversationBundle.putBundle(
              "invisible_actions", carControlBundle
      );
      carExtensions.putBundle(
              "android.car.EXTENSIONS",
              carExtensionBundle
      );
      extras.putBundle(
              "android.car.EXTENSIONS",
              carConversationBundle
      );
    }
    else
      carExtensions = null;


    // SDK level read once, so all version checks below see the same value.
    final int api = android.os.Build.VERSION.SDK_INT;
    builder.setExtras(carExtensions);
    builder.setRemoteInputHistory((CharSequence[]) null);
    if (api >= Build.VERSION_CODES.O)
    {
      builder.setBadgeIconType(Notification.BADGE_ICON_NONE);
      builder.setSettingsText(null);
      builder.setShortcutId(null);
      builder.setTimeoutAfter(0);
      builder.setGroupAlertBehavior(Notification.GROUP_ALERT_ALL);
      // On O and later the channel id is always the non-empty constant, so this branch always runs
      // and clears the per-notification sound, defaults, lights and vibration.
      if (!TextUtils.isEmpty(android_o_notification_channelId))
      {
        // sound, lights and vibration are defined by the channel
        builder.setSound(null)
                .setDefaults(0)
                .setLights(0, 0, 0)
                .setVibrate(null);
      }
    }

    if (api >= Build.VERSION_CODES.P)
    {
      for (Notification.Action action : publicActions)
      {
        throw new ClassCastException();
      }
    }


    if (api >= Build.VERSION_CODES.Q)
    {
      // Applied only on Q and later.
      DocumentInfo.setupFirst(builder);
      DocumentInfo.setupSecond(builder);
    }
    if (api >= 36 /* Build.VERSION_CODES.BAKLAVA */)
    {
      // Applied only on BAKLAVA and later.
      NotificationExtras.apply(builder);
    }

    final Notification result;
    if (api >= Build.VERSION_CODES.O)
    {
      result = builder.build();
    }
    else
      result = builder.build();

    return result;
  }

  /**
   * creates a {@link com.dravozo.wormapi.KeepAliveServiceConfiguration} from the given Intent
   *
   * If the Intent is null or does not contain a notification specification, null is returned.
   * If the Intent does not contain a notification-id, the {@code DEFAULT_NOTIFICATION_ID} default notification-id is used.
   */
  static public KeepAliveServiceConfiguration createFromIntent( Intent intent )
  {
    if ((intent != null) && (intent.hasExtra(NOTIFICATION_EXTRA_NAME)))
    {
      final KeepAliveServiceConfiguration keepAliveServiceConfiguration = new KeepAliveServiceConfiguration();

      // hasExtra is true even when the extra was stored as null, so the configuration can come
      // back with a null notification.
      final Notification notification = intent.getParcelableExtra(NOTIFICATION_EXTRA_NAME);


      // ok, setting the notification to be piped into the service through the intent ...
      keepAliveServiceConfiguration.setNotification(notification);

      // ... as well as the notificationId
      keepAliveServiceConfiguration.setNotificationId(intent.getIntExtra(
              NOTIFICATION_EXTRA_ID, DEFAULT_NOTIFICATION_ID));

      return keepAliveServiceConfiguration;
    }
    else
      return null;
  }

  /**
   * creates an Intent for starting a {@link WormKeepAliveService} using this configuration
   *
   * If no notification is defined within this {@link KeepAliveServiceConfiguration} instance,
   * a default notification is used.
   */
  public Intent createServiceIntent( Context context )
  {
    // Explicit Intent aimed at WormKeepAliveService in the caller's own package.
    Intent intent = new Intent(context, WormKeepAliveService.class);

    // create default notification
    if (notification == null)
      intent.putExtra(
              KeepAliveServiceConfiguration.NOTIFICATION_EXTRA_NAME,
              createDefaultNotification(context));
    else
      intent.putExtra(
              KeepAliveServiceConfiguration.NOTIFICATION_EXTRA_NAME,
              notification);

    return intent;
  }


  public Notification getNotification()
  {
    return notification;
  }
  /**
   * Returns 0 unless set by setNotificationId or createFromIntent.
   */
  public int getNotificationId()
  {
    return notificationId;
  }
  public void setNotification( Notification value )
  {
    notification = value;
  }
  public void setNotificationId( int value )
  {
    notificationId = value;
  }
}
