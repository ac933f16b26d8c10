package sample.pojo;

/**
 * 全局配置
 */
public class Config {
    /**
     * No defaults are assigned, so a config that was never filled holds null in every field.
     */
    private String cache;
    private String savePath;
    /**
     * Boolean wrappers, not primitives, so an unset flag reads as null, and unboxing it in an if
     * test throws NullPointerException.
     */
    private Boolean minMain;
    private String textField;

    /**
     * Page size and dpi are kept as raw strings; nothing here parses or checks them, so any text
     * is stored as given.
     */
    private String pagesize;

    private Boolean checkBox;
    private String dpi;

    public String getCache() {
        return cache;
    }

    public void setCache(String cache) {
        this.cache = cache;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public Boolean getMinMain() {
        return minMain;
    }

    public void setMinMain(Boolean minMain) {
        this.minMain = minMain;
    }

    public String getTextField() {
        return textField;
    }

    public void setTextField(String textField) {
        this.textField = textField;
    }

    public String getPagesize() {
        return pagesize;
    }

    public void setPagesize(String pagesize) {
        this.pagesize = pagesize;
    }

    public Boolean getCheckBox() {
        return checkBox;
    }

    public void setCheckBox(Boolean checkBox) {
        this.checkBox = checkBox;
    }

    public String getDpi() {
        return dpi;
    }

    public void setDpi(String dpi) {
        this.dpi = dpi;
    }

    /**
     * These five flags have accessors, but the fields below are public, so both routes read and
     * write the same value.
     */
    public Boolean getClass1() {
        return class1;
    }

    public void setClass1(Boolean class1) {
        this.class1 = class1;
    }

    public Boolean getClass2() {
        return class2;
    }

    public void setClass2(Boolean class2) {
        this.class2 = class2;
    }

    public Boolean getClass3() {
        return class3;
    }

    public void setClass3(Boolean class3) {
        this.class3 = class3;
    }

    public Boolean getClass4() {
        return class4;
    }

    public void setClass4(Boolean class4) {
        this.class4 = class4;
    }

    public Boolean getClass5() {
        return class5;
    }

    public void setClass5(Boolean class5) {
        this.class5 = class5;
    }

    /**
     * Declaring fields after the methods that use them is legal Java and changes nothing.
     */
    public Boolean class1;
    public Boolean class2;
    public Boolean class3;
    public Boolean class4;
    public Boolean class5;
}
