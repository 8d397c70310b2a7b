/*
 * Opens a TCP connection, directly or through an HTTP proxy tunnel, runs the key exchange in the
 * constructor, then exchanges length-prefixed frames. Every write goes through one synchronized
 * method that encrypts the body with the session cipher once it exists; writes asked for on the
 * main thread are handed to a single background thread and awaited. Reading takes two steps:
 * readRawData pulls one whole frame, and decodeMessage checks its length and decrypts it, so each
 * incoming frame must pass through both, in arrival order. The protocol flag and the sequence
 * counter are static, so every instance shares them.
 */
package com.sina.push.packet.codec;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.sina.push.error.SinaPushException;
import com.sina.push.message.ClickFeedbackMessage;
import com.sina.push.message.HeartBeatMessage;
import com.sina.push.message.KeyMessage;
import com.sina.push.message.VersionMessage;
import com.sina.push.packet.state.NetworkState;
import com.sina.push.util.Logger;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One connection to a push server. Frames are a varint length, a header of three bytes (protocol
 * version, packet type, sequence) and the body. The handshake: the client sends its version (type
 * 1), the server answers its RSA key (type 2: modulus without sign byte, exponent), the client sends
 * its RC4 key encrypted with it (type 3); from then on every body is RC4-encrypted both ways.
 */
public final class SocketManager {

    /**
     * Protocol version sent in the handshake, and the first header byte of the heartbeat and click
     * packets built here.
     */
    public static int encryptFlag = 3;
    /**
     * Shared by all instances and raised once per heartbeat or click packet; the byte cast wraps
     * it, so 256 goes out as 0.
     */
    public static int sequenceNo = 0;

    public Context context;
    private Socket socket;
    private DataInputStream input;
    private OutputStream output;
    /**
     * Null until the handshake ends; while it is null, write and decodeMessage pass bodies through
     * unchanged, which is why the handshake frames travel plain.
     */
    private Rc4 cipher;
    // socket writes asked for on the main thread are done here
    private static final ExecutorService writer = Executors.newSingleThreadExecutor();

    /**
     * Connects with a 10-second timeout and then handshakes; on any IO or protocol failure the
     * socket is closed before the error is rethrown, so a caller never holds a half-open instance.
     */
    public SocketManager(String host, int port, Context context, boolean proxy) throws IOException, SinaPushException {
        this.context = context;
        // Read only when proxy is true; a null or empty host falls back to a direct connection.
        String proxyHost = android.net.Proxy.getDefaultHost();
        socket = new Socket();
        try {
            if (proxy && !TextUtils.isEmpty(proxyHost)) {
                int proxyPort = android.net.Proxy.getDefaultPort();
                // A port of zero or less falls back to 80; for example, -1 becomes 80.
                socket.connect(new InetSocketAddress(proxyHost, proxyPort > 0 ? proxyPort : 80), 10000);
                // The streams must exist before tunnel, which writes the CONNECT request and reads
                // the reply through them.
                openStreams();
                tunnel(host, port);
            } else {
                socket.connect(new InetSocketAddress(host, port), 10000);
                openStreams();
            }
            handshake();
        } catch (IOException e) {
            shutDownConnection();
            throw e;
        } catch (SinaPushException e) {
            shutDownConnection();
            throw e;
        }
    }

    private void openStreams() throws IOException {
        input = new DataInputStream(socket.getInputStream());
        output = socket.getOutputStream();
    }

    // HTTP CONNECT through the proxy, with the APN credentials when there are any
    private void tunnel(String host, int port) throws IOException {
        // The request ends with a blank line, and the authorization header is added only when
        // NetworkState holds credentials.
        String request = "CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n"
                + (NetworkState.proxyAuth != null ? "Proxy-Authorization:" + NetworkState.proxyAuth + "\r\n" : "")
                + "\r\n";
        output.write(request.getBytes());
        output.flush();
        String status = readLine();
        // Accepts any 2xx status on HTTP/1.0 or 1.1, such as "HTTP/1.1 200 Connection
        // established"; any other status, or a stream that ends, fails the connection.
        if (status == null || !status.matches("HTTP/1\\.[01] 2\\d\\d.*")) {
            throw new IOException("proxy refused: " + status);
        }
        String line;
        // Discards the remaining reply headers up to the empty line, so the first frame starts at
        // the next byte.
        while ((line = readLine()) != null && line.length() > 0) {
        }
    }

