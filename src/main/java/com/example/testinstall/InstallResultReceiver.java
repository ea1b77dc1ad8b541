package com.example.testinstall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.pm.PackageInfoCompat;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * 接收 PackageInstaller 的安装结果，并在目标游戏装好后清理它旧的 OBB 文件。
 */
public class InstallResultReceiver extends BroadcastReceiver {
    private static final String PENDING_OBB_CLEANUP_FILE = "pending_obb_cleanup.txt";

    @Override
    public void onReceive(Context context, Intent intent) {
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // 系统需要用户确认，打开系统给出的确认页
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        String result;
        if (status == PackageInstaller.STATUS_SUCCESS) {
            result = "安装成功";
            List<String> currentObbFiles = intent.getStringArrayListExtra("current_obb_files");
            if (InstallEngine.EXPERIMENTAL_CLEANUP_OLD_OBB_AFTER_INSTALL && currentObbFiles != null) {
                deleteOldObbFiles(intent.getStringExtra("target_package"), currentObbFiles);
                pendingFile(context).delete();
            }
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            result = message == null ? "安装失败" : "安装失败：" + message;
        }
        context.getSharedPreferences("install_debug", Context.MODE_PRIVATE)
                .edit().putString("last_result", result).apply();
        InstallStatusStore.save(context, result);
    }

    /**
     * Records the target and the OBB files just written. The worker process calls it, and the
     * page's process reads it, so it is a file.
     */
    static void rememberPendingObbCleanup(Context context, String targetPackage, String targetVersionCode,
                                          List<String> currentObbFiles) {
        InstallStatusStore.writeAtomically(pendingFile(context),
                targetPackage + "\n" + targetVersionCode + "\n" + String.join("\n", currentObbFiles));
    }

    /**
     * Once the recorded package is installed (at the recorded version code, where one was given),
     * deletes its OBB files that were not just written and clears the record. Otherwise the record
     * stays for the next call.
     */
    static void cleanupPendingObbIfTargetInstalled(Context context) {
        String record = InstallStatusStore.read(pendingFile(context));
        if (record == null) {
            return;
        }
        List<String> lines = Arrays.asList(record.split("\n", -1));
        if (lines.size() < 3) {
            return;
        }
        String targetPackage = lines.get(0);
        String targetVersionCode = lines.get(1);
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(targetPackage, 0);
            if (!targetVersionCode.isEmpty()
                    && !targetVersionCode.equals(String.valueOf(PackageInfoCompat.getLongVersionCode(info)))) {
                return;
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        deleteOldObbFiles(targetPackage, lines.subList(2, lines.size()));
        pendingFile(context).delete();
    }

    private static void deleteOldObbFiles(String targetPackage, List<String> keep) {
        if (targetPackage == null || targetPackage.isEmpty()) {
            return;
        }
        File[] files = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + targetPackage).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !keep.contains(file.getName())) {
                file.delete();
            }
        }
    }

    private static File pendingFile(Context context) {
        return new File(context.getFilesDir(), PENDING_OBB_CLEANUP_FILE);
    }
}
