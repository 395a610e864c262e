/*
 * Decides whether a list of scheduling and audience rules holds right now. Each Condition is
 * checked against the device clock, against sensor snapshots in MainActivity.Globals (faces,
 * beacons, touch, key, motion, location), or against MainActivity.Commands. eval walks the list
 * once and gets a boolean for each condition from one switch on the type string. It folds that
 * boolean into a running result using the condition's operator. The static helpers below supply
 * audience counts, percentages and beacon matching; they keep no state of their own, so each call
 * sees whatever the shared maps hold at that moment.
 */
package com.soldavan.player;

import android.graphics.Rect;
import android.location.Location;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;
import com.soldavan.player.api.GenderType;
import com.soldavan.player.json.Beacon;
import com.soldavan.player.json.Command;
import com.soldavan.player.json.Condition;
import com.soldavan.player.json.LatLng;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.joda.time.DateTimeComparator;

public class ConditionEvaluator {

    /**
     * Folding runs strictly left to right with no precedence, starting from true, so an empty list
     * returns true. Example: [Always op 1, DaysOfWeek op 0 giving false] gives true || true =
     * true, then true && false = false. In the reverse order it gives true && false = false, then
     * false || true = true.
     */
    public static boolean eval(List<Condition> conditions) {
        boolean b = true;
        boolean result = true;
        // The clock is read once, so every condition in one call is compared against the same
        // instant.
        Date deviceTime = MainActivity.getDeviceTimeInternal(null);
        // Date.getDay returns 0 for Sunday through 6 for Saturday, so this is a single bit: Sunday
        // 1, Monday 2, up to Saturday 64. A DaysOfWeek IntValue1 is a mask of these bits. For
        // example, 62 selects Monday to Friday, and on a Wednesday 62 & 8 = 8, which is true.
        int deviceDayOfWeek = 1 << deviceTime.getDay();
        // The three comparators differ only in which fields they look at: the full instant, the
        // time of day alone, or the calendar date alone.
        DateTimeComparator dtComp = DateTimeComparator.getInstance();
        DateTimeComparator timeComp = DateTimeComparator.getTimeOnlyInstance();
        DateTimeComparator dateComp = DateTimeComparator.getDateOnlyInstance();
        for (Condition cond : conditions) {
            String type = cond.type;
            switch (type) {
                case "Always":
                    b = true;
                    break;
                case "Never":
                    b = false;
                    break;
                case "DaysOfWeek":
                    b = (cond.getIntValue1() & deviceDayOfWeek) != 0;
                    break;
                case "MonthOfYear":
                    Calendar month = Calendar.getInstance();
                    month.setTime(deviceTime);
                    // Calendar.MONTH is zero based, so IntValue1 must be 0 for January and 11 for
                    // December.
                    b = (month.get(Calendar.MONTH) == cond.getIntValue1());
                    break;
                case "NotMonthOfYear":
                    Calendar month2 = Calendar.getInstance();
                    month2.setTime(deviceTime);
                    b = (month2.get(Calendar.MONTH) != cond.getIntValue1());
                    break;
                case "WeekOfYear":
                    Calendar week = Calendar.getInstance();
                    week.setTime(deviceTime);
                    // WEEK_OF_YEAR and WEEK_OF_MONTH follow the default locale's first day of week
                    // and minimal days in the first week. The same date can therefore fall in
                    // different weeks on devices with different locales.
                    b = (week.get(Calendar.WEEK_OF_YEAR) == cond.getIntValue1());
                    break;
                case "NotWeekOfYear":
                    Calendar week2 = Calendar.getInstance();
                    week2.setTime(deviceTime);
                    b = (week2.get(Calendar.WEEK_OF_YEAR) != cond.getIntValue1());
                    break;
                case "WeekOfMonth":
                    Calendar weekm = Calendar.getInstance();
                    weekm.setTime(deviceTime);
                    b = (weekm.get(Calendar.WEEK_OF_MONTH) == cond.getIntValue1());
                    break;
                case "NotWeekOfMonth":
                    Calendar weekm2 = Calendar.getInstance();
                    weekm2.setTime(deviceTime);
                    b = (weekm2.get(Calendar.WEEK_OF_MONTH) != cond.getIntValue1());
                    break;
                case "NotDayOfMonth":
                    Calendar day2 = Calendar.getInstance();
                    day2.setTime(deviceTime);
                    b = (day2.get(Calendar.DAY_OF_MONTH) != cond.getIntValue1());
                    break;
                case "DayOfMonth":
                    Calendar day = Calendar.getInstance();
                    day.setTime(deviceTime);
                    // Unlike the month, the day of month is one based, from 1 to 31.
                    b = (day.get(Calendar.DAY_OF_MONTH) == cond.getIntValue1());
                    break;
                case "AfterDate":
                    // After and Before comparisons are strict: on the very date named in
                    // DateValue1, both AfterDate and BeforeDate are false.
                    b = dateComp.compare(deviceTime, cond.getDateValue1()) > 0;
                    break;
                case "BeforeDate":
                    b = dateComp.compare(deviceTime, cond.getDateValue1()) < 0;
                    break;
                case "AfterTime":
                    b = timeComp.compare(deviceTime, cond.getDateValue1()) > 0;
                    break;
                case "BeforeTime":
                    b = timeComp.compare(deviceTime, cond.getDateValue1()) < 0;
                    break;
                case "AfterDateTime":
                    b = dtComp.compare(deviceTime, cond.getDateValue1()) > 0;
                    break;
                case "BeforeDateTime":
                    b = dtComp.compare(deviceTime, cond.getDateValue1()) < 0;
                    break;
                // A null bound leaves that side open, and both bounds are inclusive; with both
                // bounds null the range always holds.
                case "DateRange":
                    b = true;
                    if (cond.getDateValue1() != null) {
                        b = dateComp.compare(deviceTime, cond.getDateValue1()) >= 0;
                    }
                    if (cond.getDateValue2() != null) {
                        b &= dateComp.compare(deviceTime, cond.getDateValue2()) <= 0;
                    }
                    break;
                // Only the time of day is compared, so a range cannot wrap past midnight. With
                // 22:00 to 02:00, no time is both at or after the start and at or before the end,
                // so the condition is false all day.
                case "TimeRange":
                    b = true;
                    if (cond.getDateValue1() != null) {
                        b = timeComp.compare(deviceTime, cond.getDateValue1()) >= 0;
                    }
                    if (cond.getDateValue2() != null) {
                        b &= timeComp.compare(deviceTime, cond.getDateValue2()) <= 0;
                    }
                    break;
                case "DateTimeRange":
                    b = true;
                    if (cond.getDateValue1() != null) {
                        b = dtComp.compare(deviceTime, cond.getDateValue1()) >= 0;
                    }
                    if (cond.getDateValue2() != null) {
                        b &= dtComp.compare(deviceTime, cond.getDateValue2()) <= 0;
                    }
                    break;
                case "PctSenior":
                    // Each audience percentage runs from 0 to 100 and is compared with >=. A
                    // threshold of 0 therefore always passes, even with no faces detected, since
                    // the helper then returns 0.0.
                    b = calculatePctByAge(65, 110) >= cond.getDoubleValue1();
                    break;
                case "PctAdult":
                    b = calculatePctByAge(25, 64) >= cond.getDoubleValue1();
                    break;
                case "PctYoungAdult":
                    b = calculatePctByAge(18, 24) >= cond.getDoubleValue1();
                    break;
                case "PctYoung":
                    b = calculatePctByAge(6, 17) >= cond.getDoubleValue1();
                    break;
                case "PctChild":
                    b = calculatePctByAge(0, 5) >= cond.getDoubleValue1();
                    break;
                case "TotalViewersLessThan":
                    // Both comparisons are strict: with 3 viewers, TotalViewersLessThan 3 and
                    // TotalViewersGreaterThan 3 are both false.
                    b = calculateTotalViewers() < cond.getIntValue1();
                    break;
                case "TotalViewersGreaterThan":
                    b = calculateTotalViewers() > cond.getIntValue1();
                    break;
                case "PctMale":
                    b = calculatePctByGender(GenderType.MALE) >= cond.getDoubleValue1();
                    break;
                case "PctFemale":
                    b = calculatePctByGender(GenderType.FEMALE) >= cond.getDoubleValue1();
                    break;
                case "Motion":
                    // Only the presence of the key matters, not its value or how old it is.
                    b = MainActivity.Globals.containsKey("lastMotion");
                    break;
                case "TopicSet":
                    b = isTopicActive(cond.getValue1());
                    break;
                case "TouchEvent":
                    b = false;
                    if (MainActivity.Globals.containsKey("lastTouchEvent")) {
                        MotionEvent event = (MotionEvent) MainActivity.Globals.get("lastTouchEvent");
                        // The four ints are left, top, right and bottom in the touch event's
                        // coordinates. Rect.contains includes the left and top edges, excludes the
                        // right and bottom, and is false for an empty rectangle. So Rect(0, 0,
                        // 100, 50) contains (99, 49) but not (100, 49); the event coordinates are
                        // truncated to int first.
                        Rect r = new Rect(
                            cond.getIntValue1(),
                            cond.getIntValue2(),
                            cond.getIntValue3(),
                            cond.getIntValue4());
                        b = r.contains((int)event.getX(), (int)event.getY());
                    }
                    break;
                case "KeyEvent":
                    b = false;
                    if (MainActivity.Globals.containsKey("lastKeyEvent")) {
                        if (cond.getValue1() != null && cond.getValue1().length() > 0) {
                            KeyEvent keyEvent = (KeyEvent) MainActivity.Globals.get("lastKeyEvent");
                            // Only the first character of Value1 is compared, against
                            // getUnicodeChar of the stored key event. Keys that produce no
                            // character give 0 and never match a printable character.
                            b = cond.getValue1().charAt(0) == keyEvent.getUnicodeChar();
                        }
                    }
                    break;
                case "BeaconActive":
                    // Each of the four values is a regex filter for one beacon field; isMatch
                    // decides how empty filters and partial matches behave.
                    b = isBeaconActive(cond.getValue1(), cond.getValue2(),
                            cond.getValue3(), cond.getValue4());
                    break;
                case "Command":
                    // A command that is present with no argument satisfies the condition outright;
                    // Value2 is consulted only when there is an argument.
                    b = MainActivity.Commands.containsKey(cond.value1);
                    if (b) {
                        Command ccmd = MainActivity.Commands.get(cond.value1);
                        if (ccmd != null && ccmd.getArg() != null) {
                            try {
                                // Check if we have a JSON string
                                Gson gson = new Gson();
                                // The Gson call is only a probe: its result is discarded, and a
                                // parse failure jumps to the regex fallback below.
                                gson.fromJson(ccmd.getArg(), Object.class);
                                // If no exception was thrown this is a JSON string
                                // and want to use JsonPath
                                Configuration conf = Configuration.defaultConfiguration();
                                // ALWAYS_RETURN_LIST makes a definite path such as $.mode come
                                // back as a one-element list, so a single emptiness test covers
                                // definite and indefinite paths alike.
                                conf = conf.addOptions(Option.ALWAYS_RETURN_LIST);
                                List<String> matches = JsonPath.using(conf).parse(ccmd.getArg())
                                        .read(cond.value2);
                                b = !matches.isEmpty();
                            } catch (Exception ex) {
                                // Any exception in the JSON branch lands here, including an
                                // invalid path. Value2 is then used as a regular expression that
                                // must match the whole argument, and any special characters in it
                                // act as regex syntax.
                                b = ccmd.getArg().matches("^" + cond.value2 + "$");
                            }
                        }
                    }
                    break;
                case "GpsWithinRadius":
                    b = false;
                    if (MainActivity.Globals.containsKey("lastLocation")) {
                        // Latitude and longitude come from DoubleValue1 and DoubleValue2, while
                        // the radius in whole miles comes from IntValue3.
                        double lat = cond.getDoubleValue1();
                        double lng = cond.getDoubleValue2();
                        Location loc = (Location) MainActivity.Globals.get("lastLocation");
                        float[] distance = new float[2];
                        Location.distanceBetween(lat, lng,
                                loc.getLatitude(), loc.getLongitude(), distance);
                        // Distance in miles (truncated to a whole mile)
                        int distanceMiles = (int)((distance[0] * 39.370078) / 63360.0);
                        b = distanceMiles <= cond.getIntValue3();
                    }
                    break;
                case "GpsWithinRegion":
                    b = false;
                    if (MainActivity.Globals.containsKey("lastLocation")) {
                        Location loc = (Location) MainActivity.Globals.get("lastLocation");
                        Gson gson = new Gson();
                        // Value1 holds a JSON array of points. The region tested is their bounding
                        // box, not the polygon they outline, so a location inside the box but
                        // outside the shape still counts.
                        LatLng[] points = gson.fromJson(cond.getValue1(), LatLng[].class); 
                        // This break leaves only the switch, so b stays false and the operator
                        // below is still applied.
                        if (points == null) { break; }
                        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                        for (LatLng pt : points) {
                            boundsBuilder.include(new com.google.android.gms.maps.model.LatLng(pt.latitude, pt.longitude));
                        }
                        LatLngBounds bounds = boundsBuilder.build();
                        b = bounds.contains(new com.google.android.gms.maps.model.LatLng(loc.getLatitude(), loc.getLongitude()));
                    }
                    break;
                default:
                    // An unrecognised type counts as false before the operator is applied.
                    // Operator 2 then leaves the result unchanged, and operator 3 makes it true.
                    b = false;
                    break;
            }
            // Operators: 0 = and, 1 = or, 2 = and not, 3 = or not, otherwise replace
            if (cond.operator == 0) {
                result = result && b;
            } else if (cond.operator == 1) {
                result = result || b;
            } else if (cond.operator == 2) {
                result = result && !b;
            } else if (cond.operator == 3) {
                result = result || !b;
            } else {
                // Any other operator value discards everything evaluated so far and restarts from
                // this condition's result.
                result = b;
            }
        }
        return result;
    }
    
