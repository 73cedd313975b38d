/*
 * Runs one background file-replication cycle for a named app. It loads the app's descriptor,
 * checks the mobile-data restriction, reads the queue of pending files from the database helper
 * and walks that queue in order. Entries of replica type 1 are uploaded in fixed-size blocks:
 * command 15 opens the transfer and command 16 carries each block, resuming from the block index
 * the server returns. Other entries are downloaded over HTTP from the descriptor's download URL.
 * Progress and final status codes are written back through the database helper. onHandleWork sets
 * the shared fields appDescriptor, appContext, replicaUrls and, in websocket mode, wsTransport,
 * and the transfer methods read them afterwards.
 */
package com.pelvera.replicator;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.pelvera.android.utils.ConnectionQuality;
import com.pelvera.android.utils.Utils;
import com.pelvera.replicator.connections.WebSocketTransportV2;
import com.pelvera.replicator.data.FileDataList;
import com.pelvera.replicator.helpers.DatabaseFilesHelper;
import com.pelvera.replicator.protocol.RplCRC;
import com.pelvera.replicator.protocol.RplCommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.json.JSONObject;

import xone.utils.ByteArrayBuffer;
import xone.utils.IntentUtils;

/**
 * JobIntentService runs each enqueued cycle on a background worker thread. The instance fields
 * hold per-cycle state that onHandleWork fills in before any transfer method reads it.
 */
public class ReplicatorIntentFiles extends JobIntentService
{
    /**
     * These block sizes apply only when the descriptor's packet size is zero or negative.
     * sendOneFile picks one from the measured connection quality, and 32 KB is the fallback for
     * any quality value not matched by a case.
     */
    @SuppressWarnings({"PointlessArithmeticExpression", "UnusedDeclaration"})
    private static final int BLOCK_SIZE_32KB = 32 * 1024;
    private static final int BLOCK_SIZE_64KB = 64 * 1024;
    private static final int BLOCK_SIZE_128KB = 128 * 1024;
    private static final int BLOCK_SIZE_256KB = 256 * 1024;
    private static final int BLOCK_SIZE_512KB = 512 * 1024;

    /**
     * The replica server addresses are refreshed from the descriptor on every cycle. They are
     * passed to every transferData call and to the websocket download.
     */
    private String[] replicaUrls;

    private AppDescriptor appDescriptor;
    /**
     * Created only when the descriptor is in websocket mode. While it is null, downloadFileData
     * takes the HTTP path.
     */
    private WebSocketTransportV2 wsTransport;
    /**
     * The application context, set in onHandleWork before any database helper call is made through
     * this class.
     */
    private Context appContext;

    /**
     * Only the app name travels in the intent, and onHandleWork looks the descriptor up again by
     * that name. The fixed job id groups every enqueued cycle under one job, because
     * JobIntentService expects the same id for a given service class.
     */
    public static void enqueueCycle(@NonNull Context ctx, @NonNull AppDescriptor appDescriptor)
    {
        RplLogger.LogVerbose(" *** RPLFILE: Attempting to enqueue new work.");

        // Switching to the application context keeps the queued work from holding a reference to a
        // shorter-lived context such as an activity.
        ctx = ctx.getApplicationContext();
        final Intent intent = new Intent();

        intent.putExtra("com.pelvera.android.framework.appname", appDescriptor.getAppName());

        JobIntentService.enqueueWork(ctx,
                                     ReplicatorIntentFiles.class,
                                     R.id.job_id_replicator_files,
                                     intent);

        RplLogger.LogVerbose(" *** RPLFILE: Work enqueued successfully.");
    }

