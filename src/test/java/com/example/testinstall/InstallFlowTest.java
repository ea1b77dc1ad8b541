package com.example.testinstall;

import static com.example.testinstall.MainActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Jobs 6-11: the install worker, its progress on the page, the install results and the OBB cleanup. */
@RunWith(RobolectricTestRunner.class)
public class InstallFlowTest {
    private static final String MANIFEST = "{\"package_name\": \"com.game\", \"version_code\": \"7\"}";
    private static final String CURRENT_OBB = "Android/obb/com.game/main.7.com.game.obb";

    private static File external(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static File oldObb() throws IOException {
        File old = external("Android/obb/com.game/main.6.com.game.obb");
        old.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(old)) {
            out.write(6);
        }
        return old;
    }

    private static MainActivity tapInstall(ActivityController<MainActivity> page) {
        page.get().findViewById(R.id.btn_main).performClick();
        return page.get();
    }

    /** Does Android's part: starts the service that the page asked for. */
    private static InstallWorkerService startWorker() {
        Intent intent = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(InstallWorkerService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(InstallWorkerService.class, intent).create().startCommand(0, 1).get();
    }

    /** Waits until the worker stops itself, then lets the page take its statuses and poll once. */
    private static void awaitWorker(InstallWorkerService worker) throws InterruptedException {
        for (int i = 0; i < 1000 && !shadowOf(worker).isStoppedBySelf(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shadowOf(worker).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static MainActivity install(ActivityController<MainActivity> page) throws InterruptedException {
        tapInstall(page);
        awaitWorker(startWorker());
        return page.get();
    }

    private static ActivityController<MainActivity> readyPage() {
        AppHost.grant(true, true);
        return AppHost.launch();
    }

    private static void installGame(long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.game";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.game";
        info.setLongVersionCode(versionCode);
        shadowOf(AppHost.app().getPackageManager()).installPackage(info);
    }

    @Test
    public void singleApkWritesObbAndOpensSystemInstallPage() throws Exception {
        AppHost.putGameZip("game.apk", "apk", "manifest.json", MANIFEST, CURRENT_OBB, "obb data");
        MainActivity page = install(readyPage());

        Intent view = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("com.example.testinstall.fileprovider", view.getData().getAuthority());
        assertEquals("obb data", new String(Files.readAllBytes(external(CURRENT_OBB).toPath()), StandardCharsets.UTF_8));
        assertFalse(external(CURRENT_OBB + ".tmp").exists());
        assertEquals("等 待 系 统 安 装", text(page, R.id.btn_main));
    }

    @Test
    public void oldObbIsDeletedOnceTheGameIsInstalledAtItsVersion() throws Exception {
        File old = oldObb();
        AppHost.putGameZip("game.apk", "apk", "manifest.json", MANIFEST, CURRENT_OBB, "obb data");
        ActivityController<MainActivity> page = readyPage();
        install(page);

        page.pause().resume();
        assertTrue("not installed yet: kept", old.exists());
        installGame(6);
        page.pause().resume();
        assertTrue("another version installed: kept", old.exists());
        installGame(7);
        page.pause().resume();
        assertFalse(old.exists());
        assertTrue(external(CURRENT_OBB).exists());
        File later = oldObb();
        page.pause().resume();
        assertTrue("the record is cleared", later.exists());
    }

    @Test
    public void splitApksInstallInOneSessionAndSuccessReachesThePage() throws Exception {
        File old = oldObb();
        AppHost.putGameZip("base.apk", "base", "split_config.arm64_v8a.apk", "split", "manifest.json", MANIFEST,
                CURRENT_OBB, "obb data");
        ActivityController<MainActivity> page = readyPage();
        install(page);

        PackageInstaller installer = AppHost.app().getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        assertEquals("com.game", sessions.get(0).getAppPackageName());
        assertEquals(2, new File(AppHost.app().getExternalCacheDir(), "split_apks").list().length);

        // The system installer answers through the committed session's PendingIntent.
        Intent callback = new Intent(AppHost.app(), InstallResultReceiver.class).setPackage("com.example.testinstall");
        PendingIntent result = PendingIntent.getBroadcast(AppHost.app(), sessions.get(0).getSessionId(), callback,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        result.send(AppHost.app(), 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("安装成功", text(page.get(), R.id.tv_status_main));
        assertEquals("完 成", text(page.get(), R.id.btn_main));
        assertFalse(old.exists());
        assertTrue(external(CURRENT_OBB).exists());
        page.pause().resume();
        assertEquals("shown once on resume", "安装成功", text(page.get(), R.id.tv_status_main));
        page.pause().resume();
        assertEquals("授权已完成，可以开始安装", text(page.get(), R.id.tv_status_main));
    }

    @Test
    public void failureAndUserActionResultsReachThePage() {
        MainActivity page = readyPage().get();
        Intent failure = new Intent(AppHost.app(), InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_INVALID)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK");
        AppHost.app().sendBroadcast(failure);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("安装失败：INSTALL_FAILED_INVALID_APK", text(page, R.id.tv_status_main));
        assertEquals("重 试", text(page, R.id.btn_main));

        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        AppHost.app().sendBroadcast(new Intent(AppHost.app(), InstallResultReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(confirm.getAction(), started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void tapWhileWorkerRunsStartsNothing() throws Exception {
        AppHost.putGameZip("game.apk", "apk");
        tapInstall(readyPage());
        ActivityController<MainActivity> second = AppHost.launch();
        InstallWorkerService worker = startWorker();

        MainActivity page = tapInstall(second);
        assertNull(shadowOf(AppHost.app()).getNextStartedService());
        assertEquals("安装任务正在进行，请不要重复点击", text(page, R.id.tv_status_main));
        awaitWorker(worker);
    }

    @Test
    public void zipWithoutApkFailsAndTheButtonRetries() throws Exception {
        AppHost.putGameZip("readme.txt", "no apk here");
        ActivityController<MainActivity> page = readyPage();
        MainActivity activity = install(page);

        String status = text(activity, R.id.tv_status_main);
        assertTrue(status, status.contains("安装失败") && status.contains("遇到未知错误，请到下载页评论区留言反馈。"));
        assertEquals("重 试", text(activity, R.id.btn_main));
        tapInstall(page);
        assertNotNull(shadowOf(AppHost.app()).getNextStartedService());
    }
}
