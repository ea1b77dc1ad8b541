package com.example.testinstall;

import android.content.Context;

import java.io.File;

/**
 * 安装任务是否在进行，主界面进程和安装工作进程都能看到。工作进程运行期间定时刷新时间戳；
 * 进程意外退出后时间戳不再刷新，超过 STALE_MILLIS 即视为任务已结束。
 */
final class InstallTaskGuard {
    static final long HEARTBEAT_MILLIS = 5_000L;
    static final long STALE_MILLIS = 3 * HEARTBEAT_MILLIS;
    private static final String FILE_NAME = "install_task_running.txt";

    private InstallTaskGuard() {
    }

    static boolean isRunning(Context context) {
        String content = InstallStatusStore.read(file(context));
        if (content == null) {
            return false;
        }
        try {
            return System.currentTimeMillis() - Long.parseLong(content.trim()) < STALE_MILLIS;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Marks the task running from now; the worker calls it at the start and on every heartbeat. */
    static void markRunning(Context context) {
        InstallStatusStore.writeAtomically(file(context), String.valueOf(System.currentTimeMillis()));
    }

    static void clear(Context context) {
        file(context).delete();
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }
}
