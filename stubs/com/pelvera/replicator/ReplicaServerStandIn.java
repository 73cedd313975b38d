// Stand-in for the replica server, a host this machine lacks: see the class comment.
package com.pelvera.replicator;

import android.content.Context;

import com.pelvera.replicator.batch.BatchOperations;
import com.pelvera.replicator.batch.LangModule;
import com.pelvera.replicator.batch.LittleEndianDataInputStream;
import com.pelvera.replicator.batch.SqlData;
import com.pelvera.replicator.interfaces.ICryptProvider;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the replica server. An HTTP server on 127.0.0.1 that answers the JSON
 * messages RestTransport posts ({cmd, transacid, data: Base64 RplCommand frame}) with
 * {result, transacid, data: Base64 result frame}. It speaks the client's protocol: 20 logon (sid,
 * clk, sk under the logon key), 42 inventory, 2 error report, 46 batch upload (answers loid), 30
 * and 31 batch download (202 when nothing is left), 15 and 16 file upload (244 when a block's
 * crc is wrong), 233 for an unknown session. It keeps the operations devices send and hands each
 * one to every other client (appname + uid); the files sent are served by GET /files/<name>
 * (license.ini filedownloadurl). It decides no licences: nRefuseLogon makes it refuse every logon
 * with that code.
 */
public class ReplicaServerStandIn {

    private static final int HEADER_SIZE = 36;
    private static final int RESULT_SIZE = 4 + 128;

    private final HttpServer m_server;
    private WebSocketServer m_webSocketServer;
    private final AppDescriptor m_descriptor;
    private final SecureRandom m_random = new SecureRandom();
    private final HashMap<String, Session> m_mapSessions = new HashMap<>();
    private final HashMap<String, Integer> m_mapPositions = new HashMap<>();

    /** Operations received or added: {client, operid, sql}. */
    public final List<String[]> lstOpers = new ArrayList<>();
    /** Command codes in the order they came. */
    public final List<Integer> lstCommands = new ArrayList<>();
    /** Result codes answered, in order. */
    public final List<Integer> lstResults = new ArrayList<>();
    /** Files received whole, by name. */
    public final HashMap<String, byte[]> mapFiles = new HashMap<>();
    private final HashMap<String, Object[]> m_mapUploads = new HashMap<>();
    public volatile int nRefuseLogon;
    /** The next file block arrives with a byte changed, as a line fault would leave it. */
    public volatile boolean bDamageNextBlock;
    /** Milliseconds the next HTTP answer is held back, as a slow server or line would hold it. */
    public volatile int nDelayNextAnswer;

    private static class Session {
        String sClient;
        byte[] clientKey;
        byte[] serverKey;
        int nPendingEnd;
    }

