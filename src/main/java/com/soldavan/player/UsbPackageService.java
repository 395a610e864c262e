/*
 * Searches a mounted USB volume for an update package named after the registration key, unpacks it
 * into the player's content directory and then makes the player load the new content.
 * onHandleIntent runs on the IntentService worker thread, one intent at a time. walk finds the
 * package depth-first, and unzip or untar passes each entry through entryFile, which keeps every
 * output path inside the target directory. isRunning then chooses between an in-process reload
 * broadcast and a restart activity.
 */
package com.soldavan.player;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.soldavan.player.json.Command;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.DataFormatException;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;

public class UsbPackageService extends IntentService {
    private static final String TAG = UsbPackageService.class.getSimpleName();
    /**
     * Foreground notification id; the wifi config and watchdog services use 4 and 5, so their
     * notifications do not replace this one.
     */
    private static final int SERVICE_ID = 3;
    private static final String CHANNEL_ID = "com.soldavan.player.UsbPackageService.CHANNEL_ID";

    public UsbPackageService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(notificationChannel);

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Checking for USB update package")
                    .setWhen(System.currentTimeMillis())
                    .build();

            // On API 34 and up a foreground service type must be given; on older versions 0 is
            // passed, so no type is declared.
            ServiceCompat.startForeground(this, SERVICE_ID, notification, Build.VERSION.SDK_INT >= 34 ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0);
        }
    }

    /**
     * Reads three extras: path is the volume to search, RegistrationKey names the package and
     * RevelRoot is where it is unpacked. path must be non-null, since new File(null) throws
     * outside the try block.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Running");
        String revelRoot = intent.getStringExtra("RevelRoot");
        String regKey = intent.getStringExtra("RegistrationKey");
        String path = intent.getStringExtra("path");
        Log.d(TAG, "looking for package: " + regKey + ".zip on: " + path + "..");
        File root = new File(path);

        // Null when no file matches or path cannot be listed; then nothing is unpacked and no
        // reload is sent.
        File package_file = walk(root, regKey);
        if (package_file != null) {
            try {
                Log.d(TAG, "Found USB Package");

                // A zip or tar extraction error reaches the catch below and skips the reload.
                if (package_file.getName().endsWith(".zip")) {
                    unzip(package_file, new File(revelRoot));
                }

                // The two suffix checks exclude each other, so for K1.tar only untar runs.
                if (package_file.getName().endsWith(".tar")) {
                    untar(package_file, new File(revelRoot));
                    // check the USB path for a Media.tar file, if present unpack the media as well.
                    File mediaFile = new File(path, "Media.tar");
                    // Media.tar is looked for only directly in path, not in the subfolder where
                    // the package was found, and only after a .tar package.
                    if (mediaFile.exists()) {
                        untar(mediaFile, new File(revelRoot));
                    }
                }

                Log.d(TAG, "Restarting with USB package");

                // LocalBroadcastManager reaches only receivers registered in this same process, so
                // the reload message is used only while the player is in the foreground; otherwise
                // an activity is launched for the RESTART action.
                if (isRunning(getApplicationContext())) {
                    Intent reloadIntent = new Intent("com.soldavan.player.intent.action.MESSAGE_PROCESSED_LOCAL");
                    reloadIntent.putExtra("type", 200);
                    reloadIntent.putExtra("cmd", new Command("reload",null));
                    reloadIntent.addCategory("android.intent.category.DEFAULT");
                    reloadIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(reloadIntent);
                } else {
                    Intent restartIntent = new Intent("com.soldavan.player.RESTART");
                    restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(restartIntent);
                }
            } catch (Exception e) {
                // Any failure, even partway through an archive, is only logged; entries written
                // before it stay on disk.
                Log.w(TAG, e);
            }
        }

        // Releases the wake lock, if any, that the wakeful receiver attached to this intent; it
        // runs whether or not a package was found.
        UsbPackageReceiver.completeWakefulIntent(intent);
    }

    /**
     * True if the player's process runs in the foreground, with its screen shown. This service
     * runs in that process too, so the name alone would always match.
     */
    public boolean isRunning(Context context) {
        ActivityManager actvityManager = (ActivityManager) this.getSystemService( Context.ACTIVITY_SERVICE );
        List<ActivityManager.RunningAppProcessInfo> procInfos = actvityManager.getRunningAppProcesses();
        for(int i = 0; i < procInfos.size(); i++)
        {
            if(procInfos.get(i).processName.equals("com.soldavan.player")
                    && procInfos.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Depth-first search in listFiles order, which the file system decides, so with several
     * matches the winner is not fixed. Names compare case-sensitively: for regKey K1, K1.zip or
     * K1.tar match but k1.zip does not. A directory that cannot be listed is skipped.
     */
    private File walk(File root, String regKey) {
        File[] list = root.listFiles();
        if (list == null) return null;
        for (File f : list) {
            if (f.isDirectory()) {
                File pack = walk(f, regKey);
                if (pack != null)
                    return pack;
            } else {
                if (f.getName().equals(regKey + ".zip") || f.getName().equals(regKey + ".tar")) {
                    return f;
                }
            }
        }
        return null;
    }

    private static void unzipEntry(ZipFile zipFile, ZipArchiveEntry entry, File outputDir) throws IOException, DataFormatException {

        if (entry.isDirectory()) {
            // Only the last path level is created here; file entries create any missing parents
            // themselves below.
            entryFile(outputDir, entry.getName()).mkdir();
            return;
        }

        File outputFile = entryFile(outputDir, entry.getName());
        // Zip archives need not hold entries for parent directories, so those are created on
        // demand.
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        outputFile.delete();

        Log.d(TAG, "Extracting: " + entry.getName());
        try (InputStream in = zipFile.getInputStream(entry); BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile))) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symlinks before the check. With base /data/root, the
     * name ../x becomes /data/x and is rejected, while a/../b becomes /data/root/b and is
     * accepted.
     */
    private static File entryFile(File outputDir, String name) throws IOException {
        File base = outputDir.getCanonicalFile();
        File target = new File(base, name).getCanonicalFile();
        String basePath = base.getPath();
        // The separator is added so that base /data/root does not accept /data/root2/x. An entry
        // such as "." that resolves to the base itself is allowed.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!target.equals(base) && !target.getPath().startsWith(prefix)) {
            throw new IOException("Entry is outside of the target dir: " + name);
        }
        return target;
    }

    /**
     * Extracts entries in the order the central directory lists them and stops at the first entry
     * that fails.
     */
    private void unzip(File zipFile, File location) throws IOException, DataFormatException {
        org.apache.commons.compress.archivers.zip.ZipFile zip = new org.apache.commons.compress.archivers.zip.ZipFile(zipFile);
        try {
            Enumeration<ZipArchiveEntry> zipFileEntries = zip.getEntries();
            while (zipFileEntries.hasMoreElements()) {
                ZipArchiveEntry entry = zipFileEntries.nextElement();
                unzipEntry(zip, entry, location);
            }
        } finally {
            // A failure while closing is ignored so it cannot replace an exception already thrown
            // by the loop.
            try {
                zip.close();
            } catch (IOException e) {
            }
        }
    }

    private void untar(File tarFile, File location) throws IOException, DataFormatException {
        // Errors are logged and passed on to the caller as an IOException.
        try (InputStream fi = new FileInputStream(tarFile); TarArchiveInputStream tari = new TarArchiveInputStream(fi);) {
            TarArchiveEntry entry;
            while ((entry = (TarArchiveEntry) tari.getNextEntry()) != null) {
                final File outputFile = entryFile(location, entry.getName());
                if (entry.isDirectory()) {
                    if (!outputFile.exists()) {
                        // If mkdirs fails and the directory still does not exist, extraction
                        // stops; the exception is wrapped below.
                        if (!outputFile.mkdirs()) {
                            throw new IllegalStateException(String.format("Couldn't create directory %s.", outputFile.getAbsolutePath()));
                        }
                    }
                } else {
                    final File parentFile = outputFile.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    Log.d(TAG, "Extracting: " + entry.getName());
                    try (OutputStream fo = new FileOutputStream(outputFile)) {
                        // The tar stream yields only the current entry's bytes until getNextEntry,
                        // so the copy ends with the entry. The inner try closes only fo, because
                        // tari must stay open for the next entry.
                        IOUtils.copy(tari, fo);
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
            throw new IOException(e);
        }
    }
}
