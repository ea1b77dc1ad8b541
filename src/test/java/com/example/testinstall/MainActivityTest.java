package com.example.testinstall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1-5: the main screen, the permission rows and the main button's guidance. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int icon(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertSettingsPage(String action) {
        Intent started = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(Uri.parse("package:com.example.testinstall"), started.getData());
    }

    @Test
    public void launcherIntentOpensMainScreen() {
        AppHost.grant(false, false);
        Intent launch = AppHost.app().getPackageManager().getLaunchIntentForPackage("com.example.testinstall");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<MainActivity> page = AppHost.launch();
        MainActivity activity = page.get();
        assertEquals("TestInstall", text(activity, R.id.tv_title));
        assertEquals("请先完成上方授权", text(activity, R.id.tv_status_main));
        assertEquals("去授权", text(activity, R.id.btn_main));
    }

    @Test
    public void rowsAndStatusFollowPermissionsOnEveryResume() {
        AppHost.grant(false, false);
        ActivityController<MainActivity> page = AppHost.launch();
        MainActivity activity = page.get();
        assertEquals("去开启", text(activity, R.id.tv_action_sd));
        assertEquals(R.drawable.ic_permission_files, icon(activity, R.id.icon_sd));
        assertEquals("去开启", text(activity, R.id.tv_action_install));
        assertEquals(R.drawable.ic_permission_install, icon(activity, R.id.icon_install));

        AppHost.grant(true, false);
        page.pause().resume();
        assertEquals("已开启", text(activity, R.id.tv_action_sd));
        assertEquals(R.drawable.ic_permission_ok, icon(activity, R.id.icon_sd));
        assertEquals("去开启", text(activity, R.id.tv_action_install));
        assertEquals("请先完成上方授权", text(activity, R.id.tv_status_main));
        assertEquals("去授权", text(activity, R.id.btn_main));

        AppHost.grant(true, true);
        page.pause().resume();
        assertEquals("已开启", text(activity, R.id.tv_action_install));
        assertEquals(R.drawable.ic_permission_ok, icon(activity, R.id.icon_install));
        assertEquals("授权已完成，可以开始安装", text(activity, R.id.tv_status_main));
        assertEquals("开始安装", text(activity, R.id.btn_main));
    }

    @Test
    public void rowsOpenTheirSettingsPagesAndReturnReady() {
        AppHost.grant(false, false);
        ActivityController<MainActivity> page = AppHost.launch();
        MainActivity activity = page.get();
        activity.findViewById(R.id.tv_action_sd).performClick();
        assertSettingsPage(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        activity.findViewById(R.id.tv_action_install).performClick();
        assertSettingsPage(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);

        AppHost.grant(true, true);
        page.pause().resume();
        assertEquals("权限已开启，请点击开始安装", text(activity, R.id.tv_status_main));
        assertEquals("开始安装", text(activity, R.id.btn_main));
    }

    @Test
    public void mainButtonAsksForFilesFirstThenInstall() {
        AppHost.grant(false, false);
        ActivityController<MainActivity> page = AppHost.launch();
        MainActivity activity = page.get();
        activity.findViewById(R.id.btn_main).performClick();
        assertSettingsPage(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);

        AppHost.grant(true, false);
        page.pause().resume();
        activity.findViewById(R.id.btn_main).performClick();
        assertSettingsPage(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
    }

    @Test
    public void beforeAndroid11FileRowAsksForStorageOnceWithCode1001() {
        AppHost.grant(false, false);
        MainActivity activity = AppHost.launch().get();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            activity.findViewById(R.id.tv_action_sd).performClick();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1001, request.requestCode);

            shadowOf(AppHost.app()).grantPermissions(request.requestedPermissions);
            activity.onRequestPermissionsResult(1001, request.requestedPermissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            assertSame("granted: not asked again", request, shadowOf(activity).getLastRequestedPermission());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        }
    }
}
