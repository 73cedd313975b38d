/*
 * Holds a batch of SQL operations and converts it to and from its wire form: a 20-byte BatchHeader
 * followed by a body of consecutive operation records, optionally deflate-compressed. To read,
 * call Read, which loads the header and the body into m_bData and inflates the body when needed.
 * Then call GetNextOperation repeatedly; it walks the body using m_nCurrentIndex and
 * m_nCurrentOper until the header's operation count is used up. To write, call AddOperation for
 * each operation, then Write, which serializes every record, computes the CRC, optionally
 * compresses and puts the header in front.
 */
package com.pelvera.replicator.batch;

import androidx.annotation.NonNull;

import com.jaltemex.common.ReplicationErrorCodes;
import com.jaltemex.common.ReplicationException;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.AppDescriptor;
import com.pelvera.replicator.RplUtils;
import com.pelvera.replicator.batch.BatchHeader.BatchCompressionType;
import com.pelvera.replicator.protocol.RplCRC;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import xone.utils.Base64;
import xone.utils.StringUtils;

public class BatchOperations {

    /**
     * Used to look up the text of error messages, and handed on to the header.
     */
    private LangModule m_langModule;

    /**
     * Supplies the charset used to encode and decode the SQL text of each record.
     */
    private AppDescriptor appDescriptor;
    // Cabecera.
    private BatchHeader m_header;

    // Buffer para almacenar el contenido de la batch de operaciones
    byte[] m_bData;

    // Numero de operacion de la batch a procesar
    private int m_nCurrentOper;

    // Indice del buffer donde estamos posicionados.
    int m_nCurrentIndex;

    // Version de la batch
    int m_nVersion;

    // Nombre del campo que debe ser usado para almanecar el rowid
    String m_strRowIdField;

    // Lista de operaciones
    private List<SqlData> m_operations;

    // true si las operaciones tienen el formato de Respuesta
    private boolean m_bIsResponse;

    // Parsear los SQL en origen ?
    private boolean m_bPreparsedSqls;

    // Recordid de la respuesta a la solicitud de reenvio por pedir datos nuevos al servidor
    private int m_nFillRetry;

    /**
     * A new batch starts in response format with no data loaded. nVersion selects the record
     * layout, and strRowIdField is given to every decoded SqlData.
     */
    public BatchOperations(int nVersion, String strRowIdField, LangModule langModule, @NonNull AppDescriptor appDescriptor) {
        this.appDescriptor = appDescriptor;
        m_langModule = langModule;
        m_header = new BatchHeader(m_langModule);
        m_operations = new ArrayList<SqlData>();
        m_bData = null;
        m_nFillRetry = 0;
        m_nCurrentOper = 0;
        m_nCurrentIndex = 0;
        m_nVersion = nVersion;
        m_strRowIdField = strRowIdField;
        m_bIsResponse = true;

        // The sentinels -1 and "" mean that GetNextOperation has not yet decoded a record of that
        // kind.
        _lastOperID = "";
        _lastOperDMID = "";
        _lastID = -1;
        _lastDMID = -1;
    }

    public BatchHeader getHeader() {
        return m_header;
    }


    /**
     * Holds the record id of the response to a resend request made when new data was asked of the
     * server.
     */
    public int getFillRetry() {
        return m_nFillRetry;
    }

    public void setFillRetry(int nFillRetry) {
        m_nFillRetry = nFillRetry;
    }


    public boolean getPreparsedSqls() {
        return m_bPreparsedSqls;
    }

    public void setPreparsedSqls(boolean bPreparsedSqls) {
        m_bPreparsedSqls = bPreparsedSqls;
    }


    public boolean getIsResponse() {
        return m_bIsResponse;
    }

    public void setIsResponse(boolean bIsResponse) {
        m_bIsResponse = bIsResponse;
    }


