package stub.push;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import stub.HttpStub;

/**
 * Stand-in for the push SDK's servers (com.sina.push), written from the SDK's own wire format:
 * frames of a varint length, three header bytes (version, type, sequence) and a body; a handshake
 * (client version type 1, server RSA key type 2, client RC4 key type 3) after which bodies are RC4
 * both ways. The gateway (127.0.0.1:4828) reads the type-21 auth packet and answers an AuthPacket
 * (0x0d) naming the device's id and the login host and port; the login/data side answers the
 * LoginPacket (0x0f), heartbeats (0x11, with the interval), click feedback (0x17), and keeps every
 * other packet the device sends. On the HTTP stand-in it answers /2/push/register (each device gets
 * a gdid and keeps it), takes a push to send at /push/send (POST the push json; ?id=, &ack=1), and
 * serves the pictures and packages pushes name from stubs/push at /push/files/.
 */
public final class PushStub {

    public static final String LOGIN_HOST = "mps.example";

    /** A packet a device sent. */
    public static final class Received {
        public final int type;
        public final byte[] body;

        Received(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }

        public Reader reader() {
            return new Reader(body);
        }
    }

    public volatile int authResult = 0;
    public volatile int loginResult = 0;
    /** Seconds put in heartbeat replies; below 0, heartbeats go unanswered. */
    public volatile int heartbeatInterval = 30;
    /** The answer to the next click feedback (1: send it again); later ones are answered 0. */
    public volatile int clickResult = 0;
    public final Map<String, String> gdids = new ConcurrentHashMap<>();
    public final List<Received> received = new CopyOnWriteArrayList<>();
    public final List<String> registrations = new CopyOnWriteArrayList<>();
    /** The body of the last registration form, as it came. */
    public volatile String registerForm;
    public volatile int logins = 0;
    /** The app id the last login named. */
    public volatile long loginAppId = 0;

    private final List<Conn> dataConns = new CopyOnWriteArrayList<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private final KeyPair rsa;
    private ServerSocket gateway;
    private ServerSocket login;
    private int ids = 0;
    private int seq = 0;

