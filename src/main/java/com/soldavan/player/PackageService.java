/*
 * Keeps a player's local content folder in step with a remote service: it posts a JSON list of the
 * files already on disk, downloads the zip reply into the root folder, extracts it, deletes media
 * the new XML no longer references, and then asks a running player to reload or starts it. Work
 * arrives either as a start intent, handled one at a time on the IntentService worker thread, or
 * as a Messenger message whose handler starts a new thread. Both paths call the synchronized
 * checkForUpdate, which reads the settings that onHandleIntent last stored, so a message before
 * any intent does nothing. Download progress flows from an OkHttp network interceptor through
 * ProgressResponseBody into a listener that sends throttled progress broadcasts. Separate methods
 * fetch an APK to the Download folder and install it through an installer helper, a broadcast, or
 * a PackageInstaller session.
 */
package com.soldavan.player;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.google.common.hash.Hashing;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.soldavan.player.installer.ApplicationManager;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.PackageData;
import com.soldavan.player.json.PackageFile;
import com.soldavan.player.json.WebappManifest;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.DataFormatException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/*
A bound and started service that downloads the package files for the screen
if there is an update available. It checks when started, or when a bound
client sends a message with arg1 == 100 through the Messenger.

The intent that starts this service passes registrationKey, serviceUrl,
revelRoot, playerVersion and force as intent extras.
 */

public class PackageService extends IntentService {

    /**
     * Action that the package installer session reports its result to; the PendingIntent built in
     * installAppUpdateBySession targets it.
     */
    private static final String ACTION_INSTALL_COMPLETE = "com.soldavan.player.INSTALL_COMPLETE";

    private static final String TAG = "PackageService";
    private static final int BUFFER_SIZE = 4096;

    /**
     * Time and byte count of the last progress sample; a timestamp of 0 means no sample yet, so
     * the first callback only records. As instance fields they carry over from one download to the
     * next in the same service instance.
     */
    private long lastTimestamp = 0;
    private long lastBytesRead = 0;

    /**
     * Settings copied from the start intent by onHandleIntent and read by checkForUpdate; while
     * root, key or URL is null, checkForUpdate returns without doing anything.
     */
    private String revelRoot;
    private String registrationKey;
    private String serviceUrl;
    private String playerVersion;


    /**
     * Returned from onBind so bound clients can post messages to PackageServiceHandler; the
     * handler is built during construction, so it uses the looper of the main thread that the
     * system constructs services on.
     */
    final Messenger inMessenger = new Messenger(new PackageServiceHandler(this));

    private Messenger outMessenger;

    /**
     * IntentService uses this name to label its worker thread.
     */
    public PackageService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    // Unzips an entry in the provided zip file.
    // The output is put in the provided outputDirectory
    // preserving the directory structure in the zip file.
    private static void unzipEntry(ZipFile zipFile,
                                   ZipArchiveEntry entry, File outputDir)
            throws IOException {
        // If the entry is a directory, it will be created
        if (entry.isDirectory()) {
            // Directories are checked against the output folder before being made; mkdir creates
            // only the last level, and nested files get their parents later through mkdirs.
            File dir = new File(outputDir, entry.getName());
            ensureInside(outputDir, dir, entry.getName());
            dir.mkdir();
            return;
        }

        // The leading separator does not escape outputDir, because File joins parent and child: an
        // entry named a/b.png becomes outputDir/a/b.png. ensureInside then rejects names such as
        // ../x that resolve outside, before anything is deleted or written.
        File outputFile = new File(outputDir, File.separator + entry.getName());
        ensureInside(outputDir, outputFile, entry.getName());

        // If there isn't a parent directory, create it.
        if (!outputFile.getParentFile().exists())
            outputFile.getParentFile().mkdirs();

        // Delete the existing file.
        outputFile.delete();
        Log.d(TAG, "Extracting: " + entry.getName());

        try (
                InputStream zipIn = zipFile.getInputStream(entry);
                BufferedOutputStream outStream =
                        new BufferedOutputStream(new FileOutputStream(outputFile))
        ) {
            // Streams the whole entry; both streams close when the block ends, even on failure,
            // which can leave a partial file if the copy throws.
            IOUtils.copy(zipIn, outStream);
        }
    }

