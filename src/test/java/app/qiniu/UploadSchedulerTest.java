/*
 * isValidTime accepts only two-digit HH:mm, with hours 00 to 23 and minutes 00 to 59.
 */
package app.qiniu;

import static app.qiniu.UploadScheduler.isValidTime;
import static org.junit.Assert.*;

import org.junit.Test;

public class UploadSchedulerTest {
    @Test
    public void isValidTimeEdges() {
        assertTrue(isValidTime("00:00"));
        assertTrue(isValidTime("23:59"));
        assertFalse(isValidTime("24:00"));
        assertFalse(isValidTime("09:60"));
        assertFalse(isValidTime("9:30"));
    }
}
