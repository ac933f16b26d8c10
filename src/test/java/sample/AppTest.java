/*
 * Checks the window Main builds by working through Fx. Each test starts Main on a new stage and
 * changes controls inside Fx.call, so the change runs on the JavaFX thread. It then fires buttons
 * by their text and reads controls found by id. config.json in the working directory is shared by
 * every start: the first test deletes it to see the defaults, and the second expects a later start
 * to show what an earlier Start wrote.
 */
package sample;

import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import javafx.application.Platform;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppTest {

    @Test
    void firstStartFillsTheWindowAndWritesDefaults() throws Exception {
        // With no saved file, this start must fall back to the defaults checked below and write
        // them out.
        Files.deleteIfExists(Path.of("config.json"));
        Stage stage = Fx.start();
        assertEquals("壁纸切换-示例自用版", stage.getTitle());
        assertEquals(600, stage.getScene().getWidth());
        assertEquals(375, stage.getScene().getHeight());
        // The written file must hold exactly these twelve keys, so adding or dropping a saved
        // setting fails this test.
        assertEquals(Set.of("cache", "savePath", "minMain", "textField", "pagesize", "checkBox", "dpi",
                "class1", "class2", "class3", "class4", "class5"), JSON.parseObject(Files.readString(Path.of("config.json"))).keySet());
        assertEquals("3", Fx.<TextField>node(stage, "cache").getText());
        assertEquals("60", Fx.<TextField>node(stage, "textField").getText());
        assertTrue(Fx.<CheckBox>node(stage, "class1").isSelected());
        // The selected dpi, and the first choice, must be this screen's size, for example
        // 1920x1080 on such a screen, with 1280x720 listed second.
        java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        ComboBox<String> dpi = Fx.node(stage, "dpi");
        assertEquals(screen.width + "x" + screen.height, dpi.getValue());
        assertEquals(screen.width + "x" + screen.height, dpi.getItems().get(0));
        assertEquals("1280x720", dpi.getItems().get(1));
    }

    @Test
    void startSavesTheFormAndTheNextStartShowsIt(@TempDir Path dir) throws Exception {
        Stage stage = Fx.start();
        Fx.call(() -> {
            Fx.<TextField>node(stage, "cache").setText("7");
            Fx.<TextField>node(stage, "savePath").setText(dir.toString());
            Fx.<CheckBox>node(stage, "checkBox").setSelected(false);
            Fx.<CheckBox>node(stage, "class2").setSelected(true);
            Fx.<ComboBox<String>>node(stage, "dpi").setValue("1920x1080");
            return null;
        });
        Fx.click(stage, "开始");
        // Polls the label on the JavaFX thread for up to 60 s. The saved form is checked only
        // after this, through a second start that reads config.json back.
        Fx.until(() -> "全部结束！".equals(Fx.call(Fx.<Label>node(stage, "label")::getText)), 60);
        Stage next = Fx.start();
        assertEquals("7", Fx.<TextField>node(next, "cache").getText());
        assertEquals(dir.toString(), Fx.<TextField>node(next, "savePath").getText());
        assertFalse(Fx.<CheckBox>node(next, "checkBox").isSelected());
        assertTrue(Fx.<CheckBox>node(next, "class2").isSelected());
        assertEquals("1920x1080", Fx.<ComboBox<String>>node(next, "dpi").getValue());
    }

    @Test
    void defaultsResetTheFields() {
        Stage stage = Fx.start();
        Fx.call(() -> {
            Fx.<TextField>node(stage, "cache").setText("9");
            Fx.<TextField>node(stage, "savePath").setText("E:/pics/");
            Fx.<CheckBox>node(stage, "min").setSelected(false);
            return null;
        });
        // The button must put back cache 3, savePath D:/back/ and a ticked min, whatever was typed
        // before.
        Fx.click(stage, "默认设置");
        assertEquals("3", Fx.<TextField>node(stage, "cache").getText());
        assertEquals("D:/back/", Fx.<TextField>node(stage, "savePath").getText());
        assertTrue(Fx.<CheckBox>node(stage, "min").isSelected());
    }

    @Test
    void copyPutsTheStatusOnTheClipboard() throws Exception {
        Stage stage = Fx.start();
        Fx.call(() -> {
            Fx.<Label>node(stage, "label").setText("已删除00abcd.jpg");
            return null;
        });
        Fx.click(stage, "复制");
        // The click has run by the time Fx.click returns, so the clipboard is read at once with no
        // polling.
        assertEquals("已删除00abcd.jpg", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    }

    /** Records System.exit instead of ending the test JVM. */
    static class NoExit extends SecurityManager {
        /**
         * Volatile because checkExit may run on the AWT or JavaFX thread while the test thread
         * reads it; null means no exit was attempted.
         */
        volatile Integer status;

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            // The exception goes back to whoever called System.exit, which is why the exit item's
            // listener below must throw.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    void theTrayKeepsTheProgramWhenMinimiseIsChecked() throws Exception {
        // Fx.first is needed because MySystemTray keeps the stage of its first getInstance call,
        // and a tray click shows only that stage.
        Stage stage = Fx.first();
        CheckBox min = Fx.node(stage, "min");
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        NoExit noExit = new NoExit();
        System.setSecurityManager(noExit);
        try {
            Fx.call(() -> {
                min.setSelected(true);
                stage.hide();
                return null;
            });
            assertNull(noExit.status);
            // Calls the icon's listener as a tray click would. The stage is shown later on the
            // JavaFX thread, hence the wait.
            icon.getActionListeners()[0].actionPerformed(new ActionEvent(icon, ActionEvent.ACTION_PERFORMED, ""));
            Fx.until(stage::isShowing, 10);
            assertFalse(Platform.isImplicitExit());

            MenuItem exit = icon.getPopupMenu().getItem(0);
            assertEquals("退出", exit.getLabel());
            assertThrows(SecurityException.class, () -> exit.getActionListeners()[0].actionPerformed(null));
            assertEquals(0, noExit.status);

            noExit.status = null;
            // Posted without waiting, and status is polled for up to 10 s, since the exit attempt
            // with min unticked may come after this call returns.
            Platform.runLater(() -> {
                min.setSelected(false);
                stage.hide();
            });
            Fx.until(() -> noExit.status != null, 10);
            assertEquals(0, noExit.status);
        } finally {
            System.setSecurityManager(null);
        }
    }
}
