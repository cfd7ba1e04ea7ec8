/*
 * Checks RVMLogManager.onLog under Robolectric's external storage states. With the card mounted,
 * lines are appended to wellatec/log.txt and a file older than two days is replaced; without it,
 * nothing is written.
 */
package com.wellatec.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The default log service writes timestamped lines to wellatec/log.txt on external storage. */
@RunWith(RobolectricTestRunner.class)
public class RVMLogManagerTest {

    private File logFile() {
        return new File(Environment.getExternalStorageDirectory(), "wellatec/log.txt");
    }

    @Test
    public void appendsTimestampedLinesWhenStorageIsMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RVMLogManager log = new RVMLogManager();
        log.onLog("first");
        log.onLog("second");
        String[] lines = new String(Files.readAllBytes(logFile().toPath()), "UTF-8").split("\n");
        // After splitting on newlines, two lines show that each onLog appends exactly one line.
        assertTrue(lines.length == 2);
        // A timestamp in year, month and day form with the characters 年, 月 and 日, then the message
        // with no separator.
        assertTrue(lines[0].matches("\\d{4}年\\d{2}月\\d{2}日 \\d{2}:\\d{2}:\\d{2}first"));
        assertTrue(lines[1].endsWith("second"));
    }

    @Test
    public void deletesALogOlderThanTwoDays() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File old = logFile();
        old.getParentFile().mkdirs();
        Files.write(old.toPath(), "old line\n".getBytes("UTF-8"));
        // Three days old, beyond the two-day limit.
        old.setLastModified(System.currentTimeMillis() - 3L * 24 * 60 * 60 * 1000);
        new RVMLogManager().onLog("new line");
        String content = new String(Files.readAllBytes(old.toPath()), "UTF-8");
        assertFalse(content.contains("old line"));
        // The new line replaces the old content.
        assertTrue(content.endsWith("new line\n"));
    }

    @Test
    public void writesNothingWithoutMountedStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        new RVMLogManager().onLog("lost");
        assertFalse(logFile().exists());
    }
}
