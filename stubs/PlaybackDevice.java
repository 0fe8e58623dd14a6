// Stand-in for the recorder that PB watches (the real device is not here): answers
// Playback.cgi's get_mode on 127.0.0.1 and then sends a playback record once a second.
// java stubs/PlaybackDevice.java PORT USERNAME PASSWORD MODE RESOLUTION SPEED1 SPEED2 YYYY-MM-DDThh:mm:ss
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.util.Base64;

public class PlaybackDevice {

    public static void main(String[] args) throws Exception {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("PlaybackDevice listening on " + server.getLocalSocketAddress());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client, args)).start();
        }
    }

    private static void serve(Socket client, String[] args) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
            String request = in.readLine();
            boolean authorized = false;
            String credentials = Base64.getEncoder().encodeToString((args[1] + ":" + args[2]).getBytes());
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                authorized |= line.equals("Authorization: Basic " + credentials);
            }
            boolean granted = authorized && request != null && request.contains("/cgi-bin/power/Playback.cgi?action=get_mode");
            OutputStream out = client.getOutputStream();
            System.out.println("PlaybackDevice request: " + request + (granted ? "" : " (refused)"));
            if (!granted) {
                out.write("HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes());
                return;
            }
            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            Thread.sleep(1000);
            for (LocalDateTime clock = LocalDateTime.parse(args[7]); true; clock = clock.plusSeconds(1)) {
                ByteBuffer record = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
                record.putInt(Integer.parseInt(args[3])).putInt(Integer.parseInt(args[4]));
                record.putInt(clock.getYear()).putInt(clock.getMonthValue()).putInt(clock.getDayOfMonth());
                record.putInt(clock.getHour()).putInt(clock.getMinute()).putInt(clock.getSecond());
                record.putInt(Integer.parseInt(args[5])).putInt(Integer.parseInt(args[6]));
                out.write(record.array());
                Thread.sleep(1000);
            }
        } catch (Exception e) {
            System.out.println("PlaybackDevice: client gone (" + e + ")");
        }
    }
}
