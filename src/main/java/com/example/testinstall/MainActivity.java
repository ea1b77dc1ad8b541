/*
 * Drives the installer's main screen: it shows whether file access and install permission are
 * granted, sends the user to whichever is missing, and once both are on hands the install to
 * InstallWorkerService. Progress reaches the screen two ways, a broadcast receiver registered in
 * onResume and a one-second poller over InstallStatusStore, and both feed applyWorkerStatus. That
 * method shares lastWorkerStatus, statusLastChangedAt and pollingWorkerStatus with the poller to
 * spot a stalled task and to stop polling once a final status appears. The activity also holds an
 * in-process flow that copies the bundled game.zip, extracts APK, manifest.json and OBB entries,
 * and installs either one APK through the system viewer or several through a PackageInstaller
 * session.
 */
package com.example.testinstall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.example.testinstall.databinding.ActivityMainBinding;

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

/**
 * 安装器主界面。
 *
 * <p>展示权限状态、启动独立安装服务并接收其进度，同时保留在本进程内解压和安装的流程。
 */
public class MainActivity extends AppCompatActivity {

    private static final boolean EXPERIMENTAL_FOREGROUND_INSTALL_CONFIRMATION = false;
    private static final boolean EXPERIMENTAL_SKIP_PERMISSION_RESTART = true;
    private static final boolean REQUIRES_FILE_PERMISSION = true;
    private static final boolean TEST_LOG_MODE = false;

    private static final String WAITING_TOO_LONG_HINT = "数据包较大，请耐心等待；如果长时间没有进展，可关闭其他大型游戏或安装器后重试";
    /**
     * The stall threshold is 45 seconds: once the status text has stayed the same this long while
     * polling, the waiting hint is shown on its own or appended to the current status.
     */
    private static final long WAITING_TOO_LONG_MILLIS = 45_000L;

    /**
     * Set to true on the intent that startWorkerInstall sends to InstallWorkerService.
     */
    static final String EXTRA_USE_WORKER = "com.example.testinstall.EXTRA_USE_WORKER";
    static final String EXTRA_FOREGROUND_INSTALL_CALLBACK =
            "com.example.testinstall.EXTRA_FOREGROUND_INSTALL_CALLBACK";

