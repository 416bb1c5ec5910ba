/*
 * STAND-IN for a radio station's Shoutcast server, which can't be had here. It serves on one port:
 *   /7.html  the Shoutcast status line "current,status,peak,max,unique,bitrate,song title" from
 *            its live figures: current listeners are the open stream connections, unique the
 *            distinct addresses among them, peak their highest count so far;
 *   /        an endless stream of silent MP3 frames with ICY headers.
 * Start one per station (the app's stations are on ports 18001 and 18002 of localhost):
 *   java stubs/station/StationServer.java PORT MAX_LISTENERS BITRATE "SONG TITLE"
 */
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small Shoutcast-like station server.
 */
public final class StationServer {
    /**
     * One MPEG-1 layer III frame, 128 kbit/s at 44.1 kHz, mono, with no audio data: silence.
     */
    private static final byte[] SILENT_FRAME = new byte[417];

    static {
        SILENT_FRAME[0] = (byte) 0xFF;
        SILENT_FRAME[1] = (byte) 0xFB;
        SILENT_FRAME[2] = (byte) 0x90;
        SILENT_FRAME[3] = (byte) 0xC0;
    }

    private final ServerSocket serverSocket;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private final Set<Socket> listeners = ConcurrentHashMap.newKeySet();
    private int peakListeners;

    public StationServer(int port, int maxListeners, int bitrate, String songTitle) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 4) {
            System.err.println("usage: StationServer PORT MAX_LISTENERS BITRATE \"SONG TITLE\"");
            System.exit(2);
        }
        StationServer server = new StationServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                Integer.parseInt(args[2]), args[3]);
        System.out.println("Station server on port " + args[0]);
        server.serve();
    }

    /**
     * Serves in a background thread until {@link #close()}.
     */
    public void start() {
        Thread thread = new Thread(this::serve, "station-" + serverSocket.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    public void close() throws IOException {
        serverSocket.close();
        for (Socket listener : listeners) {
            listener.close();
        }
    }

    private void serve() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread thread = new Thread(() -> handle(socket));
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // the socket was closed
            }
        }
    }

    synchronized String statusLine() {
        Set<InetAddress> addresses = new HashSet<>();
        for (Socket listener : listeners) {
            addresses.add(listener.getInetAddress());
        }
        // The status field is always 1 in this stub, even with no stream connection; a Shoutcast
        // server reports 0 there while no source is connected.
        return listeners.size() + ",1," + peakListeners + "," + maxListeners + "," + addresses.size()
                + "," + bitrate + "," + songTitle;
    }

    private void handle(Socket socket) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String[] request = String.valueOf(in.readLine()).split(" ");
            String line;
            // Request headers are read and dropped, so this stub never answers an Icy-MetaData
            // request with icy-metaint and in-stream title updates, as a Shoutcast server does.
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // the request headers are not needed
            }
            OutputStream out = socket.getOutputStream();
            if (request.length > 1 && request[1].equals("/7.html")) {
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n"
                        + "<html><body>" + statusLine() + "</body></html>").getBytes("ISO-8859-1"));
            } else {
                out.write(("ICY 200 OK\r\nicy-name: " + songTitle + "\r\nicy-br: " + bitrate
                        + "\r\nContent-Type: audio/mpeg\r\n\r\n").getBytes("ISO-8859-1"));
                synchronized (this) {
                    listeners.add(socket);
                    peakListeners = Math.max(peakListeners, listeners.size());
                }
                try {
                    while (true) {
                        out.write(SILENT_FRAME);
                        Thread.sleep(26);
                    }
                } finally {
                    listeners.remove(socket);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
