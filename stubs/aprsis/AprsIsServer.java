/*
 * STAND-IN for an APRS-IS server (the network the app logs in to; none can be reached here).
 * Written for U2APRS from what its MainActivity socket thread and SendItUdp send and expect:
 *  - TCP: a '#' banner line; the login line "user CALL pass N vers NAME VERSION [filter ...]" is
 *    answered "# logresp CALL verified, server NAME" when N is the APRS-IS passcode of CALL (without
 *    its SSID) and "# logresp CALL unverified, server NAME" otherwise; each packet line of a verified
 *    client is relayed to every other connected client; a '#' keepalive line goes out every 20 s.
 *  - UDP: a datagram "user CALL pass N vers ..." newline packet(s) from a verified callsign is
 *    relayed to the TCP clients.
 * Lines in may end with CR, LF or CRLF; lines out end with CRLF. Packets are relayed unchanged.
 * Every line received, sent or relayed is printed to stdout.
 *
 * Run: java stubs/aprsis/AprsIsServer.java [tcpPort [udpPort]]
 *      (defaults 14580 8080), or from target/classes: java -cp target/classes
 *      aprsis.AprsIsServer ...  In tests: new AprsIsServer(0, 0).start(), getTcpPort(),
 *      getUdpPort(), close().
 */