    /**
     * Entrypoint called by JobIntentService
     * This code will run off the UI thread, so a service or async task here is NOT necessary
     *
     *
     * @param intentFiles Intent that tells us what to do
     */
    @Override
    protected void onHandleWork(@NonNull final Intent intentFiles)
    {
        try
        {
            RplLogger.LogVerbose(" *** RPLFILE: ReplicatorIntentFiles starting cycle.");

            // The parameter is annotated non-null but is still checked here. A null intent ends
            // the cycle without doing any work.
            if (intentFiles == null)
            {
                RplLogger.LogError(" *** RPLFILE: Invoked with null intent parameter, skipping cycle");
                return;
            }

            // This key must match the one written by enqueueCycle, or the cycle stops at the
            // empty-name check below.
            final String appName = IntentUtils.SafeGetString(intentFiles, "com.pelvera.android.framework.appname");

            if (TextUtils.isEmpty(appName))
            {
                RplLogger.LogError(" *** RPLFILE: No app name found in intent");
                return;
            }

            appDescriptor = AppDescriptor.get(getApplicationContext(), appName);

            if (appDescriptor == null)
            {
                RplLogger.LogError(" *** RPLFILE: Application descriptor not found");
                return;
            }

            // When the descriptor forbids file replication on mobile data and the device is on
            // mobile data, the whole cycle is skipped, uploads and downloads alike. The queue is
            // left untouched for a later cycle.
            if (!appDescriptor.getRestrictions().isReplicaFilesWithMobileDataAllowed())
            {
                if (RplUtils.isOnMobileDataNetwork(getApplicationContext()))
                {
                    RplLogger.LogDebug(" *** RPLFILE: Skipped cycle because of mobile data network restriction");
                    return;
                }
            }

            // The shared fields are assigned only after every early-return check has passed, so
            // the helpers below never run with them unset in this cycle.
            appContext = getApplicationContext();

            replicaUrls = appDescriptor.getReplicaAddress();

            // The pending list is filtered by the replica license. Both a null list and an empty
            // list end the cycle.
            final FileDataList fileList = DatabaseFilesHelper.getFileList(appContext, appDescriptor.getReplicaLicense());

            if (fileList == null)
            {
                RplLogger.LogVerbose(" *** RPLFILE: List of pending files is null. Finishing cycle");
                return;
            }

            if (fileList.size() == 0)
            {
                RplLogger.LogVerbose(" *** RPLFILE: No files ready to be sent or received found. Finishing cycle");
                return;
            }

            // These counts are used only for logging; the loop below decides the direction of each
            // entry on its own.
            final int filesToSend = fileList.getReplicaOutCount();
            final int filesToReceive = fileList.getReplicaInCount();

            if (filesToSend > 0)
            {
                RplLogger.LogVerbose(" *** RPLFILE: Found " + filesToSend + " files ready to be sent");
            }
            else
            {
                RplLogger.LogVerbose(" *** RPLFILE: Nothing to send");
            }

            if (filesToReceive > 0)
            {
                RplLogger.LogVerbose(" *** RPLFILE: Found " + filesToReceive + " files ready to be received");
            }
            else
            {
                RplLogger.LogVerbose(" *** RPLFILE: Nothing to receive");
            }

            // The websocket transport is built here, but the loop below downloads over HTTP
            // directly. Only downloadFileData reads wsTransport.
            if (appDescriptor.isWebSocketMode())
            {
                wsTransport = new WebSocketTransportV2(appContext, appDescriptor, appDescriptor.getRemoteBrokerParams());
            }

            // Entries are handled strictly in list order. When sendOneFile returns false, meaning
            // no session could be obtained, the loop stops and the remaining files wait for a
            // later cycle. Downloads return nothing, so a failed download never stops the loop.
            for (int i = 0; i < fileList.size(); i++)
            {
                // replica type 1 = file to send, otherwise file to receive
                if (fileList.get(i).getReplicaType() == 1)
                {
                    if (!sendOneFile(appDescriptor.getAppName(), fileList.get(i).getFileName()))
                    {
                        break;
                    }
                }
                else
                {
                    downloadOneFileByHttp(fileList.get(i).getFileName(), appDescriptor.getFileDownloadUrl());
                }
            }

        }
        catch (Exception ex)
        {
            // Any exception aborts the remaining entries. Nothing is rethrown, so the job still
            // finishes normally.
            RplLogger.LogError(" *** RPLFILE ERROR:", ex);
        }
        finally
        {
            RplLogger.LogVerbose(" *** RPLFILE: Cycle finished");
        }
    }

    /**
     * Formats the current time with the device's default locale and time zone. The result is sent
     * as the "ts" parameter of both upload commands.
     */
    private String getTS()
    {
        return ( SimpleDateFormat.getDateTimeInstance().format( GregorianCalendar.getInstance().getTime() ) );
    }

    /**
     * Converts the block buffer to a byte array and delegates to the array overload.
     */
    private int sendBufferData(String strAppName,
                               ByteArrayBuffer dataBuf,
                               String strId,
                               String strBlocks,
                               String strBlockSize,
                               String strActualBlock)
    {
        return (sendBufferData(strAppName, dataBuf.toByteArray(), strId, strBlocks, strBlockSize, strActualBlock));
    }

