/*
 * Keeps the program alive in the desktop tray once its JavaFX window is hidden: clicking the icon
 * shows the stage again, and its one menu item ends the JVM. Only the first getInstance call
 * builds the icon, so stages passed to later calls are ignored.
 */
package sample;

import java.awt.AWTException;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * 系统托盘：窗口隐藏后，可从托盘图标打开窗口或退出程序
 */
public class MySystemTray {

    private static MySystemTray instance;

    private MySystemTray(Stage stage) throws AWTException {
        // 窗口全部隐藏后不结束程序，由托盘继续保留
        Platform.setImplicitExit(false);
        MenuItem exit = new MenuItem("退出");
        exit.addActionListener(e -> System.exit(0));
        PopupMenu popupMenu = new PopupMenu();
        popupMenu.add(exit);
        // 托盘图标为一张空白图片
        TrayIcon trayIcon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "壁纸切换", popupMenu);
        // Tray events arrive on the AWT thread, so show is posted to the JavaFX thread.
        trayIcon.addActionListener(e -> Platform.runLater(stage::show));
        SystemTray.getSystemTray().add(trayIcon);
    }

    public static MySystemTray getInstance(Stage stage) throws AWTException {
        if (instance == null)
            instance = new MySystemTray(stage);
        return instance;
    }
}
