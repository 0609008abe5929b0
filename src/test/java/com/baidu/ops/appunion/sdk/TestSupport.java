/*
 * Sets up the shared fixture: the constructor gives the app the API key as meta-data, a connected
 * Wi-Fi network and a local HttpServer on a free port whose /bill, /file and /error paths record
 * each raw query. Static helpers fake the system side and read back download rows; checkParams and
 * checkDownload assert what a bridge's getParams and startDownload produce, with the secret's salt
 * passed in.
 */
package com.baidu.ops.appunion.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;

import com.baidu.ops.appunion.sdk.download.DownloadHelper;
import com.baidu.ops.appunion.sdk.download.DownloadState;
import com.baidu.ops.appunion.sdk.param.ParamManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * What the list screen's and the banner's tests share: a bill and file server on 127.0.0.1, installed apps,
 * the host's API key, and the checks of the jobs that both bridges do alike.
 */
public final class TestSupport {
    public static final String API_KEY = "host-api-key";
    /**
     * Served as the /file body; its 17 bytes are the total_bytes checkDownload expects.
     */
    public static final byte[] APK = "not really an apk".getBytes();

    /**
     * Raw queries in arrival order; copy-on-write lists because server threads add to them while
     * the test thread reads.
     */
    public final List<String> billQueries = new CopyOnWriteArrayList<>();
    public final List<String> fileQueries = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public TestSupport() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("appunion_api_key", API_KEY);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        setNetwork(ConnectivityManager.TYPE_WIFI, 0, "WIFI");
        // Port 0 lets the system choose a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bill", exchange -> reply(exchange, 200, billQueries, "ok".getBytes()));
        server.createContext("/file", exchange -> reply(exchange, 200, fileQueries, APK));
        // /error also records into fileQueries, so a failed download's query can be checked there.
        server.createContext("/error", exchange -> reply(exchange, 500, fileQueries, "down".getBytes()));
        server.start();
    }

    private static void reply(HttpExchange exchange, int code, List<String> queries, byte[] body) throws IOException {
        // getRawQuery keeps the percent-encoding and is null for a request without a query.
        queries.add(exchange.getRequestURI().getRawQuery());
        // Each answer carries an ETag, so a download's etag column is filled.
        exchange.getResponseHeaders().add("ETag", "\"v1\"");
        // The body goes out with a Content-Length of body.length, 17 for the APK bytes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public String url(String path) {
        // The bound port, not the 0 passed to create.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** the page's startDownload argument for an app served from {@code path} */
    public String appJson(String path) {
        // download_url carries id=7 and bill_url from=page, which checkDownload finds at the head
        // of the recorded queries.
        return "{\"app_key\":\"key1\",\"download_url\":\"" + url(path) + "?id=7\",\"app_name\":\"Demo\","
                + "\"app_package\":\"com.demo.app\",\"app_file_size\":100,\"version_code\":3,\"pos\":2,"
                + "\"bill_url\":\"" + url("/bill") + "?from=page\"}";
    }

    /** a connected active network as the system gives it, with its type name; a null name for none */
    public static void setNetwork(int type, int subtype, String typeName) {
        Context app = RuntimeEnvironment.getApplication();
        // A connected network of the given type and subtype, marked available.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED);
        // newInstance takes no type name, so the field is set by reflection; getTypeName returns
        // it.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        // A null name leaves no active network, so isNetworkAvailable reports false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(typeName == null ? null : info);
    }

    public static void installApp(String packageName, boolean launcher) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        packageManager.addActivityIfNotPresent(component);
        // Only with the MAIN and LAUNCHER filter does getLaunchIntentForPackage find
        // com.demo.app.Main, so launchApp starts it; without it launchApp does nothing.
        if (launcher) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            packageManager.addIntentFilterForActivity(component, filter);
        }
    }

    /** the system's broadcast of a package that is installed or removed, delivered */
    public static void packageChanged(String action, String packageName) {
        // The data reads package:NAME, the form PackageReceiver strips.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        // Idling the main looper delivers the queued broadcast to registered receivers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** idles the main looper until {@code done}, as work of other threads posts to it */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Sleeping 10 ms lets worker threads progress; idling then runs what they posted, such
            // as install or an HTTP callback, and the loop fails after 10 seconds.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** @return the newest row of the package as {status, total_bytes, failreason, _data}, or null */
    public static String[] row(Context context, String packageName) {
        // Opens its own helper on the same database; both it and the cursor close on return.
        try (DownloadHelper helper = new DownloadHelper(context); Cursor cursor = helper.queryByPackage(packageName)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // getString returns integer columns as text, so a FINISH status reads 2; failreason
            // stays null unless a download failed.
            return new String[]{cursor.getString(cursor.getColumnIndex("status")), cursor.getString(cursor.getColumnIndex("total_bytes")),
                    cursor.getString(cursor.getColumnIndex("failreason")), cursor.getString(cursor.getColumnIndex("_data"))};
        }
    }

    public static DownloadState state(String[] row) {
        // Parses the status text back; an unknown code gives null.
        return DownloadState.getState(Integer.parseInt(row[0]));
    }

    /** the bridge's getParams: the host's key, its secret, the launcher apps and the list action */
    public static void checkParams(String json, String salt) throws Exception {
        installApp("com.demo.app", true);
        JSONObject params = new JSONObject(json);
        assertEquals("android", params.getString("platform"));
        assertEquals(API_KEY, params.getString("api_key"));
        // secret is the MD5 of the caller's salt followed by the API key.
        assertEquals(md5(salt + API_KEY), params.getString("secret"));
        assertEquals(ParamManager.logId, params.getString("log_id"));
        assertEquals("1.1", params.getString("api_version"));
        assertEquals(ParamManager.getInstance(RuntimeEnvironment.getApplication()).getCuid(), params.getString("cuid"));
        // params is Base64 of a URL-encoded query; decode undoes both layers.
        String query = decode(params.getString("params"));
        assertTrue(query, query.contains("&action_type=1&action=show_list&"));
        assertTrue(query, query.contains("&platform=android"));
    }

    /** the bridge's startDownload: bill request, file, finished row and the package installer */
    public void checkDownload(Context context, Consumer<String> startDownload, String salt) throws Exception {
        startDownload.accept(appJson("/file"));
        Application app = RuntimeEnvironment.getApplication();
        // Waits until the installer activity has been started and a bill request has arrived; peek
        // leaves the activity queued for the checks below.
        await(() -> shadowOf(app).peekNextStartedActivity() != null && !billQueries.isEmpty());

        String bill = billQueries.get(0);
        // The bill URL's own from=page comes first, then the added pairs in this order; the secret
        // here salts the app key key1, not the API key.
        assertTrue(bill, bill.startsWith("from=page&secret=" + md5(salt + "key1") + "&app_key=key1&api_key=" + API_KEY
                + "&log_id=" + ParamManager.logId + "&cuid="));
        // 8 is the length of &params=, so the substring is the encoded value alone.
        assertTrue(decode(bill.substring(bill.indexOf("&params=") + 8)).contains("&action_type=2&action=download_list&"));
        // The file request keeps id=7 from download_url and then carries the same secret.
        assertTrue(fileQueries.get(0), fileQueries.get(0).startsWith("id=7&secret=" + md5(salt + "key1") + "&log_id="));

        // Demo3.apk joins appJson's app_name Demo and version_code 3, in DownloadManager's default
        // folder for an empty saved path.
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "Demo3.apk");
        assertArrayEquals(APK, Files.readAllBytes(file.toPath()));
        String[] row = row(context, "com.demo.app");
        assertEquals(DownloadState.FINISH, state(row));
        // total_bytes is the 17 bytes actually read, failreason null since nothing failed, and
        // _data the file name.
        assertArrayEquals(new String[]{String.valueOf(APK.length), null, "Demo3.apk"}, Arrays.copyOfRange(row, 1, 4));
        // get, unlike peek, takes the activity off the queue.
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(file), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    static String decode(String params) throws Exception {
        return URLDecoder.decode(new String(Base64.decode(params, Base64.DEFAULT)), "UTF-8");
    }

    static String md5(String text) throws Exception {
        // BigInteger with sign 1 reads the digest as positive and %032x pads it to 32 digits,
        // matching HashUtil.hash of the same UTF-8 text.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }
}