    /**
     * Sends one block as command 16 and returns the server's status code, which sendOneFile treats
     * as accepted only when it is 0. It returns 20 when no valid session can be obtained. It
     * returns 17 when there is no reply or when any exception is thrown.
     */
    private int sendBufferData(String strAppName,
                               byte[] dataBuf,
                               String strId,
                               String strBlocks,
                               String strBlockSize,
                               String strActualBlock)
    {
        try
        {
            if (!isOnline())
            {
                return (20);
            }
            else
            {
                // Dumps the session id only at log levels above 4.
                if (appDescriptor.getLogLevel() > 4)
                {
                    RplLogger.LogDebug(" *** RPLFILE SEND: Current SID: " + RplUtils.getByteArrayRepresentation(appDescriptor.get_sid()) + " appname: " + strAppName);
                }

                final RplCommand objCommand = new RplCommand();

                objCommand.setCommand(16);
                objCommand.setSID(appDescriptor.get_sid());
                objCommand.setParam("id", strId);
                objCommand.setParam("ts", getTS());
                objCommand.setParam("blocks", strBlocks);
                objCommand.setParam("blocksize", strBlockSize);
                objCommand.setParam("block", strActualBlock);
                // The CRC is computed over the raw block before wrapping, so it covers only the
                // file bytes and not the command envelope.
                objCommand.setParam("crc", new RplCRC().getHexCrc(dataBuf));
                objCommand.setBinParam("data", dataBuf);

                // dataBuf is reassigned to the fully encoded command. From this line on it no
                // longer holds only the block.
                dataBuf = objCommand.prepareBuffer(appDescriptor);
                final RplCommand objRetCommand = appDescriptor.transferData(replicaUrls, dataBuf, appDescriptor.getTimeOut());

                if (objRetCommand != null)
                {
                    return (objRetCommand.getRetStatus());
                }
                else
                {
                    return (17);
                }
            }
        }
        catch (Exception ex)
        {
            RplLogger.LogError(" *** RPLFILE ERROR:", ex);
            return (17);
        }
    }