    /**
     * Expects the stream to be positioned at a batch header. Any failure, including a negative
     * length, is reported as an encode error with message 160. On success the stream is closed.
     */
    public boolean Read(LittleEndianDataInputStream dis) throws ReplicationException {
        try {
            if (!m_header.Read(dis)) {
                if (dis != null) {
                    dis.close();
                }
                return false;
            }

            // A negative length would make readBody return an empty body without complaint, so it
            // is rejected here.
            if (m_header.getTotalLen() < 0) {
                throw new IOException("Invalid batch length.");
            }

            if (m_header.getCompression() == BatchCompressionType.BHO_COMPRESSION_NONE) {
                //No compression
                //Lee directamente del inputstream (el body de la respuesta).
                m_bData = readBody(dis, m_header.getTotalLen());
            } else {
                // En este punto la batch se encuentra comprimida y necesitamos desprimirla antes de operar con ella.
                m_bData = readBody(dis, m_header.getTotalLen());
                // Decompress throws for reserved compression types, and Read then reports that as
                // error 160.
                m_bData = Decompress(m_bData);
            }

            if (dis != null) {
                dis.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, e, m_langModule.GetMessageText("Error command 160."));
        }
    }


    /**
     * Copies up to nLen bytes in 8 KB chunks. If the stream ends early, a shorter array is
     * returned. Example: nLen 20000 reads 8192, 8192 and then 3616 bytes.
     */
    private static byte[] readBody(LittleEndianDataInputStream dis, int nLen) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int nRemaining = nLen;
        while (nRemaining > 0) {
            int nRead = dis.read(buffer, 0, Math.min(buffer.length, nRemaining));
            if (nRead <= 0) {
                break;
            }
            bos.write(buffer, 0, nRead);
            nRemaining -= nRead;
        }
        return bos.toByteArray();
    }

    /**
     * Returns the buffer unchanged when the batch is not compressed, inflates ZIP data, and
     * rejects every other type. An exception while inflating is printed, and the method then
     * returns null.
     */
    private byte[] Decompress(byte[] buffer) throws ReplicationException {

        byte[] bData = null;

        try {
            if (m_header.getCompression() == BatchCompressionType.BHO_COMPRESSION_NONE)
                return buffer;

            if (m_header.getCompression() != BatchCompressionType.BHO_COMPRESSION_ZIP) {
                throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, m_langModule.GetMessageText("Error command 161."), m_langModule.GetMessageText("Error command 083."));
            }

            ByteArrayOutputStream bos = null;
            ByteArrayInputStream msCompressed = null;
            InflaterInputStream ms = null;

            try {
                bos = new ByteArrayOutputStream();
                msCompressed = new ByteArrayInputStream(buffer);
                ms = new InflaterInputStream(msCompressed);

                int nRead = 0;
                byte[] bArrTemp = new byte[1024];

                // Read until the inflater reports no more data
                while (true) {
                    nRead = ms.available();
                    if (nRead > 1024) nRead = 1024;
                    Arrays.fill(bArrTemp, (byte) 0); //clean
                    // Reads up to 1 KB at a time until read returns -1 or 0, appending each chunk
                    // to bos.
                    nRead = ms.read(bArrTemp, 0, 1024);
                    if (nRead <= 0) {
                        break;
                    }
                    bos.write(bArrTemp, 0, nRead);
                }
                bData = bos.toByteArray();

            } catch (Exception e) {
                e.printStackTrace();
            } finally {

                // Closing the inflater also closes the byte array stream it wraps, and closing
                // byte array streams has no effect, so the closes that follow change nothing.
                if (ms != null) {
                    ms.close();
                    ms = null;
                }

                if (msCompressed != null) {
                    msCompressed.close();
                    msCompressed = null;
                }

                if (bos != null) {
                    bos.close();
                    bos = null;
                }

            }
        } catch (Exception e) {

            throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, e, m_langModule.GetMessageText("Error command 162."));
        }

        return bData;

    }


    @NonNull
    private AppDescriptor getAppDescriptor() {
        return appDescriptor;
    }

    /**
     * Decodes the record at m_nCurrentIndex, advances both the byte index and the operation
     * counter, and returns null once the header's count has been used up. The record layout is
     * little-endian: an int record id; a 21-byte timestamp ending in zero; an int SQL length, the
     * SQL bytes and a zero; an int parameter length, the parameter bytes and one more byte; an int
     * operation-id length, its bytes and a zero; one priority byte; and, for versions above 1, two
     * ints for priority and options.
     */
    public SqlData GetNextOperation() throws Exception {
        if (m_nCurrentOper >= m_header.getNumOpers())
            return null;

        int nLen = 0;
        byte[] bData;


        try {
            //Lee directamente del bytebuffer descomprimida.
            ByteArrayInputStream bais = new ByteArrayInputStream(m_bData, m_nCurrentIndex, m_bData.length - m_nCurrentIndex);
            LittleEndianDataInputStream dis = new LittleEndianDataInputStream(bais);

            int nRecordId = dis.readInt();
            m_nCurrentIndex += 4;

            // Before each field, a check like this one throws a batch error with its own message
            // number rather than read past the end of m_bData.
            if ((m_nCurrentIndex + 20) > m_bData.length)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 168."));

            // String Timestamp - TEXTO (20 bytes plus the terminating zero).
            bData = new byte[21];

            dis.read(bData, 0, bData.length);

            // The timestamp is a fixed 20 characters. The 21st byte must be the terminator; any
            // other value means the record is out of alignment.
            if (bData[20] != (byte) 0) {

                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 169."));
            }

            SqlData data = new SqlData(m_strRowIdField);

            data.setTimestamp(StringUtils.ReadFromBytes(bData));

            // Increment index
            m_nCurrentIndex += bData.length;

            // The record id read above is kept only in response format; otherwise it is dropped.
            if (m_bIsResponse == true)
                data.setRecordId(nRecordId);

            if ((m_nCurrentIndex + 4) > m_bData.length)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 170."));

            // Longitud de la sentencia sql
            nLen = dis.readInt();
            m_nCurrentIndex += 4;

            // Example: with 100 bytes left after the prefix, a length of 100 passes the check,
            // while 101 or any negative value is rejected.
            if (nLen < 0 || nLen > m_bData.length - m_nCurrentIndex)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 171."));

            bData = new byte[nLen + 1];
            dis.read(bData, 0, bData.length);

            if (bData[nLen] != (byte) 0) {
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 172."));
            }

            // The byte array still holds the trailing zero, so the decoded string ends with a NUL
            // character that goes to the parser.
            String strSql = new String(bData, getAppDescriptor().getCharset());

            // In preparsed batches, the SQL field carries the parser state encoded as Base64.
            // Otherwise the text is parsed here, and an SQL type of -1 afterwards is reported as a
            // syntax error.
            if (m_bPreparsedSqls)
                data.getParser().Deserialize(Base64.decode(strSql));
            else
                data.ParseSqlString(strSql);

            if (-1 == data.getSqlType())
                throw new ReplicationException(ReplicationErrorCodes.RPLR_SYNTAX_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 173."));

            //Increment index
            m_nCurrentIndex += bData.length;

            if ((m_nCurrentIndex + 4) > m_bData.length)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 174."));

            //Leemos la parte correspondiente al listado de NameBinParams
            nLen = dis.readInt();
            m_nCurrentIndex += 4;

            if (nLen < 0 || nLen > m_bData.length - m_nCurrentIndex)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 175."));

            bData = new byte[nLen + 1];
            dis.read(bData, 0, bData.length);

            // The parameter block is read with one byte beyond its declared length, matching the
            // zero that Write puts after it. Deserialization fills the operation's mappings.
            if (!ListBinParam.Deserialize(bData, data.getMappings()))
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 176."));

            //Increment index
            m_nCurrentIndex += bData.length;

            // Lenght of the operation ID (string)
            if ((m_nCurrentIndex + 4) > m_bData.length)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 177."));

            nLen = dis.readInt();
            m_nCurrentIndex += 4;

            if (nLen < 0 || nLen > m_bData.length - m_nCurrentIndex)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 178."));

            bData = new byte[nLen + 1];
            dis.read(bData, 0, bData.length);

            if (bData[nLen] != (byte) 0) {
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 179."));
            }

            data.setOperId(StringUtils.ReadFromBytes(bData));

            //Increment index
            m_nCurrentIndex += bData.length;

            // Priority map (byte)
            if ((m_nCurrentIndex + 1) > m_bData.length)
                throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 180."));

            // The priority is read as a single signed byte.
            data.setPriorityMap(dis.readByte());
            m_nCurrentIndex += 1;

            // Version 2 and later add two ints: a priority, and an options word whose low bit
            // marks a DM id record. Example: options 3 sets the flag and stores the priority as
            // DmIdPr; options 2 leaves both unset.
            if (m_nVersion > 1) {
                if ((m_nCurrentIndex + 8) > m_bData.length)
                    throw new ReplicationException(ReplicationErrorCodes.RPLR_BATCH_ERROR, "Error getting next operation.", m_langModule.GetMessageText("Error command 181."));
                int nPriority = dis.readInt();
                int nOptions = dis.readInt();
                if ((nOptions & 1) != 0) {
                    data.setIsDmId(true);
                    data.setDmIdPr(nPriority);
                    // These keep the last record id and operation id seen for each kind, which the
                    // getters at the end of the class return.
                    _lastDMID = data.getRecordId();
                    _lastOperDMID = data.getOperId();
                } else {
                    _lastID = data.getRecordId();
                    _lastOperID = data.getOperId();
                }
                //Increment index
                m_nCurrentIndex += 8;
            }

            // The counter only advances after a complete decode, so a record that fails is not
            // counted.
            ++m_nCurrentOper;

            return data;

        } catch (ReplicationException rex) {
            //Lo re-lanzo para conservar su codError
            throw rex;
        } catch (Exception e) {
            // Any other failure, such as running off the end of the stream, becomes encode error
            // 165.
            throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, e, m_langModule.GetMessageText("Error command 165."));
        }

    }

    /**
     * Serializes every added operation in the layout that GetNextOperation reads, then returns the
     * header followed by the body. The CRC covers the uncompressed body, while TotalLen is the
     * length of the body as sent.
     */
    public byte[] Write() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        LittleEndianDataOutputStream dos = new LittleEndianDataOutputStream(bos);

        try {
            for (int i = 0; i < m_operations.size(); i++) {
                SqlData data = m_operations.get(i);

                String strSql;

                if (m_bPreparsedSqls) {
                    // In preparsed mode, the serialized parser state is sent as Base64 instead of
                    // SQL text.
                    strSql = Base64.encodeBytes(data.getParser().Serialize());
                } else {
                    strSql = data.RegenerateSql();
                }

                dos.writeInt(data.getRecordId());

                String timeStampAsString = data.getTimestamp();

                // An empty timestamp is replaced with the current time, formatted by
                // RplUtils.DATE_FORMAT_SPAIN.
                if (StringUtils.IsEmptyString(timeStampAsString)) {
                    timeStampAsString = RplUtils.DATE_FORMAT_SPAIN.format(Calendar.getInstance().getTime());
                }

                // The timestamp and the operation id are encoded with the platform default
                // charset, while the SQL text uses the descriptor's charset.
                dos.write(timeStampAsString.getBytes());

                // Pad the timestamp with spaces up to 20 bytes
                for (int j = 0; j < 20 - timeStampAsString.getBytes().length; j++) {
                    // Example: a 19-byte timestamp gets one space, making 20 bytes before the
                    // zero. A timestamp longer than 20 bytes gets no padding.
                    dos.write(' ');
                }
                dos.writeByte(0);


                byte[] sqlBytes = strSql.getBytes(appDescriptor.getCharset());
                dos.writeInt(sqlBytes.length);
                dos.write(sqlBytes);

                dos.writeByte(0);

                byte[] parserBytes = ListBinParam.Serialize(data.getMappings());
                dos.writeInt(parserBytes.length);
                dos.write(parserBytes);
                dos.write(0);

                byte[] operationIdBytes = data.getOperId().getBytes();
                dos.writeInt(operationIdBytes.length);
                dos.write(operationIdBytes);
                dos.write(0);

                // Before version 2, the priority byte is written with 10 added. For example,
                // priority 3 is written as 13.
                if (m_nVersion < 2) {
                    byte nAux = (byte) (data.getPriorityMap() + 10);
                    dos.write(nAux);
                } else {
                    dos.write((byte) data.getPriorityMap());
                }

                if (m_nVersion >= 2) {
                    dos.writeInt(data.getDmIdPr());
                    dos.writeInt(data.getIsDmId() ? 1 : 0);
                }

            }

            RplCRC crc = new RplCRC();

            byte[] raw = bos.toByteArray();

            m_header.setCrc32(crc.getCrc(raw));
            byte[] rawBody = raw;

            // Any compression type other than NONE is deflated here.
            if (m_header.getCompression() != BatchCompressionType.BHO_COMPRESSION_NONE) {
                byte[] rawCompressed = Compress(raw);
                if (null != rawCompressed) {
                    rawBody = rawCompressed;
                    //We managed to compress the batch
                } else {
                    m_header.setCompression(BatchCompressionType.BHO_COMPRESSION_NONE);
                }
            }

            m_header.setTotalLen(rawBody.length);

            // This must run after the final compression choice so that the options bit in the
            // header matches the body.
            m_header.PackCompression();


            // A new stream is used so that the header, five ints making 20 bytes, comes before the
            // body.
            bos = new ByteArrayOutputStream();
            dos = new LittleEndianDataOutputStream(bos);
            m_header.Write(dos);
            dos.write(rawBody);

            return bos.toByteArray();

        } catch (ReplicationException rpex) {
            //Lo re-lanzo para que conserve su codError
            throw rpex;
        } catch (Exception e) {
            throw new ReplicationException(ReplicationErrorCodes.RPLR_ENCODE_ERROR, e, m_langModule.GetMessageText("Error command 182."));
        }

    }

    /**
     * Deflates the whole buffer in the zlib format that the InflaterInputStream in Decompress
     * reads. finish must run before toByteArray, or the end of the compressed data would be
     * missing.
     */
    private byte[] Compress(byte[] buffer) throws IOException {
        ByteArrayOutputStream bos = null;
        DeflaterOutputStream dos = null;

        try {
            byte[] bArrCompressedData;
            bos = new ByteArrayOutputStream();
            dos = new DeflaterOutputStream(bos);
            dos.write(buffer, 0, buffer.length);
            dos.flush();
            dos.finish();
            bArrCompressedData = bos.toByteArray();
            return bArrCompressedData;

        } finally {
            Utils.closeSafely(bos, dos);
        }
    }


    /**
     * The header's operation count follows the list size, and Write writes the header with that
     * count.
     */
    public void AddOperation(SqlData operation) {
        m_operations.add(operation);
        m_header.setNumOpers(m_operations.size());

    }

    /**
     * The number of operations decoded so far by GetNextOperation.
     */
    public int getCurrentOper() {
        return m_nCurrentOper;
    }

    /**
     * Stays at -1 until GetNextOperation decodes a version 2 record without the options flag.
     */
    private int _lastID;
    public int getLastID() {
        return _lastID;
    }

    /**
     * Stays at -1 until GetNextOperation decodes a version 2 record with the options flag.
     */
    private int _lastDMID;
    public int getLastDMID() {
        return _lastDMID;
    }

    private String _lastOperID;
    public String getLastOperID() {
        return _lastOperID;
    }

    private String _lastOperDMID;
    public String getLastOperDMID() {
        return _lastOperDMID;
    }

}
