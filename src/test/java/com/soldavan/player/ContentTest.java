/*
 * Tests how soldavan.xml is read into the SoldaVan model and how MainActivity picks the first
 * schedule whose days, times, dates and conditions hold. They also drive a registered player end
 * to end: MainActivity starts PackageService, and the service fetches the package zip from a
 * MockWebServer. The tests then check what follows: unpacking, the schedule played, volume,
 * brightness and module layout, conditional and ranged requests, re-checks at the interval, and
 * reloads. Most tests first call startRegistered, which writes the registration preferences, so
 * the activity finds a service URL and key before it starts.
 */
package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.soldavan.player.api.RevelControl;

import com.soldavan.player.json.JSON;
import com.soldavan.player.json.Schedule;
import com.soldavan.player.json.SoldaVan;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The content: soldavan.xml read into the model, and the choice of the schedule that applies.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    /**
     * Each test gets fresh files from this folder, used by read and content.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the sample package's soldavan.xml straight through readContent, with no activity or
     * service involved.
     */
    @Test
    public void sampleContentReadsIntoTheModel() throws Exception {
        SoldaVan content = MainActivity.readContent(new File("stubs/content/soldavan.xml")).soldavan;
        assertEquals("Lobby screen", content.device.name);
        assertEquals(39.7817, content.device.location.latitude, 1e-6);
        assertEquals(1, content.schedules.size());
        Schedule schedule = content.schedules.get(0);
        // 127 has all seven low bits set, and the test expects the sample schedule to hold on
        // every day.
        assertEquals(127, schedule.days);
        assertEquals(20, schedule.template.modules.size());
        assertEquals("Gallery", schedule.template.modules.get(0).type);
        assertEquals("Fade", schedule.template.modules.get(0).options.get(0).value);
        assertEquals(6, schedule.template.modules.get(0).playlist.sources.size());
        // Source values keep the file id as a prefix before the "!", matching file.id 1 and the
        // Media file name the download test looks for.
        assertEquals("1!blue.png", schedule.template.modules.get(0).playlist.sources.get(0).value);
        assertEquals(1, schedule.template.modules.get(0).playlist.sources.get(0).file.id);
        assertEquals(5, schedule.template.modules.get(0).playlist.interval);
    }

    @Test
    public void aSingleOptionReadsAsAList() throws Exception {
        // A module with a single option element must still come out as a list of one, not as a
        // lone object.
        JSON json = read("<soldavan><schedule name=\"a\"><template id=\"3\"><module id=\"1\" type=\"Text\">"
                + "<option name=\"Text\" value=\"Hi\"/></module></template></schedule></soldavan>");
        assertEquals(1, json.soldavan.schedules.get(0).template.modules.get(0).options.size());
        assertEquals("Hi", json.soldavan.schedules.get(0).template.modules.get(0).options.get(0).value);
    }

    /**
     * findSchedule walks the schedules in order and returns the first that holds. The days values
     * act as a bit mask: 8 holds on the Wednesday, 65 on the Saturday but not the Thursday, and
     * 127 on any day.
     */
    @Test
    public void theFirstScheduleThatHoldsIsChosen() throws Exception {
        // Wednesday 10 June 2026, 14:30
        Date now = date(2026, Calendar.JUNE, 10, 14, 30);
        // Dates are month/day/year. At Wednesday 14:30, "weekend" fails on the day and "mornings"
        // fails on the time. "last year" fails on the date, "never" never holds, and "afternoons"
        // holds.
        SoldaVan content = read("<soldavan>"
                + "<schedule name=\"weekend\" days=\"65\"/>"
                + "<schedule name=\"mornings\" days=\"127\" starttime=\"06:00\" endtime=\"12:00\"/>"
                + "<schedule name=\"last year\" startdate=\"01/01/2025\" enddate=\"12/31/2025\"/>"
                + "<schedule name=\"never\"><conditions type=\"Never\"/></schedule>"
                + "<schedule name=\"afternoons\" days=\"8\" starttime=\"12:00\" endtime=\"18:00\" startdate=\"06/10/2026\" enddate=\"06/10/2026\"/>"
                + "<schedule name=\"fallback\"/>"
                + "</soldavan>").soldavan;
        assertEquals("afternoons", MainActivity.findSchedule(content, now).name);
        // On Thursday 11 June at 14:30, "afternoons" fails on both its Wednesday bit and its
        // one-day date range, so the unconditioned "fallback" is reached.
        assertEquals("fallback", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 11, 14, 30)).name);
        // At 08:00 on the Thursday, "mornings" holds before "afternoons" or "fallback" is tried.
        assertEquals("mornings", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 11, 8, 0)).name);
        // Saturday 13 June is in the weekend mask, and "weekend" comes first in the list.
        assertEquals("weekend", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 13, 8, 0)).name);
    }

    /**
     * A start time later than the end time means the range wraps past midnight. 23:00 and 05:00
     * fall inside it, while noon falls outside it.
     */
    @Test
    public void anOvernightTimeRangeSpansMidnight() throws Exception {
        SoldaVan content = read("<soldavan><schedule name=\"night\" starttime=\"22:00\" endtime=\"06:00\"/></soldavan>").soldavan;
        Schedule night = content.schedules.get(0);
        assertSame(night, MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 23, 0)));
        assertSame(night, MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 5, 0)));
        // With no fallback schedule, nothing holds at noon and findSchedule returns null.
        assertNull(MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 12, 0)));
        // Midnight to midnight is the whole day; the end minute holds to its last second.
        content = read("<soldavan><schedule name=\"day\" starttime=\"00:00\" endtime=\"00:00\"/>"
                + "<schedule name=\"week\" starttime=\"00:00\" endtime=\"23:59\"/></soldavan>").soldavan;
        assertEquals("day", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 12, 0)).name);
        // Drops "day" so the 23:59 case tests "week" alone.
        content.schedules.remove(0);
        // 23:59:30 is thirty seconds into the end minute and must still count as inside the range.
        assertEquals("week", MainActivity.findSchedule(content, new Date(date(2026, Calendar.JUNE, 10, 23, 59).getTime() + 30000)).name);
    }

    /**
     * value1 names a command and value2 is a JSON path into that command's argument. The argument
     * {"offer":42} has $.offer, so "offer" holds.
     */
    @Test
    public void aCommandConditionFindsItsPathInTheCommandsJsonArgument() throws Exception {
        SoldaVan content = read("<soldavan><schedule name=\"offer\"><conditions type=\"Command\" value1=\"showoffer\" value2=\"$.offer\"/></schedule>"
                + "<schedule name=\"fallback\"/></soldavan>").soldavan;
        // Commands is static and outlives the test, so the entry is removed in finally and cannot
        // leak into other tests.
        MainActivity.Commands.put("showoffer", new com.soldavan.player.json.Command("showoffer", "{\"offer\":42}"));
        try {
            assertEquals("offer", MainActivity.findSchedule(content, new Date()).name);
        } finally {
            MainActivity.Commands.remove("showoffer");
        }
    }

    /**
     * The served body is the whole stubs/content folder zipped, as a package download would
     * deliver it.
     */
    @Test
    public void aRegisteredPlayerDownloadsItsPackageAndPlaysIt() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip(Path.of("stubs/content")))));
        server.start();
        try {
            MainActivity main = startRegistered(server);
            // Starting the activity must have asked for PackageService. The intent carries the
            // registration key, the content root and the player version the service needs.
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(PackageService.class.getName(), start.getComponent().getClassName());
            assertEquals("DEV-1", start.getStringExtra("registrationKey"));
            assertEquals(MainActivity.RevelRoot.getAbsolutePath(), start.getStringExtra("revelRoot"));
            assertNotNull(start.getStringExtra("playerVersion"));
            // No template exists yet, because nothing has been downloaded.
            assertNull(main.getTemplate());

            // Robolectric does not run started services by itself, so the test builds and starts
            // the service with the recorded intent.
            Robolectric.buildService(PackageService.class, start).create().startCommand(0, 1);
            StartTest.waitFor(() -> main.getTemplate() != null);

            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("/v2/Package/Get/DEV-1", request.getPath());
            // With no timestamp file under the root, the request sends "0" as its entity tag.
            assertEquals("\"0\"", request.getHeader("If-None-Match"));
            // Media files from the zip are unpacked under the root's Media folder.
            assertTrue(new File(MainActivity.RevelRoot, "Media/1!blue.png").exists());
            assertEquals("All week", main.getSchedule().getName());
            // the package's deviceconfig: volume 50, brightness 80
            android.media.AudioManager audio = (android.media.AudioManager) main.getSystemService(android.content.Context.AUDIO_SERVICE);
            // The package's volume of 50 is applied as half the music stream's maximum, rounded.
            // With a maximum of 15, for example, that gives 8.
            assertEquals(Math.round(audio.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC) * 0.5f),
                    audio.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
            assertEquals(0.8f, main.getWindow().getAttributes().screenBrightness, 1e-6);
            MainLayout layout = (MainLayout) main.getTemplate();
            List<View> views = new ArrayList<>();
            int shown = 0;
            // shown counts each top-level control and, for a ComboView, its children too. The
            // total must equal the template's flat module list.
            for (Iterator<? extends RevelControl> it = layout.getModules(); it.hasNext(); shown++) {
                RevelControl control = it.next();
                views.add((View) control);
                if (control instanceof com.soldavan.player.view.ComboView) shown += ((com.soldavan.player.view.ComboView) control).getControls().size();
            }
            int modules = main.getSchedule() instanceof com.soldavan.player.json.Schedule
                    ? ((com.soldavan.player.json.Schedule) main.getSchedule()).template.modules.size() : 0;
            assertEquals(modules, shown);
            // a 1920x1080 template on a 320x470 screen: scaled by 320/1920
            AbsoluteLayout.LayoutParams first = (AbsoluteLayout.LayoutParams) views.get(0).getLayoutParams();
            com.soldavan.player.json.Module gallery = ((com.soldavan.player.json.Schedule) main.getSchedule()).template.modules.get(0);
            // Module sizes are multiplied by the layout's scale and rounded. A 1920-wide module on
            // the 320-wide screen scales by 1/6 to 320.
            assertEquals(Math.round(gallery.width * layout.getScale()), first.width);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void anUnchangedPackageIsNotReloaded() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server answers 304 Not Modified, so there is no body to unpack.
        server.enqueue(new MockResponse().setResponseCode(304));
        server.start();
        try {
            MainActivity main = startRegistered(server);
            // The timestamp file written before the service runs becomes the quoted If-None-Match
            // value.
            Files.write(new File(MainActivity.RevelRoot, "timestamp").toPath(), "1700000000000".getBytes(StandardCharsets.UTF_8));
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(PackageService.class, start).create().startCommand(0, 1);

            RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("\"1700000000000\"", request.getHeader("If-None-Match"));
            // The service works off the main thread. The sleep gives it time to finish, and idling
            // the main looper runs whatever it posted back, so the null checks are not premature.
            Thread.sleep(500);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNull(main.getTemplate());
            // A 304 must leave the root untouched: no soldavan.xml is written and no template is
            // loaded.
            assertFalse(new File(MainActivity.RevelRoot, "soldavan.xml").exists());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void thePlayerChecksForANewPackageAgainAtItsInterval() throws Exception {
        // Served in order: a package with timestamp 1700000000000, then 304, then a changed
        // package with a later timestamp.
        List<MockResponse> packages = new ArrayList<>(List.of(new MockResponse().setBody(new Buffer().write(zip(content("first", "1700000000000")))),
                new MockResponse().setResponseCode(304), new MockResponse().setBody(new Buffer().write(zip(content("changed", "1800000000000"))))));
        // The dispatcher runs on the server's thread while the test thread reads, so the list must
        // be safe across threads.
        List<String> etags = new java.util.concurrent.CopyOnWriteArrayList<>();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Requests to any other path get 404 and leave the package queue and the tag list
                // alone.
                if (!request.getPath().startsWith("/v2/Package/Get/")) return new MockResponse().setResponseCode(404);
                etags.add(request.getHeader("If-None-Match"));
                return packages.remove(0);
            }
        });
        server.start();
        try {
            MainActivity main = startRegistered(server);
            // the first download, then checks at the interval: unchanged (304), changed
            for (int check = 1; check <= 3; check++) {
                // Advancing the main looper by the check interval lets the activity start
                // PackageService again.
                if (check > 1) shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(MainActivity.PACKAGE_CHECK_INTERVAL));
                Intent start = DevicePlayer.startedService(PackageService.class);
                assertNotNull("check " + check, start);
                Robolectric.buildService(PackageService.class, start).create().startCommand(0, check);
                // The lambda needs an effectively final copy of the loop counter.
                int requests = check;
                // After the 304, the template from "first" stays loaded, so this wait still ends
                // once the request count is reached.
                StartTest.waitFor(() -> etags.size() == requests && main.getTemplate() != null);
            }
            StartTest.waitFor(() -> "changed".equals(main.getSchedule().getName()));
            // The 304 does not change the stored timestamp, so the third check still sends the
            // first package's tag.
            assertEquals(List.of("\"0\"", "\"1700000000000\"", "\"1700000000000\""), etags);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aScheduleSendsItsCommandsWhenItStarts() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            MainActivity main = startRegistered(server);
            List<String> received = new ArrayList<>();
            main.addOnCommandListener((name, arg) -> received.add(name + "=" + arg));
            // The schedule carries a commands element with a name and an argument, sent when the
            // schedule starts.
            Files.writeString(new File(MainActivity.RevelRoot, "soldavan.xml").toPath(), "<soldavan><schedule name=\"a\">"
                    + "<commands name=\"showoffer\" arg=\"42\"/><template id=\"1\"/></schedule></soldavan>");
            // "reload" rereads soldavan.xml from the root and restarts scheduling, which fires the
            // new schedule's commands.
            main.handleCommand(new com.soldavan.player.json.Command("reload", null));
            assertTrue(received.contains("showoffer=42"));
            // A sent command is also stored in the static Commands map under its name.
            assertEquals("42", MainActivity.Commands.get("showoffer").arg);
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void aPartDownloadResumesWithARange() throws Exception {
        // The first 100 bytes are left on disk, and the server answers 206 with the rest.
        byte[] whole = zip(Path.of("stubs/content"));
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(206)
                .setBody(new Buffer().write(java.util.Arrays.copyOfRange(whole, 100, whole.length))));
        server.start();
        try {
            MainActivity main = startRegistered(server);
            // A package.zip already under the root marks a partial download, so its length sets
            // where the request resumes.
            Files.write(new File(MainActivity.RevelRoot, "package.zip").toPath(), java.util.Arrays.copyOf(whole, 100));
            Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(PackageService.class, start).create().startCommand(0, 1);

            StartTest.waitFor(() -> main.getTemplate() != null);
            // The 100 bytes on disk give a Range starting at byte 100.
            assertEquals("bytes=100-", server.takeRequest(5, TimeUnit.SECONDS).getHeader("Range"));
            // The joined file must unzip whole, including a media file beyond the first part.
            assertTrue(new File(MainActivity.RevelRoot, "Media/2!orange.png").exists());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void progressGoesToGlobalsAndARestartReloads() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            register(server);
            org.robolectric.android.controller.ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            // A progress broadcast of type 100 with the byte count and rate, addressed to this
            // app's package.
            Intent progress = new Intent(MainActivity.ACTION_MESSAGE_PROCESSED).addCategory(Intent.CATEGORY_DEFAULT)
                    .setPackage(main.getPackageName())
                    .putExtra("type", 100).putExtra("bytesRead", 4096L).putExtra("transferRate", 512L);
            main.sendBroadcast(progress);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // Progress values land in the static Globals map under bytesReceived and transferRate.
            assertEquals(4096L, MainActivity.Globals.get("bytesReceived"));
            assertEquals(512L, MainActivity.Globals.get("transferRate"));

            assertNull(main.getTemplate());
            Files.copy(Path.of("stubs/content/soldavan.xml"), new File(MainActivity.RevelRoot, "soldavan.xml").toPath());
            // An ACTION_RESTART intent makes the activity reread soldavan.xml, now copied in, and
            // build its template.
            controller.newIntent(new Intent(MainActivity.ACTION_RESTART));
            assertNotNull(main.getTemplate());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void noContentPlaysUntilAPackageArrivesAndWhenNothingApplies() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            MainActivity main = startRegistered(server);
            // Before any package arrives, a NoContentSchedule is shown.
            assertTrue(main.getSchedule() instanceof NoContentSchedule);
            Files.writeString(new File(MainActivity.RevelRoot, "soldavan.xml").toPath(),
                    "<soldavan><schedule name=\"past\" startdate=\"01/01/2020\" enddate=\"12/31/2020\"/></soldavan>");
            main.handleCommand(new com.soldavan.player.json.Command("reload", null));
            assertTrue(main.getSchedule() instanceof NoContentSchedule);
            assertNull(main.getTemplate());
        } finally {
            server.shutdown();
        }
    }

    @Test
    public void theNextScheduleTakesOverWhenOneEnds() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        try {
            MainActivity main = startRegistered(server);
            org.joda.time.LocalTime now = org.joda.time.LocalTime.now();
            // "first" spans from 30 minutes before now to 30 minutes after, so it holds at the
            // reload.
            String end = now.plusMinutes(30).toString("HH:mm");
            String xml = "<soldavan><schedule name=\"first\" starttime=\"" + now.minusMinutes(30).toString("HH:mm") + "\" endtime=\"" + end + "\">"
                    + "<template id=\"1\" width=\"100\" height=\"100\"/></schedule>"
                    + "<schedule name=\"second\"><template id=\"2\" width=\"100\" height=\"100\"/></schedule></soldavan>";
            Files.writeString(new File(MainActivity.RevelRoot, "soldavan.xml").toPath(), xml);
            main.handleCommand(new com.soldavan.player.json.Command("reload", null));
            assertEquals("first", main.getSchedule().getName());

            // NtpOffset moves the player's clock 45 minutes ahead, past the first schedule's end.
            // It is static, so finally sets it back to 0.
            MainActivity.NtpOffset = 45 * 60 * 1000L;   // the device clock passes the first schedule's end
            // Idling 61 seconds lets the player's periodic schedule check run at least once, and
            // that check switches to "second".
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(61));
            assertEquals("second", main.getSchedule().getName());
            assertEquals(2, main.getTemplate().getId());
        } finally {
            MainActivity.NtpOffset = 0;
            server.shutdown();
        }
    }

    /**
     * Registers against the server and returns a fully set-up activity. PackageService has been
     * asked to start but has not yet run.
     */
    private static MainActivity startRegistered(MockWebServer server) {
        register(server);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void register(MockWebServer server) {
        // the device plays any sound the modules ask for (the alert's chime)
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(400, 0));
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes the preferences synchronously, so the activity reads them at setup. The
        // trailing slash is stripped from the URL so request paths such as /v2/Package/Get/DEV-1
        // join cleanly.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("isRegistered", true).putString("registrationKey", "DEV-1")
                .putString("serviceUrl", server.url("").toString().replaceAll("/$", "")).commit();
    }

    /**
     * Zips every regular file under folder, named by its path relative to folder. soldavan.xml
     * sits at the root and media under Media/. Directories get no entries.
     */
    private static byte[] zip(Path folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            // Sorting keeps the entry order, and so the bytes, the same on every run. This matters
            // because the range test splits the zip at a fixed offset.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new ZipEntry(folder.relativize(file).toString()));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A package folder: its timestamp and one schedule of the name with an empty template. */
    private Path content(String schedule, String timestamp) throws Exception {
        File dir = folder.newFolder();
        Files.writeString(new File(dir, "timestamp").toPath(), timestamp);
        Files.writeString(new File(dir, "soldavan.xml").toPath(), "<soldavan><schedule name=\"" + schedule + "\"><template id=\"1\"/></schedule></soldavan>");
        return dir.toPath();
    }

    /**
     * readContent takes a File, so the XML is first written to a fresh temp file.
     */
    private JSON read(String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return MainActivity.readContent(file);
    }

    /**
     * clear() zeroes seconds and milliseconds, so each date lands exactly on the minute. The month
     * is Calendar's zero-based constant and the time zone is the default one.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }
}