    /**
     * Returns false only when isOnline fails before the transfer opens, which stops the caller's
     * loop. Missing files, refused opens, failed blocks and exceptions all return true so the next
     * file is tried. The flow is: resolve the file, choose a block size, announce the name and
     * block count with command 15, then stream blocks from the index the server returns.
     */
    private boolean sendOneFile(String strAppName, String strFileName)
    {
        File f = new File(strFileName);
        FileInputStream fis = null;
        BufferedInputStream bufferedInputStream = null;
        Integer nActualBlock = 0;
        long nTotalBytes;
        int nTotalBlocks;
        int nBlockSize;
        int nRetCode;
        String strFileId;

        try
        {
            if (appDescriptor.getLogLevel() > 0)
            {
                RplLogger.LogVerbose(" *** RPLFILE: Start sending file: " + f.getName());
            }

            // The file may be resolved to a relocated copy in the app's files folder. If so, its
            // queue entry has already been renamed by this point.
            f = findPendingFile(f);

            // A missing path or a non-file path returns true, so one bad entry does not block the
            // others. Its queue status is not changed here.
            if (!f.exists())
            {
                RplLogger.LogError(" *** RPLFILE ERROR: File does not exist: " + f.getAbsolutePath());
                return true;
            }
            else if (!f.isFile())
            {
                RplLogger.LogError(" *** RPLFILE ERROR: Something weird happened, the specified path exists but it is not a file: " + f.getAbsolutePath());
                return true;
            }
        }
        catch (Exception ex)
        {
            RplLogger.LogError(" *** RPLFILE ERROR:", ex);
        }

        try
        {
            // A positive packet size from the descriptor overrides the network-based choice. For
            // example, with no packet size set and a SLOW connection, blocks are 128 KB.
            nBlockSize = appDescriptor.getPacketSize();

            if (nBlockSize <= 0)
            {
                ConnectionQuality connectionQuality = Utils.getConnectionQuality(getApplicationContext());
                switch (connectionQuality)
                {
                    case VERY_SLOW:
                        RplLogger.LogVerbose(" *** RPLFILE: Very slow network");
                        nBlockSize = BLOCK_SIZE_64KB;
                        break;
                    case SLOW:
                        RplLogger.LogVerbose(" *** RPLFILE: Slow network");
                        nBlockSize = BLOCK_SIZE_128KB;
                        break;
                    case FAST:
                        RplLogger.LogVerbose(" *** RPLFILE: Fast network");
                        nBlockSize = BLOCK_SIZE_256KB;
                        break;
                    case VERY_FAST:
                        RplLogger.LogVerbose(" *** RPLFILE: Very fast network");
                        nBlockSize = BLOCK_SIZE_512KB;
                        break;
                    default:
                        nBlockSize = BLOCK_SIZE_32KB;
                        break;
                }
            }

            nTotalBytes = f.length();

            RplLogger.LogVerbose(" *** RPLFILE: Total file size: " + nTotalBytes);

            // This is ceiling division. For example, 300,000 bytes with 131,072-byte blocks gives
            // 2 full blocks and a remainder of 37,856, so 3 blocks.
            nTotalBlocks = ((int) nTotalBytes / nBlockSize);

            if ((nTotalBytes % nBlockSize) > 0)
            {
                nTotalBlocks++;
            }

            RplLogger.LogVerbose(" *** RPLFILE: Number of blocks: " + nTotalBlocks);

            // A zero-length file yields 0 blocks. It is skipped with true and stays queued for a
            // later cycle.
            if (nTotalBlocks == 0)
            {
                RplLogger.LogVerbose(" *** RPLFILE: Ooops, number of blocks is 0. Is the file already open? Skipping and retrying in next replica cycle");
                return true;
            }

            // isOnline may perform a logon here. Failing it is the only path that returns false.
            if (!isOnline())
            {
                RplLogger.LogError(" *** RPLFILE ERROR: Logon error");
                return (false);
            }
            else
            {
                final RplCommand objCommand = new RplCommand();

                objCommand.setCommand(15);
                objCommand.setParam("file", f.getName());
                objCommand.setParam("blocksize", String.valueOf(nBlockSize));

                if (appDescriptor.getLogLevel() > 0)
                {
                    RplLogger.LogVerbose(" *** RPLFILE: Package size: " + nBlockSize);
                }

                objCommand.setParam("blocks", String.valueOf(nTotalBlocks));
                objCommand.setParam("ts", getTS());
                objCommand.setParam("cpx", "0");
                objCommand.setSID(appDescriptor.get_sid());

                if (appDescriptor.getLogLevel() > 4)
                {
                    RplLogger.LogDebug(" *** RPLFILE SEND: Current SID: " + RplUtils.getByteArrayRepresentation(appDescriptor.get_sid()) + " App name: " + strAppName);
                }

                if (appDescriptor.getLogLevel() > 0)
                {
                    RplLogger.LogVerbose(" *** RPLFILE: Preparing data buffer");
                }

                final byte[] dataBuf = objCommand.prepareBuffer(appDescriptor);
                final RplCommand objRetCommand = appDescriptor.transferData(replicaUrls, dataBuf, appDescriptor.getTimeOut());

                // A null reply is logged here and again in the else branch below; either way the
                // method returns true.
                if (objRetCommand == null)
                {
                    RplLogger.LogError(" *** RPLFILE: RplCommand is null");
                }

                if (objRetCommand != null)
                {
                    nRetCode = objRetCommand.getRetStatus();

                    if (nRetCode == 0)
                    {
                        // The block count and block size are persisted before streaming, so the
                        // per-block progress written below has totals to refer to.
                        setBlocksData(f.getAbsolutePath(), nTotalBlocks, nBlockSize);
                        // "lb" is the block index to resume from. A missing or non-numeric value
                        // throws, which the outer catch logs, and the method then returns true.
                        nActualBlock = Integer.valueOf(objRetCommand.getParam("lb"));
                        strFileId = objRetCommand.getParam("id");

                        // The byte offset is the block index times the block size. For example, lb
                        // = 2 with 64 KB blocks skips 131,072 bytes.
                        long totalSkipped = nActualBlock * nBlockSize;
                        try
                        {
                            fis = new FileInputStream(f);
                            bufferedInputStream = new BufferedInputStream(fis);

                            // The number of bytes actually skipped is logged, since skip reports
                            // how many bytes it really passed over.
                            long skipped = bufferedInputStream.skip(totalSkipped);

                            RplLogger.LogVerbose(" *** RPLFILE: Skipped " + skipped + " bytes on InputStream");

                            // The buffer's capacity equals the block size, so a single read fills
                            // at most one block.
                            final ByteArrayBuffer auxBuffer = new ByteArrayBuffer(nBlockSize);
                            int nReadBytes;
                            int blockResult = 0;

                            // The "blocksize" parameter sent with each block is the number of
                            // bytes actually read, so a short final block reports its own length.
                            // The total block count is always the one announced at open.
                            while ( (nReadBytes = bufferedInputStream.read(auxBuffer.buffer())) != -1)
                            {
                                auxBuffer.setLength(nReadBytes);

                                blockResult = sendBufferData(strAppName,
                                                             auxBuffer,
                                                             strFileId,
                                                             String.valueOf(nTotalBlocks),
                                                             String.valueOf(nReadBytes),
                                                             String.valueOf(nActualBlock));

                                // The first non-zero status stops streaming. Blocks accepted
                                // before it stay recorded through setBlocksTransferred.
                                if (blockResult != 0)
                                {
                                    RplLogger.LogError(" *** RPLFILE: Error sending file. Reason code: " + blockResult);
                                    break;
                                }
                                else
                                {
                                    if (appDescriptor.getLogLevel() > 0)
                                    {
                                        RplLogger.LogVerbose(" *** RPLFILE: Block transferred -> " + (nActualBlock + 1));
                                    }

                                    // Stores the number of blocks done so far, which is one more
                                    // than the zero-based index just sent.
                                    setBlocksTransferred(f, nActualBlock + 1);
                                }

                                nActualBlock++;
                            }

                            // blockResult also stays 0 when nothing could be read after the skip,
                            // and in that case the file is marked 201.
                            if (blockResult == 0)
                            {
                                markFileWithStatus(f.getAbsolutePath(), 201);

                                if (appDescriptor.getLogLevel() > 0)
                                {
                                    RplLogger.LogVerbose(" *** RPLFILE: File sent -> " + f.getName());
                                }
                            }
                            else
                            {
                                // The failing block's code, such as 17 or 20, becomes the file's
                                // stored status.
                                markFileWithStatus(f.getAbsolutePath(), blockResult);

                                RplLogger.LogError(" *** RPLFILE ERROR: File marked with status code -> " + blockResult);
                            }
                        }
                        finally
                        {
                            // Both streams are closed whether streaming finished or stopped early.
                            Utils.closeSafely(bufferedInputStream, fis);
                        }
                    }
                    else
                    {
                        // A non-zero status from the open command is only logged. The file status
                        // is unchanged and the method still returns true.
                        RplLogger.LogError(" *** RPLFILE ERROR: " + objRetCommand.getStringResult());
                    }
                }
                else
                {
                    RplLogger.LogError(" *** RPLFILE ERROR: Communication error");
                }

                return true;
            }
        }
        catch (Exception e)
        {
            RplLogger.LogError(" *** RPLFILE ERROR:", e);
        }

        return (true);
    }

