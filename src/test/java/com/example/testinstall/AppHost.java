package com.example.testinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Does Android's part for the tests and the launcher: external storage, the grants, the launch, game.zip. */
final class AppHost {
    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Grants or revokes all-files access (as its settings page does) and the install permission. */
    static void grant(boolean files, boolean install) {
        Application app = app();
        // Environment.isExternalStorageManager asks about the primary external storage, which a
        // device always has.
        ShadowEnvironment.addExternalDir("external");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(),
                files ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(install);
    }

    /** Sends the launcher intent, as the home screen does, and lets the activity resume. */
    static ActivityController<MainActivity> launch() {
        // A new process starts with FileProvider's path cache empty; Robolectric keeps statics
        // from earlier tests, whose folders are gone.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Puts game.zip, made of name/content pairs, into the app's assets as the packager would. */
    static void putGameZip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream game = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(game)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        File assets = File.createTempFile("game-assets", ".zip");
        assets.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets))) {
            zip.putNextEntry(new ZipEntry("assets/game.zip"));
            zip.write(game.toByteArray());
        }
        app().getAssets().addAssetPath(assets.getAbsolutePath());
    }
}