    // Throws if the target does not resolve to a location within the output directory.
    private static void ensureInside(File outputDir, File target, String name) throws IOException {
        // Canonical paths resolve .. and symbolic links. Example: outputDir /data/root and entry
        // ../x give /data/x, which lacks the prefix /data/root/ and throws. The separator is
        // appended so a sibling such as /data/rootkit can't pass a plain startsWith test, while
        // the equals check still allows the base itself.
        String basePath = outputDir.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Entry is outside of the target directory: " + name);
        }
    }

    // This function unzips the whole zip file.
    private void unzip(File destZipFile, File outputDir) throws IOException, DataFormatException {
        // Extracts entries in archive order through unzipEntry; the first entry that fails or lies
        // outside outputDir stops the loop, and entries already written stay on disk.
        ZipFile zipFile = new ZipFile(destZipFile);
        try {
            final Enumeration<ZipArchiveEntry> entries = zipFile.getEntries();
            while (entries.hasMoreElements()) {
                unzipEntry(zipFile, entries.nextElement(), outputDir);
            }
        } finally {
            try {
                zipFile.close();
            } catch (IOException e) {
                // The file isn't used again, so a failure to close is ignored.
            }
        }
    }

    // ***** v3 download code *****
    interface ProgressListener {
        /**
         * Called after every read of a response body; bytesRead counts this response only, done is
         * true once the source returns -1, and fileSize is the length of the file on disk at that
         * moment.
         */
        void update(long bytesRead, boolean done, long fileSize);
    }

    /**
     * Wraps an OkHttp response body so that every read made by its consumer also reports progress,
     * passing the bytes, content type and length through unchanged.
     */
    private static class ProgressResponseBody extends ResponseBody {
        private final ResponseBody responseBody;
        private final ProgressListener progressListener;
        private BufferedSource bufferedSource;
        private final File outputFile;

        public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener, File outputFile) {
            this.responseBody = responseBody;
            this.progressListener = progressListener;
            this.outputFile = outputFile;
        }

        @Override
        public MediaType contentType() {
            return responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return responseBody.contentLength();
        }

        @Override
        public BufferedSource source() {
            // The wrapped source is built once and cached, so repeated source() calls share one
            // byte counter.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(source(responseBody.source()));
            }
            return bufferedSource;
        }

        private Source source(Source source) {
            return new ForwardingSource(source) {
                // Running total for this one response; bytes already on disk from an earlier
                // attempt are not counted here.
                long totalBytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long bytesRead = super.read(sink, byteCount);
                    // read() returns the number of bytes read, or -1 if this source is exhausted.
                    totalBytesRead += bytesRead != -1 ? bytesRead : 0;

                    // outputFile.length() is read on each call, so it reflects what the file holds
                    // at that moment rather than the content length.
                    progressListener.update(totalBytesRead, (bytesRead == -1), outputFile.length());
                    return bytesRead;
                }
            };
        }
    }

    /**
     * Base client; per-call clients are derived with newBuilder, which shares this client's
     * dispatcher and connection pool and only overrides timeouts and interceptors.
     */
    private final OkHttpClient httpClient = new OkHttpClient.Builder()
            .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
            .readTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build();

    // Broadcasts the download progress and transfer rate at most every 15 seconds.
    private final ProgressListener progressListener = (bytesRead, done, fileSize) -> {
        // Throttles by wall-clock time: the first call stores a sample and returns, and later
        // calls broadcast only once more than 15000 ms have passed since the stored sample.
        // Example: 2,000,000 bytes at the sample and 4,000,000 bytes 20,000 ms later give seconds
        // = 20 and a rate of 100,000 bytes per second.
        long now = System.currentTimeMillis();
        long last = lastTimestamp;
        long transferRate = 0;
        if (last == 0) {
            lastTimestamp = now;
            lastBytesRead = bytesRead;
            return;
        }
        if (now - last > 15000) {
            // Whole seconds, so 15,999 ms counts as 15; the test above keeps this at 15 or more.
            long seconds = (now - last) / 1000;
            try {
                transferRate = (bytesRead - lastBytesRead) / seconds;
                Log.d(TAG, "BPS: " + transferRate);
            } catch (ArithmeticException e) {
                // Ignore, report a rate of 0
            }

            // Type 100 marks a progress message on the same action that the other status
            // broadcasts use.
            Intent msg = new Intent();
            msg.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED");
            msg.putExtra("type", 100);
            msg.putExtra("done", false);
            msg.putExtra("bytesRead", fileSize);
            msg.putExtra("transferRate", transferRate);
            msg.addCategory(Intent.CATEGORY_DEFAULT);
            sendBroadcast(msg);

            Log.d(TAG, "bytesRead: " + bytesRead);
            Log.d(TAG, "done: " + done);
            lastTimestamp = now;
            lastBytesRead = bytesRead;
        }
    };

    private void download_v3(String fileUrl, final File outputFile, String hash, String json)
            throws Exception {
        // Long connect and read timeouts cover large packages on slow links; the network
        // interceptor swaps each response body for a ProgressResponseBody, so the copy below is
        // what drives progressListener.
        final OkHttpClient okClient = httpClient.newBuilder()
                .connectTimeout(15, TimeUnit.MINUTES)
                .readTimeout(15, TimeUnit.MINUTES)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addNetworkInterceptor(chain -> {
                    final Response originalResponse = chain.proceed(chain.request());
                    return originalResponse.newBuilder()
                            .body(new ProgressResponseBody(originalResponse.body(), progressListener, outputFile))
                            .build();
                }).build();


        // The hash is the stored timestamp value sent as an ETag, and null becomes 0. Example:
        // "abc" followed by a newline is trimmed, unquoted and filtered to abc, then sent as
        // If-None-Match with the value "abc"; only characters 0x20 to 0x7E are kept so OkHttp
        // accepts it as a header value.
        if (hash == null) hash = "0";
        else {
            hash = hash.trim();
            // strip quotes from ETAG response
            hash = hash.replace("\"", "");
            // Keep only printable ASCII for the header value
            hash = hash.replaceAll("[^\\x20-\\x7E]", "");
        }

        Request.Builder builder = new Request.Builder();
        // A POST carrying the JSON list of local files, with the player version and the ETag as
        // headers.
        builder.url(HttpUrl.parse(fileUrl))
                .post(RequestBody.create(MediaType.parse("application/json"), json))
                .header("X-SoldaVan-PlayerVersion", playerVersion)
                .header("If-None-Match", "\"" + hash + "\"");


        // A file left over from an interrupted attempt is resumed: with 1,000 bytes on disk the
        // header is Range: bytes=1000-. A 206 reply then appends below, while any other success
        // status overwrites the file from the start.
        if (outputFile.exists()) {
            // Resume a partial download
            builder.header("Range", "bytes=" + outputFile.length() + "-");
        }
        Request request = builder.build();


        // Execute request
        Response resp;
        try {
            final Call call = okClient.newCall(request);
            resp = call.execute();
        } catch (IOException e) {
            Log.w(TAG, e);
            throw e;
        }

        int status = resp.code();

        // Any status outside 200-299 closes the body to free the connection; 304 means the ETag
        // still matches and becomes NotModifiedException, which checkForUpdate treats as no update
        // rather than as a failure.
        if (!resp.isSuccessful()) {
            resp.body().close();
            if (status == 304)
                throw new NotModifiedException();
            else
                throw new Exception("Download failed with: " + resp.message());
        }

        // Announces that a download has started, with type 100 but none of the done, bytesRead or
        // transferRate extras that the throttled progress broadcasts carry.
        Intent msg = new Intent();
        msg.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED");
        msg.putExtra("type", 100);
        msg.addCategory(Intent.CATEGORY_DEFAULT);

        sendBroadcast(msg);


        // Reading the stream fires the interceptor's progress callbacks; append mode follows the
        // status, so the partial file and the Range header stay consistent.
        try (InputStream in = resp.body().byteStream();
             OutputStream out = new FileOutputStream(outputFile, status == 206)
        ) {
            IOUtils.copy(in, out);
        }
        resp.body().close();
    }
    // ***** End of v3 download code *****

    // Tears down unnecessary files based on what is in soldavan.xml.
    private void cleanup(File baseDirectory) {
        // Generate a list of all the referenced images and videos.
        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
        domFactory.setNamespaceAware(true);

        DocumentBuilder builder = null;
        try {
            builder = domFactory.newDocumentBuilder();
            // A missing or unparsable XML file is caught by the outer handler and logged, so
            // cleanup ends before anything is deleted.
            Document doc = builder.parse(new File(baseDirectory + "/soldavan.xml"));
            XPath xpath;
            XPathFactory xpf = XPathFactory.newInstance();
            xpath = xpf.newXPath();
            // Holds file names in the first pass and module ids in the second, being cleared in
            // between; contains compares exact names, so case and extension must match.
            List<String> referenced = new ArrayList<>();
            try {
                // Collect every asset referenced by source values and module options.
                NodeList nodesResourceValues = (NodeList) xpath.evaluate("//source/value", doc, XPathConstants.NODESET);
                for (int i = 0; i < nodesResourceValues.getLength(); i++)
                    referenced.add(((Element) nodesResourceValues.item(i)).getTextContent());

                NodeList nodesWebFiles = (NodeList) xpath.evaluate("//module/option[@name='File']", doc, XPathConstants.NODESET);
                for (int i = 0; i < nodesWebFiles.getLength(); i++)
                    referenced.add(((Element) nodesWebFiles.item(i)).getAttribute("value"));

                NodeList nodesWebApps = (NodeList) xpath.evaluate("//module/option[@name='WebApp']", doc, XPathConstants.NODESET);
                for (int i = 0; i < nodesWebApps.getLength(); i++)
                    referenced.add(((Element) nodesWebApps.item(i)).getAttribute("value"));

                // Remove any files in Media which aren't referenced.
                File dir = new File(baseDirectory, File.separator + "Media" + File.separator);
                // Removes each entry of Media whose name is not listed. File.delete removes a
                // directory only when it is empty, so the webapp folder survives this loop unless
                // it is empty; its subfolders are handled next.
                if (dir.exists())
                    for (File element : dir.listFiles())
                        if (!referenced.contains(element.getName())) {
                            element.delete();
                        }

                //Cleanup unreferenced webapp folders
                NodeList webAppOptions = (NodeList) xpath.evaluate("//module/option[@name='WebApp']", doc, XPathConstants.NODESET);
                // Keeps the id attribute of each module that has a WebApp option; folders under
                // Media/webapp are matched by name against those ids, and any other folder is
                // removed with all its contents.
                referenced.clear();
                for (int i = 0; i < webAppOptions.getLength(); i++) {
                    Element elemWebApp = (Element) webAppOptions.item(i);
                    Element parent = (Element) elemWebApp.getParentNode();
                    referenced.add(parent.getAttribute("id"));
                }
                File webappDirectory = new File(baseDirectory, File.separator + "Media" + File.separator + "webapp");
                if (webappDirectory.exists()) {
                    for (File element : webappDirectory.listFiles()) {
                        if (!referenced.contains(element.getName())) {
                            deleteRecursive(element);
                        }
                    }
                }

            } catch (XPathExpressionException e) {
                Log.w(TAG, e);
            }

        } catch (Exception e) {
            Log.w(TAG, e);
        }
    }

    // Helper function to delete a directory or a file
    private void deleteRecursive(File fileOrDirectory) {
        // Depth first: children go before their parent because File.delete refuses non-empty
        // directories. Failed deletes are ignored.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    /**
     * Gson target for one element of a webapp.manifest array, mapping the JSON keys Path and
     * Sha512; entries are copied into the json package's ManifestEntry before being sent.
     */
    private class ManifestEntry {
        @SerializedName("Path")
        public String path;
        @SerializedName("Sha512")
        public String sha512;
    }
    // Downloads the package from the service, extracts it, and reloads or restarts the player.
    private synchronized void checkForUpdate(boolean force) {
        // Synchronized on the service, so the intent worker thread and handler threads never run
        // two checks at once or share the progress fields during one download. Missing settings
        // mean no intent has supplied them yet, so nothing is done.
        if (revelRoot == null || registrationKey == null || serviceUrl == null)
            return;

        File root = new File(revelRoot);

        String etag = "0";
        try {
            // The timestamp file holds the ETag sent with the request; a missing file falls back
            // to 0, while any other read error skips the whole check.
            etag = Utils.readFileAsString(root.getPath() + "/timestamp");
        } catch (FileNotFoundException ex) {
            // Ignore, use default eTag
        } catch (Exception e) {
            // The timestamp can't be read, skip this check.
            return;
        }

        // The download target lives inside root, so a partial package.zip from a failed attempt is
        // found and resumed by download_v3 on the next check.
        File zipFile = new File(root, "/package.zip");
        root.getParentFile().mkdirs();

        Gson gson = new Gson();
        try {
            // Generate json data from list of Media files and Webapps folders
            PackageData data = new PackageData();
            // Example: service URL S and key K give S/v2/Package/Get/K, or
            // S/v2/Package/Get/K?force=true when force is set.
            String url = serviceUrl + "/v2/Package/Get/" + registrationKey;
            if (force) url += "?force=true";
            try {
                File file = new File(root, File.separator + "Media");
                if (file.exists()) {
                    // Every entry of Media is listed by name and last-modified time, including the
                    // webapp folder itself, so the request describes what is already on disk.
                    for (File f : file.listFiles()) {
                        PackageFile item = new PackageFile();
                        item.imageFile = f.getName();
                        item.timestamp = f.lastModified();
                        data.files.add(item);
                    }

                    File webAppfile = new File(file, "webapp");
                    if (webAppfile.exists()) {
                        // Each webapp folder contributes its manifest entries; a folder whose
                        // manifest is missing, unreadable or empty (Gson returns null) is left out
                        // instead of failing the request.
                        for (File appFolder : webAppfile.listFiles()) {
                            if (appFolder.isDirectory()) {
                                WebappManifest webappManifest = new WebappManifest();
                                webappManifest.moduleId = appFolder.getName();
                                File manifestFile = new File(appFolder, "webapp.manifest");
                                // Read manifest file
                                ManifestEntry[] entries;
                                try (FileReader reader = new FileReader(manifestFile)) {
                                    entries = gson.fromJson(reader, ManifestEntry[].class);
                                } catch (Exception e) {
                                    Log.w(TAG, e);
                                    continue;
                                }
                                if (entries == null) continue;
                                for (ManifestEntry entry : entries) {
                                    webappManifest.entries.add(
                                            new com.soldavan.player.json.ManifestEntry(entry.path, entry.sha512));
                                }
                                data.webappManifests.add(webappManifest);
                            }
                        }
                    }

                }
            } catch (Exception ex) {
                // Ignore errors for now
            }

            String json = gson.toJson(data);

            // Throws NotModifiedException on 304 or another exception on a network or HTTP
            // failure, and either way the extraction and notification below are skipped.
            download_v3(url, zipFile, etag, json);
            Log.d(TAG, "Package downloaded");

            try {
                //EXTRACT THE FILE
                unzip(zipFile, root);
            } catch (Exception e) {
                // A zip that fails to extract is deleted so the next check downloads afresh
                // instead of resuming a bad file with a Range header.
                zipFile.delete();
                throw e;
            }
            Log.d(TAG, "Package extracted");

            // We successfully unpacked the file so it can be removed.
            zipFile.delete();
            Log.d(TAG, "Package deleted");

            // Runs only after a successful extraction, so deletions follow the freshly extracted
            // XML file.
            cleanup(root);

        } catch (NotModifiedException ex) {
            Log.d(TAG, "Not Modified", ex);
            return;
        } catch (Exception ex) {
            Log.w(TAG, ex);
            return;
        }


        // Reached only after a new package was extracted. A running player gets a type 200
        // broadcast carrying a reload Command, and FLAG_INCLUDE_STOPPED_PACKAGES lets it reach
        // receivers in stopped apps too. Otherwise the player is started through its RESTART
        // action, which needs FLAG_ACTIVITY_NEW_TASK when started from a service.
        if (isRunning(getApplicationContext())) {
            Intent msg = new Intent();
            msg.setAction("com.soldavan.player.intent.action.MESSAGE_PROCESSED");
            msg.putExtra("type", 200);
            Command cmd = new Command("reload", null);
            msg.putExtra("cmd", cmd);
            msg.addCategory(Intent.CATEGORY_DEFAULT)
                    .addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

            sendBroadcast(msg);
        } else {
            Intent i = new Intent("com.soldavan.player.RESTART");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    private String computeSha512(File f) {
        try {
            return Files.asByteSource(f).hash(Hashing.sha512()).toString();
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Compares the installed version code with an integer fetched as text for the platform; a
     * fetch error or text that is not a number ends the check. Example: installed 41 and remote 42
     * lead to a download, while 42 against 42 does nothing.
     */
    private void checkForAppUpdate(String platform) {
        Log.d(TAG, "Checking for package update: " + platform);
        String remoteVersionCode;

        try {
            final OkHttpClient okClient = httpClient.newBuilder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
            Request request = new Request.Builder().url("http://apk-updates.example/" + platform.toUpperCase() +
                    "/RevelPlayer.v2.versioninfo.txt")
                    .build();

            final Call call = okClient.newCall(request);
            Response resp = call.execute();

            // string() reads the whole body into memory and closes it.
            remoteVersionCode = resp.body().string();
        } catch (Exception ex) {
            Log.w(TAG, ex);
            return;
        }

        int newVersionCode = 0;
        try {
            newVersionCode = Integer.parseInt(remoteVersionCode);
        } catch (NumberFormatException e) {
            Log.w(TAG, e);
            return;
        }

        if (Utils.getVersionCode(getApplicationContext()) < newVersionCode) {
            // New version is available
            // Download package and install
            downloadAppUpdate(platform);
            // downloadAppUpdate handles its own errors and deletes the file on failure, so the
            // APK's presence is the only sign that the download succeeded.
            if (!new File(Environment.getExternalStorageDirectory() + "/Download/RevelPlayer.v2.apk").exists())
                return;
            // The platform string picks one of three install routes: a broadcast for three
            // platforms, a PackageInstaller session for one, and the ApplicationManager helper for
            // every other.
            if ("SIEE".equals(platform) || "SIEE32".equals(platform) || "VIEWSONIC".equals(platform)) {
                installAppUpdateBroadcast();
            } else if ("SONY".equals(platform)) {
                installAppUpdateBySession();
            } else {
                installAppUpdate();
            }
        }
    }

    /**
     * Download APK file
     */
    private void downloadAppUpdate(String platform) {
        // Writes the APK to the Download folder of external storage, replacing any older copy; on
        // any failure, including a non-2xx status, the file is deleted so callers can test for its
        // presence.
        Log.d(TAG, "Downloading package update: " + platform);

        try {
            Request request = new Request.Builder()
                    .url(new URI("https://apk-updates.example/" + platform.toUpperCase() +
                            "/RevelPlayer.v2.apk").toURL())
                    .build();


            // A fresh client with default timeouts, separate from httpClient and its dispatcher.
            OkHttpClient client = new OkHttpClient.Builder()
                    .build();

            Response response = client.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            File downloadDir = new File(Environment.getExternalStorageDirectory() + "/Download");
            if (!downloadDir.exists())
                downloadDir.mkdirs();

            File apkFile = new File(downloadDir, "RevelPlayer.v2.apk");
            if (apkFile.exists())
                apkFile.delete();

            try (
                    InputStream inputStream = response.body().byteStream();
                    OutputStream output = new FileOutputStream(apkFile, false);
            ) {
                IOUtils.copy(inputStream, output);
            }

            Log.d(TAG, "APK downloaded path: " + downloadDir.getAbsolutePath());


        } catch (Exception ex) {
            Log.w(TAG, ex);
            new File(Environment.getExternalStorageDirectory() + "/Download/RevelPlayer.v2.apk").delete();
        }
    }

    public void installAppUpdate() {
        Log.d(TAG, "Installing package update via application manager...");
        // Path where downloadAppUpdate saved the APK; ApplicationManager receives it as a plain
        // path string, and its failures are only logged.
        String apkUri = Environment.getExternalStorageDirectory() + "/Download/RevelPlayer.v2.apk";
        try {
            ApplicationManager mAppManager;
            mAppManager = new ApplicationManager(getApplicationContext());
            mAppManager.installPackage(apkUri);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public void installAppUpdateBroadcast() {
        Log.d(TAG, "Installing package update via broadcast...");
        String apkUri = Environment.getExternalStorageDirectory() + "/Download/RevelPlayer.v2.apk";

        // The authority must match a FileProvider declared in the manifest and the file must lie
        // under a path that provider exposes, or getUriForFile throws IllegalArgumentException,
        // which is not caught here. The broadcast then carries the content URI and the APK MIME
        // type.
        Uri contentUri = FileProvider.getUriForFile(this, "com.soldavan.player.provider", new File(apkUri));

        Intent msg = new Intent();
        msg.setAction("com.soldavan.player.intent.action.UPDATE_APK");
        msg.setDataAndType(contentUri, "application/vnd.android.package-archive");
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(msg);
    }

    private boolean installAppUpdateBySession() {
        Log.d(TAG, "installPackageBySession");
        String apkUri = Environment.getExternalStorageDirectory() + "/Download/RevelPlayer.v2.apk";
        // Streams the APK into a full-install session. If the copy fails the session is abandoned
        // before rethrowing, and the outer catch turns every failure into a false return instead
        // of an exception.
        PackageInstaller packageInstaller = getApplicationContext().getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        int sessionID = 0;
        try {
            sessionID = packageInstaller.createSession(params);
            PackageInstaller.Session session = packageInstaller.openSession(sessionID);
            try (
                    InputStream in = getApplicationContext().getContentResolver().openInputStream(Uri.fromFile(new File(apkUri)));
                    OutputStream out = session.openWrite("COSUU", 0, -1)
            ) {
                IOUtils.copy(in, out);
                // fsync forces the written bytes to storage before the session is committed.
                session.fsync(out);
            } catch (Exception e) {
                session.abandon();
                throw e;
            }
            session.close();

            // The session ID serves as the request code, so each session gets its own
            // PendingIntent; from API 31 Android requires a mutability flag such as FLAG_MUTABLE.
            // The installer sends its result to ACTION_INSTALL_COMPLETE.
            int flags = PendingIntent.FLAG_MUTABLE;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), sessionID, new Intent(ACTION_INSTALL_COMPLETE), flags);
                session.commit(pendingIntent.getIntentSender());
            } else {
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), sessionID, new Intent(ACTION_INSTALL_COMPLETE), flags);
                session.commit(pendingIntent.getIntentSender());
            }
            Log.d(TAG, "done");
            return true;
        } catch (Exception e) {
            Log.d(TAG, "installPackageBySession failed:" + e);
            return false;
        }
    }

    public boolean isRunning(Context ctx) {
        // Scans the running processes for either of the two listed process names; the answer
        // decides between a reload broadcast and restarting the player.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();

        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (Arrays.asList("com.soldavan.player", "com.cloudminds.VirtualRobot").contains(process.processName)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Binding returns the Messenger's binder, so clients reach the service only through messages
     * to PackageServiceHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return inMessenger.getBinder();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time. An intent without
        // registrationKey returns before any field is touched, so earlier settings stay; the other
        // three fields are overwritten even when null.
        Log.d(TAG, "Running");
        registrationKey = intent.getStringExtra("registrationKey");
        if (registrationKey == null) return;

        serviceUrl = intent.getStringExtra("serviceUrl");
        revelRoot = intent.getStringExtra("revelRoot");
        playerVersion = intent.getStringExtra("playerVersion");

        boolean force = intent.getBooleanExtra("force", false);
        checkForUpdate(force);
    }

    // Handler to process received messages.
    private static class PackageServiceHandler extends Handler {
        /**
         * A weak reference so a queued message does not keep a destroyed service in memory;
         * messages arriving after collection are dropped.
         */
        private final WeakReference<PackageService> mRef;

        PackageServiceHandler(PackageService service) {
            mRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            PackageService svc = mRef.get();
            if (svc == null) return;

            // Only arg1 100 triggers work and other values are ignored. The check runs on a new
            // thread because this handler runs on the main looper, where network calls are not
            // allowed, and checkForUpdate's lock queues it behind any running check; force is
            // always false here.
            switch (msg.arg1) {
                case 100:
                    new Thread(() -> svc.checkForUpdate(false), TAG + ":Package Service Handler").start();
                    break;
            }
        }
    }

}
