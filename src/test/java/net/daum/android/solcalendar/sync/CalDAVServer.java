package net.daum.android.solcalendar.sync;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.SyncStatusObserver;
import android.os.Bundle;
import android.provider.CalendarContract;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.daum.android.solcalendar.task.TasksSyncService;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * A real CalDAV server for the tests: Debian's radicale on loopback with a temporary store, htpasswd
 * users and per-calendar rights. The app's "User Custom" profile takes https URLs on port 443 only,
 * so commons-httpclient's https scheme is mapped to radicale's port (plain HTTP on loopback).
 * Calendars and server-side events are written into radicale's store as another client would leave them.
 */
public final class CalDAVServer implements AutoCloseable {

    public static final String URL = "https://caldav.test/";
    public static final String USER = "kim";
    public static final String PASSWORD = "secret";

    private final File dir;
    private final File log;
    private final Process process;

    public CalDAVServer() throws Exception {
        // each test has a new Application, but the sync services keep their adapters and Syncer in static fields
        for (Field f : new Field[] { SyncService.class.getDeclaredField("sSyncAdapter"),
                SyncAdapter.class.getDeclaredField("syncer"), TasksSyncService.class.getDeclaredField("syncAdapter") }) {
            f.setAccessible(true);
            f.set(null, null);
        }
        dir = Files.createTempDirectory("radicale").toFile();
        log = new File(dir, "log");
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        write("users", USER + ":" + PASSWORD + "\n");
        setWritable(true);
        write("config", "[server]\nhosts = 127.0.0.1:" + port + "\n"
                + "[auth]\ntype = htpasswd\nhtpasswd_filename = " + dir + "/users\nhtpasswd_encryption = plain\n"
                + "[rights]\ntype = from_file\nfile = " + dir + "/rights\n"
                + "[storage]\nfilesystem_folder = " + dir + "/store\n[web]\ntype = none\n[logging]\nlevel = info\n");
        process = new ProcessBuilder("radicale", "--config", dir + "/config").redirectErrorStream(true)
                .redirectOutput(log).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 200);
                break;
            } catch (IOException e) {
                if (i > 100 || !process.isAlive()) {
                    throw new IllegalStateException("radicale did not start: " + requests(""), e);
                }
                Thread.sleep(100);
            }
        }
        final int radicalePort = port;
        Protocol.registerProtocol("https", new Protocol("https", new ProtocolSocketFactory() {
            public Socket createSocket(String host, int p, InetAddress local, int localPort) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), radicalePort);
            }

            public Socket createSocket(String host, int p, InetAddress local, int localPort, HttpConnectionParams params)
                    throws IOException {
                return createSocket(host, p);
            }

            public Socket createSocket(String host, int p) throws IOException {
                return new Socket(InetAddress.getLoopbackAddress(), radicalePort);
            }
        }, 443));
    }

    /** The user's calendars are writable, or read-only as a shared calendar whose write access was taken back. */
    public void setWritable(boolean writable) throws IOException {
        write("rights", "[root]\nuser: .+\ncollection:\npermissions: R\n"
                + "[principal]\nuser: .+\ncollection: {user}\npermissions: RW\n"
                + "[calendars]\nuser: .+\ncollection: {user}/[^/]+\npermissions: " + (writable ? "rw" : "r") + "\n");
    }

    /** A calendar collection of the user, as another client made it. */
    public void calendar(String name, String displayName) throws IOException {
        write("store/collection-root/" + USER + "/" + name + "/.Radicale.props",
                "{\"tag\": \"VCALENDAR\", \"D:displayname\": \"" + displayName + "\", \"ICAL:calendar-color\": \"#3366CCFF\"}");
    }

    /** An event stored on the server under {uid}.ics, starting at the given UTC time (yyyyMMdd'T'HHmmss'Z'). */
    public void event(String calendar, String uid, String summary, String start) throws IOException {
        write("store/collection-root/" + USER + "/" + calendar + "/" + uid + ".ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
                + "PRODID:-//other client//EN\r\nBEGIN:VEVENT\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nDTSTART:"
                + start + "\r\nDURATION:PT1H\r\nSUMMARY:" + summary + "\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n");
    }

    /** A task stored on the server under {uid}.ics, with the given further property lines. */
    public void todo(String calendar, String uid, String summary, String... properties) throws IOException {
        write("store/collection-root/" + USER + "/" + calendar + "/" + uid + ".ics", "BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
                + "PRODID:-//other client//EN\r\nBEGIN:VTODO\r\nUID:" + uid + "\r\nDTSTAMP:20240101T000000Z\r\nSUMMARY:"
                + summary + "\r\n" + String.join("", Stream.of(properties).map(p -> p + "\r\n").toArray(String[]::new))
                + "END:VTODO\r\nEND:VCALENDAR\r\n");
    }

    /** Another client deletes the resource {uid}.ics. */
    public void remove(String calendar, String uid) {
        assertTrue(new File(dir, "store/collection-root/" + USER + "/" + calendar + "/" + uid + ".ics").delete());
    }

    /** The calendar's resources on the server, all in one text. */
    public String events(String calendar) throws IOException {
        StringBuilder all = new StringBuilder();
        File[] files = new File(dir, "store/collection-root/" + USER + "/" + calendar).listFiles();
        for (File f : files) {
            if (f.getName().endsWith(".ics")) {
                all.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
        return all.toString();
    }

    /** How many requests of this method radicale has logged. */
    public int requests(String method) throws IOException {
        int n = 0;
        for (String line : Files.readAllLines(log.toPath(), StandardCharsets.UTF_8)) {
            if (line.contains(method + " request for")) {
                n++;
            }
        }
        return n;
    }

    /** An account as a successful login against this server leaves it. */
    public static Account addAccount(AccountManager am) {
        Account account = new Account(USER, "net.daum.android.solcalendar");
        am.addAccountExplicitly(account, PASSWORD, null);
        am.setUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE", "User Custom");
        am.setUserData(account, "USERDATA_CALDAV_PROVIDER_TYPE_CUSTOM_ROOT_URL", URL);
        am.setUserData(account, "CALDAV_AUTH_SUCCEED", "true");
        ContentResolver.setIsSyncable(account, CalendarContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, CalendarContract.AUTHORITY, true);
        return account;
    }

    /**
     * Runs a manual calendar sync of the account as the system's sync manager does: binds the
     * manifest's sync service and starts the adapter, then waits until it reports back.
     */
    public static SyncResult sync(Account account) throws Exception {
        return sync(SyncService.class, CalendarContract.AUTHORITY, account);
    }

    /** The same for the given sync service and authority. */
    public static SyncResult sync(Class<? extends Service> service, String authority, Account account) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(service).create().get()
                .onBind(new Intent("android.content.SyncAdapter")));
        ShadowBinder.setCallingUid(android.os.Process.SYSTEM_UID); // the adapter takes calls from the system only
        final CountDownLatch done = new CountDownLatch(1);
        final SyncResult[] result = new SyncResult[1];
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult r) {
                result[0] = r;
                done.countDown();
            }
        }, authority, account, SyncAdapter.getManualBundle());
        assertTrue("sync finished", done.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    /** Robolectric's resolver has no sync-status listeners (its content service is null): they are kept here. */
    @Implements(ContentResolver.class)
    public static class SyncStatusShadow extends ShadowContentResolver {
        private static final List<SyncStatusObserver> observers = new ArrayList<SyncStatusObserver>();

        @Implementation
        protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
            observers.add(callback);
            return callback;
        }

        @Implementation
        protected static void removeStatusChangeListener(Object handle) {
            observers.remove(handle);
        }
    }

    @Override
    public void close() throws Exception {
        Protocol.unregisterProtocol("https");
        process.destroy();
        process.waitFor();
        try (Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }

    private void write(String name, String text) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
