/*
 * Robolectric test of DownloadHelper.queryByPackage, which matches rows whose source key ends with
 * the package name and returns the newest match first.
 */
package com.baidu.ops.appunion.sdk.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest {

    @Test
    public void queryByPackageGivesNewestRowWhoseKeyEndsWithPackage() {
        // try-with-resources closes the helper after the test.
        try (DownloadHelper helper = new DownloadHelper(RuntimeEnvironment.getApplication())) {
            // Both "old" and "new" keys end with com.demo.app and are inserted in that order; the
            // third key ends with ".pro" and must not match.
            for (String key : new String[]{"old" + "com.demo.app", "new" + "com.demo.app", "other" + "com.demo.app.pro"}) {
                Download download = new Download();
                download.mSourceKey = key;
                download.mState = DownloadState.FINISH;
                helper.insert(download);
            }
            try (Cursor cursor = helper.queryByPackage("com.demo.app")) {
                cursor.moveToFirst();
                // The row inserted later comes first.
                assertEquals("newcom.demo.app", cursor.getString(cursor.getColumnIndex("saved_source_key_user")));
            }
            // "demo.pro" occurs in no key as a suffix, so the query must return nothing.
            try (Cursor cursor = helper.queryByPackage("demo.pro")) {
                assertFalse(cursor.moveToFirst());
            }
        }
    }
}
