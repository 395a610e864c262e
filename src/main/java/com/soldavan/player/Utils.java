/*
 * Static helpers for the player: device load readings from /proc and the data partition, hex and
 * MD5 conversions, network checks, certificate loading from assets, and bitmap loading from files,
 * URLs, Base64 text and SVG. The file and URL bitmap loaders share calculateInSampleSize, which
 * they call between a bounds-only decode and the real decode, so large images are downsampled
 * before their pixels are allocated. No method keeps state beyond the constant hex digit table.
 * Several methods turn failures into a neutral result (0, null or a log line), while
 * readFileAsString, getCertFromAsset and md5 throw.
 */
package com.soldavan.player;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Helpers shared by the player's services and views.
 */
public class Utils {
    private static final String TAG = "Utils";
    /**
     * Uppercase hex digits indexed by a 4-bit value; only bytesToHex reads it.
     */
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static class Connectivity {
        public static boolean isConnected(Context context) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing connectivity service and a missing active network both count as offline.
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    }

    /**
     * Reboots the device through the power manager. Only a system (or device-owner signed) player
     * holds the REBOOT permission; elsewhere this only logs.
     */
    public static void reboot() {
        try {
            PowerManager power = (PowerManager) PlayerApplication.getAppContext().getSystemService(Context.POWER_SERVICE);
            // The null reason asks for an ordinary reboot; a missing permission surfaces as an
            // exception caught below.
            power.reboot(null);
        } catch (Exception e) {
            Log.w(TAG, "Reboot failed", e);
        }
    }