    /**
     * Returns the given file when it exists as a regular file. Otherwise it looks for the same
     * name in the app's files folder and, if found there, returns that file after moving the queue
     * entry to the new path. When neither exists it returns the original, so the caller's
     * existence check reports it.
     */
    @NonNull
    private File findPendingFile(@NonNull File file)
    {
        if (file.exists() && file.isFile())
        {
            return file;
        }
        else
        {
            // if the file does not exist, lets see if the absolute path has changed
            // look for file in the app files folder, using the file name
            final String strFileName = file.getName();
            final File v3Files = appDescriptor.getFiles();

            final File v3File = new File (v3Files, strFileName);
            if (v3File.exists() && v3File.isFile())
            {
                RplLogger.LogError(" *** RPLFILE ERROR: File path has changed, we will update the database and continue.\nOld path: " + file.getAbsolutePath() + "\nNew path: " + v3File.getAbsolutePath());
                // The queue is updated before returning, so the later status writes, which look
                // entries up by absolute path, match the renamed entry.
                DatabaseFilesHelper.renameFileInQueue(appContext, file, v3File);
                return v3File;
            }
            else
            {
                return file;
            }
        }
    }

    @Nullable
    private String getUrlFromString(@NonNull String url)
    {
        try
        {
            StringBuilder strUrl;
            if (!url.toLowerCase().trim().startsWith("http://") && !url.toLowerCase().trim().startsWith("https://"))
            {
                strUrl = new StringBuilder("http://");
                strUrl.append(url.trim());
            }
            else
            {
                strUrl = new StringBuilder(url);
            }

            if (!strUrl.toString().endsWith("/"))
            {
                strUrl.append("/");
            }

            return strUrl.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Downloads the URL prefix plus the file's base name into localFileName and blocks until the
     * request completes. Empty arguments return silently with no status change. An existing
     * regular file is deleted first, while an existing directory or an undeletable file throws,
     * which the catch below handles.
     */
    private void downloadOneFileByHttp(String localFileName, String urlPrefix)
    {
        File file = null;

        try
        {
            if (TextUtils.isEmpty(localFileName) || TextUtils.isEmpty(urlPrefix))
            {
                return;
            }

            file = new File(localFileName);

            RplLogger.LogVerbose(" *** RPLFILE: Receiving file " + file.getName() + " by HTTP protocol");

            if (file.exists())
            {
                if (file.isDirectory())
                {
                    throw new IOException("downloadOneFileByHttp() error, path " + file.getAbsolutePath() + " already exists and it is a directory");
                }

                if (!file.delete())
                {
                    throw new IOException("downloadOneFileByHttp() error, path " + file.getAbsolutePath() + " already exists but cannot be deleted");
                }
            }

            final Uri uri = Uri.parse( getUrlFromString(urlPrefix) + file.getName() );
            String sAbsolutePath = file.getAbsolutePath();

            // execute the request and wait for it to finish
            final AsyncHttpGet get = new AsyncHttpGet(uri);
            // executeFile writes the response body to the local path, and get() blocks the worker
            // until the transfer ends. Downloads are therefore processed one at a time.
            AsyncHttpClient.getDefaultInstance().executeFile(get, sAbsolutePath, new AsyncHttpClient.FileCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, File file)
                {
                    // On error, a missing response or a response code of 201 stores 202. Any other
                    // code is stored as the file's status. A completed transfer stores 201.
                    if (e != null)
                    {
                        if (response == null || response.code() == 201)
                        {
                            // the 202 status code means "Accepted" (request accepted, but not processed yet)
                            markFileWithStatus(sAbsolutePath, 202);
                            RplLogger.LogError(" *** RPLFILE: Error downloading file " + sAbsolutePath + ", no status code returned by remote server. Marking file with default status code 202");
                        }
                        else
                        {
                            int code = response.code();
                            markFileWithStatus(sAbsolutePath, code);
                            RplLogger.LogError(" *** RPLFILE: Error downloading file " + sAbsolutePath + ", server returned status code " + code);
                        }
                    }
                    else
                    {
                        // 201 = file downloaded OK
                        markFileWithStatus(sAbsolutePath, 201);
                        RplLogger.LogVerbose(" *** RPLFILE: File " + sAbsolutePath + " downloaded OK and marked with status 201");
                    }
                }

                @Override
                public void onConnect(AsyncHttpResponse response)
                {
                    RplLogger.LogVerbose(" *** RPLFILE: Connected to HTTP server");
                }
            }).get();
        }
        catch (Exception ex)
        {
            // Reached by setup failures and by exceptions from waiting on the request. Any partial
            // local file is deleted, and the status is not changed here.
            RplLogger.LogError(" *** RPLFILE ERROR:", ex);

            // delete the file in case an exception occurred during transfer
            if (file != null && file.exists())
            {
                if (!file.delete())
                {
                    RplLogger.LogError("Error, could not delete file " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Synchronized per instance. Without websocket mode or a transport, it performs the HTTP
     * download, which writes the file and its status itself, and returns {"direct": true} as a
     * marker. Otherwise it returns the websocket transport's JSON result. Returns null if an
     * exception is thrown.
     */
    public synchronized JSONObject downloadFileData(String localFileName,
                                                    String remoteFileName,
                                                    int timeOut,
                                                    boolean webScoketMode,
                                                    String urlPrefix)
    {
        try
        {
            if (!(webScoketMode) || (wsTransport == null))
            {
                downloadOneFileByHttp(localFileName, urlPrefix);
                return new JSONObject().put("direct", true);
            }
            else
            {
                return wsTransport.downloadFile(replicaUrls, remoteFileName, timeOut);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Gets the file's data through downloadFileData. A websocket result is base64-decoded from
     * "data" into the local file. The status becomes "error.errorCode" when an error object is
     * present, 202 when no bytes were written, and 201 otherwise. Null and "direct" results return
     * without marking, because the HTTP path marks its own status.
     */
    @TargetApi(8)
    private void downloadOneBrokerFile(String localFileName, String urlPrefix)
    {
        final int MAX_BUFFER = 1024;
        File file = null;

        try
        {
            if (TextUtils.isEmpty(localFileName))
            {
                return;
            }

            file = new File(localFileName);

            if (file.exists())
            {
                if (!file.delete())
                {
                    RplLogger.LogError("Error, could not delete file " + file.getAbsolutePath());
                }
            }

            int nStatusCode = 201;
            JSONObject joResult = downloadFileData(localFileName, file.getName(), appDescriptor.getTimeOut(), appDescriptor.isWebSocketMode(), urlPrefix);

            if (joResult == null)
            {
                return;
            }

            // The HTTP path has already written the file and recorded its status.
            if (joResult.has("direct"))
            {
                return;
            }

            if (joResult.has("error"))
            {
                nStatusCode = joResult.getJSONObject("error").getInt("errorCode");
                RplLogger.LogError(" *** RPLFILE ERROR: " + joResult.getJSONObject("error").getString("errorMsg"));
            }

            if (!joResult.has("error"))
            {
                final FileOutputStream fos = new FileOutputStream(localFileName);
                long totalBytes = 0;
                try
                {
                    ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(joResult.getString("data"), Base64.DEFAULT));
                    try
                    {
                        byte[] buffer = new byte[MAX_BUFFER];
                        int length;
                        // Copies the decoded bytes in 1024-byte chunks while counting them.
                        // totalBytes drives the empty-file check below.
                        while ((length = bais.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, length);
                            totalBytes += length;
                        }
                    }
                    finally
                    {
                        Utils.closeSafely(bais);
                    }
                }
                catch (Exception ex)
                {
                    RplLogger.LogError(" *** RPLFILE ERROR:", ex);
                }
                finally
                {
                    Utils.closeSafely(fos);
                }

                // An empty payload leaves a zero-length file. After a 50 ms pause that file is
                // deleted and the status becomes 202.
                if (file.exists() && totalBytes == 0)
                {
                    Thread.sleep(50);
                    if (!file.delete())
                    {
                        RplLogger.LogError("Error, could not delete file " + file.getAbsolutePath());
                    }
                    nStatusCode = 202;
                }
            }

            // Runs for both the error and the success outcomes, so every websocket result that
            // reaches this point gets a status.
            markFileWithStatus(file.getAbsolutePath(), nStatusCode);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            RplLogger.LogError(" *** RPLFILE ERROR:", ex);

            // delete the file in case an exception occurred during transfer
            if (file != null && file.exists())
            {
                if (!file.delete())
                {
                    RplLogger.LogError("Error, could not delete file " + file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Helper exceptions are logged rather than rethrown, so a failed status write does not
     * interrupt the current transfer.
     */
    private void markFileWithStatus(String strFileName, int nStatusCode)
    {
        try
        {
            DatabaseFilesHelper.markFileWithStatus(appContext, strFileName, nStatusCode);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            RplLogger.LogError(" *** RPLFILE ERROR:", ex);
        }
    }

    /**
     * Exceptions are only printed, so failing to record the block totals does not stop the upload.
     */
    private void setBlocksData(String strFileName, int totalBlocks, int blockSize)
    {
        try
        {
            DatabaseFilesHelper.setBlocksData(appContext, strFileName, totalBlocks, blockSize);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Exceptions are only printed, so a failed progress write does not stop the block loop.
     */
    private void setBlocksTransferred(File f, int transferredBlocks)
    {
        try
        {
            DatabaseFilesHelper.setBlocksTransferred(appContext, f, transferredBlocks);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Reuses the current session when the SID is valid and keep-session is on. Otherwise it
     * attempts a logon and then reports whether the SID is valid. A failed logon yields false, and
     * exceptions from doLogon propagate to the caller's catch.
     */
    private boolean isOnline() throws Exception
    {
        return ( (appDescriptor.isValidSid() && appDescriptor.isKeepSession()) || appDescriptor.doLogon() ) ? appDescriptor.isValidSid() : false;
    }
}
