package com.soldavan.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.soldavan.player.json.JSON;
import com.soldavan.player.json.Schedule;
import com.soldavan.player.json.SoldaVan;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The content: soldavan.xml read into the model, and the choice of the schedule that applies.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void sampleContentReadsIntoTheModel() throws Exception {
        SoldaVan content = MainActivity.readContent(new File("stubs/content/soldavan.xml")).soldavan;
        assertEquals("Lobby screen", content.device.name);
        assertEquals(39.7817, content.device.location.latitude, 1e-6);
        assertEquals(1, content.schedules.size());
        Schedule schedule = content.schedules.get(0);
        assertEquals(127, schedule.days);
        assertEquals(11, schedule.template.modules.size());
        assertEquals("Gallery", schedule.template.modules.get(0).type);
        assertEquals("Fade", schedule.template.modules.get(0).options.get(0).value);
        assertEquals(2, schedule.template.modules.get(0).playlist.sources.size());
        assertEquals("1!blue.png", schedule.template.modules.get(0).playlist.sources.get(0).value);
        assertEquals(1, schedule.template.modules.get(0).playlist.sources.get(0).file.id);
        assertEquals(5, schedule.template.modules.get(0).playlist.interval);
    }

    @Test
    public void aSingleOptionReadsAsAList() throws Exception {
        JSON json = read("<soldavan><schedule name=\"a\"><template id=\"3\"><module id=\"1\" type=\"Text\">"
                + "<option name=\"Text\" value=\"Hi\"/></module></template></schedule></soldavan>");
        assertEquals(1, json.soldavan.schedules.get(0).template.modules.get(0).options.size());
        assertEquals("Hi", json.soldavan.schedules.get(0).template.modules.get(0).options.get(0).value);
    }

    @Test
    public void theFirstScheduleThatHoldsIsChosen() throws Exception {
        // Wednesday 10 June 2026, 14:30
        Date now = date(2026, Calendar.JUNE, 10, 14, 30);
        SoldaVan content = read("<soldavan>"
                + "<schedule name=\"weekend\" days=\"65\"/>"
                + "<schedule name=\"mornings\" days=\"127\" starttime=\"06:00\" endtime=\"12:00\"/>"
                + "<schedule name=\"last year\" startdate=\"01/01/2025\" enddate=\"12/31/2025\"/>"
                + "<schedule name=\"never\"><conditions type=\"Never\"/></schedule>"
                + "<schedule name=\"afternoons\" days=\"8\" starttime=\"12:00\" endtime=\"18:00\" startdate=\"06/10/2026\" enddate=\"06/10/2026\"/>"
                + "<schedule name=\"fallback\"/>"
                + "</soldavan>").soldavan;
        assertEquals("afternoons", MainActivity.findSchedule(content, now).name);
        assertEquals("fallback", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 11, 14, 30)).name);
        assertEquals("mornings", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 11, 8, 0)).name);
        assertEquals("weekend", MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 13, 8, 0)).name);
    }

    @Test
    public void anOvernightTimeRangeSpansMidnight() throws Exception {
        SoldaVan content = read("<soldavan><schedule name=\"night\" starttime=\"22:00\" endtime=\"06:00\"/></soldavan>").soldavan;
        Schedule night = content.schedules.get(0);
        assertSame(night, MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 23, 0)));
        assertSame(night, MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 5, 0)));
        assertNull(MainActivity.findSchedule(content, date(2026, Calendar.JUNE, 10, 12, 0)));
    }

    private JSON read(String xml) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        return MainActivity.readContent(file);
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }
}