    public static String readFileAsString(String path) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Lines are rejoined with '\n' and no newline follows the last one, so "a\r\nb\n" comes
        // back as "a\nb"; a missing file throws to the caller.
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (sb.length() > 0) sb.append('\n');
                sb.append(line);
            }
        }
        return sb.toString();
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to the version code compiled into BuildConfig when the package lookup
            // fails.
            return BuildConfig.VERSION_CODE;
        }
    }

    /**
     * TLS for the service and plain HTTP for local servers.
     */
    public static List<ConnectionSpec> getConnectionSpecs() {
        return Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT);
    }

    /**
     * CPU busy share (0..1) over a short sample of /proc/stat.
     */
    public static float readCpuUsage() {
        try {
            // Two snapshots are taken 360 ms apart, and the busy share is the non-idle part of the
            // ticks between them. For example, idle going from 1000 to 1030 and total from 5000 to
            // 5100 gives (100 - 30) / 100 = 0.70. The calling thread sleeps for the sample, and
            // any failure or interruption yields 0.
            long[] a = readCpuTimes();
            Thread.sleep(360);
            long[] b = readCpuTimes();
            long idle = b[0] - a[0];
            long total = b[1] - a[1];
            return total <= 0 ? 0f : (float) (total - idle) / total;
        } catch (Exception e) {
            return 0f;
        }
    }

    private static long[] readCpuTimes() throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/stat"))) {
            // Only the first line is read: the aggregate "cpu" row, whose counters after the label
            // are all summed into total.
            String[] parts = reader.readLine().trim().split("\\s+");
            long total = 0;
            for (int i = 1; i < parts.length; i++) total += Long.parseLong(parts[i]);
            // The fourth and fifth counters (idle and iowait) make up idle time; iowait is only
            // added when the row has it.
            long idle = Long.parseLong(parts[4]) + (parts.length > 5 ? Long.parseLong(parts[5]) : 0);
            return new long[]{idle, total};
        }
    }

    /**
     * Used share (0..1) of the memory in /proc/meminfo.
     */
    public static float readMemUsage() {
        long total = 0, available = -1;
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Values are in kB in the second column; only the MemTotal and MemAvailable lines
                // are used.
                String[] parts = line.split("\\s+");
                if (line.startsWith("MemTotal:")) total = Long.parseLong(parts[1]);
                else if (line.startsWith("MemAvailable:")) available = Long.parseLong(parts[1]);
            }
        } catch (Exception e) {
            return 0f;
        }
        // Without a MemAvailable line, available stays -1 and the result is 0. For example,
        // MemTotal 2000000 with MemAvailable 500000 gives 0.75.
        return total <= 0 || available < 0 ? 0f : (float) (total - available) / total;
    }

    /**
     * Used share (0..1) of the data partition.
     */
    public static float readDiskUsage() {
        File data = Environment.getDataDirectory();
        long total = data.getTotalSpace();
        // Space the app cannot use counts as used; a zero total gives 0 instead of dividing by
        // zero.
        return total <= 0 ? 0f : (float) (total - data.getUsableSpace()) / total;
    }

    public static byte[] hexStringToByteArray(String s) {
        // Whitespace is removed first, so grouped input like "0A 1b" parses to {0x0A, 0x1B}; with
        // an odd count of digits the last one is ignored.
        s = s.replaceAll("\\s", "");
        byte[] data = new byte[s.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // The even-index digit becomes the high nibble and the odd-index one the low nibble.
            data[i] = (byte) ((Character.digit(s.charAt(2 * i), 16) << 4) + Character.digit(s.charAt(2 * i + 1), 16));
        }
        return data;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF before the shift keeps a negative byte from sign-extending into an
            // out-of-range index; 0xAB becomes "AB".
            chars[2 * i] = HEX[(bytes[i] & 0xFF) >>> 4];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(chars);
    }

    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface enumeration order. IPv6
            // addresses are skipped, and null comes back when none is found or the enumeration
            // fails.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, e);
        }
        return null;
    }

    public static X509Certificate getCertFromAsset(Context context, String name) throws FileNotFoundException {
        // A missing asset is rethrown as is; any other read, parse or cast failure is wrapped in a
        // FileNotFoundException naming the asset, so callers handle one exception type.
        try (InputStream in = context.getAssets().open(name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(name + ": " + e.getMessage());
        }
    }

    /**
     * The MD5 digest of the UTF-8 text as a non-negative number.
     */
    public static BigInteger md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return new BigInteger(1, digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps a volume percentage (0..100) to a player gain (0..1) on a logarithmic curve, so that
     * equal steps sound about equally loud.
     */
    public static float getScaledVolume(int percent) {
        int p = Math.max(0, Math.min(100, percent));
        // Out-of-range input is clamped first. Worked values: 0 gives 0; 50 gives 1 - ln 51 / ln
        // 101 ≈ 0.148; 90 gives ≈ 0.480; 100 gives 1 - ln 1 / ln 101 = 1.
        return (float) (1 - Math.log(101 - p) / Math.log(101));
    }

    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        if (file == null) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be chosen before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    public static Bitmap decodeSampledBitmapFromUrl(OkHttpClient client, String url, int reqWidth, int reqHeight) {
        try {
            byte[] bytes;
            if (url.startsWith("file://")) {
                try (InputStream in = new FileInputStream(new File(java.net.URI.create(url)))) {
                    bytes = in.readAllBytes();
                }
            } else {
                try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                    // A non-successful answer or a missing body yields null instead of an
                    // exception.
                    if (!response.isSuccessful() || response.body() == null) return null;
                    bytes = response.body().bytes();
                }
            }
            // Both decode passes work on the same downloaded bytes, so the URL is fetched only
            // once.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (Exception e) {
            // Any I/O, network or decode failure is logged and reported as null.
            Log.w(TAG, "Cannot load " + url, e);
            return null;
        }
    }

    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        // A non-positive requested size means no downsampling.
        if (reqWidth <= 0 || reqHeight <= 0) return inSampleSize;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // The factor doubles while both halved sides, divided by it, still reach the requested
        // size, so the result is a power of two. For example, a 4000x3000 image for 1000x750 has
        // halves 2000x1500: factors 1 and 2 pass, 4 fails at 500x375, so 4 is returned and the
        // decode comes out 1000x750.
        while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    public static Bitmap base64DecodeBitmap(String base64) {
        if (base64 == null) return null;
        int comma = base64.indexOf(',');
        // A data URI such as "data:image/png;base64,..." is cut after its first comma, while plain
        // Base64 text passes unchanged. Malformed Base64 makes Base64.decode throw to the caller,
        // and bytes that are not an image give null.
        if (base64.startsWith("data:") && comma > 0) base64 = base64.substring(comma + 1);
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, int width, int height) {
        // A null bitmap or a non-positive size returns the input unchanged; otherwise a filtered,
        // scaled copy is made, which can stretch the image.
        if (bitmap == null || width <= 0 || height <= 0) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * URL of a PNG snapshot of the web page at url, of the given size ("WIDTHxHEIGHT"), from the
     * content service's renderer.
     */
    public static String getWebsiteSnapshotUri(String url, String size) {
        // Trailing slashes are stripped so the base joins the path with exactly one slash.
        String base = MainActivity.RevelServiceUrl.replaceAll("/+$", "");
        String w = "0", h = "0";
        // A size like "800x600" gives w=800 and h=600, "800" leaves h at "0", and a null size
        // sends 0 for both. The parts are passed on without checking that they are numbers.
        if (size != null) {
            String[] parts = size.split("x", 2);
            w = parts[0];
            if (parts.length > 1) h = parts[1];
        }
        return base + "/Render/Snapshot?url=" + android.net.Uri.encode(url) + "&w=" + w + "&h=" + h;
    }

    public static String getLinkPeekUri(String url, String size) {
        return getWebsiteSnapshotUri(url, size);
    }

    /**
     * Renders the SVG at url (file:// or http[s]://) into a bitmap of the given size, keeping its
     * aspect ratio; null when it cannot be read.
     */
    public static Bitmap decodeSvgBitmapFromUrl(String url, int width, int height) {
        try {
            com.caverock.androidsvg.SVG svg;
            if (url.startsWith("file://")) {
                try (InputStream in = new FileInputStream(new File(java.net.URI.create(url)))) {
                    svg = com.caverock.androidsvg.SVG.getFromInputStream(in);
                }
            } else {
                try (InputStream in = new java.net.URL(url).openStream()) {
                    svg = com.caverock.androidsvg.SVG.getFromInputStream(in);
                }
            }
            // A non-positive width or height makes createBitmap throw, which lands in the catch
            // below and returns null.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The document size is set to the bitmap size so the SVG renders at that size rather
            // than its own.
            svg.setDocumentWidth(width);
            svg.setDocumentHeight(height);
            svg.renderToCanvas(new android.graphics.Canvas(bitmap));
            return bitmap;
        } catch (Exception e) {
            Log.w(TAG, "Cannot render " + url, e);
            return null;
        }
    }
}
