/*
 * Installs a game bundled in the app's own assets. A worker thread copies the game.zip asset to a
 * cache file and walks its entries: APKs go to a split_apks cache folder, a root manifest.json
 * supplies the package name and version code, and Android/obb entries are written under external
 * storage. The APKs are then handed to the system, through a viewer intent for one APK or a
 * PackageInstaller session for several. Status text flows to the Listener and InstallStatusStore.
 * The OBB file names go to InstallResultReceiver for later cleanup.
 */
package com.example.testinstall;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class InstallEngine {
    static final boolean TEST_LOG_MODE = false;
    static final boolean EXPERIMENTAL_CLEANUP_OLD_OBB_AFTER_INSTALL = true;

    /**
     * All three callbacks run on the worker thread created in start, not on the main thread. Each
     * run ends in exactly one of onFinished or onError.
     */
    interface Listener {
        void onStatus(String status);
        void onFinished();
        void onError(Exception error);
    }

    private InstallEngine() {
    }

    /**
     * Returns at once and does the work on a new thread. onFinished means the system install page
     * was launched or the session committed, not that the package is installed. Any exception from
     * runInstall, including I/O and session errors, is reported through onError instead of being
     * thrown.
     */
    static void start(Context context, Listener listener) {
        new Thread(() -> {
            try {
                runInstall(context.getApplicationContext(), listener);
                listener.onFinished();
            } catch (Exception e) {
                e.printStackTrace();
                appendLog(context, "异常: " + e.getMessage());
                appendLog(context, "用户提示: " + toUserErrorMessage(e));
                listener.onError(e);
            }
        }).start();
    }

    private static void runInstall(Context context, Listener listener) throws Exception {
        appendLog(context, "独立安装工作进程启动");
        appendDeviceAndPermissionState(context);
        // The external cache can be unavailable (null), for example when shared storage is
        // unmounted, so internal cache is the fallback.
        File tempDir = context.getExternalCacheDir();
        if (tempDir == null) {
            tempDir = context.getCacheDir();
        }
        // A fixed name, so each run overwrites the previous run's copy of the archive.
        File tempZip = new File(tempDir, "temp_game.zip");
        appendLog(context, "临时目录: " + tempDir.getAbsolutePath());

        listener.onStatus("正在复制内置资源，请不要关闭安装器");
        appendLog(context, "正在复制内置资源 game.zip");
        try (InputStream assetIn = context.getAssets().open("game.zip");
             FileOutputStream assetOut = new FileOutputStream(tempZip)) {
            byte[] buf = new byte[1024 * 1024];
            int len;
            // The asset is copied to a real file because ZipFile needs random access to a file
            // path.
            while ((len = assetIn.read(buf)) > 0) {
                assetOut.write(buf, 0, len);
            }
        }
        appendLog(context, "内置资源复制完成，大小=" + tempZip.length());

        File splitDir = new File(tempDir, "split_apks");
        if (!splitDir.exists() && !splitDir.mkdirs()) {
            throw new Exception(buildDirectoryError("无法创建 APK 临时目录", splitDir));
        }
        File manifestFile = new File(tempDir, "manifest.json");
        List<File> apkFiles = new ArrayList<>();
        boolean copiedObb = false;
        List<String> currentObbFiles = new ArrayList<>();

        // The manifest is only read after this loop, so its position in the archive relative to
        // the APKs does not matter.
        try (ZipFile zipFile = new ZipFile(tempZip)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            byte[] buf = new byte[1024 * 1024];

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Directory entries are skipped because parent folders are created on demand when
                // files are extracted. Entries that are neither APK, manifest nor OBB are ignored.
                if (entry.isDirectory()) {
                    continue;
                }
                listener.onStatus("正在检查安装包内容");
                appendLog(context, "发现文件: " + name + " size=" + entry.getSize());

                if (name.toLowerCase().endsWith(".apk")) {
                    // Only the base name is kept. Entries in different folders with the same base
                    // name map to the same file, and the later one overwrites the earlier.
                    File outApk = new File(splitDir, safeFileName(name));
                    extractEntry(context, zipFile, entry, outApk, buf);
                    apkFiles.add(outApk);
                    appendLog(context, "APK 已准备: " + outApk.getName() + " size=" + outApk.length());
                } else if (name.equalsIgnoreCase("manifest.json")) {
                    extractEntry(context, zipFile, entry, manifestFile, buf);
                    appendLog(context, "manifest.json 已准备");
                } else if (name.contains("Android/obb") || name.contains("Android\\obb")) {
                    // The zip path is placed under the external storage root with backslashes
                    // turned into slashes. For example, Android\obb\pkg\main.obb becomes
                    // <root>/Android/obb/pkg/main.obb.
                    File outFile = new File(Environment.getExternalStorageDirectory(), normalizeZipPath(name));
                    listener.onStatus("正在写入数据包：" + outFile.getName() + "，文件较大时请耐心等待");
                    appendLog(context, "OBB 目标路径: " + outFile.getAbsolutePath());
                    appendLog(context, "准备写入 OBB: " + outFile.getAbsolutePath());
                    extractEntryWithProbe(context, zipFile, entry, outFile, buf);
                    copiedObb = true;
                    // Only the bare file name is kept, not the full path, for the cleanup record
                    // passed to the receiver.
                    currentObbFiles.add(outFile.getName());
                    appendLog(context, "OBB 写入完成: " + outFile.getAbsolutePath() + " size=" + outFile.length());
                    appendLog(context, "最终 OBB 文件大小: " + outFile.length());
                }
            }
        }

        if (apkFiles.isEmpty()) {
            throw new Exception("压缩包里没有找到 APK");
        }
        listener.onStatus(copiedObb ? "数据包已写入，正在准备安装包" : "正在准备安装包");

        // Both values are empty strings when the manifest is absent or lacks the key, never null.
        String targetPackageName = readTargetPackageName(manifestFile);
        String targetVersionCode = readManifestString(manifestFile, "version_code");
        appendLog(context, "目标包名: " + targetPackageName + "；APK 数量=" + apkFiles.size());
        if (apkFiles.size() == 1) {
            installSingleApk(context, apkFiles.get(0), targetPackageName, targetVersionCode, currentObbFiles);
        } else {
            installSplitApks(context, apkFiles, targetPackageName, currentObbFiles);
        }
    }

    /**
     * Creates the parent folder if needed, then streams the entry using the caller's shared
     * buffer. Progress is logged only for names ending in .tmp, which are the OBB temp files.
     * Starting at 64 MiB and rising by 64 MiB, a 200 MiB entry logs once each when written first
     * reaches 64, 128 and 192 MiB.
     */
    private static void extractEntry(Context context, ZipFile zipFile, ZipEntry entry, File outFile, byte[] buf) throws Exception {
        File parent = outFile.getParentFile();
        if (parent == null) {
            throw new Exception("目标路径异常: " + outFile.getAbsolutePath());
        }
        if (!parent.exists() && !parent.mkdirs()) {
            throw new Exception(buildDirectoryError("无法创建目录", parent));
        }
        appendLog(context, "开始写文件: " + outFile.getName());
        try (InputStream in = zipFile.getInputStream(entry);
             BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
            int len;
            long written = 0;
            long lastLoggedBytes = 64L * 1024 * 1024;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                written += len;
                if (outFile.getName().endsWith(".tmp") && written >= lastLoggedBytes) {
                    appendLog(context, "OBB 写入进度: " + written);
                    lastLoggedBytes += 64L * 1024 * 1024;
                }
            }
        }
    }

    /**
     * Writes one OBB entry so that a partial file never sits under the final name.
     */
    private static void extractEntryWithProbe(Context context, ZipFile zipFile, ZipEntry entry, File outFile, byte[] buf) throws Exception {
        File parent = outFile.getParentFile();
        if (parent == null) {
            throw new Exception("目标路径异常: " + outFile.getAbsolutePath());
        }
        if (!parent.exists() && !parent.mkdirs()) {
            throw new Exception(buildDirectoryError("无法创建目录", parent));
        }
        // A one-byte write fails fast with an exception if the folder is not writable, before a
        // possibly large extraction starts. The finally block removes the probe even when that
        // write throws.
        File probe = new File(parent, ".installer_write_probe");
        try (FileOutputStream probeOut = new FileOutputStream(probe)) {
            probeOut.write(1);
        } finally {
            if (probe.exists()) {
                probe.delete();
            }
        }
        File tmp = new File(parent, outFile.getName() + ".tmp");
        appendLog(context, "OBB 临时文件路径: " + tmp.getAbsolutePath());
        if (tmp.exists()) {
            tmp.delete();
        }
        extractEntry(context, zipFile, entry, tmp, buf);
        // File.renameTo is not guaranteed to replace an existing target, so the old file is
        // deleted first.
        if (outFile.exists()) {
            outFile.delete();
        }
        if (!tmp.renameTo(outFile)) {
            throw new Exception("OBB 临时文件改名失败: " + outFile.getAbsolutePath());
        }
        appendLog(context, "OBB 临时文件改名成功: " + outFile.getAbsolutePath());
    }

    /**
     * No result callback exists on this path, so the pending OBB cleanup is recorded before the
     * install page opens.
     */
    private static void installSingleApk(Context context, File apkFile, String targetPackageName, String targetVersionCode, List<String> currentObbFiles) {
        InstallResultReceiver.rememberPendingObbCleanup(context, targetPackageName, targetVersionCode, currentObbFiles);
        InstallStatusStore.save(context, "正在打开系统安装页，请按提示安装");
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // Needed because start passes the application context, and starting an activity from a
        // non-activity context requires a new task.
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The authority must match a FileProvider declared with this exact name, or getUriForFile
        // throws. The APK's folder must also be among that provider's configured paths.
        Uri apkUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                apkFile
        );
        // Grants the installer app read access to the content URI for this intent only.
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        context.startActivity(installIntent);
        appendLog(context, "已拉起系统 APK 安装页: " + apkFile.getName());
    }

    /**
     * Streams every APK into one full-install session, then commits it with a broadcast to
     * InstallResultReceiver that carries the package name and the OBB file names. On any failure
     * the session is abandoned and the original exception rethrown.
     */
    private static void installSplitApks(Context context, List<File> apkFiles, String targetPackageName, List<String> currentObbFiles) throws Exception {
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL
        );
        // An empty manifest value leaves the package name unset, so the system takes it from the
        // APKs themselves.
        if (targetPackageName != null && !targetPackageName.isEmpty()) {
            params.setAppPackageName(targetPackageName);
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        try {
            session = installer.openSession(sessionId);
            byte[] buf = new byte[1024 * 1024];
            appendLog(context, "创建多 APK 安装会话 sessionId=" + sessionId);
            for (File apkFile : apkFiles) {
                try (InputStream in = new FileInputStream(apkFile);
                     OutputStream out = session.openWrite(apkFile.getName(), 0, apkFile.length())) {
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                    // Flushes the written bytes to disk before the stream closes, so the commit
                    // sees complete files.
                    session.fsync(out);
                }
                appendLog(context, "分包写入会话完成: " + apkFile.getName());
            }

            Intent callbackIntent = new Intent(context, InstallResultReceiver.class);
            callbackIntent.setPackage(context.getPackageName());
            callbackIntent.putExtra("target_package", targetPackageName);
            callbackIntent.putStringArrayListExtra("current_obb_files", new ArrayList<>(currentObbFiles));
            // FLAG_UPDATE_CURRENT makes a reused PendingIntent carry this run's extras rather than
            // stale ones.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android 12 the mutability must be stated explicitly. The system has to be
                // able to fill install status extras into this intent, so it is marked mutable.
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using sessionId as the request code keeps PendingIntents for different sessions
            // distinct.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, sessionId, callbackIntent, flags);

            InstallStatusStore.save(context, "正在打开系统安装页，请按提示安装");
            appendLog(context, "提交安装会话，等待系统确认页");
            session.commit(pendingIntent.getIntentSender());
            session.close();
            // Cleared after a successful close so the finally block does not close the session a
            // second time.
            session = null;
        } catch (Exception e) {
            // 写入或提交失败时放弃该安装会话
            try {
                // Errors while abandoning are swallowed so that the original failure is the one
                // rethrown.
                installer.abandonSession(sessionId);
            } catch (Exception ignored) {
            }
            throw e;
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void appendLog(Context context, String message) {
    }

    private static void appendDeviceAndPermissionState(Context context) {
        appendLog(context, "设备信息: manufacturer=" + Build.MANUFACTURER
                + " brand=" + Build.BRAND
                + " model=" + Build.MODEL
                + " sdk=" + Build.VERSION.SDK_INT
                + " release=" + Build.VERSION.RELEASE);
        // Below Android 11 the all-files-access permission does not exist, so this reports false.
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
        // Before Android 8 there was no per-app install-unknown-apps permission, so this reports
        // true.
        boolean installUnknown = Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || context.getPackageManager().canRequestPackageInstalls();
        appendLog(context, "权限状态: allFiles=" + allFiles + " 安装未知应用权限=" + installUnknown);
    }

    /**
     * Prefers the app-specific external files folder and falls back to internal files when that is
     * null or throws.
     */
    private static File getAppPrivateLogFile(Context context) {
        try {
            File privateDir = context.getExternalFilesDir(null);
            if (privateDir == null) {
                privateDir = context.getFilesDir();
            }
            return new File(privateDir, "install_debug_log.txt");
        } catch (Exception ignored) {
            return new File(context.getFilesDir(), "install_debug_log.txt");
        }
    }

    /**
     * Points to a per-package log file inside a shared folder under the public Downloads
     * directory.
     */
    private static File getPublicDownloadLogFile(Context context) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File appDir = new File(downloadDir, "ApkInstallerAutoPackagerLogs");
        return new File(appDir, context.getPackageName() + "_install_debug_log.txt");
    }

    /**
     * Appends one line, creating parent folders first. A mkdirs failure shows up as an error from
     * FileWriter, and every error is swallowed so logging never interrupts the install.
     */
    private static void writeLogLine(File logFile, String line) {
        try {
            File parent = logFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Adds existence, writability and all-files state to the message, to show why a folder could
     * not be created.
     */
    private static String buildDirectoryError(String message, File targetDir) {
        boolean allFiles = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && Environment.isExternalStorageManager();
        return message + ": " + targetDir.getAbsolutePath()
                + " exists=" + targetDir.exists()
                + " canWrite=" + targetDir.canWrite()
                + " allFiles=" + allFiles;
    }

    /**
     * Only IOException messages are inspected. Null messages and other exception types get the
     * generic text. The storage check runs first and matches any message containing space, so a
     * message mentioning both space and permission gets the storage text.
     */
    static String toUserErrorMessage(Exception e) {
        if (e instanceof IOException) {
            String message = e.getMessage();
            if (message != null) {
                String lower = message.toLowerCase(Locale.ROOT);
                if (lower.contains("enospc") || lower.contains("no space") || lower.contains("space")) {
                    return "手机存储空间不足，请清理后再试。";
                }
                if (lower.contains("eacces") || lower.contains("permission denied")) {
                    return "未授予文件访问权限，请开启权限后再试。";
                }
            }
        }
        return "遇到未知错误，请到下载页评论区留言反馈。";
    }

    private static String normalizeZipPath(String value) {
        return value.replace('\\', '/');
    }

    /**
     * Takes the last path segment and replaces every character outside letters, digits, dot,
     * underscore and hyphen. For example, dir\Game (1).apk becomes Game__1_.apk.
     */
    private static String safeFileName(String value) {
        String normalized = value.replace('\\', '/');
        int slash = normalized.lastIndexOf('/');
        String name = slash >= 0 ? normalized.substring(slash + 1) : normalized;
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static String readTargetPackageName(File manifestFile) {
        return readManifestString(manifestFile, "package_name");
    }

    /**
     * A minimal string search, not a JSON parser. It finds the quoted key, the next colon, and the
     * first quoted string after that colon. For {"package_name": "com.a"} it returns com.a. A
     * missing file, a missing key, a missing quote or any read error gives an empty string.
     */
    private static String readManifestString(File manifestFile, String keyName) {
        if (!manifestFile.exists()) {
            return "";
        }
        try {
            // The file is read whole, with the loop retrying until the buffer is full, because one
            // read call may return fewer bytes than asked.
            byte[] bytes = new byte[(int) manifestFile.length()];
            try (InputStream in = new FileInputStream(manifestFile)) {
                int offset = 0;
                while (offset < bytes.length) {
                    int read = in.read(bytes, offset, bytes.length - offset);
                    if (read < 0) {
                        break;
                    }
                    offset += read;
                }
            }
            String json = new String(bytes, StandardCharsets.UTF_8);
            String key = "\"" + keyName + "\"";
            int keyIndex = json.indexOf(key);
            if (keyIndex < 0) {
                return "";
            }
            int colon = json.indexOf(':', keyIndex + key.length());
            int firstQuote = json.indexOf('"', colon + 1);
            int secondQuote = json.indexOf('"', firstQuote + 1);
            // If colon is -1, the quote searches start from index 0 without throwing, so checking
            // afterwards still catches a missing colon.
            if (colon < 0 || firstQuote < 0 || secondQuote < 0) {
                return "";
            }
            return json.substring(firstQuote + 1, secondQuote);
        } catch (Exception ignored) {
            return "";
        }
    }
}
