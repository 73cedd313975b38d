package com.pelvera.replicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IAppDescriptor;
import com.pelvera.replicator.connections.RestTransport;
import com.pelvera.replicator.connections.WebSocketTransport;
import com.pelvera.replicator.data.RemoteBrokerParams;
import com.pelvera.replicator.exceptions.ReplicaDisabledException;
import com.pelvera.replicator.interfaces.ICryptProvider;
import com.pelvera.replicator.interfaces.ITransport;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import xone.utils.Base64;
import xone.utils.IniFileHandler;

/**
 * Descriptor de replicación de una aplicación (carpeta app_<nombre> con license.ini): licencia,
 * servidores de réplica (hostname, hostname2...), puerto, frecuencia, sesión y claves. Hace el
 * logon y envía los comandos por RestTransport o, en modo WebSocket, por WebSocketTransport.
 *
 * Claves de license.ini: License, hostname[N], port (80), timeout (segundos, 30), frequency
 * (segundos, 300), websocket (false), filedownloadurl y las Restriction* de ReplicaRestrictions.
 *
 * Cifrado: AES/CBC/PKCS5Padding, cada bloque cifrado empieza por su IV de 16 bytes. El logon
 * (comando 20) va sin cifrar y devuelve "sid" (16 bytes), "clk" y "sk" (claves de cliente y
 * servidor cifradas con la clave de logon, los 16 primeros bytes del SHA-256 de la licencia).
 */
public class AppDescriptor implements IAppDescriptor, ICryptProvider {

    private static final String LICENSE_FILE = "license.ini";
    private static final String APP_FOLDER_PREFIX = "app_";
    private static final String CIPHER_NAME = "AES/CBC/PKCS5Padding";
    private static final int SID_SIZE = 16;
    private static final int IV_SIZE = 16;

    private static final int DEFAULT_PORT = 80;
    private static final int DEFAULT_TIMEOUT = 30;
    private static final int DEFAULT_FREQUENCY = 300;
    private static final int BATCH_SIZE = 100;
    private static final int MAX_CACHE_OPERS = 100;

    /**
     * Keyed by app name: one descriptor per app in the process, and a later load replaces the
     * entry.
     */
    private static final ConcurrentHashMap<String, AppDescriptor> mapDescriptors = new ConcurrentHashMap<>();

    private final Context context;
    private final String m_strAppName;
    private final File m_fAppFolder;
    private final long m_nLicenseModified;
    private final String m_strLicense;
    private final String[] m_lstHosts;
    private final int m_nPort;
    private final int m_nTimeOut;
    private final int m_nFrequency;
    private final boolean m_bWebSocketMode;
    private final String m_strFileDownloadUrl;
    private final ReplicaRestrictions m_restrictions;
    private final RemoteBrokerParams m_remoteBrokerParams;
    private final LinkedHashSet<String> m_operIds = new LinkedHashSet<>();

    /**
     * Fixed array. Callers keep the reference from get_sid(), so a new session id is always copied
     * into it, never assigned. All zeros means no session.
     */
    private final byte[] m_sid = new byte[SID_SIZE];
    private byte[] m_clientKey;
    private byte[] m_serverKey;