package aprsis;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class AprsIsServer implements Closeable {

    public static final String SERVER_NAME = "STANDIN";
    public static final long KEEPALIVE_MILLIS = 20_000;

    private final int requestedTcpPort;
    private final int requestedUdpPort;

    private ServerSocket serverSocket;
    private DatagramSocket datagramSocket;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    private volatile boolean closed;

    /** A server on all addresses; a port of 0 picks a free one. */
    public AprsIsServer(int tcpPort, int udpPort) {
        this.requestedTcpPort = tcpPort;
        this.requestedUdpPort = udpPort;
    }

    public static void main(String[] args) throws Exception {
        int tcp = args.length > 0 ? Integer.parseInt(args[0]) : 14580;
        int udp = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        AprsIsServer server = new AprsIsServer(tcp, udp);
        server.start();
        log("APRS-IS stand-in " + SERVER_NAME + " listening: TCP " + server.getTcpPort()
                + ", UDP " + server.getUdpPort());
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        synchronized (server) {
            while (!server.closed) {
                server.wait(1000);
            }
        }
    }

    /** Binds both ports and starts the (daemon) threads. */
    public synchronized void start() throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(requestedTcpPort));
        try {
            datagramSocket = new DatagramSocket(new InetSocketAddress(requestedUdpPort));
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        startThread("aprsis-accept", this::acceptLoop);
        startThread("aprsis-udp", this::udpLoop);
        startThread("aprsis-keepalive", this::keepaliveLoop);
    }

    /** The bound TCP port (after start). */
    public int getTcpPort() {
        return serverSocket.getLocalPort();
    }

    /** The bound UDP port (after start). */
    public int getUdpPort() {
        return datagramSocket.getLocalPort();
    }

    /** Closes the ports and every client connection. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
        }
        closeQuietly(serverSocket);
        closeQuietly(datagramSocket);
        for (Client c : clients) {
            c.close();
        }
        synchronized (threads) {
            for (Thread t : threads) {
                t.interrupt();
            }
        }
    }

    // ---- the APRS-IS passcode ----

    /** The APRS-IS passcode of a callsign: a 15-bit hash of the upper-case callsign without SSID. */
    static int passcode(String callsign) {
        String base = callsign.trim().toUpperCase(Locale.ROOT);
        int dash = base.indexOf('-');
        if (dash >= 0) {
            base = base.substring(0, dash);
        }
        int hash = 0x73e2;
        for (int i = 0; i < base.length(); i += 2) {
            hash ^= (base.charAt(i) & 0xff) << 8;
            if (i + 1 < base.length()) {
                hash ^= base.charAt(i + 1) & 0xff;
            }
        }
        return hash & 0x7fff;
    }

    /** A parsed "user CALL pass N vers ..." line; null when the line is no login. */
    private static final class Login {
        String callsign;
        boolean verified;
        String software = "";

        static Login parse(String line) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2 || !w[0].equalsIgnoreCase("user")) {
                return null;
            }
            Login l = new Login();
            l.callsign = w[1];
            String pass = null;
            for (int i = 2; i < w.length; i++) {
                if (w[i].equalsIgnoreCase("pass") && i + 1 < w.length) {
                    pass = w[++i];
                } else if (w[i].equalsIgnoreCase("vers")) {
                    StringBuilder sb = new StringBuilder();
                    for (int j = i + 1; j < w.length && j <= i + 2; j++) {
                        sb.append(sb.length() > 0 ? " " : "").append(w[j]);
                    }
                    l.software = sb.toString();
                } else if (w[i].equalsIgnoreCase("filter")) {
                    break;
                }
            }
            l.verified = pass != null && pass.matches("-?\\d{1,6}")
                    && Integer.parseInt(pass) == passcode(l.callsign);
            return l;
        }
    }

    /** A packet line: SRC>DST[,PATH]:information, with a source of 1..9 characters. */
    private static boolean isPacket(String line) {
        int gt = line.indexOf('>');
        int colon = line.indexOf(':');
        return gt > 0 && gt <= 9 && colon > gt + 1;
    }

    // ---- TCP ----

    private void acceptLoop() {
        while (!closed) {
            Socket s;
            try {
                s = serverSocket.accept();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e);
                }
                return;
            }
            Client c = new Client(s);
            clients.add(c);
            log(c + " connected");
            c.send("# " + SERVER_NAME + " APRS-IS stand-in (U2APRS stubs/aprsis)");
            startThread("aprsis-client-" + c.remote, c::readLoop);
        }
    }

    private final class Client {
        final Socket socket;
        final String remote;
        final OutputStream out;
        volatile Login login;

        Client(Socket socket) {
            this.socket = socket;
            SocketAddress a = socket.getRemoteSocketAddress();
            this.remote = String.valueOf(a).replaceFirst("^/", "");
            OutputStream o = null;
            try {
                o = socket.getOutputStream();
            } catch (IOException e) {
                // close() below
            }
            this.out = o;
        }

        void readLoop() {
            try (InputStream in = socket.getInputStream()) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b == '\r' || b == '\n') {
                        if (line.size() > 0) {
                            received(new String(line.toByteArray(), StandardCharsets.ISO_8859_1));
                            line.reset();
                        }
                    } else {
                        line.write(b);
                    }
                }
                if (line.size() > 0) {
                    received(new String(line.toByteArray(), StandardCharsets.ISO_8859_1));
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
            }
        }

        private void received(String line) {
            log(this + " < " + show(line));
            Login l = Login.parse(line);
            if (l != null) {
                login = l;
                send("# logresp " + l.callsign + (l.verified ? " verified" : " unverified")
                        + ", server " + SERVER_NAME);
                return;
            }
            if (line.startsWith("#")) {
                return; // a client comment
            }
            Login current = login;
            if (current == null || !current.verified) {
                log(this + " dropped: " + (current == null ? "not logged in" : "unverified"));
                return;
            }
            if (!isPacket(line)) {
                log(this + " dropped: not a packet");
                return;
            }
            relay(line, this);
        }

        synchronized void send(String line) {
            if (out == null) {
                close();
                return;
            }
            try {
                out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                log(this + " > " + show(line));
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            if (clients.remove(this)) {
                log(this + " disconnected");
            }
            closeQuietly(socket);
        }

        @Override
        public String toString() {
            Login l = login;
            return "[tcp " + remote + (l == null ? "" : " " + l.callsign) + "]";
        }
    }

    /** Sends a packet line to every connected client except its sender. */
    private void relay(String packet, Client from) {
        log("relay " + show(packet));
        for (Client c : clients) {
            if (c != from) {
                c.send(packet);
            }
        }
    }

    // ---- UDP ----

    private void udpLoop() {
        byte[] buf = new byte[4096];
        while (!closed) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                datagramSocket.receive(p);
            } catch (IOException e) {
                if (!closed) {
                    log("UDP receive failed: " + e);
                }
                return;
            }
            String from = "[udp " + String.valueOf(p.getSocketAddress()).replaceFirst("^/", "") + "]";
            String text = new String(p.getData(), p.getOffset(), p.getLength(), StandardCharsets.ISO_8859_1);
            List<String> lines = new ArrayList<>();
            for (String l : text.split("[\r\n]+")) {
                if (!l.trim().isEmpty()) {
                    lines.add(l);
                }
            }
            for (String l : lines) {
                log(from + " < " + show(l));
            }
            Login login = lines.isEmpty() ? null : Login.parse(lines.get(0));
            if (login == null) {
                log(from + " dropped: no login line");
                continue;
            }
            if (!login.verified) {
                log(from + " dropped: " + login.callsign + " unverified");
                continue;
            }
            for (String l : lines.subList(1, lines.size())) {
                if (isPacket(l)) {
                    relay(l, null);
                } else {
                    log(from + " dropped: not a packet");
                }
            }
        }
    }

    // ---- keepalive ----

    private void keepaliveLoop() {
        SimpleDateFormat f = new SimpleDateFormat("d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        while (!closed) {
            try {
                Thread.sleep(KEEPALIVE_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            String line = "# " + SERVER_NAME + " " + f.format(new Date());
            for (Client c : clients) {
                c.send(line);
            }
        }
    }

    // ---- helpers ----

    private void startThread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        synchronized (threads) {
            threads.removeIf(x -> !x.isAlive());
            threads.add(t);
        }
        t.start();
    }

    private static String show(String latin1) {
        // bytes came in as ISO-8859-1; the app writes UTF-8, so show them as UTF-8
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    private static void log(String s) {
        System.out.println(s);
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }
}
