package com.example.testinstall;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * 独立进程中的安装服务：运行 InstallEngine，并把进度交给主界面。
 */
public class InstallWorkerService extends Service {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    private final Runnable heartbeat = new Runnable() {
        @Override
        public void run() {
            InstallTaskGuard.markRunning(InstallWorkerService.this);
            handler.postDelayed(this, InstallTaskGuard.HEARTBEAT_MILLIS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (running) {
            return START_NOT_STICKY;
        }
        running = true;
        heartbeat.run();
        InstallEngine.start(this, new InstallEngine.Listener() {
            @Override
            public void onStatus(String status) {
                InstallStatusStore.save(InstallWorkerService.this, status);
            }

            @Override
            public void onFinished() {
                handler.post(InstallWorkerService.this::finishTask);
            }

            @Override
            public void onError(Exception error) {
                InstallStatusStore.save(InstallWorkerService.this,
                        "安装失败：" + InstallEngine.toUserErrorMessage(error));
                handler.post(InstallWorkerService.this::finishTask);
            }
        });
        return START_NOT_STICKY;
    }

    private void finishTask() {
        handler.removeCallbacks(heartbeat);
        InstallTaskGuard.clear(this);
        running = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(heartbeat);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
