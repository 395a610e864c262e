/*
 * Copies an APK file into a new full-install PackageInstaller session, flushes it to disk and
 * commits it. The method returns once the commit has been handed over, not when the install ends.
 * The result arrives later as a broadcast with the INSTALL_COMPLETE action, limited to this app's
 * package. File, session and commit errors are thrown to the caller.
 */
package com.soldavan.player.installer;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs an APK file through the platform's package installer session.
 */
public class ApplicationManager {
    private static final String ACTION_INSTALL_COMPLETE = "com.soldavan.player.INSTALL_COMPLETE";

    private final Context context;

    public ApplicationManager(Context context) {
        this.context = context;
    }

    public void installPackage(String apkPath) throws Exception {
        File apk = new File(apkPath);
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        // MODE_FULL_INSTALL: the session holds the whole package rather than an update to an
        // installed one.
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionId = installer.createSession(params);
        // try-with-resources closes this session object after commit; the session id stays with
        // the installer.
        try (PackageInstaller.Session session = installer.openSession(sessionId)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite(apk.getName(), 0, apk.length())) {
                byte[] buffer = new byte[65536];
                int n;
                while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                // Flushes the written bytes to disk while the stream is still open, before the
                // session is committed.
                session.fsync(out);
            }
            // The session id as request code keeps the PendingIntents of different sessions apart.
            // FLAG_MUTABLE lets the installer add its status extras to the Intent.
            PendingIntent done = PendingIntent.getBroadcast(context, sessionId,
                    new Intent(ACTION_INSTALL_COMPLETE).setPackage(context.getPackageName()), PendingIntent.FLAG_MUTABLE);
            session.commit(done.getIntentSender());
        }
    }
}
