/*
 * Plays, on loopback, the center and servers the client tests talk to, serving each accepted
 * connection on its own daemon thread. Frames are a 10-byte header (magic int, function id byte,
 * status byte, body length int) and a body. The center answers E with its servers' ports in turn;
 * servers accept G and O for the served type and echo the message of K or Q, replying with
 * function id plus one and status 0, or status 1 and an error text. Each decoded frame is printed
 * and added to seen.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the PSF service center and server, which can't be had here: one JDK-only program
 * that plays both on loopback. The center answers an allocation ('E') with its servers in turn;
 * each server answers join ('G') and bind ('O') of the served type, and echoes the message of a
 * request ('K' or 'Q') as its reply, printing what it decoded.
 *
 * Usage: java stubs/stub/StandInServer.java serviceType centerPort serverPort...
 */
public class StandInServer {

    static final int MAGIC = 0x23232323;

    final String serviceType;
    public final ServerSocket center;
    public final ServerSocket[] servers;
    final AtomicInteger nextServer = new AtomicInteger();
    /** Each frame this stand-in decoded, as printed. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<String>());

    public StandInServer(String serviceType, int centerPort, int... serverPorts) throws IOException {
        this.serviceType = serviceType;
        center = listen(centerPort, true);
        servers = new ServerSocket[serverPorts.length];
        for (int i = 0; i < serverPorts.length; i++) {
            servers[i] = listen(serverPorts[i], false);
        }
    }

    ServerSocket listen(int port, boolean isCenter) throws IOException {
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket socket = listener.accept();
                    daemon(() -> serve(socket, isCenter));
                } catch (IOException e) {
                    // closed
                }
            }
        });
        return listener;
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    void serve(Socket socket, boolean isCenter) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int magic = in.readInt();
                int fid = in.readByte();
                in.readByte();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                if (magic != MAGIC) {
                    System.out.println("bad magic " + Integer.toHexString(magic) + ", connection closed");
                    return;
                }
                handle(fid, new DataInputStream(new ByteArrayInputStream(body)), isCenter, out);
            }
        } catch (IOException e) {
            // the peer closed the connection
        }
    }

    void handle(int fid, DataInputStream body, boolean isCenter, OutputStream out) throws IOException {
        if (isCenter != (fid == 'E')) {
            reply(out, fid, 1, text("function id " + (char) fid + " is not served on this port"));
        } else if (fid == 'E' || fid == 'G' || fid == 'O') {
            String type = new String(read(body, body.readUnsignedByte()), StandardCharsets.UTF_8);
            log((char) fid + " " + type);
            if (!serviceType.equals(type)) {
                // join and bind replies carry no body
                reply(out, fid, 1, fid == 'E' ? text("service type " + type + " is not served") : new byte[0]);
            } else if (fid == 'E') {
                ByteArrayOutputStream server = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(server);
                data.writeShort(servers[Math.abs(nextServer.getAndIncrement() % servers.length)].getLocalPort());
                byte[] host = text("127.0.0.1");
                data.writeByte(host.length);
                data.write(host);
                reply(out, fid, 0, server.toByteArray());
            } else {
                reply(out, fid, 0, new byte[0]);
            }
        } else if (fid == 'K' || fid == 'Q') {
            int headerLen = fid == 'Q' ? body.readUnsignedShort() : 0;
            String uri = new String(read(body, body.readUnsignedShort()), StandardCharsets.UTF_8);
            byte[] message = read(body, body.available() - headerLen);
            Map<String, String> headers = new TreeMap<String, String>();
            for (String line : new String(read(body, headerLen), StandardCharsets.UTF_8).split("\r\n")) {
                int colon = line.indexOf(": ");
                if (colon > 0) {
                    headers.put(line.substring(0, colon), line.substring(colon + 2));
                }
            }
            log((char) fid + " " + uri + " " + headers + " " + new String(message, StandardCharsets.UTF_8));
            if (uri.isEmpty()) {
                reply(out, fid, 1, text("empty service uri"));
            } else {
                reply(out, fid, 0, message);
            }
        } else {
            reply(out, fid, 1, text("unknown function id " + fid));
        }
    }

    void log(String line) {
        System.out.println(line);
        seen.add(line);
    }

    static byte[] text(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    static byte[] read(DataInputStream in, int len) throws IOException {
        byte[] data = new byte[len];
        in.readFully(data);
        return data;
    }

    static void reply(OutputStream out, int fid, int status, byte[] body) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(MAGIC);
        data.writeByte(fid + 1);
        data.writeByte(status);
        data.writeInt(body.length);
        data.write(body);
        data.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: StandInServer serviceType centerPort serverPort...");
            System.exit(2);
        }
        int[] serverPorts = new int[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            serverPorts[i - 2] = Integer.parseInt(args[i]);
        }
        new StandInServer(args[0], Integer.parseInt(args[1]), serverPorts);
        System.out.println("serving " + args[0] + " on 127.0.0.1, center port " + args[1]);
        Thread.currentThread().join();
    }
}
