/*
 * Shows batch transcode progress as notifications and keeps a foreground service running while the
 * batch lasts. Callers use the static methods: begin starts the service when no instance is
 * recorded, tick replaces the ongoing notification, and finish or clear remove notifications and
 * stop the service. The service records itself in instance when started and clears it on destroy.
 * stopPending carries a stop that arrives before onStartCommand. All notifications use one
 * low-importance channel and open MainActivity when tapped.
 */
package cn.meltalin.zhexi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class TranscodeService extends Service {

    private static final String CHANNEL_ID = "music_transcode";
    private static final int ONGOING_ID = 1001;
    private static final int DONE_ID = 1002;

    private static volatile TranscodeService instance;
    private static volatile Context appContext;
    /** Set when finish() or clear() comes before the service has started. */
    private static volatile boolean stopPending;

    /**
     * The context and channel are set up before the start. If an instance already exists, nothing
     * is started and the total is not sent. Every exception is swallowed.
     */
    static void begin(Context ctx, int total) {
        try {
            appContext = ctx.getApplicationContext();
            stopPending = false;
            ensureChannel(appContext);
            if (instance == null) {
                Intent svc = new Intent(appContext, TranscodeService.class);
                svc.putExtra("total", total);
                ctx.startForegroundService(svc);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Posts under the foreground notification's id, so each call replaces that notification in
     * place. Before begin has stored a context, it does nothing.
     */
    static void tick(int done, int total, String name) {
        Context c = appContext;
        if (c == null) return;
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm != null) nm.notify(ONGOING_ID, build(c, done, total, name));
        } catch (Throwable ignored) {
        }
    }

    /**
     * Replaces the ongoing notification with a summary that dismisses itself when tapped. It then
     * stops the service even if posting failed.
     */
    static void finish(String summary) {
        Context c = appContext;
        if (c == null) return;
        try {
            ensureChannel(c);
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            if (nm != null) {
                nm.cancel(ONGOING_ID);
                nm.notify(DONE_ID, new Notification.Builder(c, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_stat_music)
                        .setContentTitle("音乐解析")
                        .setContentText(summary)
                        .setStyle(new Notification.BigTextStyle().bigText(summary))
                        .setAutoCancel(true)
                        .setContentIntent(openApp(c))
                        .build());
            }
        } catch (Throwable ignored) {
        }
        stop();
    }

    static void clear() {
        Context c = appContext;
        if (c != null) {
            try {
                NotificationManager nm = c.getSystemService(NotificationManager.class);
                if (nm != null) {
                    nm.cancel(ONGOING_ID);
                    nm.cancel(DONE_ID);
                }
            } catch (Throwable ignored) {
            }
        }
        stop();
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the ongoing notification. With no instance yet, the stop
     * waits for onStartCommand.
     */
    private static void stop() {
        TranscodeService svc = instance;
        if (svc != null) {
            try { svc.stopForeground(STOP_FOREGROUND_REMOVE); } catch (Throwable ignored) {}
            svc.stopSelf();
        } else {
            stopPending = true;
        }
    }

    private static void ensureChannel(Context c) {
        try {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // The channel is created only once. Later calls find it and leave its settings as they
            // are.
            if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(
                        CHANNEL_ID, "转换进度", NotificationManager.IMPORTANCE_LOW);
                ch.setDescription("显示音乐解析的转换进度");
                ch.setShowBadge(false);
                ch.setSound(null, null);
                nm.createNotificationChannel(ch);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Notification build(Context c, int done, int total, String name) {
        Notification.Builder b = new Notification.Builder(c, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_music)
                .setContentTitle("音乐解析 · 正在转换")
                .setContentText(name == null ? "" : name)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_PROGRESS)
                .setContentIntent(openApp(c));
        // A positive total gives a determinate bar with done clamped: done 7 of total 5 shows a
        // full bar with the subtext "7 / 5". A total of zero or less gives an indeterminate bar.
        if (total > 0) {
            b.setProgress(total, Math.min(done, total), false);
            b.setSubText(done + " / " + total);
        } else {
            b.setProgress(0, 0, true);
        }
        return b.build();
    }

    private static PendingIntent openApp(Context c) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent. The mutability flag is set explicitly, which newer Android requires.
        return PendingIntent.getActivity(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        appContext = getApplicationContext();
        ensureChannel(this);
        // A null intent gives a total of 0, so the bar starts indeterminate.
        int total = intent == null ? 0 : intent.getIntExtra("total", 0);
        try {
            startForeground(ONGOING_ID, build(this, 0, total, "准备中…"));
        } catch (Throwable ignored) {
        }
        // A batch that ended before this start stops the service at once.
        if (stopPending) {
            stopPending = false;
            stop();
        }
        // The system does not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The static reference is cleared only if it still points here, so a newer instance is not
        // lost.
        if (instance == this) instance = null;
        super.onDestroy();
    }
}