    /**
     * An empty or null pattern accepts everything, including a null field. Otherwise the field
     * must be non-null, and find succeeds on any substring match, so "abc" matches "xabcx"; exact
     * matches need ^ and $ in the pattern. The pattern is compiled anew on each call.
     */
    private static boolean isMatch(String pattern, String filter) {
        if (pattern == null || pattern.isEmpty())
            return true;
        return filter != null && Pattern.compile(pattern).matcher(filter).find();
    }

    /**
     * Returns true as soon as any single beacon matches all four filters at once. With no beacon
     * map, or an empty one, the result is false.
     */
    static boolean isBeaconActive(String name, String id1, String id2, String id3) {
        if (MainActivity.Globals.containsKey("lastBeaconInfo")) {
            Map<String, Beacon> beaconMap = (Map<String,Beacon>)MainActivity.Globals.get("lastBeaconInfo");
            if (beaconMap != null) {
                for (Beacon info : beaconMap.values()) {
                    if (isMatch(name, info.getName())
                            && isMatch(id1, info.getId1())
                            && isMatch(id2, info.getId2())
                            && isMatch(id3, info.getId3())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static boolean isTopicActive(String topic) {
        return false;
    }

    /**
     * Faces and beacons are added together, so the total is the number of detected faces plus the
     * number of known beacons. A missing or null entry contributes 0.
     */
    static int calculateTotalViewers() {
        int ct = 0;
        if (MainActivity.Globals.containsKey("lastFaceInfo")) {
            ArrayList<com.soldavan.player.api.FaceInfo> infos = (ArrayList<com.soldavan.player.api.FaceInfo>)MainActivity.Globals.get("lastFaceInfo");
            if (infos != null) {
                ct += infos.size();
            }
        }
        if (MainActivity.Globals.containsKey("lastBeaconInfo")) {
            Map<String,Beacon> beaconMap = (Map<String,Beacon>)MainActivity.Globals.get("lastBeaconInfo");
            if (beaconMap != null) {
                ct += beaconMap.size();
            }
        }
        return ct;
    }

    /**
     * Bounds are inclusive at both ends. With ages 70, 30, 68 and 10, the range 65 to 110 matches
     * 2 of 4, giving 50.0. A face outside every range the callers use, such as age 111, still
     * counts in the total.
     */
    static double calculatePctByAge(int minAge, int maxAge) {
        int match = 0;
        int total = 0;
        if (MainActivity.Globals.containsKey("lastFaceInfo")) {
            ArrayList<com.soldavan.player.api.FaceInfo> infos = (ArrayList<com.soldavan.player.api.FaceInfo>)MainActivity.Globals.get("lastFaceInfo");
            for (com.soldavan.player.api.FaceInfo info : infos) {
                int age = info.getAge();
                if (age >= minAge && age <= maxAge) {
                    match++;
                }
                total++;
            }
        }
        // With no faces the percentage is 0.0 rather than a division by zero.
        if (total == 0)
            return 0.0;
        return ((double)match / (double)total) * 100.0;
    }

    /**
     * Counts the same way as calculatePctByAge, but a face matches when its gender equals the
     * requested one. Faces of any other gender only raise the total, so the male and female
     * percentages need not add up to 100.
     */
    static double calculatePctByGender(GenderType gender) {
        int match = 0;
        int total = 0;
        if (MainActivity.Globals.containsKey("lastFaceInfo")) {
            ArrayList<com.soldavan.player.api.FaceInfo> infos = (ArrayList<com.soldavan.player.api.FaceInfo>)MainActivity.Globals.get("lastFaceInfo");
            for (com.soldavan.player.api.FaceInfo info : infos) {
                if (info.getGender() == gender) {
                    match++;
                }
                total++;
            }
        }
        if (total == 0)
            return 0.0;
        return ((double)match / (double)total) * 100.0;
    }
}
