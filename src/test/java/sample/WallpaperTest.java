/*
 * Drives a batch through the window's buttons on one stage, started once for the class. It checks
 * the images left in each test's temporary folder and the wallpaper path recorded under
 * $HOME/.registry. start fills the form and presses 开始. A test then waits either for the finish
 * text in the label or, for a cycle, for the recorded path to point into its folder.
 * Controller.thread and Controller.knownList are static and outlive each test, so the known-list
 * check counts only its growth. Tests that start a cycle press 停止 before they end.
 */
package sample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start, Next, Stop and Clear cache against the stand-ins for wallhaven.cc, reg.exe and user32. */
class WallpaperTest {

    static Stage stage;

    @BeforeAll
    static void start() {
        stage = Fx.start();
    }

    static void start(boolean cycle, String interval, String cache, Path dir) {
        Fx.call(() -> {
            Fx.<CheckBox>node(stage, "checkBox").setSelected(cycle);
            // Every run uses pagesize 2 and 1280x720, so tests differ only in cycle, interval,
            // cache and folder.
            Fx.<TextField>node(stage, "pagesize").setText("2");
            Fx.<TextField>node(stage, "textField").setText(interval);
            Fx.<TextField>node(stage, "cache").setText(cache);
            Fx.<TextField>node(stage, "savePath").setText(dir.toString());
            Fx.<ComboBox<String>>node(stage, "dpi").setValue("1280x720");
            return null;
        });
        Fx.click(stage, "开始");
    }

    static String label() {
        return Fx.call(Fx.<Label>node(stage, "label")::getText);
    }

    static void untilDone() throws InterruptedException {
        Fx.until(() -> label().equals("全部结束！"), 60);
    }

    /** The wallpaper that the user32 stand-in last applied. */
    static String wallpaper() {
        try {
            return Files.readString(Path.of(System.getenv("HOME"), ".registry", "desktop-wallpaper"));
        } catch (IOException e) {
            // A missing file gives an empty string, so the until loops keep polling rather than
            // failing.
            return "";
        }
    }

    static List<Path> files(Path dir) {
        try (Stream<Path> list = Files.list(dir)) {
            // Sorting makes the order stable for the list comparisons below.
            return list.sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Starts a cycle with a long interval and waits for its first wallpaper. */
    static void startCycle(Path dir) throws InterruptedException {
        // The 600 interval keeps the cycle from moving on by itself while a test runs.
        start(true, "600", "30", dir);
        Fx.until(() -> wallpaper().startsWith(dir.toString()), 60);
    }

    @Test
    void singleStartSetsOneDownloadedImage(@TempDir Path dir) throws Exception {
        start(false, "60", "3", dir);
        untilDone();
        List<Path> files = files(dir);
        assertEquals(1, files.size());
        assertEquals(files.get(0).toString(), wallpaper());
    }

    @Test
    void cycleSetsEveryImageFoundInTurnRetryingPng(@TempDir Path dir) throws Exception {
        int known = Controller.knownList.size();
        start(true, "0.05", "30", dir);
        untilDone();
        List<Path> files = files(dir);
        // one search page of the stand-in holds 24 wallpapers
        assertEquals(24, files.size());
        // Each downloaded image must add one entry: 24 files means 24 more known entries.
        assertEquals(known + 24, Controller.knownList.size());
        assertTrue(files.contains(Path.of(wallpaper())));
        boolean png = false;
        for (Path file : files) {
            assertNotNull(ImageIO.read(file.toFile()));
            // A PNG file's second byte is 'P', since its signature starts 0x89 'P' 'N' 'G', while
            // a JPEG begins 0xFF 0xD8.
            png |= Files.readAllBytes(file)[1] == 'P';
        }
        assertTrue(png, "a .png wallpaper, fetched after the .jpg address answered 404");
    }

    @Test
    void aFullCacheLosesItsOldestFileBeforeTheNextDownload(@TempDir Path dir) throws Exception {
        Path oldest = Files.writeString(dir.resolve("a.txt"), "");
        Path newer = Files.writeString(dir.resolve("b.txt"), "");
        // Backdating a.txt makes it the older of the two files. With cache 2 and two files
        // present, it must go before the single download, leaving b.txt and the new image.
        Files.setLastModifiedTime(oldest, FileTime.fromMillis(1_000_000_000_000L));
        start(false, "60", "2", dir);
        untilDone();
        assertFalse(Files.exists(oldest));
        assertTrue(Files.exists(newer));
        assertEquals(2, files(dir).size());
    }

    @Test
    void startAgainWhileABatchRunsIsRefused(@TempDir Path dir) throws Exception {
        startCycle(dir);
        Thread worker = Controller.thread;
        Fx.click(stage, "开始");
        assertEquals("请勿重复点击！", label());
        // A refused second click must leave the running worker in place.
        assertSame(worker, Controller.thread);
        Fx.click(stage, "停止");
    }

    @Test
    void nextSetsTheNextImageWithoutWaitingForTheInterval(@TempDir Path dir) throws Exception {
        startCycle(dir);
        String first = wallpaper();
        Fx.click(stage, "下一张");
        // The wallpaper must change well before the 600 interval could have passed.
        Fx.until(() -> !wallpaper().equals(first), 60);
        assertTrue(wallpaper().startsWith(dir.toString()));
        Fx.click(stage, "停止");
    }

    @Test
    void stopEndsTheWorkerAtOnce(@TempDir Path dir) throws Exception {
        startCycle(dir);
        Fx.click(stage, "停止");
        // The label is read with no wait, so 停止 must set the finish text within its own click
        // handler.
        assertEquals("全部结束！", label());
        Controller.thread.join(5000);
        assertFalse(Controller.thread.isAlive());
    }

    @Test
    void clearCacheDeletesOnlyImages(@TempDir Path dir) throws Exception {
        start(false, "60", "10", dir);
        untilDone();
        // The empty b.png is not a readable image yet must still be deleted, while keep.txt stays.
        Files.writeString(dir.resolve("b.png"), "");
        Path keep = Files.writeString(dir.resolve("keep.txt"), "");
        Fx.click(stage, "清除缓存");
        assertEquals(List.of(keep), files(dir));
    }
}
