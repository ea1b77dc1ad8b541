package com.example.testinstall;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 安装进度文本。安装工作进程写入、主界面进程轮询读取，所以存成文件：每次读取都能看到另一个进程的最新写入。
 * 文件第一行是保存时间（毫秒），其后是状态文本。每次保存也会广播给主界面。
 */
final class InstallStatusStore {
    static final String ACTION_INSTALL_STATUS = "com.example.testinstall.ACTION_INSTALL_STATUS";
    private static final String FILE_NAME = "install_status.txt";

    private InstallStatusStore() {
    }

    /** Saves the status for the page's poll and broadcasts it to the page, inside this app. */
    static void save(Context context, String status) {
        writeAtomically(file(context), System.currentTimeMillis() + "\n" + status);
        Intent intent = new Intent(ACTION_INSTALL_STATUS);
        intent.setPackage(context.getPackageName());
        intent.putExtra("message", status);
        context.sendBroadcast(intent);
    }

    static void clear(Context context) {
        file(context).delete();
    }

    /** The last status saved within maxAgeMillis, else null. */
    static String readRecent(Context context, long maxAgeMillis) {
        String content = read(file(context));
        if (content == null) {
            return null;
        }
        int newline = content.indexOf('\n');
        try {
            long savedAt = Long.parseLong(content.substring(0, newline));
            return System.currentTimeMillis() - savedAt <= maxAgeMillis ? content.substring(newline + 1) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static File file(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    /** The whole file, or null when it is missing or unreadable. */
    static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes a temporary file and renames it, so a reader in another process never sees half a write. */
    static void writeAtomically(File file, String content) {
        File tmp = new File(file.getParentFile(), file.getName() + "." + android.os.Process.myPid()
                + "." + Thread.currentThread().getId() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            tmp.delete();
            return;
        }
        if (!tmp.renameTo(file)) {
            tmp.delete();
        }
    }
}