    /**
     * Throws ReplicaDisabledException when license.ini names no replica server.
     */
    private AppDescriptor(@NonNull Context context, @NonNull File fAppFolder) throws IOException {
        this.context = context.getApplicationContext();
        m_fAppFolder = fAppFolder;
        m_strAppName = getAppName(fAppFolder);

        final File fLicense = new File(fAppFolder, LICENSE_FILE);
        // Kept for isNewVersionAvailable.
        m_nLicenseModified = fLicense.lastModified();
        final IniFileHandler ini = new IniFileHandler(fLicense);

        final ArrayList<String> lstHosts = new ArrayList<>();
        String sHost = ini.getValue("hostname");
        // Read as hostname, hostname2, hostname3 and so on. The first empty key ends the list, so
        // hostname3 without hostname2 is never read.
        for (int i = 2; !TextUtils.isEmpty(sHost); i++) {
            lstHosts.add(sHost.trim());
            sHost = ini.getValue("hostname" + i);
        }
        // With no hosts, replication is off. get() turns this into null without logging.
        if (lstHosts.size() == 0) {
            throw new ReplicaDisabledException();
        }
        m_lstHosts = lstHosts.toArray(new String[0]);

        m_strLicense = ini.getValue("License");
        m_nPort = getIntValue(ini, "port", DEFAULT_PORT);
        m_nTimeOut = getIntValue(ini, "timeout", DEFAULT_TIMEOUT);
        m_nFrequency = getIntValue(ini, "frequency", DEFAULT_FREQUENCY);
        m_bWebSocketMode = ini.getBooleanValue("websocket", false);
        m_strFileDownloadUrl = ini.getValue("filedownloadurl");

        m_restrictions = new ReplicaRestrictions(fAppFolder.getAbsolutePath());
        m_restrictions.refreshRestrictions();
        m_remoteBrokerParams = new RemoteBrokerParams();

        // A session stored by an earlier process lets this descriptor replicate without a new
        // logon.
        loadSession();
        final String sOperIds = getCommonPreferences().getString(RplUtils.OPREC_FIELD_NAME, "");
        if (!TextUtils.isEmpty(sOperIds)) {
            // Stored newline-joined by writeOperIds. The LinkedHashSet keeps their order and drops
            // duplicates.
            m_operIds.addAll(Arrays.asList(sOperIds.split("\n")));
        }
    }

    /**
     * Empty or non-numeric values give the default, so "abc" for port gives 80. Zero and negative
     * numbers are kept as written.
     */
    private static int getIntValue(IniFileHandler ini, String sKey, int nDefault) {
        final String sValue = ini.getValue(sKey);
        if (TextUtils.isEmpty(sValue))
            return nDefault;
        try {
            return Integer.parseInt(sValue.trim());
        } catch (NumberFormatException e) {
            return nDefault;
        }
    }

    /* ***************************************************************************************
     * Descriptores cargados
     * *************************************************************************************** */

    /**
     * Returns the loaded descriptor; one not loaded yet (for example, asked for by the replica
     * console) is loaded from <dataDir>/app_<name>. Null when the app has no license.ini or cannot
     * be loaded.
     */
    @Nullable
    public static AppDescriptor get(@NonNull Context context, String sAppName) {
        final AppDescriptor descriptor = mapDescriptors.get(sAppName);
        if (descriptor != null)
            return descriptor;

        final File fAppFolder = new File(Utils.getFrameworkDataDir(context), APP_FOLDER_PREFIX + sAppName);
        // Checked before constructing, so an app without a licence gives null and no error log.
        if (!new File(fAppFolder, LICENSE_FILE).isFile())
            return null;

        try {
            return loadNewApp(context, fAppFolder);
        } catch (ReplicaDisabledException e) {
            return null;
        } catch (Exception e) {
            RplLogger.LogError(" *** RPL: Cannot load application descriptor for " + sAppName + ": " + Utils.getThrowableMessage(e));
            return null;
        }
    }

    @NonNull
    public static AppDescriptor loadNewApp(@NonNull Context context, @NonNull File fAppFolder) throws IOException {
        final AppDescriptor descriptor = new AppDescriptor(context, fAppFolder);
        mapDescriptors.put(descriptor.getAppName(), descriptor);
        return descriptor;
    }

    @NonNull
    public static Collection<AppDescriptor> getAll() {
        // A copy, so callers such as deleteAll can iterate while descriptors are removed.
        return new ArrayList<>(mapDescriptors.values());
    }

    /**
     * Removes the descriptor and its stored session, so the next load logs on again. The
     * processed operation ids are kept.
     */
    public static void delete(@NonNull Context context, @NonNull AppDescriptor descriptor) {
        // The two-argument remove only removes the entry while it still maps to this instance, so
        // deleting a stale descriptor keeps a newer one loaded for the same app.
        mapDescriptors.remove(descriptor.getAppName(), descriptor);
        descriptor.cleanCachedKeys();
    }

    public static void deleteAll(@NonNull Context context) {
        for (AppDescriptor descriptor : getAll()) {
            delete(context, descriptor);
        }
    }

