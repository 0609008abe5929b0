package com.baidu.ops.appunion.sdk.download;

/**
 * Addresses of the service's pages. The defaults point at this machine; a host app points them at its service
 * before it shows the list screen or a banner.
 */
public final class DownloadConfig {
    public static final boolean DEBUG = false;

    public static String APP_LIST_URL = "http://localhost:8080/appunion/app_list.html";

    public static String BANNER_URL = "http://localhost:8080/appunion/banner.html";

    private DownloadConfig() {
    }
}
