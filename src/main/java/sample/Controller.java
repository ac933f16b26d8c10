/*
 * Runs a JavaFX panel that finds wallpaper images on a search site over HTTPS, saves them into a
 * local folder and sets each one as the Windows desktop background. show loads config.json into
 * the controls. clickButton saves the settings and starts one worker thread, which collects
 * full-size image links from random result pages and then passes each link to downImg and
 * updateWallpaper. The static path, url and thread fields and the volatile threadBool flag are
 * shared between the UI thread and the worker. path must be set by clickButton before downImg or
 * updateWallpaper can build file names.
 */
package sample;

import com.alibaba.fastjson.JSON;
import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Jsoup;
import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import sample.pojo.Config;

public class Controller {

    /**
     * Holds the last search page URL the worker built, overwritten for each page.
     */
    public static String url = "";
    public Label label;
    public CheckBox checkBox;
    public CheckBox min;
    public TextField textField;
    public TextField cache;
    public TextField pagesize;
    public Pane pane;
    /**
     * Holds the name of each image that was downloaded and set as wallpaper, appended by the
     * worker.
     */
    public static List<String> knownList = new ArrayList<String>();
    /**
     * Volatile because the worker clears it while the UI thread reads it.
     */
    public volatile boolean threadBool;
    public TextField savePath;
    /**
     * Holds the save folder with a trailing slash, set by clickButton and prefixed to every image
     * name.
     */
    public static String path;
    /**
     * Holds the current worker: next interrupts it and close stops it.
     */
    public static Thread thread;
    /**
     * Holds a WIDTHxHEIGHT string that is sent as the minimum resolution.
     */
    public ComboBox<String> dpi;
    /**
     * class1 to class3 give the three category digits of the search and class4 and class5 the
     * first two purity digits.
     */
    public CheckBox class1;
    public CheckBox class2;
    public CheckBox class3;
    public CheckBox class4;
    public CheckBox class5;


    /**
     * Loads config.json, fills each missing setting with a default, writes the completed config
     * back, then copies it into the controls. Example: with no file, readConfig returns an empty
     * Config, so cache becomes "3", savePath "D:/back/", the interval "60", pagesize "5" and dpi
     * the screen size, such as 1920x1080.
     */
    public void show() {
        Config config = readConfig();
        if (StringUtil.isBlank(config.getSavePath()))
            config.setSavePath("D:/back/");
        if (StringUtil.isBlank(config.getCache()))
            config.setCache("3");
        if (config.getCheckBox() == null)
            config.setCheckBox(true);
        if (config.getMinMain() == null)
            config.setMinMain(true);
        if (StringUtil.isBlank(config.getTextField()))
            config.setTextField("60");
        if (StringUtil.isBlank(config.getPagesize()))
            config.setPagesize("5");
        // The screen size is both the default dpi and the first entry of the list.
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        if (StringUtil.isBlank(config.getDpi()))
            config.setDpi(screen.width + "x" + screen.height);
        if (config.getClass1() == null)
            config.setClass1(true);
        if (config.getClass2() == null)
            config.setClass2(false);
        if (config.getClass3() == null)
            config.setClass3(false);
        if (config.getClass4() == null)
            config.setClass4(false);
        if (config.getClass5() == null)
            config.setClass5(false);
        setConfig(config);
        cache.setText(config.getCache());
        savePath.setText(config.getSavePath());
        checkBox.setSelected(config.getCheckBox());
        pagesize.setText(config.getPagesize());
        min.setSelected(config.getMinMain());
        textField.setText(config.getTextField());
        dpi.setValue(config.getDpi());
        class1.setSelected(config.getClass1());
        class2.setSelected(config.getClass2());
        class3.setSelected(config.getClass3());
        class4.setSelected(config.getClass4());
        class5.setSelected(config.getClass5());
        // setValue runs before the items are added, so the saved value is already shown even if it
        // is not one of these entries.
        ObservableList<String> items = dpi.getItems();
        items.add(screen.width + "x" + screen.height);
        items.add("1280x720");
        items.add("1280x800");
        items.add("1280x960");
        items.add("1280x1024");

        items.add("1600x900");
        items.add("1600x1000");
        items.add("1600x1200");
        items.add("1600x1280");

        items.add("1920x1080");
        items.add("1920x1200");
        items.add("1920x1440");
        items.add("1920x1536");

        items.add("2560x1080");
        items.add("2560x1440");
        items.add("2560x1600");
        items.add("2560x1920");
        items.add("2560x2048");

        items.add("3840x1600");
        items.add("3840x2160");
        items.add("3840x2400");
        items.add("3840x2880");
        items.add("3840x3072");

        items.add("3440x1440");
    }

