/*
 * Drives CTMProcess directly, the way RVMBLEPeripheral does. init takes a per-device file path,
 * update takes a time and two temperatures, query returns the stages and estimates in a
 * DataInfoEntity, writeContext saves the state and clean ends the instance. The tests check the
 * stage sequence, the refusal codes, the context kept on disk and the static log switch.
 */
package com.wellatec.ctm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The algorithm through CTMProcess, as RVMBLEPeripheral drives it. */
@RunWith(RobolectricTestRunner.class)
public class CTMProcessTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * init returns 0 on success; the file named after a MAC is where writeContext saves and where
     * a later init restores from.
     */
    private CTMProcess started(File context) {
        CTMProcess process = new CTMProcess();
        assertEquals(0, process.init(context.getPath()));
        return process;
    }

    @Test
    public void estimateAndStagesFollowTheSamples() throws Exception {
        CTMProcess process = started(new File(folder.getRoot(), "AA:BB:CC:DD:EE:01"));
        assertEquals(CTMProcess.CTM_PROCESS_STAGE_IDLE, process.query().getT1Stage());

        // Four samples at times 100..103 give WEAR, with T1 at the mean of the four: 143900 / 4 =
        // 35975.
        int[] rising = {35000, 36000, 36400, 36500};
        for (int i = 0; i < rising.length; i++) {
            assertEquals(CTMProcess.CTM_SUCCESS, process.update(100 + i, rising[i], 30000));
        }
        DataInfoEntity wearing = process.query();
        assertEquals(CTMProcess.CTM_PROCESS_STAGE_WEAR, wearing.getT1Stage());
        assertEquals(35975, wearing.getT1(), 1);

        // Four equal samples at 36800 move it to STABLE, with T1 and T2 at the input values.
        for (int i = 0; i < 4; i++) {
            process.update(104 + i, 36800, 30000);
        }
        DataInfoEntity stable = process.query();
        assertEquals(CTMProcess.CTM_PROCESS_STAGE_STABLE, stable.getT1Stage());
        assertEquals(36800, stable.getT1(), 1);
        assertEquals(30000, stable.getT2(), 1);

        // A jump to 38000 gives FOLLOW, with T1 only partly there at 37100.
        process.update(108, 38000, 30000);
        DataInfoEntity follow = process.query();
        assertEquals(CTMProcess.CTM_PROCESS_STAGE_FOLLOW, follow.getT1Stage());
        assertEquals(37100, follow.getT1(), 1);
        assertTrue(CTMProcess.getVersionStringChar().length() > 0);
    }

    @Test
    public void refusesOutOfRangeTemperaturesRepeatedTimesAndCleanedInstances() {
        CTMProcess process = started(new File(folder.getRoot(), "AA:BB:CC:DD:EE:02"));
        // The invalid sample does not use up time 10, so time 10 is accepted next.
        assertEquals(CTMProcess.CTM_TEMPERATURE_INVALID, process.update(10, 5000, 30000));
        assertEquals(CTMProcess.CTM_SUCCESS, process.update(10, 36500, 30000));
        // A time equal to or before the last accepted one counts as a repeat.
        assertEquals(CTMProcess.CTM_RCVED_REPEAT_PACKET, process.update(10, 36500, 30000));
        assertEquals(CTMProcess.CTM_RCVED_REPEAT_PACKET, process.update(9, 36500, 30000));
        process.clean();
        // After clean the instance refuses updates and writeContext fails.
        assertEquals(CTMProcess.CTM_INVALID_INSTANCE, process.update(11, 36500, 30000));
        assertNotEquals(0, process.writeContext());
    }

    @Test
    public void savedContextIsRestoredOnTheSamePath() throws Exception {
        File context = new File(folder.getRoot(), "AA:BB:CC:DD:EE:03");
        CTMProcess first = started(context);
        for (int i = 0; i < 4; i++) {
            first.update(200 + i, 36600, 30000);
        }
        // Saved at time 203, in STABLE.
        assertEquals(0, first.writeContext());
        first.clean();

        CTMProcess second = started(context);
        DataInfoEntity restored = second.query();
        assertEquals(CTMProcess.CTM_PROCESS_STAGE_STABLE, restored.getT1Stage());
        assertEquals(36600, restored.getT1(), 1);
        // The restored last time makes 203 a repeat and 204 new.
        assertEquals(CTMProcess.CTM_RCVED_REPEAT_PACKET, second.update(203, 36600, 30000));
        assertEquals(CTMProcess.CTM_SUCCESS, second.update(204, 36600, 30000));
    }

    @Test
    public void logsEachUpdateWhenEnabled() throws Exception {
        File log = new File(folder.getRoot(), "ctm.log");
        // The log path and switch are static, so the switch is reset in finally for the other
        // tests.
        CTMProcess.setLogPath(log.getPath());
        CTMProcess.setLogEnable(true);
        try {
            started(new File(folder.getRoot(), "AA:BB:CC:DD:EE:04")).update(1, 36500, 30000);
        } finally {
            CTMProcess.setLogEnable(false);
        }
        // Each update logs its time as time=.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("time=1"));
    }
}
