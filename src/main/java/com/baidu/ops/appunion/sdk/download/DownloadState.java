package com.baidu.ops.appunion.sdk.download;

/**
 * State of a download, stored by its code in the status column.
 */
public enum DownloadState {
    DOWNLOADING(1), FINISH(2), FAILED(3);

    final int code;

    DownloadState(int code) {
        this.code = code;
    }

    /**
     * @return the state stored under the code, or null for an unknown code
     */
    public static DownloadState getState(int code) {
        for (DownloadState state : values()) {
            if (state.code == code) {
                return state;
            }
        }
        return null;
    }
}