    private ActivityMainBinding binding;
    /**
     * The handler is bound to the main looper, so the poller runs on the UI thread and may touch
     * the binding views directly.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * Keeps the poller rescheduling itself. It is cleared when a final status arrives, when there
     * is neither a status nor a running task, when the service fails to start, and in onDestroy.
     */
    private boolean pollingWorkerStatus = false;
    private boolean statusReceiverRegistered = false;
    /**
     * Holds the last distinct status applied. Each new status is compared with it to decide
     * whether the stall clock restarts.
     */
    private String lastWorkerStatus = "";
    /**
     * Time in milliseconds of the last status change. It stays zero until a task is started or a
     * first status arrives, and while it is zero no stall hint is shown.
     */
    private long statusLastChangedAt = 0L;
    /**
     * Handles only intents with the install-status action and passes their "message" extra
     * straight to applyWorkerStatus, so a broadcast update appears without waiting for the next
     * poll.
     */
    private final BroadcastReceiver workerStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.example.testinstall.ACTION_INSTALL_STATUS".equals(intent.getAction())) {
                applyWorkerStatus(intent.getStringExtra("message"));
            }
        }
    };
    /**
     * Each run reads the status once and reposts itself after 1000 ms while pollingWorkerStatus is
     * true. Clearing that flag, from here or from applyWorkerStatus, ends the loop after the
     * current run.
     */
    private final Runnable workerStatusPoller = new Runnable() {
        @Override
        public void run() {
            refreshWorkerStatus();
            if (pollingWorkerStatus) {
                statusHandler.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Set whenever the user is sent to a permission screen. The next onResume that finds both
     * permissions granted shows the ready prompt once and then clears the flag.
     */
    private boolean isCheckingPermission = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        initListeners();
        appendLog("页面启动，等待授权或安装");

        // handleForegroundInstallCallback returns false for every intent, so this early return is
        // never taken.
        if (handleForegroundInstallCallback(getIntent())) {
            return;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls see it rather than the one that first
        // created the activity.
        setIntent(intent);
        handleForegroundInstallCallback(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration happens on every resume, but the flag inside turns repeat calls into
        // no-ops. Unregistering happens only in onDestroy, so status broadcasts keep arriving
        // while the activity is paused.
        registerWorkerStatusReceiver();
        boolean hasFile = PermissionHelper.hasFilePermission(this);
        boolean hasInstall = PermissionHelper.hasInstallPermission(this);
        updateUI(hasFile, hasInstall);
        // Any stored system install result overwrites the status text that updateUI has just set.
        readLastInstallResult();
        InstallResultReceiver.cleanupPendingObbIfTargetInstalled(this);

        // Runs only after a trip to a permission screen. updateUI has already set the ready state,
        // and this replaces its status text with a prompt to press start.
        if (hasFile && hasInstall && isCheckingPermission) {
            isCheckingPermission = false;
            // 授权完成后不重启，直接在首页恢复到可安装状态
            binding.tvStatusMain.setText("权限已开启，请点击开始安装");
            binding.btnMain.setEnabled(true);
            binding.btnMain.setText("开始安装");
            appendLog("权限已开启，保留首页不重启");
        }
    }

    @Override
    protected void onDestroy() {
        pollingWorkerStatus = false;
        statusHandler.removeCallbacks(workerStatusPoller);
        unregisterWorkerStatusReceiver();
        super.onDestroy();
    }

    /**
     * The two permission rows and the main button all set isCheckingPermission before leaving the
     * app, so onResume knows a grant may have just happened. The main button asks for file access
     * first and for install permission only once file access is granted.
     */
    private void initListeners() {
        // 1. 去授权文件读写权限
        binding.tvActionSd.setOnClickListener(v -> {
            isCheckingPermission = true;
            PermissionHelper.openFilePermission(this);
        });

        // 2. 去授权安装应用权限
        binding.tvActionInstall.setOnClickListener(v -> {
            isCheckingPermission = true;
            PermissionHelper.openInstallPermission(this);
        });

        // 3. 主按钮逻辑
        binding.btnMain.setOnClickListener(v -> {
            // Both permissions are checked again at click time because they may have changed since
            // updateUI last ran.
            if (PermissionHelper.hasFilePermission(this) && PermissionHelper.hasInstallPermission(this)) {
                startUnzipAndInstall();
            } else {
                // 防止没权限点击，直接引导
                isCheckingPermission = true;
                if (!PermissionHelper.hasFilePermission(this)) {
                    PermissionHelper.openFilePermission(this);
                } else if (!PermissionHelper.hasInstallPermission(this)) {
                    PermissionHelper.openInstallPermission(this);
                }
            }
        });
    }

    /**
     * Granted rows use one colour for icon and action text and missing rows another. The main
     * button stays enabled in both overall states: it reads start when both permissions are
     * granted and grant otherwise, and the status text turns to the warning style.
     */
    private void updateUI(boolean file, boolean install) {
        if (file) {
            binding.iconSd.setImageResource(R.drawable.ic_permission_ok);
            binding.iconSd.setColorFilter(0xFF16A34A);
            binding.iconSd.setBackgroundResource(R.drawable.bg_installer_icon_ok);
            binding.iconSd.setContentDescription("文件访问权限已开启");
            binding.tvActionSd.setText("已开启");
            binding.tvActionSd.setTextColor(0xFF16A34A);
        } else {
            binding.iconSd.setImageResource(R.drawable.ic_permission_files);
            binding.iconSd.setColorFilter(0xFF1478F2);
            binding.iconSd.setBackgroundResource(R.drawable.bg_installer_icon_warn);
            binding.iconSd.setContentDescription("文件访问权限未开启");
            binding.tvActionSd.setText("去开启");
            binding.tvActionSd.setTextColor(0xFF1478F2);
        }

        if (install) {
            binding.iconInstall.setImageResource(R.drawable.ic_permission_ok);
            binding.iconInstall.setColorFilter(0xFF16A34A);
            binding.iconInstall.setBackgroundResource(R.drawable.bg_installer_icon_ok);
            binding.iconInstall.setContentDescription("安装应用权限已开启");
            binding.tvActionInstall.setText("已开启");
            binding.tvActionInstall.setTextColor(0xFF16A34A);
        } else {
            binding.iconInstall.setImageResource(R.drawable.ic_permission_install);
            binding.iconInstall.setColorFilter(0xFF1478F2);
            binding.iconInstall.setBackgroundResource(R.drawable.bg_installer_icon_warn);
            binding.iconInstall.setContentDescription("安装应用权限未开启");
            binding.tvActionInstall.setText("去开启");
            binding.tvActionInstall.setTextColor(0xFF1478F2);
        }

        if (file && install) {
            // 状态 3：都允许了
            binding.btnMain.setEnabled(true);
            binding.btnMain.setText("开始安装");
            binding.tvStatusMain.setText("授权已完成，可以开始安装");
            binding.tvStatusMain.setTextColor(0xFF16A34A);
            binding.tvStatusMain.setBackgroundResource(R.drawable.bg_installer_status_ok);
        } else {
            // 状态 1 & 2：有没允许的（只要有一个没允许，按钮就引导去授权）
            binding.btnMain.setEnabled(true);
            binding.btnMain.setText("去授权");
            binding.tvStatusMain.setText("请先完成上方授权");
            binding.tvStatusMain.setTextColor(0xFFEF233C);
            binding.tvStatusMain.setBackgroundResource(R.drawable.bg_installer_status_warn);
        }
    }

    // --- 核心：解压和安装逻辑（只在都允许了的时候才会走到这里） ---
    private void startUnzipAndInstall() {
        // 安装进行中时忽略重复点击
        if (binding.btnMain.getText().toString().contains("安装中")) return;

        // The duplicate-click check above depends on the button label containing the in-progress
        // text that startWorkerInstall sets. Despite this method's name, the work goes to the
        // service and not to unzipAndInstall.
        startWorkerInstall();
    }

    /**
     * Runs the whole in-process flow inside one try block, so every failure ends in the same
     * handler, including a zip without any APK. That handler shows a user message and turns the
     * button into retry. UI changes go through runOnUiThread, so the method can run off the main
     * thread.
     */
    private void unzipAndInstall() {
        try {
            // 分段解压只处理“本地内置数据包”，支持大文件
            File cacheDir = getExternalCacheDir();
            // getExternalCacheDir returns null when shared storage is unavailable, so internal
            // cache is used instead.
            if (cacheDir == null) cacheDir = getCacheDir();
            File tempZip = new File(cacheDir, "temp_game.zip");
            appendLog("临时目录: " + cacheDir.getAbsolutePath());

            // 1. 拷贝 assets/game.zip 到临时目录
            appendLog("正在复制内置资源 game.zip");
            // ZipFile needs a file on disk, which an asset stream is not, so game.zip is first
            // copied out in 1 MiB chunks.
            try (InputStream is = getAssets().open("game.zip");
                 FileOutputStream fos = new FileOutputStream(tempZip)) {
                byte[] buffer = new byte[1024 * 1024];
                int len;
                while ((len = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, len);
                }
            }
            appendLog("内置资源复制完成，大小=" + tempZip.length());

            File apkDir = new File(cacheDir, "split_apks");
            if (!apkDir.exists() && !apkDir.mkdirs()) {
                throw new Exception(buildDirectoryError("无法创建 APK 临时目录", apkDir));
            }

            // This file exists only if it was extracted now or earlier. When it is absent,
            // readTargetPackageName yields an empty package name.
            File manifestFile = new File(cacheDir, "manifest.json");
            List<File> apkFiles = new ArrayList<>();
            boolean copiedObb = false;

            // 2. 遍历 zip 分段写出 APK/OBB，不把整包 APK 读进内存
            try (ZipFile zipFile = new ZipFile(tempZip)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // A single 1 MiB buffer is reused for every entry, so memory use stays flat
                // however large the APKs or OBBs are.
                byte[] buf = new byte[1024 * 1024];
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName();
                    if (entry.isDirectory()) {
                        continue;
                    }
                    updateStatus("解析中: " + name);
                    appendLog("发现文件: " + name + " size=" + entry.getSize());

                    // Entries are routed by name. Any path ending in .apk, in any case, goes to
                    // apkDir under its sanitized base name, so "game/base.apk" becomes
                    // split_apks/base.apk. A root manifest.json goes to the cache root, any path
                    // containing an obb folder goes to shared storage, and all other entries are
                    // skipped.
                    if (name.toLowerCase().endsWith(".apk")) {
                        File apkFile = new File(apkDir, safeFileName(name));
                        extractEntry(zipFile, entry, apkFile, buf);
                        apkFiles.add(apkFile);
                        appendLog("APK 已准备: " + apkFile.getName() + " size=" + apkFile.length());
                    } else if (name.equalsIgnoreCase("manifest.json")) {
                        extractEntry(zipFile, entry, manifestFile, buf);
                        appendLog("manifest.json 已准备");
                    } else if (name.contains("Android/obb") || name.contains("Android\\obb")) {
                        // The whole zip path is kept relative to the storage root, so
                        // "Android/obb/pkg/main.obb" lands in that same folder on the device.
                        File target = new File(Environment.getExternalStorageDirectory(), normalizeZipPath(name));
                        updateStatus("写入 OBB: " + target.getName());
                        appendLog("准备写入 OBB: " + target.getAbsolutePath());
                        extractEntryWithProbe(zipFile, entry, target, buf);
                        copiedObb = true;
                        appendLog("OBB 写入完成: " + target.getAbsolutePath() + " size=" + target.length());
                    }
                }
            }

            // This is a plain Exception, not an IOException, so the handler below shows the
            // generic unknown-error message.
            if (apkFiles.isEmpty()) {
                throw new Exception("压缩包里没有找到 APK");
            }

            updateStatus(copiedObb ? "数据包已放好，正在打开系统安装页..." : "正在打开系统安装页...");
            String targetPackage = readTargetPackageName(manifestFile);
            appendLog("目标包名: " + targetPackage + "；APK 数量=" + apkFiles.size());

            // One APK opens the system install viewer. Two or more are written into a single
            // PackageInstaller session, because split APKs must be installed together.
            if (apkFiles.size() == 1) {
                installSingleApk(apkFiles.get(0));
            } else {
                installSplitApks(apkFiles, targetPackage);
            }
        } catch (Exception e) {
            e.printStackTrace();
            appendLog("异常: " + e.getMessage());
            runOnUiThread(() -> {
                binding.tvStatusMain.setText(toUserErrorMessage(e));
                binding.btnMain.setEnabled(true);
                binding.btnMain.setText("重 试");
            });
        }
    }

    /**
     * 把耗时的解压和安装交给独立的安装服务，并轮询其进度。
     */
    private void startWorkerInstall() {
        if (InstallTaskGuard.isRunning(this)) {
            binding.btnMain.setEnabled(false);
            binding.btnMain.setText("安装中...");
            binding.progressBar.setVisibility(View.VISIBLE);
            binding.tvStatusMain.setText("安装任务正在进行，请不要重复点击");
            pollingWorkerStatus = true;
            statusHandler.removeCallbacks(workerStatusPoller);
            statusHandler.post(workerStatusPoller);
            appendLog("安装任务已在运行，忽略重复点击");
            return;
        }

        // Stale status from an earlier run is cleared and the stall clock starts now. With no
        // status written, the first stall hint then appears 45 seconds after launch.
        InstallStatusStore.clear(this);
        lastWorkerStatus = "";
        statusLastChangedAt = System.currentTimeMillis();
        binding.btnMain.setEnabled(false);
        binding.btnMain.setText("安装中...");
        binding.progressBar.setVisibility(View.VISIBLE);
        binding.tvStatusMain.setText("正在启动安装服务，请保持安装器在后台运行");
        appendLog("实验模式：使用独立安装工作进程");
        Intent worker = new Intent(this, InstallWorkerService.class);
        worker.putExtra(EXTRA_USE_WORKER, true);
        try {
            // If starting the service throws, the screen goes back to the retry state. Unless the
            // exception is an IOException, it shows the generic message.
            startService(worker);
            pollingWorkerStatus = true;
            statusHandler.removeCallbacks(workerStatusPoller);
            statusHandler.post(workerStatusPoller);
        } catch (Exception e) {
            appendLog("启动独立安装工作进程失败: " + e.getMessage());
            binding.tvStatusMain.setText(toUserErrorMessage(e));
            binding.btnMain.setEnabled(true);
            binding.btnMain.setText("重 试");
            binding.progressBar.setVisibility(View.INVISIBLE);
            pollingWorkerStatus = false;
        }
    }

    /**
     * Polling continues while there is a recent status or the guard reports a running task. If the
     * status is empty but the task has run 45 seconds since the last change, the hint is shown
     * instead. Once both are absent, polling stops and the handler callback is removed.
     */
    private void refreshWorkerStatus() {
        String status = InstallStatusStore.readRecent(this, 5 * 60 * 1000L);
        if ((status != null && !status.isEmpty()) || InstallTaskGuard.isRunning(this)) {
            if ((status == null || status.isEmpty())
                    && pollingWorkerStatus
                    && statusLastChangedAt > 0
                    && System.currentTimeMillis() - statusLastChangedAt >= WAITING_TOO_LONG_MILLIS) {
                status = WAITING_TOO_LONG_HINT;
            }
            applyWorkerStatus(status);
        } else {
            pollingWorkerStatus = false;
            statusHandler.removeCallbacks(workerStatusPoller);
        }
    }

    /**
     * A status that differs from the last one restarts the stall clock. The same non-final text
     * repeated for 45 seconds or more while polling gets the hint appended on its own line. Text
     * containing the system-install-page, failure, success or completion phrases is final: it
     * stops polling, hides progress, and re-enables the button as retry on failure, wait on the
     * install page, and done otherwise.
     */
    private void applyWorkerStatus(String status) {
        if (status == null || status.isEmpty()) return;
        String displayStatus = status;
        if (!status.equals(lastWorkerStatus)) {
            lastWorkerStatus = status;
            statusLastChangedAt = System.currentTimeMillis();
        } else if (pollingWorkerStatus
                && statusLastChangedAt > 0
                && System.currentTimeMillis() - statusLastChangedAt >= WAITING_TOO_LONG_MILLIS
                && !status.equals(WAITING_TOO_LONG_HINT)
                && !status.contains("系统安装页")
                && !status.contains("安装失败")
                && !status.contains("安装成功")
                && !status.contains("安装完成")) {
            displayStatus = status + "\n" + WAITING_TOO_LONG_HINT;
        }
        binding.tvStatusMain.setText(displayStatus);
        if (status.contains("系统安装页")
                || status.contains("安装失败")
                || status.contains("安装成功")
                || status.contains("安装完成")) {
            pollingWorkerStatus = false;
            binding.progressBar.setVisibility(View.INVISIBLE);
            binding.btnMain.setEnabled(true);
            if (status.contains("安装失败")) {
                binding.btnMain.setText("重 试");
            } else {
                binding.btnMain.setText(status.contains("系统安装页") ? "等 待 系 统 安 装" : "完 成");
            }
        }
    }

    private void registerWorkerStatusReceiver() {
        if (statusReceiverRegistered) return;
        IntentFilter filter = new IntentFilter("com.example.testinstall.ACTION_INSTALL_STATUS");
        // From API 33 the receiver is registered as not exported, so only this app and the system
        // can deliver to it. Older releases use the two-argument call, which has no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(workerStatusReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(workerStatusReceiver, filter);
        }
        statusReceiverRegistered = true;
    }

    private void unregisterWorkerStatusReceiver() {
        if (!statusReceiverRegistered) return;
        // An exception from unregistering is ignored, and the flag is reset either way, so
        // onDestroy can always finish.
        try {
            unregisterReceiver(workerStatusReceiver);
        } catch (Exception ignored) {
        }
        statusReceiverRegistered = false;
    }

    /**
     * Creates missing parent folders, then streams the entry into target through the caller's
     * buffer, replacing any existing content. It throws with a path message when the target has no
     * parent, and with a diagnostic message when the folder can't be made.
     */
    private void extractEntry(ZipFile zip, ZipEntry entry, File target, byte[] buf) throws Exception {
        File parent = target.getParentFile();
        if (parent == null) {
            throw new Exception("目标路径异常: " + target.getAbsolutePath());
        }
        if (!parent.exists() && !parent.mkdirs()) {
            throw new Exception(buildDirectoryError("无法创建目录", parent));
        }
        appendLog("开始写文件: " + target.getName());
        try (InputStream is = zip.getInputStream(entry);
             BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target))) {
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        }
    }

    /**
     * A one-byte probe file is written and deleted first, so an unwritable OBB folder fails before
     * a long extraction starts. The data then goes to name.tmp and is renamed over the target, so
     * an interrupted extraction leaves any existing target untouched.
     */
    private void extractEntryWithProbe(ZipFile zip, ZipEntry entry, File target, byte[] buf) throws Exception {
        File parent = target.getParentFile();
        if (parent == null) {
            throw new Exception("目标路径异常: " + target.getAbsolutePath());
        }
        if (!parent.exists() && !parent.mkdirs()) {
            throw new Exception(buildDirectoryError("无法创建目录", parent));
        }
        // 先写一个探测文件，确认目录确实可写
        File probe = new File(parent, ".installer_write_probe");
        try (FileOutputStream fos = new FileOutputStream(probe)) {
            fos.write(1);
        } finally {
            if (probe.exists()) {
                probe.delete();
            }
        }
        File temp = new File(parent, target.getName() + ".tmp");
        if (temp.exists()) {
            temp.delete();
        }
        extractEntry(zip, entry, temp, buf);
        if (target.exists()) {
            target.delete();
        }
        if (!temp.renameTo(target)) {
            throw new Exception("OBB 临时文件改名失败: " + target.getAbsolutePath());
        }
    }

    /**
     * The text change is posted to the UI thread, so this may be called from a background thread.
     */
    private void updateStatus(String msg) {
        runOnUiThread(() -> binding.tvStatusMain.setText(msg));
        // 同时记录到日志
        appendLog(msg);
    }

    private void appendLog(String msg) {
        // 过程日志不做记录，状态提示只通过主界面展示。
    }

    /**
     * Each line is appended to two files, one in the app's own files folder and one in a Downloads
     * subfolder named per package. Each write swallows its own failure, so one unwritable location
     * doesn't block the other.
     */
    private void writeLogFile(String line) {
        writeLogLine(getAppPrivateLogFile(), line);
        writeLogLine(getPublicDownloadLogFile(), line);
    }

    /**
     * getExternalFilesDir may return null when shared storage is unavailable, and both that case
     * and any exception fall back to internal files.
     */
    private File getAppPrivateLogFile() {
        try {
            File dir = getExternalFilesDir(null);
            if (dir == null) dir = getFilesDir();
            return new File(dir, "install_debug_log.txt");
        } catch (Exception ignored) {
            return new File(getFilesDir(), "install_debug_log.txt");
        }
    }

    private File getPublicDownloadLogFile() {
        // Combining the package name with a fixed folder keeps logs from different installer
        // packages in separate files.
        File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(download, "ApkInstallerAutoPackagerLogs");
        return new File(dir, getPackageName() + "_install_debug_log.txt");
    }

    /**
     * Opens the file in append mode and ends each line with a newline. Missing folders are created
     * first, and every exception is dropped so logging never interrupts an install.
     */
    private void writeLogLine(File log, String line) {
        try {
            File parent = log.getParentFile();
            if (parent != null && !parent.exists()) parent.mkdirs();
            try (FileWriter writer = new FileWriter(log, true)) {
                writer.write(line);
                writer.write('\n');
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The "last_result" entry in the "install_debug" preferences is removed as soon as it is read,
     * so each result is shown only once. An empty value means nothing to show.
     */
    private void readLastInstallResult() {
        SharedPreferences prefs = getSharedPreferences("install_debug", MODE_PRIVATE);
        String result = prefs.getString("last_result", "");
        if (!result.isEmpty()) {
            prefs.edit().remove("last_result").apply();
            appendLog("系统安装结果: " + result);
            binding.tvStatusMain.setText(result);
        }
    }

    private boolean handleForegroundInstallCallback(Intent intent) {
        // 前台安装确认回调未启用，始终不处理。
        return false;
    }

    /**
     * Builds a diagnostic message, for example "prefix: /path exists=false canWrite=false
     * allFiles=false". allFiles is true only on API 30 and above when the app holds all-files
     * access.
     */
    private String buildDirectoryError(String prefix, File dir) {
        boolean externalManager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();
        return prefix
                + ": " + dir.getAbsolutePath()
                + " exists=" + dir.exists()
                + " canWrite=" + dir.canWrite()
                + " allFiles=" + externalManager;
    }

    /**
     * Only IOException messages are examined, lowercased with Locale.ROOT so the device language
     * can't change the match. For example, "write failed: ENOSPC (No space left on device)" maps
     * to the storage-full text, and any message containing "space" does too. A null message or any
     * other exception type gets the generic text.
     */
    private String toUserErrorMessage(Exception error) {
        if (error instanceof IOException) {
            String message = error.getMessage();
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

    /**
     * Schedules the app's launch intent about 900 ms ahead, with CLEAR_TASK and NEW_TASK, then
     * ends every activity and the process so the app comes back as a fresh process.
     * FLAG_CANCEL_CURRENT replaces any earlier pending restart. If there is no launch intent, the
     * activity is only recreated.
     */
    private void restartAppAfterPermissionReady() {
        runOnUiThread(() -> {
            Toast.makeText(this, "权限已生效，安装器将自动重启一次", Toast.LENGTH_LONG).show();
            binding.tvStatusMain.setText("权限已开启，正在重启安装器...");
            binding.btnMain.setEnabled(false);
            binding.btnMain.setText("正在重启...");
        });

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch == null) {
            recreate();
            return;
        }
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        flags |= PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 240430, launch, flags);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.set(AlarmManager.RTC,
                    System.currentTimeMillis() + 900,
                    pendingIntent);
        }
        finishAffinity();
        System.exit(0);
    }

    /**
     * The APK is shared through a FileProvider content URI with a read grant, so the system
     * installer can read a file in this app's cache. getUriForFile sits outside the try, so a path
     * it rejects propagates to the caller's handler.
     */
    private void installSingleApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider",
                apkFile);

        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        try {
            startActivity(intent);
            runOnUiThread(() -> {
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.btnMain.setEnabled(true);
                binding.btnMain.setText("完 成");
                binding.tvStatusMain.setText("数据包已准备好。请在系统安装页安装，完成后点“打开”");
            });
        } catch (Exception e) {
            updateStatus("安装调起失败: " + e.getMessage());
        }
    }

    /**
     * Each APK is written into a full-install session under its own file name with its exact
     * length, and fsync is called before the next one. The session is then committed with a
     * broadcast to InstallResultReceiver. Any failure abandons the session and rethrows to
     * unzipAndInstall.
     */
    private void installSplitApks(List<File> apkFiles, String targetPackage) throws Exception {
        PackageInstaller installer = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        if (targetPackage != null && !targetPackage.isEmpty()) {
            params.setAppPackageName(targetPackage);
        }

        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = null;
        try {
            session = installer.openSession(sessionId);
            byte[] buffer = new byte[1024 * 1024];
            appendLog("创建多 APK 安装会话 sessionId=" + sessionId);
            for (File apk : apkFiles) {
                updateStatus("正在写入分包: " + apk.getName());
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                    session.fsync(out);
                }
                appendLog("分包写入会话完成: " + apk.getName());
            }

            Intent callback = new Intent(this, InstallResultReceiver.class);
            callback.setPackage(getPackageName());
            callback.putExtra("target_package", targetPackage);
            callback.putExtra("forward_confirm_to_activity", false);
            // The system adds result extras to this intent, so from API 31, where mutability must
            // be declared, it is made mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags |= PendingIntent.FLAG_MUTABLE;
            }
            // Using sessionId as the request code gives each session its own PendingIntent, so
            // FLAG_UPDATE_CURRENT doesn't overwrite the extras of another session's callback.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, sessionId, callback, flags);
            appendLog("提交安装会话，等待系统确认页");
            session.commit(pendingIntent.getIntentSender());
            session.close();
            // Nulling the session after closing it keeps the finally block from closing it a
            // second time.
            session = null;

            runOnUiThread(() -> {
                binding.progressBar.setVisibility(View.INVISIBLE);
                binding.btnMain.setEnabled(true);
                binding.btnMain.setText("等 待 系 统 安 装");
                binding.tvStatusMain.setText("分包已准备好。请在系统安装确认页继续安装");
            });
        } catch (Exception e) {
            try {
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result must be granted. An empty grantResults array, as when a request is
        // interrupted, leaves granted true, so the file permission screen opens next.
        if (requestCode == PermissionHelper.REQUEST_CODE_STORAGE) {
            boolean granted = true;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
            if (granted) {
                PermissionHelper.openFilePermission(this);
            } else {
                Toast.makeText(this, "文件读写权限未允许，无法写入 OBB", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only backslashes are converted to forward slashes, and the path is otherwise used as it is.
     */
    private String normalizeZipPath(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Keeps the last path segment and replaces every character outside letters, digits, dot,
     * underscore and hyphen. For example, "apks\split.arm64-v8a.apk" becomes
     * "split.arm64-v8a.apk", and "a b.apk" becomes "a_b.apk".
     */
    private String safeFileName(String path) {
        String normalized = path.replace('\\', '/');
        int index = normalized.lastIndexOf('/');
        String name = index >= 0 ? normalized.substring(index + 1) : normalized;
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Reads the whole file, retrying short reads, then decodes it as UTF-8. It finds the
     * "package_name" key, the next colon, and the text between the next two quotes, so
     * {"package_name": "com.a.b"} gives com.a.b. A missing key, a missing colon or quote, or any
     * exception yields an empty string.
     */
    private String readTargetPackageName(File manifestFile) {
        if (!manifestFile.exists()) return "";
        try {
            byte[] bytes = new byte[(int) manifestFile.length()];
            try (InputStream in = new FileInputStream(manifestFile)) {
                int offset = 0;
                while (offset < bytes.length) {
                    int n = in.read(bytes, offset, bytes.length - offset);
                    if (n < 0) break;
                    offset += n;
                }
            }
            String json = new String(bytes, StandardCharsets.UTF_8);
            // 简单查找 "package_name" 后面第一个引号内的值
            String key = "\"package_name\"";
            int keyIndex = json.indexOf(key);
            if (keyIndex < 0) return "";
            int colon = json.indexOf(':', keyIndex + key.length());
            int firstQuote = json.indexOf('"', colon + 1);
            int secondQuote = json.indexOf('"', firstQuote + 1);
            if (colon < 0 || firstQuote < 0 || secondQuote < 0) return "";
            return json.substring(firstQuote + 1, secondQuote);
        } catch (Exception ignored) {
            return "";
        }
    }
}