    /**
     * "app_demo" gives "demo".
     */
    @NonNull
    public static String getAppName(@NonNull File fAppFolder) {
        final String sName = fAppFolder.getName();
        // Names without the prefix come back unchanged.
        return sName.startsWith(APP_FOLDER_PREFIX) ? sName.substring(APP_FOLDER_PREFIX.length()) : sName;
    }

    /**
     * True when license.ini changed since this descriptor read it.
     */
    public boolean isNewVersionAvailable(@NonNull File fAppFolder) {
        // Any change of timestamp counts, earlier or later. A deleted file reports 0, which counts
        // too.
        return new File(fAppFolder, LICENSE_FILE).lastModified() != m_nLicenseModified;
    }

    /* ***************************************************************************************
     * Datos de la aplicación
     * *************************************************************************************** */

    public String getAppName() {
        return m_strAppName;
    }

    public String getReplicaLicense() {
        return m_strLicense;
    }

    /**
     * Host names from license.ini, used with getReplicaPort.
     */
    @Override
    public String[] getReplicaAddress() {
        return m_lstHosts;
    }

    @Override
    public int getReplicaPort() {
        return m_nPort;
    }

    /**
     * In seconds.
     */
    @Override
    public int getTimeOut() {
        return m_nTimeOut;
    }

    /**
     * In milliseconds.
     */
    public int getReplicaFrequency() {
        // The default of 300 seconds gives 300000.
        return m_nFrequency * 1000;
    }

    public boolean isWebSocketMode() {
        return m_bWebSocketMode;
    }

    public String getFileDownloadUrl() {
        return m_strFileDownloadUrl;
    }

    public ReplicaRestrictions getRestrictions() {
        return m_restrictions;
    }

    public RemoteBrokerParams getRemoteBrokerParams() {
        return m_remoteBrokerParams;
    }

    public String getConnString() {
        return new File(m_fAppFolder, "bd/gestion.db").getAbsolutePath();
    }

    public File getFiles() {
        return new File(m_fAppFolder, "files");
    }

    /**
     * Ends with a slash, because the replica file names are appended to it.
     */
    public String getFilesPath() {
        return getFiles().getAbsolutePath() + "/";
    }

    public String getCharset() {
        return RplUtils.REPLICA_ENCODING;
    }

    public int getLogLevel() {
        return 0;
    }

    public boolean isKeepSession() {
        return true;
    }

    public boolean isSaveBattery() {
        return false;
    }

    public boolean getSupportBatch() {
        return true;
    }

    public boolean isDoSyncReplicaIn() {
        return true;
    }

    public boolean getSendWarning() {
        return false;
    }

    /**
     * Operations per sent block.
     */
    public int getBatch() {
        return BATCH_SIZE;
    }

    /**
     * Zero: the file block size follows the network quality.
     */
    public int getPacketSize() {
        return 0;
    }

    public int getMaxCacheOpers() {
        return MAX_CACHE_OPERS;
    }

    /**
     * OPERIDs already applied, oldest first.
     */
    public LinkedHashSet<String> getOperids() {
        return m_operIds;
    }

    public void writeOperIds() {
        // apply() writes in the background. The constructor splits this text on "\n".
        getCommonPreferences().edit().putString(RplUtils.OPREC_FIELD_NAME, TextUtils.join("\n", m_operIds)).apply();
    }

    private SharedPreferences getCommonPreferences() {
        // A separate preference file from the session one, so cleanCachedKeys can clear the
        // session and keep the OPERIDs.
        return context.getSharedPreferences(RplUtils.SHARED_COMMON_TAG + "." + m_strAppName, Context.MODE_PRIVATE);
    }

    /* ***************************************************************************************
     * Sesión
     * *************************************************************************************** */

    /**
     * The array itself; RplService clears it in place to drop the session.
     */
    public byte[] get_sid() {
        return m_sid;
    }

    public boolean isValidSid() {
        for (byte b : m_sid) {
            if (b != 0)
                return true;
        }
        return false;
    }

