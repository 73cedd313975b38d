/*
 * Declares the operations of a hotswap server. Most take a non-null JSON message and return a
 * HotswapMessage, and most declare the general Exception, so callers must handle it. A flag set
 * through setIsHotswappingCode and read back through isHotswappingCode is the only state the
 * interface exposes.
 */
package com.pelvera.interfaces;

import androidx.annotation.NonNull;

import com.pelvera.absclass.HotswapMessage;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public interface HotswapServer {
    void setIsHotswappingCode(boolean bIsHotswappingCode);
    boolean isHotswappingCode();

    HotswapMessage doLaunchApplication(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doSetAttribute(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doDeleteAttribute(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doSetCssAttribute(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doDeleteCssAttribute(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doListAppFiles(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doUploadFile(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doLoadCollection(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doLoadIncludeFile(@NonNull JSONObject jsonMsg) throws Exception;

    /**
     * doState and doStatus take no message and declare only JSON and I/O errors.
     */
    HotswapMessage doState() throws JSONException, IOException;

    HotswapMessage doDirectDownload(@NonNull JSONObject jsonMsg) throws JSONException, IOException;

    HotswapMessage doRefresh(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doReplaceProperty(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doRunScript(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doExitApplication(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doStatus() throws JSONException, IOException;

    HotswapMessage doDebug(JSONObject jsonMsg) throws JSONException;

    HotswapMessage doEnableLiveEditionMode() throws Exception;

    HotswapMessage doDisableLiveEditionMode() throws Exception;

    HotswapMessage doEnableVoiceRecognition(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doSpeak(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doRelayout(@NonNull JSONObject jsonMsg) throws Exception;

    HotswapMessage doEnableDeviceLogging() throws Exception;

    HotswapMessage doDisableDeviceLogging() throws Exception;

    /**
     * Returns nothing and takes two JSON objects; it declares InterruptedException, so callers
     * must handle thread interruption.
     */
    void downloadAllFiles(@NonNull JSONObject jsonData, @NonNull JSONObject jsonDownloadParams) throws InterruptedException, IOException, JSONException;

    /**
     * Takes a parsed JSON object and, like the do handlers, returns a HotswapMessage.
     */
    HotswapMessage handleClientResponse(@NonNull JSONObject json) throws Exception;

}
