/*
 * Stands in for a Shoutcast (v1) radio server, since real stations can't be reached from this
 * machine. Plain Java, on loopback: any path streams silent MP3 frames at the bitrate's pace
 * ("ICY 200 OK"), /7.html gives the status line from live state, /<name>.pls names the stream.
 * Settings (system properties): radio.port (default 8000, 0 = any free port), radio.maxListeners
 * (default 32), radio.bitrate in kbps (default 128).
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class RadioServer {
    private static final int[] BITRATES = {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};

    private final ServerSocket serverSocket;
    private Thread acceptor;
    private final int maxListeners = Integer.getInteger("radio.maxListeners", 32);
    private final int bitrate = Integer.getInteger("radio.bitrate", 128);
    private final List<Socket> listeners = new ArrayList<>();
    private int peakListeners;
    private volatile String songTitle = "Silence";

    private RadioServer() throws IOException {
        serverSocket = new ServerSocket(Integer.getInteger("radio.port", 8000), 50, InetAddress.getLoopbackAddress());
    }

    public static RadioServer start() throws IOException {
        RadioServer server = new RadioServer();
        server.acceptor = server.startThread(server::accept);
        return server;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void setSongTitle(String songTitle) {
        this.songTitle = songTitle;
    }

    public void stop() throws IOException {
        serverSocket.close();
        synchronized (listeners) {
            for (Socket socket : listeners) {
                socket.close();
            }
        }
        // The port is free only once the thread blocked in accept() has left it.
        try {
            acceptor.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private Thread startThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "radio-server");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                startThread(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            OutputStream out = client.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String[] request = String.valueOf(in.readLine()).split(" ");
            // Request headers, Icy-MetaData included, are read and dropped, so no inline title
            // metadata is sent, unlike a real server, which interleaves titles when a client asks
            // for them.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                // headers are not needed
            }
            String path = request.length > 1 ? request[1].replaceFirst("\\?.*", "") : "/";
            if (path.equals("/7.html")) {
                send(out, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body>" + statusLine() + "</body></html>");
            } else if (path.endsWith(".pls")) {
                String url = "http://localhost:" + port() + path.substring(0, path.length() - 4);
                send(out, "HTTP/1.0 200 OK\r\nContent-Type: audio/x-scpls\r\n\r\n[playlist]\nNumberOfEntries=1\nFile1=" + url
                        + "\nTitle1=" + path.substring(1, path.length() - 4) + "\nLength1=-1\nVersion=2\n");
            } else {
                stream(socket, out, path);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void send(OutputStream out, String response) throws IOException {
        out.write(response.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String statusLine() {
        synchronized (listeners) {
            HashSet<InetAddress> unique = new HashSet<>();
            for (Socket socket : listeners) {
                unique.add(socket.getInetAddress());
            }
            // The second field is fixed at 1, the stream-status flag a real server sets to 0 when
            // no source is connected.
            return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + unique.size() + "," + bitrate + "," + songTitle;
        }
    }

    /** Silent MPEG-1 layer III frames at 44.1 kHz: a header and zeroed side info and data. */
    private void stream(Socket socket, OutputStream out, String path) throws IOException {
        send(out, "ICY 200 OK\r\nicy-name:Stand-in radio " + path + "\r\nicy-br:" + bitrate
                + "\r\ncontent-type:audio/mpeg\r\n\r\n");
        byte[] frame = new byte[144000 * bitrate / 44100];
        frame[0] = (byte) 0xFF;
        frame[1] = (byte) 0xFB;
        frame[2] = (byte) ((Arrays.binarySearch(BITRATES, bitrate) + 1) << 4);
        frame[3] = (byte) 0xC4; // mono
        // maxListeners is only reported: no listener is refused when the count reaches it, unlike
        // a real server, which turns listeners away past its maximum.
        synchronized (listeners) {
            listeners.add(socket);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            while (true) {
                out.write(frame);
                out.flush();
                Thread.sleep(1152 * 1000 / 44100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (listeners) {
                listeners.remove(socket);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        RadioServer server = start();
        System.out.println("Radio server on http://localhost:" + server.port() + "/");
        Thread.currentThread().join();
    }
}