    /**
     * Logs on with command 20 and keeps the session id and keys it returns. False when data may
     * not go over the mobile network now, when there is no answer or when the server refuses
     * (for example 210, invalid licence).
     */
    @Override
    public synchronized boolean doLogon() throws NoSuchAlgorithmException, IllegalBlockSizeException, InvalidKeyException, BadPaddingException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        // Checked before the session is cleared, so a logon skipped for this reason keeps the
        // existing session.
        if (!m_restrictions.isReplicaDataWithMobileDataAllowed() && RplUtils.isOnMobileDataNetwork(context)) {
            RplLogger.LogDebug(" *** RPL: Skipped logon because of mobile data network restriction");
            return false;
        }

        // The old session is dropped before sending, so any failure below leaves no session, in
        // memory or stored.
        Arrays.fill(m_sid, (byte) 0);
        cleanCachedKeys();

        final RplCommand cmd = new RplCommand();
        cmd.setCommand(RplCommand.RPLC_LOGON);
        cmd.setSID(m_sid);
        cmd.setParam(RplUtils.LICENSE_FIELD_NAME, m_strLicense);
        cmd.setParam("uid", Utils.getDeviceId(context));
        cmd.setParam(RplUtils.SHARED_APPNAME_TAG, m_strAppName);
        cmd.setParam("ts", RplService.getTs());

        final RplCommand retCmd = transferData(m_lstHosts, cmd.prepareBuffer(this), m_nTimeOut);
        if (retCmd == null) {
            RplLogger.LogError(" *** RPL: Logon failed, no answer from server.");
            return false;
        }
        if (retCmd.getRetStatus() != 0) {
            RplLogger.LogError(" *** RPL: Logon failed. " + retCmd.getStringResult(), retCmd);
            return false;
        }

        final byte[] sid = retCmd.getBinParam(RplUtils.SHARED_SID);
        final byte[] clientKey = retCmd.getBinParam(RplUtils.SHARED_CLIENTK);
        final byte[] serverKey = retCmd.getBinParam(RplUtils.SHARED_SERVERK);
        // The sid must be exactly 16 bytes, because it is copied into the fixed m_sid.
        if (sid == null || sid.length != SID_SIZE || clientKey == null || serverKey == null) {
            RplLogger.LogError(" *** RPL: Logon failed, incomplete answer from server.");
            return false;
        }

        // The keys arrive encrypted with the first 16 bytes of the SHA-256 of the licence, so they
        // decrypt only with the same licence text.
        final byte[] logonKey = getLogonKey();
        m_clientKey = crypt(Cipher.DECRYPT_MODE, logonKey, clientKey);
        m_serverKey = crypt(Cipher.DECRYPT_MODE, logonKey, serverKey);
        // Copied only after both keys are decrypted, so a decryption exception leaves m_sid all
        // zeros.
        System.arraycopy(sid, 0, m_sid, 0, SID_SIZE);
        saveSession();

