/*
 * Runs the device jobs end to end. setUp starts a DeviceStandIn on a free loopback port, stores
 * its address in the "device" preferences and registers two Recorder handlers as the activity and
 * update screens. Each test sends job messages to the service or background handler, then pumps
 * the main looper through Recorder.await until the expected reply arrives. Because await also
 * matches messages recorded earlier, the helpers clear the recorders before each wait. tearDown
 * resets the link, closes the device and destroys the service, so the next test binds a fresh one.
 */
package norrario.firmware_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Message;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Random;

import devicestub.DeviceStandIn;
import norrario.firmware_update.Constants.What;
import norrario.firmware_update.background.RxSignal;
import norrario.firmware_update.background.TransferPassword;

/** The device jobs, from the app's start, against the device stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    /**
     * Each test gets its own folder for the received image and the firmware files, and the folder
     * is removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final Recorder activity = new Recorder();
    private final Recorder update = new Recorder();
    private DeviceStandIn device;
    /**
     * The DeviceStandIn writes the firmware it receives into this file, and assertSentWhole
     * compares it byte for byte with the source image.
     */
    private File received;
    private ServiceApi api;

    @Before
    public void setUp() throws IOException {
        received = tmp.newFile("received.bin");
        // Port 0 lets the system pick a free port, which is read back with getPort. The byte 2 is
        // the version the device reports until a new image arrives, as
        // readsFirmwareVersionByteAndText and the stop test expect.
        device = new DeviceStandIn(0, "secret", received, (byte) 2).start();
        pointAt(device.getPort());
        api = Recorder.api();
        api.registerActivityHandler(activity);
        api.registerUpdateHandler(update);
    }

    @After
    public void tearDown() throws IOException {
        // The link is reset before the device closes, so the app's fixed local port is free at
        // once for the next test; destroying the service comes last.
        Recorder.resetLink(api);
        device.close();
        Recorder.tearDown(app);
    }

    private void pointAt(int port) {
        // commit writes synchronously, so the address and port are stored before any OPEN_SOCKET
        // is sent.
        app.getSharedPreferences("device", Context.MODE_PRIVATE).edit()
                .putString("device_address", "127.0.0.1").putInt("device_port", port).commit();
    }

    private void open() {
        api.serviceHandler().sendEmptyMessage(What.OPEN_SOCKET.ordinal());
        // The clears matter because await returns the first matching message ever recorded, so a
        // leftover UPDATE_SOCKET_STATE or error would satisfy a later wait.
        activity.await(What.UPDATE_SOCKET_STATE, 10000);
        activity.messages.clear();
        update.messages.clear();
    }

    private void toDevice(What what, int arg1, Object obj) {
        // Device jobs go to the background handler, whose looper runs them one at a time in send
        // order, so a later job only starts after an earlier one returns.
        api.backgroundHandler().obtainMessage(what.ordinal(), arg1, 0, obj).sendToTarget();
    }

    private byte readVersionByte() {
        // Cleared first so the await cannot return a GOT_FIRMWAREVERSION left over from an earlier
        // read.
        activity.messages.clear();
        toDevice(What.READ_FIRMWAREVERSION_XML, 0, null);
        activity.await(What.GOT_FIRMWAREVERSION, 5000);
        // The byte is read only after the reply, when the job has filled the remote data.
        return api.remote().pcFirmwareVersion.Firmwareversion_byte;
    }

    @Test
    public void openSocketReportsLocalAddressToBothHandlers() {
        api.serviceHandler().sendEmptyMessage(What.OPEN_SOCKET.ordinal());
        Message toActivity = activity.await(What.UPDATE_SOCKET_STATE, 10000);
        // The update handler is given only 1 s because the same job reports to both screens.
        Message toUpdate = update.await(What.UPDATE_SOCKET_STATE, 1000);
        assertEquals(api.client().getLocalSocketAddress().toString(), toActivity.obj);
        assertEquals(toActivity.obj, toUpdate.obj);
        // The port check shows the link went to the port that pointAt stored.
        assertEquals(device.getPort(), api.client().getPort());
    }

    @Test
    public void loginWithDevicePassword() {
        open();
        toDevice(What.LOGIN, 0x10, "secret");
        activity.await(What.LOGIN_OK, 5000);
    }

    @Test
    public void loginErrorsReportWrongPasswordAndOccupied() throws IOException {
        open();
        toDevice(What.LOGIN, 0x10, "wrong");
        // The wrong password gets its own reply, distinct from OCCUPIED below.
        activity.await(What.LOGIN_PASSWORD_ERROR, 5000);

        try (Socket other = new Socket(InetAddress.getLoopbackAddress(), device.getPort())) {
            TransferPassword login = new TransferPassword();
            login.framepassword("secret", (byte) 0x10);
            login.writeBlocking(other.getOutputStream());
            // Reading the device's two answer bytes ensures the second client's session is in
            // place before the app logs in.
            assertEquals(0x02, other.getInputStream().read());
            assertEquals(0x80, other.getInputStream().read());
            toDevice(What.LOGIN, 0x10, "secret");
            activity.await(What.OCCUPIED, 5000);
            assertEquals(0, activity.count(What.LOGIN_OK));
        }
    }

    @Test
    public void openSocketWithNothingListeningEndsInSocketError() throws IOException {
        // Binding a server socket and closing it at once yields a loopback port on which nothing
        // listens.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            pointAt(closed.getLocalPort());
        }
        api.serviceHandler().sendEmptyMessage(What.OPEN_SOCKET.ordinal());
        Message error = activity.await(What.SOCKET_ERROR_MESSAGE, 10000);
        assertTrue(error.obj instanceof IOException);
        // A failed open must not report a socket state.
        assertEquals(0, activity.count(What.UPDATE_SOCKET_STATE));
    }

    @Test
    public void silentDeviceEndsInTimeout() throws IOException {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is never accepted, but with a backlog of one the connect still completes,
            // so the link opens and the login simply gets no answer.
            pointAt(silent.getLocalPort());
            open();
            long start = System.currentTimeMillis();
            toDevice(What.LOGIN, 0x10, "secret");
            Message timeout = activity.await(What.TIMEOUT_EXCEPTION, 8000);
            long took = System.currentTimeMillis() - start;
            // The window of 3900 to 6000 ms expects the job to give up after about four seconds:
            // not at once, and well inside the 8 s wait.
            assertTrue("took " + took, took >= 3900 && took < 6000);
            assertTrue(timeout.obj.toString().endsWith("a TimeOut from the ProCutter"));
            update.await(What.TIMEOUT_EXCEPTION, 1000);
        }
    }

    @Test
    public void readsFirmwareVersionByteAndText() {
        open();
        assertEquals(2, readVersionByte());
        // No reply is awaited for this read. The next readVersionByte is queued behind it on the
        // background looper, so that reply means the text read has finished.
        toDevice(What.READ_FIRMWAREVERSION, 0, null);
        readVersionByte();
        assertEquals("PC-FW-00002", api.remote().initFile.FirmwareVersion.trim());
    }

    @Test
    public void initFileIsReadAndAcknowledged() {
        open();
        toDevice(What.GET_INIT_FILE, 0, null);
        readVersionByte();
        assertEquals("PC-FW-00002", api.remote().initFile.FirmwareVersion.trim());
        // The device counts one OK frame, the acknowledgement of the init file.
        assertEquals(1, device.getOkFrames());
    }

    @Test
    public void emergencyKeyRequestInitsEmergency() {
        open();
        // the login leaves its password in the frame buffer that the key request reuses
        toDevice(What.LOGIN, 0x10, "secret");
        toDevice(What.READ_MAGIC_KEY, 0x10, null);
        activity.await(What.EMERGENCY_INIT, 5000);
        // A zero timeout checks once after idling the main looper, so the OK socket state must
        // already be recorded when EMERGENCY_INIT is.
        assertEquals(Constants.pcStates.OK, activity.await(What.UPDATE_SOCKET_STATE, 0).obj);
    }

    @Test
    public void unreadableFirmwareFileAndFailedSocketReachActivity() throws IOException {
        FilesProvider files = Robolectric.setupContentProvider(FilesProvider.class, "files");
        files.root = tmp.getRoot();
        open();
        sendFirmware(Uri.parse("content://files/PC9.bin")); // no such file
        assertTrue(activity.await(What.SOCKET_ERROR_MESSAGE, 5000).obj instanceof FileNotFoundException);
        // With 3000 stale bytes the 25000-byte image is listed as 28000, so reading it runs out of
        // data and an EOFException reaches the activity before any startup progress is reported.
        files.staleBytes = 3000;
        activity.messages.clear();
        sendFirmware(image("PC3.bin", 25000));
        assertTrue(activity.await(What.SOCKET_ERROR_MESSAGE, 5000).obj instanceof EOFException);
        assertEquals(0, update.count(What.STARTUP_PROGRESS));

        activity.messages.clear();
        // After the reset, the app's next job writes to a closed socket.
        Recorder.resetLink(api); // the socket fails under the app
        toDevice(What.LOGIN, 0x10, "secret");
        assertTrue(activity.await(What.SOCKET_ERROR_MESSAGE, 5000).obj instanceof SocketException);
    }

    @Test
    public void answerLongerThanTheBufferIsReadInTwoParts() throws IOException {
        RxSignal rx = new RxSignal();
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[200]);
        // With 200 bytes waiting, the first parse stops at 128 bytes and the second takes the
        // remaining 72, since 128 + 72 = 200.
        assertTrue(rx.parseBlocking(in));
        assertEquals(128, rx.getMessage().position());
        assertTrue(rx.parseBlocking(in));
        assertEquals(72, rx.getMessage().position());
    }

    private Uri image(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size and different bytes for
        // images of different sizes.
        new Random(size).nextBytes(bytes);
        Files.write(new File(tmp.getRoot(), name).toPath(), bytes);
        return Uri.parse("content://files/" + name);
    }

    private void sendFirmware(Uri uri) {
        // Clearing here lets counts and awaits on the update screen cover only this transfer.
        update.messages.clear();
        toDevice(What.SEND_FIRMWARE, 0, uri);
    }

    /** Sends the image and checks that all its blocks went out and the device took it whole. */
    private void assertSentWhole(Uri uri, int blocks, int version) throws IOException {
        sendFirmware(uri);
        update.await(What.TRANSMISSION_END, 10000);
        // One UPDATE_PROGRESS is expected per block the app sends.
        assertEquals(blocks, update.count(What.UPDATE_PROGRESS));
        // getPath starts with a slash, but File(parent, child) still resolves inside the root,
        // just as FilesProvider.file does.
        assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), uri.getPath()).toPath()),
                Files.readAllBytes(received.toPath()));
        // Besides checking the version, this waits on the background looper until the transfer job
        // has returned.
        assertEquals(version, readVersionByte());
    }

    @Test
    public void firmwareImagesArriveWholeWithAndWithoutRemainder() throws IOException {
        Robolectric.setupContentProvider(FilesProvider.class, "files").root = tmp.getRoot();
        open();
        // A 25000-byte image is expected as 3 progress messages and version 3, the number in the
        // name PC3.bin.
        assertSentWhole(image("PC3.bin", 25000), 3, 3);
        // A zero timeout only checks what the first transfer already recorded.
        assertEquals(2, update.await(What.STARTUP_PROGRESS, 0).arg1);
        assertSentWhole(image("PC4.bin", 30720), 3, 4);
        // after a whole-block image, only the remainder of the next one goes out marked final
        assertSentWhole(image("PC6.bin", 41000), 5, 6);
        // shorter than a block; two whole blocks, the second marked final; a name without a version
        assertSentWhole(image("PC8.bin", 5000), 2, 8);
        assertSentWhole(image("PC7.bin", 20480), 2, 7);
        // With no digits in the name, the device is expected to report version 0.
        assertSentWhole(image("PCnew.bin", 25000), 3, 0);
    }

    @Test
    public void stoppedTransferEndsEarlyAndNextSendsWholeImage() throws IOException {
        Robolectric.setupContentProvider(FilesProvider.class, "files").root = tmp.getRoot();
        open();
        // The stop flag is set before the send starts.
        api.setStopFlag();
        // the stop comes right before this whole-block image's final block
        sendFirmware(image("PC5.bin", 30720));
        // Here readVersionByte mainly waits until the stopped transfer has returned, and the
        // version is still the device's first one.
        assertEquals(2, readVersionByte());
        // Only two of the image's three blocks are expected, with no end of transmission.
        assertEquals(2, update.count(What.UPDATE_PROGRESS));
        assertEquals(0, update.count(What.TRANSMISSION_END));

        assertSentWhole(image("PC6.bin", 41000), 5, 6);
    }

    @Test
    public void disconnectAndCloseEndTheLink() throws IOException {
        open();
        Socket first = api.client();
        // A zero linger makes close send a reset, so the fixed local port is free for the reopen
        // below.
        first.setSoLinger(true, 0);
        api.serviceHandler().sendEmptyMessage(What.DISCONNECT_FROM_DEVICE.ordinal());
        long end = System.currentTimeMillis() + 5000;
        // The loop polls for up to 5 s, and each count idles the main looper.
        while (!first.isClosed() && System.currentTimeMillis() < end) {
            activity.count(What.SOCKET_CLOSED); // runs the main looper, which relays the command
        }
        assertTrue(first.isClosed());

        open();
        api.client().setSoLinger(true, 0);
        api.serviceHandler().sendEmptyMessage(What.CLOSE_SOCKET.ordinal());
        activity.await(What.SOCKET_CLOSED, 5000);
        update.await(What.SOCKET_CLOSED, 1000);
        // CLOSE_SOCKET is expected to report SOCKET_CLOSED to both screens and to leave the app's
        // socket closed.
        assertTrue(api.client().isClosed());
    }
}
