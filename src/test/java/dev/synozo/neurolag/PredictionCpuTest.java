/*
 * Checks how predictive prevention and CPU throttling adjust a reading, by looking at the newest
 * value in the engine's TPS history after a simulated TPS. The first test writes samples for the
 * current hour into predictive-data.json before start. It reads the file back only after the
 * harness is closed, to see the new sample appended. The peak-hours test builds windows from the
 * current hour, including ones that cross midnight. The CPU test loads the process with busy
 * threads until the throttle shows in the recorded value.
 */
package dev.synozo.neurolag;

import static dev.synozo.neurolag.OptimizationTest.simulate;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalTime;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PredictionCpuTest {
    @TempDir File dir;

    static double lastTps(Harness h) { return h.plugin.getEngine().tpsHistory.peekLast(); }

    @Test
    void hourlySamplesArePersistedAndALowHourIsPenalized() throws Exception {
        // Read once, so the seeded key, the peak windows and the expected saved line all use the
        // same hour.
        int hour = LocalTime.now().getHour();
        Harness h = new Harness(dir).fast();
        Files.createDirectories(h.data("").toPath());
        // Five samples of 10.0 for this hour, written before start, which is why the loader
        // reports loading 5 historical samples.
        Files.writeString(h.data("predictive-data.json").toPath(), "{\"" + hour + "\":[10.0,10.0,10.0,10.0,10.0]}");
        try (h) {
            h.start();
            assertTrue(h.logged(Level.INFO, "[Predictive] Loaded 5 historical samples"));
            simulate(h, 20);
            // Simulating 20 is expected to record 19.5, which is 0.5 below the simulated value,
            // because this hour's stored samples are low.
            assertEquals(19.5, lastTps(h), "this hour's learned TPS is below medium: early-trigger-offset off");
            // 1200 ticks is one minute at 20 ticks a second; after this the current reading is
            // expected to be stored, as the check after the block shows.
            h.server.tick(1200);
            h.await();
        }
        // Read only once the try block has closed the harness, so anything written on shutdown is
        // included.
        String saved = Files.readString(h.data("predictive-data.json").toPath());
        // The saved array must keep the five seeded samples in order and append 20.0, the
        // simulated value, at the end.
        assertTrue(saved.matches(".*\"" + hour + "\":\\[10\\.0,10\\.0,10\\.0,10\\.0,10\\.0,20\\.0\\].*"), saved);
    }

    @Test
    void peakHoursAreParsedAndPenalizeTheirWindow() throws Exception {
        int hour = LocalTime.now().getHour();
        // The modulo keeps the end hour in 0..23, so at hour 23 the window is "23:00-0:00".
        String window = hour + ":00-" + (hour + 1) % 24 + ":00";
        // "nine-ish" cannot be parsed and comes before a valid window, showing that one bad entry
        // is logged and skipped without dropping the rest.
        try (Harness h = new Harness(dir).fast().set("systems.yml", "predictive-prevention.peak-hours", "nine-ish," + window).start()) {
            assertTrue(h.logged(Level.WARNING, "[Predictive] Bad peak-hours entry: nine-ish"));
            simulate(h, 20);
            assertEquals(19.5, lastTps(h));
            // Both replacement windows cross midnight: at hour 14 it is "14:00-0:00", and at hour
            // 0 it is "23:00-1:00" so that hour 0 still lies inside.
            h.set("systems.yml", "predictive-prevention.peak-hours", hour == 0 ? "23:00-1:00" : hour + ":00-0:00").restart();
            simulate(h, 20);
            assertEquals(19.5, lastTps(h), "a window across midnight");
        }
    }

    @Test
    void cpuAboveThresholdTakesTpsOff() throws Exception {
        // Two threads spin on System.nanoTime until stop is set; they are daemons, and the finally
        // block sets stop even when an assertion fails.
        Thread[] burners = new Thread[2];
        AtomicBoolean stop = new AtomicBoolean();
        try (Harness h = new Harness(dir).fast().set("features.yml", "cpu-throttling.enabled", true)
                .set("features.yml", "cpu-throttling.cpu-threshold", 10.0).start()) {
            for (int i = 0; i < burners.length; i++) {
                burners[i] = new Thread(() -> { long x = 0; while (!stop.get()) x += System.nanoTime() % 7; });
                burners[i].setDaemon(true);
                burners[i].start();
            }
            h.console("nlag simulate 20");
            // Polls up to 100 times at 100 ms, about ten seconds, calling h.check(1) each round,
            // until a reading exists and the newest one is 18.5.
            for (int i = 0; i < 100 && !(h.plugin.getEngine().tpsCount > 0 && lastTps(h) == 18.5); i++) {
                h.check(1);
                Thread.sleep(100);
            }
            assertEquals(18.5, lastTps(h), "1.5 TPS off while the process CPU is above cpu-threshold");
        } finally {
            stop.set(true);
        }
    }
}
