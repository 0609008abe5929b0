/*
 * Holds one offered app under the page's field names; the package has only a setter and is read
 * back through getSourceKey, which joins it to the app key.
 */
package com.baidu.ops.appunion.sdk.model;

/**
 * An app that the service's page offers for download.
 */
public class AppInfo {
    /**
     * The leading part of every source key.
     */
    private String appkey;
    private String download_url;
    private String app_name;
    private String app_package;
    private long app_file_size;
    private int version_code;

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public String getDownload_url() {
        return download_url;
    }

    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setApp_package(String app_package) {
        this.app_package = app_package;
    }

    public long getApp_file_size() {
        return app_file_size;
    }

    public void setApp_file_size(long app_file_size) {
        this.app_file_size = app_file_size;
    }

    public int getVersion_code() {
        return version_code;
    }

    public void setVersion_code(int version_code) {
        this.version_code = version_code;
    }

    /**
     * the app key followed by the package name; the package receivers strip the package off again
     */
    public String getSourceKey() {
        // Plain concatenation: key1 and com.demo.app give key1com.demo.app; an unset key or
        // package shows up as the text null.
        return appkey + app_package;
    }
}
