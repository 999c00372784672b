package tv.quavonia.app.utils;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import iptv.quavonia.tv.R;
import tv.quavonia.app.views.VersionView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The utils and views offered to callers. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /** DateFormater: today and yesterday get their labels, other days (this day last year too) the pattern; bad input gives null. */
    @Test
    public void dateFormats() {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar day = Calendar.getInstance();
        String today = in.format(day.getTime());
        day.add(Calendar.DATE, -1);
        String yesterday = in.format(day.getTime());
        day.add(Calendar.DATE, -1);
        String before = in.format(day.getTime());
        assertEquals("Today", DateFormater.getFormatedDateWithDays(today, "yyyy-MM-dd HH:mm", "dd.MM", "Today", "Yesterday"));
        assertEquals("Yesterday", DateFormater.getFormatedDateWithDays(yesterday, "yyyy-MM-dd HH:mm", "dd.MM", "Today", "Yesterday"));
        assertEquals(new SimpleDateFormat("dd.MM").format(day.getTime()),
                DateFormater.getFormatedDateWithDays(before, "yyyy-MM-dd HH:mm", "dd.MM", "Today", "Yesterday"));
        day.add(Calendar.DATE, 2);
        day.add(Calendar.YEAR, -1);
        assertEquals(new SimpleDateFormat("dd.MM").format(day.getTime()),
                DateFormater.getFormatedDateWithDays(in.format(day.getTime()), "yyyy-MM-dd HH:mm", "dd.MM", "Today", "Yesterday"));
        assertNull(DateFormater.getFormatedDateWithDays("soon", "yyyy-MM-dd HH:mm", "dd.MM", "Today", "Yesterday"));

        assertEquals("17.12.26", DateFormater.getFormatedDate("2026-12-17", "yyyy-MM-dd", "dd.MM.yy"));
        assertNull(DateFormater.getFormatedDate("17/12", "yyyy-MM-dd", "dd.MM.yy"));
        assertNull(DateFormater.getFormatedDate((String) null, "yyyy-MM-dd", "dd.MM.yy"));
        assertEquals(new SimpleDateFormat("dd:MM HH:mm").format(new Date(1700000000000L)),
                DateFormater.getFormatedDate(1700000000000L, "dd:MM HH:mm"));
        assertEquals(new SimpleDateFormat("yyyy").format(new Date()), DateFormater.getFormatedDateNow("yyyy"));
        assertNull(DateFormater.getFormatedDateNow(null));
    }

    /** DeviceIdItility: the id is made once and then read back from its preferences. */
    @Test
    public void deviceIdStaysTheSame() {
        Context context = RuntimeEnvironment.getApplication();
        String id = new DeviceIdItility(context).getDeviceId();
        assertEquals(36, id.length());
        assertEquals(id, new DeviceIdItility(context).getDeviceId());
    }

    /** CheckActivationUtil: an expiry check, run as it stands on the real date (clock not shadowed): past its March cutoff it finishes the activity. */
    @Test
    public void activationCheckFinishesPastCutoff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CheckActivationUtil.check(activity);
        // The cutoff is 3 March of the current year (late on the 3rd or on the 4th): the real date
        // decides, so a run on either side of it holds all year.
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        if (month < Calendar.MARCH || month == Calendar.MARCH && day < 3) {
            assertFalse(activity.isFinishing());
        } else if (month > Calendar.MARCH || day > 4) {
            assertTrue(activity.isFinishing());
        }
    }

    /** VersionView: "v." and the version, or the version in the layout's template. */
    @Test
    public void versionViewShowsVersion() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals("v.2.5.1", new VersionView(activity).getText().toString());
        VersionView templated = new VersionView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.versionTemplate, "Version %s").build());
        assertEquals("Version 2.5.1", templated.getText().toString());
    }
}