    /**
     * Resets six controls to the same defaults show uses. dpi and the class boxes are left as they
     * are, and config.json is not written.
     */
    public void defaultConfig() {
        cache.setText("3");
        savePath.setText("D:/back/");
        checkBox.setSelected(true);
        pagesize.setText("5");
        min.setSelected(true);
        textField.setText("60");
    }

    public void clickButton() {

        label.setText("已开始更换");
        // threadBool is set before the worker starts and cleared when it finishes or fails. It
        // blocks a second start while a batch runs.
        if (threadBool) {
            label.setText("请勿重复点击！");
            return;
        }
        // A blank field falls back to the prompt text. Otherwise a missing trailing slash is
        // added, so "D:/back" becomes "D:/back/" and path + name forms a file path.
        path = savePath.getText();
        if (StringUtil.isBlank(path)) {
            path = savePath.getPromptText();
        } else if (path.lastIndexOf("/") != path.length() - 1) {
            path += "/";
        }
        // Snapshot of the controls that is written to config.json. savePath is stored as typed,
        // without the added slash.
        Config config = new Config();
        config.setCache(cache.getText());
        config.setSavePath(savePath.getText());
        config.setCheckBox(checkBox.isSelected());
        config.setMinMain(min.isSelected());
        config.setTextField(textField.getText());
        config.setPagesize(pagesize.getText());
        config.setDpi(dpi.getValue());
        config.setClass1(class1.isSelected());
        config.setClass2(class2.isSelected());
        config.setClass3(class3.isSelected());
        config.setClass4(class4.isSelected());
        config.setClass5(class5.isSelected());
        setConfig(config);
        threadBool = true;
        thread = new Thread(() -> {

            try {

                // Keyed by image file name, so a link found on two pages is kept once. HashMap
                // order decides the download order.
                Map<String, String> urlMap = new HashMap<String, String>();


                // A blank field gives 20 and anything else is parsed. A non-numeric value throws
                // into the outer catch and ends the batch.
                String text = pagesize.getText();
                int size = 20;

                if (!StringUtil.isBlank(text))
                    size = Integer.parseInt(text);
                // The page loop runs from 1 to size-1, so 2 fetches one page and pagesize 5
                // fetches four.
                if (!checkBox.isSelected())
                    size = 2;
                List<Integer> used = new ArrayList<>();
                for (int i = 1; i < size; i++) {
                    Random random = new Random();
                    Document document = null;
                    try {
                        int page = 1;
                        // Makes up to size draws from 0..599 to find a page number that is
                        // non-zero and not yet used. If every draw collides, page keeps the last
                        // draw, which may repeat a page or be 0.
                        for (int j = 1; j < size + 1; j++) {
                            page = random.nextInt(600);
                            if (page != 0 && !used.contains(page)) {
                                used.add(page);
                                break;
                            }
                        }
                        // Builds the search URL from the checkboxes. Example: only class1 checked
                        // gives categories=100&purity=000, and page is the number just drawn.
                        url = "https://wallhaven.cc/search?categories=" + (class1.isSelected() ? "1" : "0") + (class2.isSelected() ? "1" : "0") + (class3.isSelected() ? "1" : "0") + "&purity=" + (class4.isSelected() ? "1" : "0") + (class5.isSelected() ? "1" : "0") + "0&atleast=" + dpi.getValue() + "&topRange=1y&sorting=toplist&order=desc&page=" + page;
                        // A failed fetch skips this page, but the skipped page still counts toward
                        // size.
                        document = Jsoup.connect(url).get();
                    } catch (Exception e) {
                        continue;
                    }
                    // Thumbnails carry their link in data-src. Elements without it give an empty
                    // string and are skipped.
                    Elements img = document.getElementsByClass("lazyload");
                    for (Element element : img) {
                        String src = element.attr("data-src");
                        try {
                            if (!"".equals(src)) {
                                // Turns the thumbnail link into the full-image link. Example:
                                // .../small/ab/abc123.jpg becomes .../full/ab/wallhaven-abc123.jpg
                                // and is stored under the key abc123.jpg.
                                src = src.replace("th.", "w.").replace("small", "full");
                                int lastIndexOf = src.lastIndexOf("/");
                                String imgName = src.substring(lastIndexOf + 1);
                                src = src.substring(0, lastIndexOf + 1);
                                src += "wallhaven-" + imgName;
                                urlMap.put(imgName, src);
                                System.out.println(src);
                            }
                        } catch (Exception e) {
                            Platform.runLater(() -> {
                                label.setText("出现异常" + e);
                            });
                        }
                    }
                }
                // Single mode tries links in map order, and the loop ends at the first one that
                // downloads and is set.
                if (!checkBox.isSelected()) {
                    int j = 0;
                    for (String s : urlMap.keySet()) {
                        if (j != 0)
                            continue;
                        if (!downImg(urlMap.get(s), s))
                            continue;
                        j++;
                        knownList.add(s);
                        String pathname = path + s;
                        updateWallpaper(pathname);
                        break;
                    }
                    threadBool = false;
                } else {
                    // Loop mode sets each downloaded image in turn. After each one it sleeps for
                    // what is left of the interval, counted from before the download, and a failed
                    // download moves straight to the next link.
                    for (String s : urlMap.keySet()) {
                        // 程序执行前获取操作系统时间，精确到毫秒
                        long start = System.currentTimeMillis();
                        // The interval in seconds is rounded up to whole milliseconds: 60 gives
                        // 60000 and 1.5 gives 1500. It is read on each pass, so an edit takes
                        // effect during a batch.
                        int interval = (int) Math.ceil((Double.parseDouble(textField.getText()) * 1000));
                        String url = urlMap.get(s);

                        if (downImg(url, s)) {
                            Platform.runLater(() -> {
                                label.setText(url);
                            });
                            String pathname = path + s;
                            knownList.add(s);
                            long end = System.currentTimeMillis();

                            // 设置为桌面
                            updateWallpaper(pathname);
                            // 循环时间间隔
                            try {
                                // Example: an interval of 60000 with a download that took 4000 ms
                                // sleeps 56000, and a download longer than the interval does not
                                // sleep.
                                if (interval - (end - start) > 0) {
                                    // An interrupt from next ends this sleep early, and the loop
                                    // goes on to the next image.
                                    Thread.sleep(interval - (end - start));
                                }
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    threadBool = false;
                }
                // Reached only when the batch ends normally. The outer catch clears the flag but
                // leaves the label as it is.
                Platform.runLater(() -> label.setText("全部结束！"));
            } catch (Exception e) {
                e.printStackTrace();
                threadBool = false;
            }
        });

        thread.start();
    }

    /**
     * Interrupts the worker to cut short the current wait. With no worker started there is nothing
     * to interrupt.
     */
    public void next() {
        if (thread != null)
            thread.interrupt();
    }

    /**
     * Clears the flag first so a new batch can start, then stops the worker thread outright.
     */
    public void close() {
        threadBool = false;
        label.setText("全部结束！");
        if (thread != null)
            thread.stop();
    }

    // 调用SystemParametersInfoA的原生方法
    private interface MyUser32 extends StdCallLibrary {
        /**
         * JNA binds user32 with the stdcall convention. The A suffix is the ANSI form of the call.
         */
        MyUser32 INSTANCE = Native.loadLibrary("user32", MyUser32.class);

        boolean SystemParametersInfoA(int uAction, int uParam, String lpvParam, int fuWinIni);
    }

    /**
     * 设置为桌面
     */
    boolean updateWallpaper(String filename) {
        // Writes the file path into the Wallpaper registry value and waits for reg to exit. It
        // then calls SystemParametersInfoA with action 20, no path argument and flags 1|2 = 3. It
        // returns the native result, or true when reg cannot be started.
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(new String[]{"reg", "add", "hkcu\\control panel\\desktop", "/v", "wallpaper", "/d", filename, "/f"}).waitFor();

            int spiSetdeskwallpaper = 20;
            int spifUpdateinifile = 0x01;
            int spifSendwininichange = 0x02;

            return MyUser32.INSTANCE.SystemParametersInfoA(spiSetdeskwallpaper, 0, null, (spifUpdateinifile | spifSendwininichange));
        } catch (IOException e) {
        } catch (InterruptedException e) {
            // Next interrupted the wait for reg: the interrupt is kept so the interval wait ends too.
            Thread.currentThread().interrupt();
        }
        return true;

    }

    /**
     * 下载该壁纸
     */
    private Boolean downImg(String url, String imageName) {
        // A folder that did not exist is created and needs no trimming on this call.
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
            Platform.runLater(() -> {
                label.setText("文件路径不存在，已自动创建！");
            });
        } else {
            File[] files = file.listFiles();
            // When the folder already holds at least cache files, only the one with the oldest
            // modification time is deleted. Example: with cache 3 and files modified at 100, 50
            // and 80, the one at 50 goes. A non-numeric cache throws outside the try and ends the
            // batch.
            if (files != null && files.length >= (Integer.parseInt(cache.getText()))) {
                long oldestTime = 0;
                File deleteFile = null;
                for (File cachedFile : files) {
                    // oldestTime == 0 marks the first file seen. After that, any older file replaces
                    // the candidate.
                    if (oldestTime == 0 || oldestTime > cachedFile.lastModified()) {
                        oldestTime = cachedFile.lastModified();
                        deleteFile = cachedFile;
                    }
                }
                if (deleteFile != null && deleteFile.delete()) {
                    File finalDeleteFile = deleteFile;
                    Platform.runLater(() -> {
                        label.setText("缓存已满,删除" + finalDeleteFile.getName());
                    });
                }
            }
        }
        String pathname = path + imageName;
        File imageFile = new File(pathname);
        File pngFile = new File(pathname.replace(".jpg", ".png"));
        // Either name already on disk counts as downloaded, and nothing is fetched.
        if (imageFile.exists() || pngFile.exists()) {
            return true;
        }
        URL uri = null;
        try {
            // 下载网络文件
            uri = new URL(url);
            HttpsURLConnection httpsConn = (HttpsURLConnection) uri.openConnection();
            httpsConn.setRequestProperty("accept", "*/*");
            httpsConn.setRequestProperty("connection", "Keep-Alive");
            httpsConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            httpsConn.connect();
            int status = httpsConn.getResponseCode();
            // A 403, 404 or 500 on the link triggers one retry with .jpg replaced by .png. Any
            // other status goes straight to reading.
            if ((404 == status) || (500 == status) || (403 == status)) {
                httpsConn.disconnect();
                uri = new URL(url.replace(".jpg", ".png"));
                httpsConn = (HttpsURLConnection) uri.openConnection();
                httpsConn.setRequestProperty("accept", "*/*");
                httpsConn.setRequestProperty("connection", "Keep-Alive");
                httpsConn.setRequestProperty("user-agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
                httpsConn.connect();
                status = httpsConn.getResponseCode();
            }
            // The bytes are written under the .jpg name even when the .png link answered. Other
            // error statuses make getInputStream throw, and the catch turns that into false.
            if (404 != status && 500 != status && 403 != status) {
                try (InputStream in = httpsConn.getInputStream();
                     FileOutputStream fo = new FileOutputStream(imageFile)) {
                    // 读取网络文件
                    byte[] buf = new byte[1024];
                    int length = 0;
                    Platform.runLater(() -> {
                        label.setText("开始下载:" + url);
                    });
                    // Copies in 1024-byte chunks until read returns -1. try-with-resources closes
                    // both streams before disconnect.
                    while ((length = in.read(buf, 0, buf.length)) != -1) {
                        fo.write(buf, 0, length);
                    }
                }
                httpsConn.disconnect();
                Platform.runLater(() -> {
                    label.setText(imageName + "下载完成");
                });
            } else {
                System.out.println(url + ",有误！");
                return false;
            }
            return true;
        } catch (Exception e) {
            // A download that fails partway leaves no truncated file behind.
            imageFile.delete();
            return false;
        }
    }

    /**
     * Deletes each file in the save folder whose name contains .jpg or .png. It uses path once a
     * batch has set it, otherwise the field text unchanged.
     */
    public void delete() {
        File file = new File(path != null ? path : savePath.getText());
        if (!file.exists()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null || files.length <= 0)
            return;
        for (File listFile : files) {
            String name = listFile.getName();
            // contains rather than endsWith, so a name such as a.jpg.txt also matches. The label
            // ends up naming the last file deleted.
            if ((name.contains(".jpg") || name.contains(".png")) && listFile.delete()) {
                label.setText("已删除" + name);
            }
        }
    }

    /**
     * Puts the label text, such as the last link shown, on the system clipboard.
     */
    public void copy() {
        setClipboardString(label.getText());
    }

    public static void setClipboardString(String text) {
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable trans = new StringSelection(text);
        clipboard.setContents(trans, null);
    }

    /**
     * Overwrites config.json in the working directory with the config as one line of JSON. A
     * failed create is ignored and write errors are printed.
     */
    public static void setConfig(Config config) {
        File configFile = new File("config.json");
        try {
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            try (BufferedWriter bw = new BufferedWriter(new FileWriter(configFile))) {
                bw.write(JSON.toJSONString(config));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads only the first line, which is all setConfig writes. A missing file, a blank line or
     * bad JSON gives an empty Config whose fields show then fills with defaults.
     */
    public static Config readConfig() {
        File configFile = new File("config.json");

        try (BufferedReader br = new BufferedReader(new FileReader(configFile))) {
            String text = br.readLine();
            if (StringUtil.isBlank(text))
                return new Config();
            return JSON.parseObject(text, Config.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Config();
    }
}