    /** On 127.0.0.1 at nPort, 0 for any free port. */
    public ReplicaServerStandIn(Context context, File fWorkDir, int nPort) throws IOException {
        // BatchOperations reads and writes the batches with a descriptor of the server's own.
        final File fFolder = new File(fWorkDir, "app_replicaserver");
        fFolder.mkdirs();
        try (FileWriter writer = new FileWriter(new File(fFolder, "license.ini"))) {
            writer.write("hostname=127.0.0.1\n");
        }
        m_descriptor = AppDescriptor.loadNewApp(context, fFolder);
        AppDescriptor.delete(context, m_descriptor);

        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), nPort), 0);
        m_server.createContext("/", this::handle);
        m_server.createContext("/files/", this::sendFile);
        m_server.start();
    }

    public int getPort() {
        return m_server.getAddress().getPort();
    }

    public void stop() throws Exception {
        m_server.stop(0);
        if (m_webSocketServer != null)
            m_webSocketServer.stop();
    }

    /** An operation made on the server side, sent to every client. */
    public synchronized void addOperation(String sOperId, String sSql) {
        lstOpers.add(new String[]{"", sOperId, sSql});
    }

    /** As after a server restart: every session id becomes unknown (233). */
    public synchronized void forgetSessions() {
        m_mapSessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            final int nDelay = nDelayNextAnswer;
            nDelayNextAnswer = 0;
            Thread.sleep(nDelay);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        final byte[] answer = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(answer);
        }
    }

    private void sendFile(HttpExchange exchange) throws IOException {
        final String sPath = exchange.getRequestURI().getPath();
        final byte[] data;
        synchronized (this) {
            data = mapFiles.get(sPath.substring(sPath.lastIndexOf('/') + 1));
        }
        exchange.sendResponseHeaders(data == null ? 404 : 200, data == null ? -1 : data.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (data != null)
                os.write(data);
        }
    }

    /**
     * The same answers over WebSocket (license.ini websocket=true), one JSON text frame each way.
     * Returns its port.
     */
    public int startWebSocket() throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        m_webSocketServer = new WebSocketServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    conn.send(answer(message));
                } catch (IOException e) {
                    conn.close();
                }
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                latch.countDown();
            }
        };
        m_webSocketServer.start();
        latch.await(10, TimeUnit.SECONDS);
        return m_webSocketServer.getPort();
    }

    private String answer(String sRequest) throws IOException {
        try {
            final JSONObject request = new JSONObject(sRequest);
            final JSONObject reply = new JSONObject();
            reply.put("result", true);
            reply.put("transacid", request.getString("transacid"));
            reply.put("data", Base64.getEncoder().encodeToString(process(Base64.getDecoder().decode(request.getString("data")))));
            return reply.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private synchronized byte[] process(byte[] frame) throws Exception {
        final int nCmd = readInt(frame, 0);
        lstCommands.add(nCmd);
        final String sSid = Base64.getEncoder().encodeToString(Arrays.copyOfRange(frame, 16, 32));
        final Session session = m_mapSessions.get(sSid);
        if (nCmd != RplCommand.RPLC_LOGON && session == null)
            return answer(new RplCommand(), nCmd, null, RplCommand.RPLR_NO_SESSION, "No session");

        // The request frame lacks the result fields of an answer; with them put in, RplCommand
        // reads it as it reads answers.
        final byte[] buffer = new byte[frame.length + RESULT_SIZE];
        System.arraycopy(frame, 0, buffer, 0, HEADER_SIZE);
        System.arraycopy(frame, HEADER_SIZE, buffer, HEADER_SIZE + RESULT_SIZE, frame.length - HEADER_SIZE);
        final RplCommand request = new RplCommand();
        request.readReturnCmd(buffer, true, session == null ? null : crypt(session.clientKey));

        final RplCommand ret = new RplCommand();
        switch (nCmd) {
            case RplCommand.RPLC_LOGON:
                return logon(request, ret);
            case RplCommand.RPLC_RTSB:
                return upload(session, request, ret);
            case RplCommand.RPLC_RRBOK:
                m_mapPositions.put(session.sClient, session.nPendingEnd);
            case RplCommand.RPLC_RRSB:
                return download(session, ret);
            case RplCommand.RPLC_FTS:
                final String sId = String.valueOf(m_mapUploads.size() + 1);
                m_mapUploads.put(sId, new Object[]{request.getParam("file"), new ByteArrayOutputStream()});
                ret.setParam("id", sId);
                ret.setParam("lb", "0");
                return answer(ret, nCmd, session, 0, "");
            case RplCommand.RPLC_BTS:
                return block(session, request, ret);
            default:
                return answer(ret, nCmd, session, 0, "");
        }
    }

    private byte[] logon(RplCommand request, RplCommand ret) throws Exception {
        if (nRefuseLogon != 0)
            return answer(ret, RplCommand.RPLC_LOGON, null, nRefuseLogon, "[Invalid license]");

        final Session session = new Session();
        session.sClient = request.getParam("appname") + "/" + request.getParam("uid");
        session.clientKey = randomBytes();
        session.serverKey = randomBytes();
        final byte[] sid = randomBytes();
        m_mapSessions.put(Base64.getEncoder().encodeToString(sid), session);

        final byte[] logonKey = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(request.getParam("License").getBytes(StandardCharsets.UTF_8)), 16);
        ret.setBinParam("sid", sid);
        ret.setBinParam("clk", crypt(logonKey).EncryptData(session.clientKey, 0));
        ret.setBinParam("sk", crypt(logonKey).EncryptData(session.serverKey, 0));
        return answer(ret, RplCommand.RPLC_LOGON, null, 0, "");
    }

    private byte[] upload(Session session, RplCommand request, RplCommand ret) throws Exception {
        final BatchOperations batch = newBatch();
        batch.Read(new LittleEndianDataInputStream(new ByteArrayInputStream(request.getBinParam("data"))));
        String sLastOperId = "";
        for (SqlData data = batch.GetNextOperation(); data != null; data = batch.GetNextOperation()) {
            lstOpers.add(new String[]{session.sClient, data.getOperId(), data.RegenerateSql()});
            sLastOperId = data.getOperId();
        }
        ret.setParam("loid", sLastOperId);
        return answer(ret, RplCommand.RPLC_RTSB, session, 0, "");
    }

    /** One file block (command 16); the last one completes the file. */
    private byte[] block(Session session, RplCommand request, RplCommand ret) throws Exception {
        final byte[] data = request.getBinParam("data");
        if (bDamageNextBlock) {
            bDamageNextBlock = false;
            data[0] ^= 1;
        }
        if (!new RplCRC().getHexCrc(data).equals(request.getParam("crc")))
            return answer(ret, RplCommand.RPLC_BTS, session, RplCommand.RPLR_CRC_ERROR, "CRC error");
        final Object[] upload = m_mapUploads.get(request.getParam("id"));
        final ByteArrayOutputStream bos = (ByteArrayOutputStream) upload[1];
        bos.write(data);
        if (Integer.parseInt(request.getParam("block")) + 1 == Integer.parseInt(request.getParam("blocks")))
            mapFiles.put((String) upload[0], bos.toByteArray());
        return answer(ret, RplCommand.RPLC_BTS, session, 0, "");
    }

    private byte[] download(Session session, RplCommand ret) throws Exception {
        final Integer nPosition = m_mapPositions.get(session.sClient);
        final BatchOperations batch = newBatch();
        batch.getHeader().setCompression(0);
        for (int i = nPosition == null ? 0 : nPosition; i < lstOpers.size(); i++) {
            if (lstOpers.get(i)[0].equals(session.sClient))
                continue;
            final SqlData data = new SqlData("ROWID");
            data.ParseSqlString(lstOpers.get(i)[2]);
            data.setOperId(lstOpers.get(i)[1]);
            data.setRecordId(i + 1);
            batch.AddOperation(data);
        }
        session.nPendingEnd = lstOpers.size();
        if (batch.getHeader().getNumOpers() == 0)
            return answer(ret, RplCommand.RPLC_RRSB, session, RplCommand.RPLR_NO_RECORDS, "No records");
        ret.setBinParam("data", batch.Write());
        return answer(ret, RplCommand.RPLC_RRSB, session, 0, "");
    }

    private BatchOperations newBatch() {
        final BatchOperations batch = new BatchOperations(2, "ROWID", new LangModule(), m_descriptor);
        batch.setPreparsedSqls(false);
        return batch;
    }

    /** The answer frame: the command's own frame with the result code and text after the header. */
    private byte[] answer(RplCommand ret, int nCmd, Session session, int nResult, String sResult) {
        lstResults.add(nResult);
        ret.setCommand(nCmd);
        final byte[] frame = ret.prepareBuffer(session == null ? null : crypt(session.serverKey));
        final byte[] buffer = new byte[frame.length + RESULT_SIZE];
        System.arraycopy(frame, 0, buffer, 0, HEADER_SIZE);
        buffer[HEADER_SIZE] = (byte) nResult;
        final byte[] text = sResult.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(text, 0, buffer, HEADER_SIZE + 4, Math.min(text.length, 127));
        System.arraycopy(frame, HEADER_SIZE, buffer, HEADER_SIZE + RESULT_SIZE, frame.length - HEADER_SIZE);
        return buffer;
    }

    private byte[] randomBytes() {
        final byte[] data = new byte[16];
        m_random.nextBytes(data);
        data[0] |= 1;
        return data;
    }

    private static int readInt(byte[] data, int nOffset) {
        return (data[nOffset] & 0xff) | (data[nOffset + 1] & 0xff) << 8 | (data[nOffset + 2] & 0xff) << 16 | (data[nOffset + 3] & 0xff) << 24;
    }

    /** AES/CBC/PKCS5Padding with a random IV in front, as AppDescriptor encrypts and decrypts. */
    private static ICryptProvider crypt(byte[] key) {
        return new ICryptProvider() {
            @Override
            public byte[] EncryptData(byte[] data, int nKeyID) throws Exception {
                final byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
                final byte[] encrypted = cipher.doFinal(data);
                final byte[] result = Arrays.copyOf(iv, 16 + encrypted.length);
                System.arraycopy(encrypted, 0, result, 16, encrypted.length);
                return result;
            }

            @Override
            public byte[] DecryptData(byte[] data, int nKeyID) throws Exception {
                final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
                return cipher.doFinal(data, 16, data.length - 16);
            }
        };
    }
}
