package com.soldavan.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Messenger;
import android.os.Parcelable;

import com.selnolia.share.SelnoliaShareListener;
import com.selnolia.share.SelnoliaShareService;
import com.selnolia.share.aidl.ISelnoliaShareService;
import com.soldavan.player.api.SerialListener;
import com.soldavan.player.json.Command;
import com.soldavan.player.printing.UsbPrintService;
import com.soldavan.player.serial.UsbSerialService;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The local links the settings switch on: the TCP controller, multi-player sync over UDP, the
 * serial port, the receipt printer, network time, and the display-control service.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalLinksTest {
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = DevicePlayer.registeredPrefs();
        MainActivity.NtpOffset = 0;
    }

    @After
    public void tearDown() {
        DevicePlayer.stop();
    }

    @Test
    public void theTcpControllerGetsThePlayersMessagesAndItsAnswerReachesThePlayer() throws Exception {
        try (ServerSocket controller = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            controller.setSoTimeout(10000);
            prefs.edit().putBoolean("pref_enable_telnet", true)
                    .putString("pref_tcp_server_address", "127.0.0.1:" + controller.getLocalPort()).commit();
            MainActivity main = DevicePlayer.start();
            try (Socket peer = controller.accept()) {
                peer.getOutputStream().write("hello".getBytes(StandardCharsets.UTF_8));
                assertTrue(DevicePlayer.waitFor(() -> MainActivity.Commands.containsKey("tcp"), 10000));
                assertEquals("hello", MainActivity.Commands.get("tcp").arg);

                main.handleCommand(new Command("tcp", "414243"));
                DevicePlayer.idle();
                peer.setSoTimeout(10000);
                byte[] got = new byte[3];
                InputStream in = peer.getInputStream();
                for (int n = 0; n < 3; ) n += in.read(got, n, 3 - n);
                assertEquals("ABC", new String(got, StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void aMessageForTheTcpControllerIsSentOnceTheControllerIsReachable() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        prefs.edit().putBoolean("pref_enable_telnet", true).putString("pref_tcp_server_address", "127.0.0.1:" + port).commit();
        MainActivity main = DevicePlayer.start();
        main.handleCommand(new Command("tcp", "414243"));
        DevicePlayer.idle();

        byte[] got = new byte[3];
        try (ServerSocket controller = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            controller.setSoTimeout(15000);
            Thread reader = new Thread(() -> {
                try (Socket peer = controller.accept()) {
                    peer.setSoTimeout(5000);
                    for (int n = 0; n < 3; ) n += peer.getInputStream().read(got, n, 3 - n);
                } catch (Exception ignored) {
                }
            });
            reader.start();
            assertTrue(DevicePlayer.waitFor(() -> !reader.isAlive(), 15000));
        }
        assertEquals("ABC", new String(got, StandardCharsets.UTF_8));
    }

    @Test
    public void aSyncMessageFromAnotherPlayerReachesThePlayer() throws Exception {
        prefs.edit().putBoolean("pref_enable_synchronize", true).commit();
        DevicePlayer.start();
        try (DatagramSocket other = new DatagramSocket()) {
            byte[] message = "next:3".getBytes(StandardCharsets.UTF_8);
            assertTrue(DevicePlayer.waitFor(() -> {
                try {
                    other.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), 53836));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                return MainActivity.Commands.containsKey("sync");
            }, 10000));
        }
        assertEquals("next:3", MainActivity.Commands.get("sync").arg);
    }

    /** A USB device with one interface of the class, with bulk endpoints (1-byte reads). */
    private UsbDevice usbDevice(String name, int interfaceClass) {
        UsbEndpoint in = new UsbEndpoint(0x81, 2, 1, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, 2, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "data", interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration config = new UsbConfiguration(1, "config", 0x80, 50);
        config.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Test", name, "1.0",
                new UsbConfiguration[]{config}, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The service behind the player's Messenger for it. */
    private static Object serviceBehind(Object main, String messengerField) {
        Messenger messenger = ReflectionHelpers.getField(main, messengerField);
        Object handler = ReflectionHelpers.getField(ReflectionHelpers.getField(messenger, "mTarget"), "this$0");
        return ((WeakReference<?>) ReflectionHelpers.getField(handler, "mRef")).get();
    }

    @Test
    public void serialDataReachesTheListenersAndSerialCommandsGoOut() throws Exception {
        usbDevice("/dev/bus/usb/001/002", 0x0a);
        prefs.edit().putBoolean("pref_enable_serial", true).commit();
        MainActivity main = DevicePlayer.start();
        List<String> lines = new ArrayList<>();
        main.addSerialListener(new SerialListener() {
            public void onReady() { }
            public void onDataReceived(byte[] data, int length) { lines.add(new String(data, 0, length, StandardCharsets.UTF_8)); }
            public void onStopped() { }
        });

        UsbSerialService service = (UsbSerialService) serviceBehind(main, "mSerialService");
        List<?> ports = ReflectionHelpers.getField(service, "serialPorts");
        assertEquals(1, ports.size());
        UsbDeviceConnection connection = ReflectionHelpers.getField(ports.get(0), "connection");
        shadowOf(connection).writeIncomingData("SCAN42\r\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(DevicePlayer.waitFor(() -> !lines.isEmpty(), 10000));
        assertEquals("SCAN42", lines.get(0));

        main.handleCommand(new Command("serial", "48690D"));
        DevicePlayer.idle();
        byte[] out = new byte[3];
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        for (int n = 0; n < 3; ) n += sent.read(out, n, 3 - n);
        assertArrayEquals("Hi\r".getBytes(StandardCharsets.UTF_8), out);
    }

    @Test
    public void aVendorSpecificSerialDeviceIsOpenedByTheSecondSerialDriver() throws Exception {
        usbDevice("/dev/bus/usb/001/004", 0xff);
        prefs.edit().putBoolean("pref_enable_serial", true).putString("pref_serial_device", "mik3y").commit();
        MainActivity main = DevicePlayer.start();
        StringBuilder got = new StringBuilder();
        main.addSerialListener(new SerialListener() {
            public void onReady() { }
            public void onDataReceived(byte[] data, int length) { got.append(new String(data, 0, length, StandardCharsets.UTF_8)); }
            public void onStopped() { }
        });

        Map<?, ?> managers = ReflectionHelpers.getField(serviceBehind(main, "mSerialService"), "ioManagers");
        assertEquals("the device the custom prober knows is opened", 1, managers.size());
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(managers.get(0), "serialPort"), "connection");
        shadowOf(connection).writeIncomingData("SCAN42".getBytes(StandardCharsets.UTF_8));
        assertTrue(DevicePlayer.waitFor(() -> got.toString().equals("SCAN42"), 10000));
    }

    @Test
    public void aPrintedLineReachesThePrinter() throws Exception {
        UsbDevice printer = usbDevice("/dev/bus/usb/001/003", 7);
        prefs.edit().putBoolean("pref_enable_printing", true).commit();
        MainActivity main = DevicePlayer.start();
        // the user allows the player to use the printer
        app.sendBroadcast(new Intent("com.usb.sample.USB_PERMISSION").setPackage(app.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        DevicePlayer.idle();
        UsbPrintService service = (UsbPrintService) serviceBehind(main, "mPrintService");
        assertNotNull("permission granted, the printer is set up", ReflectionHelpers.getField(service, "printer"));
        UsbDeviceConnection connection = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "usbConnection"), "connection");

        main.print("[C]<b>Thank you</b>", true);
        DevicePlayer.idle();
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        byte[] buffer = new byte[256];
        StringBuilder text = new StringBuilder();
        while (!text.toString().endsWith("\n")) {
            int n = sent.read(buffer);
            text.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
        }
        assertTrue(text.toString().contains("\u001ba\u0001\u001bE\u0001Thank you\u001bE\u0000\n"));
    }

    /** A one-shot SNTP server on this machine that is an hour ahead. */
    private static Thread sntpServer(DatagramSocket socket, long offset) {
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[48];
                DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                byte[] reply = new byte[48];
                reply[0] = 0x1c; // version 3, server
                reply[1] = 1;    // stratum
                System.arraycopy(buffer, 40, reply, 24, 8);
                long now = System.currentTimeMillis() + offset;
                writeNtpTime(reply, 32, now);
                writeNtpTime(reply, 40, now);
                socket.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            } catch (Exception ignored) {
            }
        });
        thread.start();
        return thread;
    }

    private static void writeNtpTime(byte[] b, int offset, long millis) {
        long seconds = millis / 1000 + 2208988800L;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[offset + i] = (byte) (seconds >> (24 - 8 * i));
            b[offset + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    @Test
    public void theNetworkTimeCorrectsTheDeviceTime() throws Exception {
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            sntpServer(server, 3600000);
            prefs.edit().putBoolean("pref_enable_ntp", true)
                    .putString("pref_ntp_hostname", "127.0.0.1:" + server.getLocalPort()).commit();
            DevicePlayer.start();
            assertTrue(DevicePlayer.waitFor(() -> MainActivity.NtpOffset != 0, 10000));
        }
        assertEquals(3600000, MainActivity.NtpOffset, 5000);
        long deviceTime = MainActivity.getDeviceTimeInternal(null).getTime();
        long expected = new org.joda.time.LocalDateTime(System.currentTimeMillis() + 3600000, MainActivity.getDeviceTimeZone()).toDate().getTime();
        assertEquals(expected, deviceTime, 5000);
    }

    @Test
    public void unreachableServersLeaveThePlayerRunning() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        prefs.edit().putBoolean("pref_enable_telnet", true).putString("pref_tcp_server_address", "127.0.0.1:" + closedPort)
                .putBoolean("pref_enable_ntp", true).putString("pref_ntp_hostname", "127.0.0.1:" + closedPort).commit();
        MainActivity main = DevicePlayer.start();
        DevicePlayer.waitFor(() -> false, 6500);
        assertFalse(main.isFinishing());
        assertEquals(0, MainActivity.NtpOffset);
        assertNotNull(main.getSchedule());
    }

    @Test
    public void theDisplayControlServiceIsUsedWhenInstalled() {
        SelnoliaShareService share = new SelnoliaShareService(app);
        int[] result = {-1};
        SelnoliaShareListener listener = new SelnoliaShareListener() {
            public void registerSuccess() { result[0] = 100; }
            public void registerFaile(int code) { result[0] = code; }
        };
        share.registerShareService(listener);
        assertEquals("not installed", 0, result[0]);

        PackageInfo info = new PackageInfo();
        info.packageName = "com.selnolia.share";
        shadowOf(app.getPackageManager()).installPackage(info);
        DisplayControl display = new DisplayControl();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.selnolia.share.service").setPackage("com.selnolia.share"),
                new ComponentName("com.selnolia.share", "com.selnolia.share.Service"), display);
        share.registerShareService(listener);
        DevicePlayer.idle();
        assertEquals(100, result[0]);
        assertTrue(share.getSelnoliaScreenRotateTool().setScreenRotation(90));
        assertEquals(90, share.getSelnoliaScreenRotateTool().getScreenRotation());
        assertEquals("1080p", share.getSelnoliaResolutionTool().getResolutionList()[1]);
    }

    /** Test double for the other vendor's display-control service. */
    private static class DisplayControl extends ISelnoliaShareService.Stub {
        int rotation;
        public boolean setScreenRotation(int r) { rotation = r; return true; }
        public int getScreenRotation() { return rotation; }
        public boolean setScreenScale(int s) { return true; }
        public int getScreenScale() { return 100; }
        public boolean setResolution(int r) { return true; }
        public String[] getResolutionList() { return new String[]{"720p", "1080p"}; }
        public int getResolution() { return 1; }
        public String getResolutionFlag() { return "1080p"; }
        public boolean setResolutionByFlag(String flag) { return true; }
    }
}
