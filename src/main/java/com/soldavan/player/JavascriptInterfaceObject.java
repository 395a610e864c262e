/*
 * Bridge object that a WebView exposes to page JavaScript. Callbacks carrying up to five strings,
 * and the complete and finish signals, go to the given Handler as messages, so page-thread calls
 * are handled on the Handler's looper. Other methods read static state on MainActivity or pass
 * calls straight to PlayerApplication.Controller. Width and height are fixed at construction,
 * while duration is set afterwards through setDuration.
 */
package com.soldavan.player;

import android.os.Handler;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.joda.time.format.ISODateTimeFormat;

public class JavascriptInterfaceObject {

        /**
         * Gets message what=0 for callbacks and what=1 for complete and finish.
         */
        private Handler handler;
        private int duration;
        private int width;
        private int height;

        /**
         * Width, height and duration stay 0 with this constructor.
         */
        public JavascriptInterfaceObject(Handler handler) {
            this.handler = handler;
        }

        public JavascriptInterfaceObject(Handler handler, int width, int height) {
            this.handler = handler;
            this.duration = duration;
            this.width = width;
            this.height = height;
        }

        /**
         * Each callback overload packs its arguments into a String[]. The no-argument form sends
         * an empty array.
         */
        @JavascriptInterface
        public void callback() {
            handler();
        }

        @JavascriptInterface
        public void callback(String p1) {
            handler(p1);
        }

        @JavascriptInterface
        public void callback(String p1, String p2) {
            handler(p1, p2);
        }

        @JavascriptInterface
        public void callback(String p1, String p2, String p3) {
            handler(p1, p2, p3);
        }

        @JavascriptInterface
        public void callback(String p1, String p2, String p3, String p4) {
            handler(p1, p2, p3, p4);
        }

        @JavascriptInterface
        public void callback(String p1, String p2, String p3, String p4, String p5) {
            handler(p1, p2, p3, p4, p5);
        }

        /**
         * Message what=0 with the varargs array as obj. Receivers must cast obj to String[].
         */
        protected void handler(String... params) {
            handler.sendMessage(handler.obtainMessage(0, params));
        }

        /**
         * Current wall-clock time in the device time zone, printed with Joda's ISO dateTime
         * formatter.
         */
        @JavascriptInterface
        public String getDeviceTime() {
            DateTimeZone dtz = MainActivity.getDeviceTimeZone();
            LocalDateTime ldt = new LocalDateTime(dtz);
            return ISODateTimeFormat.dateTime().print(ldt);
        }

        /**
         * Converts the given instant's millis to wall-clock time in the device zone.
         */
        @JavascriptInterface
        public String getDeviceTime(Date date) {
            DateTimeZone dtz = MainActivity.getDeviceTimeZone();
            LocalDateTime ldt = new LocalDateTime(date.getTime(), dtz);
            return ISODateTimeFormat.dateTime().print(ldt);
        }

        /**
         * Returns the same zone ID string as getDeviceTimeZoneID.
         */
        @JavascriptInterface
        public String getDeviceTimeZoneName() {
            DateTimeZone dtz = MainActivity.getDeviceTimeZone();
            return dtz.getID();
        }

        @JavascriptInterface
        public String getDeviceTimeZoneID() {
            DateTimeZone dtz = MainActivity.getDeviceTimeZone();
            return dtz.getID();
        }

        @JavascriptInterface
        public long getDeviceTimeZoneOffset() {
            DateTimeZone dtz = MainActivity.getDeviceTimeZone();
            // Offset at the current instant, so daylight saving is included. It is given in whole
            // hours by integer division, so a +5:30 zone (19,800,000 ms) gives 5 and a -3:30 zone
            // gives -3.
            return dtz.getOffset(DateTime.now().getMillis())/ (1000*60*60);
        }

        /**
         * An explicit language code set on MainActivity wins over the default locale's language.
         */
        @JavascriptInterface
        public String getLanguageCode() {
            if (MainActivity.LanguageCode != null)
                return MainActivity.LanguageCode;
            return Locale.getDefault().getLanguage();
        }

        @JavascriptInterface
        public String getDeviceKey() {
            return MainActivity.RegistrationKey;
        }

        @JavascriptInterface
        public void sendCommand(String channel, String message) {
            PlayerApplication.Controller.get().sendCommand(channel, message);
        }

        @JavascriptInterface
        public void sendRemoteCommand(String[] deviceKeys, String channel, String message) {
            PlayerApplication.Controller.get().sendRemoteCommand(deviceKeys, channel, message);
        }

        @JavascriptInterface
        public void track(String category, String properties) {
            Gson gson = new Gson();
            Type type = new TypeToken<HashMap<String, Object>>(){}.getType();
            // Gson parses the JSON object into a map. Numbers arrive as Double, a null or empty
            // string gives a null map, and malformed JSON throws.
            Map<String, Object> values = gson.fromJson(properties, type);
            PlayerApplication.Controller.get().track(category, values);
        }

        @JavascriptInterface
        public void timeEvent(String category) {
            PlayerApplication.Controller.get().timeEvent(category);
        }

        @JavascriptInterface
        public void newEventSession(String sessionId) {
            PlayerApplication.Controller.get().newEventSession(sessionId);
        }

        @JavascriptInterface
        public String newEventSession() {
            return PlayerApplication.Controller.get().newEventSession();
        }

        @JavascriptInterface
        public String getRevelRoot() {
            return MainActivity.RevelRoot.getAbsolutePath();
        }



        @JavascriptInterface
        public String converse() {
            return PlayerApplication.Controller.get().converse();
        }

        /**
         * The command map is serialized to JSON on each call.
         */
        @JavascriptInterface
        public String getCommandMap() {
            Gson gson = new Gson();
            return  gson.toJson(MainActivity.Commands);
        }

        /**
         * complete and finish both send message what=1.
         */
        @JavascriptInterface
        public void complete() {
            handler.sendMessage(handler.obtainMessage(1));
        }

        @JavascriptInterface
        public void finish() {
            handler.sendMessage(handler.obtainMessage(1));
        }

        @JavascriptInterface
        public String getDevice() {
            return MainActivity.DeviceModel;
        }

        /**
         * Width and height are the values given to the three-argument constructor.
         */
        @JavascriptInterface
        public int getWidth() {
            return width;
        }

        @JavascriptInterface
        public int getHeight() {
            return height;
        }

        @JavascriptInterface
        public int getDuration() {
            return duration;
        }

        /**
         * Not exposed to JavaScript. Only Java code can set the duration that pages read.
         */
        public void setDuration(int duration) {
            this.duration = duration;
        }
 }