    /**
     * Reads one byte at a time up to LF and drops CR, so no bytes past the header end are buffered
     * away from the frame reader; it returns null only when the stream ends before any character.
     */
    private String readLine() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = input.read()) != -1 && c != '\n') {
            if (c != '\r') {
                sb.append((char) c);
            }
        }
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }

    /**
     * Runs once from the constructor, before cipher is set, so the version packet, the server's
     * key reply and the key packet all travel plain.
     */
    private void handshake() throws IOException, SinaPushException {
        VersionMessage version = new VersionMessage();
        version.protocolVersion = encryptFlag;
        // Header bytes are flag 0, type 1 and sequence 0; the body is the version written with
        // width 1.
        write(new PacketBuilder((byte) 0, (byte) 1, (byte) 0).writeInt(version.protocolVersion, 1).build());
        Logger.debug("socket->send: " + version);

        Packet keyPacket = decodeMessage(readRawData());
        byte[] body = keyPacket.getBody();
        if (keyPacket.getFlag() != 2 || body == null) {
            throw new SinaPushException("handshake: no server key");
        }
        int offset = 0;
        // The top two bits of the first byte give the prefix size: 0x81 has bits 10, so the length
        // takes 3 bytes.
        int size = ((body[offset] & 0xC0) >> 6) + 1;
        int length = varint(body, offset, size);
        byte[] modulus = new byte[length];
        System.arraycopy(body, offset + size, modulus, 0, length);
        // Moves past the modulus prefix and its bytes to the exponent's prefix.
        offset += size + length;
        size = ((body[offset] & 0xC0) >> 6) + 1;
        length = varint(body, offset, size);
        byte[] exponent = new byte[length];
        System.arraycopy(body, offset + size, exponent, 0, length);

        PublicKey serverKey = RsaUtil.buildPublicKey(modulus, exponent);
        // A fresh 16-byte session key from SecureRandom for each connection.
        byte[] rc4Key = new byte[16];
        new SecureRandom().nextBytes(rc4Key);
        // A key that cannot be built and a failed encryption both end in the same error.
        byte[] block = serverKey == null ? null : RsaUtil.encryptRsa(rc4Key, serverKey);
        if (block == null) {
            throw new SinaPushException("handshake: bad server key");
        }
        KeyMessage key = new KeyMessage(block);
        write(new PacketBuilder((byte) 0, (byte) 3, (byte) 0).writeBytes(key.block).build());
        Logger.debug("socket->send: " + key);
        // Set only after the key packet is written, so that packet leaves unencrypted; every later
        // write and decode uses this cipher, and RsaUtil gets the same object.
        cipher = new Rc4(rc4Key);
        RsaUtil.cipher = cipher;
    }

    /**
     * Decodes a big-endian length whose first byte keeps only its low six bits: 0x41 0x02 with
     * size 2 gives (1 << 8) | 2 = 258.
     */
    private static int varint(byte[] bytes, int offset, int size) {
        int value = bytes[offset] & 0x3F;
        for (int i = 1; i < size; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /** Sends a packet and returns the server's reply. */
    public Packet sendMessage(Packet packet) throws IOException, SinaPushException {
        // Blocks for the next frame and takes it as the reply, which holds only if nothing else
        // arrives in between.
        sendPacket(packet);
        return decodeMessage(readRawData());
    }

    public void sendMessageOnly(Packet packet) throws IOException {
        sendPacket(packet);
    }

    public void sendMessageOnly(HeartBeatMessage message) throws IOException {
        // Header is flag, type 16 and the shared sequence number, raised after use; the body is
        // aid, then a two-byte app id.
        PacketBuilder builder = new PacketBuilder((byte) encryptFlag, (byte) 16, (byte) sequenceNo++);
        builder.writeString(message.aid).writeInt(message.appid, 2);
        sendPacket(builder.build());
    }

    public void sendMessageOnly(ClickFeedbackMessage message) throws IOException {
        // The type 22 body is message id, client type, then a four-byte timestamp, in that order.
        PacketBuilder builder = new PacketBuilder((byte) encryptFlag, (byte) 22, (byte) sequenceNo++);
        builder.writeString(message.msgId).writeString(message.clientType).writeInt(message.timestamp, 4);
        sendPacket(builder.build());
    }

    public void sendPacket(final Packet packet) throws IOException {
        // Off the main thread it writes directly; on it, where Android forbids network IO, the
        // write moves to the writer thread and the caller waits for it.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            write(packet);
            return;
        }
        try {
            writer.submit(new java.util.concurrent.Callable<Void>() {
                public Void call() throws IOException {
                    write(packet);
                    return null;
                }
            }).get();
        } catch (InterruptedException e) {
            // An interruption becomes an IOException, and an IOException from the write is
            // rethrown unwrapped.
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        }
    }

    /**
     * Synchronized so frames from different threads never interleave, and because the encrypt
     * state advances with each body, frames must be encrypted in the order they are sent.
     */
    private synchronized void write(Packet packet) throws IOException {
        if (output == null) {
            throw new IOException("socket closed");
        }
        // Works on a copy, so the caller's packet bytes stay unencrypted.
        byte[] frame = packet.data.clone();
        // Only bytes past getHeaderSize are encrypted; the prefix and header stay readable.
        int headerSize = packet.getHeaderSize();
        if (cipher != null) {
            byte[] body = new byte[frame.length - headerSize];
            System.arraycopy(frame, headerSize, body, 0, body.length);
            Rc4.transform(body, body.length, cipher.encryptState);
            System.arraycopy(body, 0, frame, headerSize, body.length);
        }
        output.write(frame);
        output.flush();
    }

    /** Reads one frame as it came (length prefix, header, body still encrypted); empty at end of stream. */
    public byte[] readRawData() throws IOException {
        // End of stream comes back as an empty array; check for it before calling decodeMessage,
        // which reads raw[0].
        int first = input.read();
        if (first < 0) {
            return new byte[0];
        }
        // A first byte of 0x05 gives size 1 and length 5, so 6 bytes are returned in all.
        int size = ((first & 0xC0) >> 6) + 1;
        byte[] prefix = new byte[size];
        prefix[0] = (byte) first;
        // readFully blocks until the prefix and body are complete, or throws EOFException if the
        // stream ends inside a frame.
        input.readFully(prefix, 1, size - 1);
        int length = varint(prefix, 0, size);
        byte[] raw = new byte[size + length];
        System.arraycopy(prefix, 0, raw, 0, size);
        input.readFully(raw, size, length);
        return raw;
    }

    /** Turns a frame from readRawData into a packet, decrypting its body. */
    public Packet decodeMessage(byte[] raw) throws SinaPushException {
        int size = ((raw[0] & 0xC0) >> 6) + 1;
        int length = varint(raw, 0, size);
        // A frame needs at least the three header bytes and must match its declared length
        // exactly.
        if (length < 3 || raw.length != size + length) {
            throw new SinaPushException("bad frame");
        }
        if (cipher != null) {
            // Decryption starts after the prefix and the three header bytes, mirroring write.
            int headerSize = size + 3;
            byte[] body = new byte[raw.length - headerSize];
            System.arraycopy(raw, headerSize, body, 0, body.length);
            // The decrypt state advances with each body, so frames must be decoded in arrival
            // order.
            Rc4.transform(body, body.length, cipher.decryptState);
            System.arraycopy(body, 0, raw, headerSize, body.length);
        }
        return new Packet(raw, size, length);
    }

    /**
     * Closing the socket also closes its streams, which makes a reader blocked in readRawData
     * fail; errors from close are only logged.
     */
    public void shutDownConnection() {
        try {
            socket.close();
        } catch (IOException e) {
            Logger.error("shutDownConnection: " + e.getMessage());
        }
    }
}