    public PushStub(HttpStub http) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        rsa = generator.generateKeyPair();
        http.route("/2/push/register", this::register);
        http.route("/push/send", this::pushFromUser);
        http.route("/push/files/", this::file);
    }

    public void start() throws IOException {
        gateway = new ServerSocket();
        gateway.setReuseAddress(true);
        gateway.bind(new InetSocketAddress("127.0.0.1", 4828));
        login = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        accept(gateway, true);
        accept(login, false);
    }

    public void stop() {
        close(gateway);
        close(login);
        for (Socket s : sockets) {
            close(s);
        }
    }

    /** Drops every data connection, as a server going away would. */
    public void dropConnections() {
        for (Conn c : dataConns) {
            close(c.socket);
        }
    }

    /** Resets every data connection (no orderly close): the device's next write fails. */
    public void resetConnections() throws IOException {
        for (Conn c : dataConns) {
            c.socket.setSoLinger(true, 0);
            close(c.socket);
        }
    }

    public int dataConnections() {
        int n = 0;
        for (Conn c : dataConns) {
            n += c.socket.isClosed() ? 0 : 1;
        }
        return n;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void accept(ServerSocket server, boolean isGateway) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    new Thread(() -> serve(s, isGateway), "push-stub-conn").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "push-stub-accept");
        t.setDaemon(true);
        t.start();
    }

    private void serve(Socket socket, boolean isGateway) {
        try {
            Conn c = new Conn(socket);
            c.handshake();
            if (isGateway) {
                auth(c);
            } else {
                data(c);
            }
        } catch (Exception e) {
            // the device hung up or sent something malformed: drop the connection
        } finally {
            close(socket);
        }
    }

    private void auth(Conn c) throws IOException {
        Frame f = c.read();
        if (f == null || f.type != 21) {
            return;
        }
        Reader r = new Reader(f.body);
        String aid = r.str();
        r.str(); // gdid
        r.str(); // client ua
        r.num(2); // app id
        if (aid.isEmpty()) {
            synchronized (this) {
                aid = "aid-" + (++ids);
            }
        }
        c.write(0x0d, new Body().num(authResult, 1).str(aid).num(0, 1).str(LOGIN_HOST)
                .num(login.getLocalPort(), 2).bytes());
    }

    private void data(Conn c) throws IOException {
        Frame f = c.read();
        if (f == null || f.type != 14) {
            return;
        }
        Reader login = new Reader(f.body);
        login.str(); // gdid
        loginAppId = login.num(2);
        logins++;
        int result = loginResult;
        // listed before its answer is written, under the lock write takes: a push sent meanwhile follows the answer
        synchronized (c) {
            if (result == 0) {
                dataConns.add(c);
            }
            c.write(0x0f, new Body().num(result, 1).bytes());
        }
        if (result != 0) {
            return;
        }
        while ((f = c.read()) != null) {
            received.add(new Received(f.type, f.body));
            if (f.type == 16 && heartbeatInterval >= 0) {
                c.write(0x11, new Body().num(heartbeatInterval, 2).bytes());
            } else if (f.type == 22) {
                c.write(0x17, new Body().str(new Reader(f.body).str()).num(clickResult, 1).bytes());
                clickResult = 0;
            }
        }
    }

    /** Sends a packet to every connected device. */
    public void send(int type, byte[] body) throws IOException {
        for (Conn c : dataConns) {
            if (!c.socket.isClosed()) {
                c.write(type, body);
            }
        }
    }

    /** Sends a push (0x13): its id, its json, and whether the device must ack it. */
    public void push(String msgId, String json, boolean ack) throws IOException {
        send(0x13, new Body().str(msgId).str(json).num(ack ? 1 : 0, 1).bytes());
    }

    /** Waits for the next packet of that type the devices send, or null. */
    public Received await(int type, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            for (Received r : received) {
                if (r.type == type) {
                    received.remove(r);
                    return r;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private void register(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        registerForm = body;
        Map<String, String> form = new ConcurrentHashMap<>();
        Matcher m = Pattern.compile("name=\"([^\"]+)\"\r\n\r\n([^\r]*)").matcher(body);
        while (m.find()) {
            form.put(URLDecoder.decode(m.group(1), "UTF-8"), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        String device = form.getOrDefault("device_key", "") + "/" + form.getOrDefault("device_id", "");
        registrations.add(device);
        String gdid = gdids.computeIfAbsent(device, d -> "gdid-" + (gdids.size() + 1));
        answer(exchange, 200, "{\"result\":\"0\",\"conn_type\":\"1\",\"data\":{\"gdid\":\"" + gdid + "\"}}");
    }

    private void pushFromUser(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
        Matcher id = Pattern.compile("(?:^|&)id=([^&]*)").matcher(query);
        String msgId = id.find() ? URLDecoder.decode(id.group(1), "UTF-8") : String.valueOf(System.currentTimeMillis());
        String json = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        push(msgId, json, query.matches("(.*&)?ack=1(&.*)?"));
        answer(exchange, 200, "sent " + msgId + " to " + dataConnections() + " device(s)\n");
    }

    /** The pictures and packages pushes name: the files under stubs/push. */
    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/push/files/".length());
        java.io.File file = new java.io.File("stubs/push", name);
        if (name.contains("/") || !file.isFile()) {
            answer(exchange, 404, "no such file\n");
            return;
        }
        byte[] out = java.nio.file.Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Builds a packet body the way the SDK's PacketBuilder does. */
    public static final class Body {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        public Body str(String s) {
            return raw(s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8), true);
        }

        public Body raw(byte[] b, boolean withLength) {
            if (withLength) {
                out.writeBytes(varint(b.length));
            }
            out.writeBytes(b);
            return this;
        }

        public Body num(long value, int size) {
            for (int i = size - 1; i >= 0; i--) {
                out.write((int) (value >> (i * 8)) & 0xFF);
            }
            return this;
        }

        public byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** Reads a packet body the way the SDK's BinMessageParser does. */
    public static final class Reader {
        private final byte[] b;
        private int pos = 0;

        public Reader(byte[] b) {
            this.b = b;
        }

        public byte[] raw() {
            int size = ((b[pos] & 0xC0) >> 6) + 1;
            int length = b[pos] & 0x3F;
            for (int i = 1; i < size; i++) {
                length = (length << 8) | (b[pos + i] & 0xFF);
            }
            pos += size;
            byte[] out = Arrays.copyOfRange(b, pos, pos + length);
            pos += length;
            return out;
        }

        public String str() {
            return new String(raw(), StandardCharsets.UTF_8);
        }

        public long num(int size) {
            long v = 0;
            for (int i = 0; i < size; i++) {
                v = (v << 8) | (b[pos++] & 0xFF);
            }
            return v;
        }
    }

    static byte[] varint(int value) {
        int size = value > 0x3FFFFF ? 4 : value > 0x3FFF ? 3 : value > 0x3F ? 2 : 1;
        value |= (size - 1) << (size * 8 - 2);
        byte[] out = new byte[size];
        for (int i = 0; i < size; i++) {
            out[i] = (byte) (value >> ((size - 1 - i) * 8));
        }
        return out;
    }

    private static final class Frame {
        final int type;
        final byte[] body;

        Frame(int type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    /** One device connection: framing, handshake, RC4. */
    private final class Conn {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        Rc4 send;
        Rc4 receive;

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.in = new DataInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        }

        void handshake() throws Exception {
            Frame version = read();
            if (version == null || version.type != 1) {
                throw new IOException("no version");
            }
            RSAPublicKey key = (RSAPublicKey) rsa.getPublic();
            byte[] modulus = key.getModulus().toByteArray();
            if (modulus[0] == 0) {
                modulus = Arrays.copyOfRange(modulus, 1, modulus.length);
            }
            write(2, new Body().raw(modulus, true).raw(key.getPublicExponent().toByteArray(), true).bytes());
            Frame keyFrame = read();
            if (keyFrame == null || keyFrame.type != 3) {
                throw new IOException("no key");
            }
            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPPadding", "SunJCE");
            cipher.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] rc4Key = cipher.doFinal(new Reader(keyFrame.body).raw());
            send = new Rc4(rc4Key);
            receive = new Rc4(rc4Key);
        }

        Frame read() throws IOException {
            int first = in.read();
            if (first < 0) {
                return null;
            }
            int size = ((first & 0xC0) >> 6) + 1;
            int length = first & 0x3F;
            for (int i = 1; i < size; i++) {
                length = (length << 8) | in.readUnsignedByte();
            }
            byte[] frame = new byte[length];
            in.readFully(frame);
            byte[] body = Arrays.copyOfRange(frame, 3, frame.length);
            if (receive != null) {
                receive.apply(body);
            }
            return new Frame(frame[1], body);
        }

        synchronized void write(int type, byte[] body) throws IOException {
            byte[] b = body.clone();
            if (send != null) {
                send.apply(b);
            }
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.writeBytes(varint(b.length + 3));
            frame.write(3);
            frame.write(type);
            frame.write(seq++);
            frame.writeBytes(b);
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    /** RC4, one state per direction. */
    private static final class Rc4 {
        private final int[] s = new int[256];
        private int i;
        private int j;

        Rc4(byte[] key) {
            for (int k = 0; k < 256; k++) {
                s[k] = k;
            }
            for (int k = 0, m = 0; k < 256; k++) {
                m = (m + (key[k % key.length] & 0xFF) + s[k]) & 0xFF;
                int t = s[k];
                s[k] = s[m];
                s[m] = t;
            }
        }

        void apply(byte[] data) {
            for (int n = 0; n < data.length; n++) {
                i = (i + 1) & 0xFF;
                j = (j + s[i]) & 0xFF;
                int t = s[i];
                s[i] = s[j];
                s[j] = t;
                data[n] ^= s[(s[i] + s[j]) & 0xFF];
            }
        }
    }

    /** Runs the push stand-in with the HTTP stand-in on port 80 until killed. */
    public static void main(String[] args) throws Exception {
        HttpStub http = new HttpStub(80);
        PushStub push = new PushStub(http);
        push.start();
        http.start();
        System.out.println("push stand-in: gateway 127.0.0.1:4828, login " + LOGIN_HOST + ":"
                + push.login.getLocalPort() + "; POST a push json to http://127.0.0.1/push/send?id=ID[&ack=1]");
        Thread.currentThread().join();
    }
}
