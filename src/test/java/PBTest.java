/*
 * Tests PB by playing both its host page and its device: login builds a PB whose parameters point
 * at a loopback ServerSocket, calls init() and start(), accepts PB's connection, returns its
 * request and writes a status reply. The tests then write 40-byte records on that connection and
 * poll getMode() until its text shows them. The fields device, connection and pb carry this state
 * from login to send, records and leavePage, so each test calls login before using them.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives PB as its page's host does, against a device played on a loopback socket. */
class PBTest {

    private ServerSocket device;
    private Socket connection;
    private PB pb;

    @BeforeEach
    void openPage() throws Exception {
        // The mode text is static in PB: start each test as a freshly loaded page.
        Field modeInfo = PB.class.getDeclaredField("GetModeInfo");
        // The field is static, so the write takes a null target; setAccessible lets it succeed
        // whatever the field's access.
        modeInfo.setAccessible(true);
        modeInfo.set(null, "");
        // Port 0 lets the system pick a free port, which login passes to PB as its port parameter;
        // the backlog is one pending connection.
        device = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    @AfterEach
    void leavePage() throws Exception {
        // Stop comes before destroy, in the order the page's host uses.
        pb.stop();
        pb.destroy();
        device.close();
    }

    /** Starts PB for the channel, takes its connection, answers it and returns the request. */
    private String login(String cid, String password, String reply) throws Exception {
        Map<String, String> parameters = Map.of("deviceip", "127.0.0.1", "port", "" + device.getLocalPort(),
                "username", "admin", "userpass", password, "cid", cid);
        pb = new PB();
        // The proxy answers every stub call by looking up its first argument, so it serves
        // getParameter: a name not in the map gives null.
        pb.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, method, args) -> parameters.get(args[0])));
        pb.init();
        pb.start();
        // No timeout is set yet, so this waits until PB connects; a later setSoTimeout on device
        // stays in force for its next accepts.
        connection = device.accept();
        byte[] buffer = new byte[1024];
        // One read is taken as the whole request; at end of stream read returns -1 and the String
        // constructor throws.
        String request = new String(buffer, 0, connection.getInputStream().read(buffer));
        connection.getOutputStream().write(reply.getBytes());
        Thread.sleep(300); // PB reads the reply in one read: the records must come after it
        return request;
    }

    /**
     * Ten little-endian ints: mode, 2, the date 2026/12/10, the time 09:05:07, then the two
     * speeds; record(3, 4, 8) shows in getMode() as "3_2_2026/12/10 09:05:07_4_".
     */
    private static byte[] record(int mode, int speed1, int speed2) {
        ByteBuffer record = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : new int[] {mode, 2, 2026, 12, 10, 9, 5, 7, speed1, speed2}) {
            record.putInt(value);
        }
        return record.array();
    }

    private String send(byte[] bytes, String expected) throws Exception {
        connection.getOutputStream().write(bytes);
        String mode = pb.getMode();
        // Polls up to 50 times, 100 ms apart, so PB has about five seconds to show the expected
        // prefix before the assertion fails.
        for (int i = 0; i < 50 && !mode.startsWith(expected); i++) {
            Thread.sleep(100);
            mode = pb.getMode();
        }
        assertTrue(mode.startsWith(expected), mode);
        return mode;
    }

    private int records() {
        String mode = pb.getMode();
        // The last space comes before the " (cid=…)" or " [cid=…]" suffix, since the date's own
        // space comes earlier; for "255_0_0_0_12_34 (cid=5)" the fields are 255,0,0,0,12,34 and
        // the count read is 12.
        String[] counts = mode.substring(0, mode.lastIndexOf(' ')).split("_");
        return Integer.parseInt(counts[counts.length - 2]);
    }

    @Test
    void watchesTheChannelAndReportsItsMode() throws Exception {
        String request = login("5", "secret", "HTTP/1.1 200 OK\r\n\r\n");
        assertTrue(request.startsWith("Get /cgi-bin/power/Playback.cgi?action=get_mode&cid=5 "), request);
        String credentials = Base64.getEncoder().encodeToString("admin:secret".getBytes());
        assertTrue(request.contains("\r\nAuthorization: Basic " + credentials + "\r\n\r\n"), request);
        // Before any record the text is 255_0_0_0_ plus two numbers, with the cid in parentheses;
        // after a record it is in brackets.
        assertTrue(pb.getMode().matches("255_0_0_0_\\d+_\\d+ \\(cid=5\\)"));
        String mode = send(record(3, 4, 8), "3_2_2026/12/10 09:05:07_4_");
        assertTrue(mode.endsWith(" [cid=5]"), mode);
        // The device ends the stream: PB logs in again, and reads the new reply's status
        connection.close();
        // Accept now fails after three seconds if PB does not reconnect once its stream has ended.
        device.setSoTimeout(3000);
        connection = device.accept();
        connection.getInputStream().read(new byte[1024]);
        connection.getOutputStream().write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes());
        Thread.sleep(300);
        connection.getOutputStream().write(record(7, 4, 8));
        Thread.sleep(700);
        // The mode-7 record after the 401 reply leaves the earlier mode-3 text, so PB stores no
        // record under a refused login.
        assertTrue(pb.getMode().startsWith("3_2_2026/12/10 09:05:07_4_"));
    }

    @Test
    void decodesSpeedTwoForModeSevenAndFlagsBadRecords() throws Exception {
        login("6", "secret", "HTTP/1.1 200 OK\r\n\r\n");
        // For mode 7 the reported speed is the second one, 8, not 4.
        send(record(7, 4, 8), "7_2_2026/12/10 09:05:07_8_");
        // A mode of 300 is reported as 256 with zeroed fields.
        send(record(300, 4, 8), "256_0_0_0_");
        // A 20-byte write is shorter than a 40-byte record and is reported with its length.
        send(new byte[20], "readLen=20_");
    }

    @Test
    void storesNoModeWhenTheDeviceRefusesTheLogin() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            login("7", "wrong", "HTTP/1.1 401 Unauthorized\r\n\r\n");
            connection.getOutputStream().write(record(3, 4, 8));
            Thread.sleep(700);
            assertTrue(pb.getMode().startsWith("255_0_0_0_"));
            // The empty reply writes nothing, so closing the connection gives PB end of stream
            // where it expects the status line.
            login("7", "wrong", "");
            connection.close();
            Thread.sleep(300);
        } finally {
            System.setOut(console);
        }
        assertTrue(log.toString().contains("Bad support. socket response id=>401"), log.toString());
        assertTrue(log.toString().contains("No support. => read = null"), log.toString());
    }

    @Test
    void connectsNoMoreOnceStopped() throws Exception {
        login("8", "secret", "HTTP/1.1 200 OK\r\n\r\n");
        OutputStream out = connection.getOutputStream();
        new Thread(() -> {
            try {
                while (true) {
                    out.write(record(3, 4, 8));
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // PB has closed the connection
            }
        }).start();
        // The writer thread sends a record every 50 ms, so about 1.2 s of records build up before
        // PB is stopped.
        Thread.sleep(1200);
        pb.stop();
        pb.destroy();
        Thread.sleep(100);
        int stopped = records();
        device.setSoTimeout(1500);
        // No connection within 1.5 s shows that PB does not reconnect after stop(), and an
        // unchanged count shows it reads no more records.
        assertThrows(SocketTimeoutException.class, device::accept);
        assertEquals(stopped, records());
    }
}
