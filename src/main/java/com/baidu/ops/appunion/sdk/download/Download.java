/*
 * Mutable record of one download; DownloadHelper writes each field to its own column, and mId is
 * the row id set on insert.
 */
package com.baidu.ops.appunion.sdk.download;

/**
 * One download: a row of {@link DownloadHelper}'s table.
 */
public class Download {
    public long mId;
    public String mUrl;
    public String mFileName;
    public String mSavedPath;
    public long mFileLength;
    public long mCurrentLength;
    public DownloadState mState;
    public String mFailReason;
    public String mMimeType;
    public String mETag;
    public String mSourceKey;
    public boolean mNeedNotification;
    public boolean mNotificationShowed;
}