        // A server answer of 16 zero bytes still counts as a failed logon.
        return isValidSid();
    }

    /**
     * Forgets the session keys, here and in the stored session.
     */
    public synchronized void cleanCachedKeys() {
        m_clientKey = null;
        m_serverKey = null;
        // This also removes the stored sid, so the next process starts without a session.
        getSessionPreferences().edit().clear().apply();
    }

    private SharedPreferences getSessionPreferences() {
        return context.getSharedPreferences(RplUtils.SHARED_SID_TAG + "." + m_strAppName, Context.MODE_PRIVATE);
    }

    private void saveSession() {
        getSessionPreferences().edit()
                .putString(RplUtils.SHARED_SID, Base64.encodeBytes(m_sid))
                .putString(RplUtils.SHARED_CLIENTK, Base64.encodeBytes(m_clientKey))
                .putString(RplUtils.SHARED_SERVERK, Base64.encodeBytes(m_serverKey))
                .apply();
    }

    /**
     * A session stored by an earlier process is taken up again (keep-session).
     */
    private void loadSession() {
        final SharedPreferences pref = getSessionPreferences();
        final String sSid = pref.getString(RplUtils.SHARED_SID, null);
        final String sClientKey = pref.getString(RplUtils.SHARED_CLIENTK, null);
        final String sServerKey = pref.getString(RplUtils.SHARED_SERVERK, null);
        // If any of the three is missing, the descriptor starts without a session.
        if (TextUtils.isEmpty(sSid) || TextUtils.isEmpty(sClientKey) || TextUtils.isEmpty(sServerKey))
            return;

        try {
            final byte[] sid = Base64.decode(sSid);
            m_clientKey = Base64.decode(sClientKey);
            m_serverKey = Base64.decode(sServerKey);
            // arraycopy checks bounds before copying. A stored sid shorter than 16 bytes leaves
            // m_sid at zero, and the catch drops the keys. A longer one keeps its first 16 bytes.
            System.arraycopy(sid, 0, m_sid, 0, SID_SIZE);
        } catch (Exception e) {
            RplLogger.LogError(e);
            m_clientKey = null;
            m_serverKey = null;
        }
    }

    /* ***************************************************************************************
     * Transporte
     * *************************************************************************************** */

    /**
     * Sends one command buffer to the given hosts in order, as ws://host:port/ in WebSocket mode
     * and http://host:port/ otherwise. Null when no host answered.
     */
    @Nullable
    public RplCommand transferData(String[] lstHosts, byte[] data, int nTimeOut) {
        final String[] lstUrls = new String[lstHosts.length];
        for (int i = 0; i < lstHosts.length; i++) {
            lstUrls[i] = (m_bWebSocketMode ? "ws://" : "http://") + lstHosts[i] + ":" + m_nPort + "/";
        }

        final ITransport transport;
        if (m_bWebSocketMode)
            transport = WebSocketTransport.getDefaultInstance(context, this, m_remoteBrokerParams);
        else
            transport = RestTransport.getDefaultInstance(context, this, m_remoteBrokerParams);

        return transport.transferData(lstUrls, data, nTimeOut);
    }

    /* ***************************************************************************************
     * ICryptProvider
     * *************************************************************************************** */

    @Override
    public byte[] EncryptData(byte[] data, int nKeyID) throws Exception {
        return crypt(Cipher.ENCRYPT_MODE, getKey(nKeyID), data);
    }

    @Override
    public byte[] DecryptData(byte[] data, int nKeyID) throws Exception {
        return crypt(Cipher.DECRYPT_MODE, getKey(nKeyID), data);
    }

    private byte[] getKey(int nKeyID) throws NoSuchAlgorithmException, InvalidKeyException {
        final byte[] key;
        switch (nKeyID) {
            case KEY_LOGON:
                key = getLogonKey();
                break;
            case KEY_CLIENT:
                key = m_clientKey;
                break;
            case KEY_SERVER:
                key = m_serverKey;
                break;
            default:
                key = null;
        }
        // The client and server keys stay null until a logon or a stored session sets them.
        // Unknown key ids also end here.
        if (key == null)
            throw new InvalidKeyException("No key " + nKeyID + " for application " + m_strAppName);
        return key;
    }

    private byte[] getLogonKey() throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(m_strLicense.getBytes(StandardCharsets.UTF_8));
        // AES-128 key: the first 16 of the 32 digest bytes.
        return Arrays.copyOf(digest, 16);
    }

    /**
     * Encrypting puts a random IV in front of the result; decrypting reads it from there.
     */
    private static byte[] crypt(int nMode, byte[] key, byte[] data) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        final Cipher cipher = Cipher.getInstance(CIPHER_NAME);
        final SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

        if (nMode == Cipher.DECRYPT_MODE) {
            // The first 16 bytes are the IV and the rest is the ciphertext. Input under 16 bytes
            // throws.
            cipher.init(nMode, keySpec, new IvParameterSpec(data, 0, IV_SIZE));
            return cipher.doFinal(data, IV_SIZE, data.length - IV_SIZE);
        }

        final byte[] iv = new byte[IV_SIZE];
        // A fresh random IV on each call, so the same data encrypts differently every time.
        new SecureRandom().nextBytes(iv);
        cipher.init(nMode, keySpec, new IvParameterSpec(iv));
        final byte[] encrypted = cipher.doFinal(data);

        // Length is 16 plus the padded length: 20 bytes of data give 16 + 32 = 48.
        final byte[] result = new byte[IV_SIZE + encrypted.length];
        System.arraycopy(iv, 0, result, 0, IV_SIZE);
        System.arraycopy(encrypted, 0, result, IV_SIZE, encrypted.length);
        return result;
    }
}
