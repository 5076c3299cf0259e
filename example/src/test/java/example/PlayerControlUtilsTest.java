/*
 * Checks on the plain JVM how PlayerControlUtils.getStringFromSeconds turns a count of seconds
 * into a clock label. Below an hour it shows minutes with no leading zero, from 3600 on it adds an
 * hours field, and negative input gives 0:00.
 */
package example;

import static org.junit.Assert.assertEquals;

import com.akamai.amp.uimobile.generic.media.PlayerControlUtils;

import org.junit.Test;

/** The time format of the overlay's labels at its boundaries (plain JVM, no device). */
public class PlayerControlUtilsTest {

    @Test
    public void secondsFormatAtMinuteAndHourBoundaries() {
        assertEquals("0:00", PlayerControlUtils.getStringFromSeconds(0));
        assertEquals("0:00", PlayerControlUtils.getStringFromSeconds(-5));
        assertEquals("0:59", PlayerControlUtils.getStringFromSeconds(59));
        assertEquals("1:00", PlayerControlUtils.getStringFromSeconds(60));
        assertEquals("59:59", PlayerControlUtils.getStringFromSeconds(3599));
        assertEquals("1:00:00", PlayerControlUtils.getStringFromSeconds(3600));
        // 3725 is 3600 + 120 + 5, so one hour, two minutes and five seconds. Once an hours field
        // appears, the minutes are padded to two digits.
        assertEquals("1:02:05", PlayerControlUtils.getStringFromSeconds(3725));
    }
}
