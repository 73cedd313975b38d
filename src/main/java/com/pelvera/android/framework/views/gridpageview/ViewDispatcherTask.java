/*
 * Loads grid images page by page on a background thread and hands them to the UI thread in
 * batches. Callers queue ImageActionStruct items per page in mapActions. The worker drains the
 * current page's queue first and then preloads up to nPageSize pages on each side. Each item
 * becomes a file path, either from the HTTP cache (download if missing or stale) or from a local
 * path, and is then decoded at its requested size. onProgressUpdate shows each bitmap and records
 * it in the shared mapBitmaps so that RemoveActions can recycle a page later. StopCycle pauses the
 * work for 300 ms through a Timer, and LongStopCycle ends it.
 */
package com.pelvera.android.framework.views.gridpageview;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.PicturesUtils;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IDisposable;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import xone.utils.StringUtils;

/**
 * An AsyncTask whose worker returns the exception that stopped it, or null; it also implements
 * IDisposable so that its shared state can be cleared.
 */
public class ViewDispatcherTask extends
        AsyncTask<Void, ImageActionStruct, Exception> implements IDisposable {
    private static final String TAG = "GridPageViewViewDispatcherTask";
    /**
     * Page numbers known to the task; its size bounds forward preloading, and RemoveActions acts
     * only on pages listed here.
     */
    private final CopyOnWriteArrayList<Integer> lstPages = new CopyOnWriteArrayList<>();
    /**
     * Queues of pending image loads keyed by page number; the worker processes each queue from the
     * head and removes an item only after handling it.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<ImageActionStruct>> mapActions = new ConcurrentHashMap<>();
    /**
     * Raised while onProgressUpdate runs on the UI thread; the worker polls it every 50 ms after
     * publishing a batch.
     */
    private boolean bIsUiRunning;
    private IXoneAndroidApp app;
    private int nPageSize, nCurrentPage = 0, nColumns, nBaseWidth, nBaseHeight, nScreenWidth, nScreenHeight;
    /**
     * bPauseCycle stops the worker between items; bOnlyCurrentPage lets the current page keep
     * draining even while paused; bSoftCancel makes the loop exit after a few short sleeps.
     */
    private boolean bPauseCycle,bOnlyCurrentPage,bSoftCancel;
    private final Timer timer = new Timer();
    /**
     * The pending 300 ms resume scheduled by StartCycle, kept so that a later pause or restart can
     * cancel it.
     */
    private TimerTask pendingResume;
    /**
     * Set by doInBackground so that LongStopCycle can notify the worker while it waits on its own
     * thread monitor.
     */
    private Thread backgroundAsyncTaskThread;
    /**
     * Supplied by the caller and filled on the UI thread with the bitmaps shown for each page;
     * dispose clears it.
     */
    private final ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> mapBitmaps;

    /**
     * The base width and height are read from the app once, here, and used for every dimension
     * conversion afterwards.
     */
    public ViewDispatcherTask(@NonNull IXoneAndroidApp app, @NonNull ConcurrentHashMap<Integer, CopyOnWriteArrayList<Bitmap>> mapBitmaps, int nPageSize, int nColumns, int nScreenWidth, int nScreenHeight) {
        this.app = app;
        this.nPageSize = nPageSize;
        this.nColumns = nColumns;
        this.mapBitmaps = mapBitmaps;
        this.nBaseWidth= app.getBaseWidth();
        this.nBaseHeight= app.getBaseHeight();
        this.nScreenWidth= nScreenWidth;
        this.nScreenHeight= nScreenHeight;
        bPauseCycle = false;
        bOnlyCurrentPage = false;
        bSoftCancel = false;
    }

    /**
     * Recycles every bitmap in the list and then empties it; a null list is ignored.
     */
    private synchronized void cleanBitmapList(CopyOnWriteArrayList<Bitmap> lstBitmap) {
        if (lstBitmap == null) {
            return;
        }

        for (final Bitmap element : lstBitmap) {
            Utils.recycleBitmapSafely(element);
        }

        lstBitmap.clear();
    }


    /**
     * Drops the pending loads for a page and recycles the bitmaps already shown for it; pages not
     * in lstPages are ignored.
     */
    public synchronized void RemoveActions(Integer nPage) {
        if (!lstPages.contains(nPage))
            return;

        mapActions.remove(nPage);
        cleanBitmapList(mapBitmaps.get(nPage));
    }

    public synchronized void setCurrentPage(int nCurrentPage) {
        this.nCurrentPage= nCurrentPage;
    }

    /**
     * Converts the width and height strings into pixels and decodes the file at that size.
     */
    private Bitmap loadBitmap(String imgPath, String WidthSource, String HeightSource, int baseWidth, int baseHeight, int parentWidth, int parentHeight, int screenWidth, int screenHeight) {
        int Width = 0,Height= 0;

        // Percentage sizes need a known parent size
        if (TextUtils.isEmpty(WidthSource) || !WidthSource.endsWith("%") || parentWidth >= 0)
            Width = com.pelvera.android.utils.Utils.getDimensionFromString(xoneApp.get(), WidthSource, baseWidth, parentWidth,screenWidth);

        // A negative width from the conversion is stored as 0 before decoding.
        if (Width < 0) {
            Width = 0;
        }

        if (TextUtils.isEmpty(HeightSource) || !HeightSource.endsWith("%") || parentHeight >= 0)
            Height = com.pelvera.android.utils.Utils.getDimensionFromString(xoneApp.get(), HeightSource, baseHeight, parentHeight,screenHeight);

        return PicturesUtils.getPicture(new File(imgPath), Width, Height, false);
    }

    /**
     * Creates the page's list the first time a bitmap is stored for that page.
     */
    private void addBitmapToList(int page, Bitmap bmp) {
        CopyOnWriteArrayList<Bitmap> lstBitmap = mapBitmaps.get(page);
        if (lstBitmap == null) {
            lstBitmap = new CopyOnWriteArrayList<>();
            mapBitmaps.put(page, lstBitmap);
        }
        lstBitmap.add(bmp);
    }

    /**
     * Runs on the UI thread for each published batch, so the ImageView calls here are made on the
     * UI thread.
     */
    @Override
    protected void onProgressUpdate(ImageActionStruct... progress) {
        super.onProgressUpdate(progress);
        try {
            bIsUiRunning = true;
            if (progress == null)
                return;

            for (ImageActionStruct element : progress) {
                // When the aspect ratio is not kept, the view stretches the bitmap to its bounds.
                if (!element.keepAspectRatio)
                    element.imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                if (element.bitmap != null) {
                    element.imageView.setImageBitmap(element.bitmap);
                    // The minimum size matches the decoded bitmap, so the view is never laid out
                    // smaller than its image.
                    element.imageView.setMinimumHeight(element.bitmap.getHeight());
                    element.imageView.setMinimumWidth(element.bitmap.getWidth());
                    try {
                        // Recording the bitmap under its page is what lets RemoveActions recycle
                        // it later.
                        if (mapBitmaps != null && element.bitmap!= null)
                            addBitmapToList(element.page,element.bitmap);
                    } catch (final Exception e) {
                        e.printStackTrace();
                    }
                }

                // Clearing the struct's references means a processed item no longer holds the view
                // or the bitmap.
                element.bitmap = null;
                element.imageView = null;
            }
        } finally {
            bIsUiRunning = false;
        }
    }

    /**
     * Called only when the URL has a query part, so sQuery is not null here; path and query are
     * both lowercased.
     */
    @NonNull
    private static String getImageCleanPath(URL url)
    {
        String sPath= url.getPath().toLowerCase();
        String sQuery= url.getQuery().toLowerCase();
        String[] areImageExtensions= {
            ".jpg",".png",".gif",".bmp"
        };

        for(String sImageExtension : areImageExtensions)
            if(sPath.endsWith(sImageExtension))
                return sPath;

        // The image name may be inside the query string
        for(String sImageExtension : areImageExtensions) {
            int nIndex= sQuery.indexOf(sImageExtension);
            if(nIndex >= 0) {
                // Example: path "/data/img" (9 chars) and query "name=pic.png&x=1" give ".png" at
                // index 8, so the substring ends at 9+8+4+1=22, which yields
                // "/data/img/name=pic.png".
                final String sTotalPath= Utils.getWellFormedFilePath((sPath + "/" + sQuery).substring(0, sPath.length() + nIndex + sImageExtension.length() + 1));
                return sTotalPath;
            }
        }
        File sParent= new File(sPath);

        if(sParent.isFile())
            sParent= sParent.getParentFile();

        // With no extension anywhere, the value after the last "=" in the query is taken as the
        // file name in the parent folder; a query without "=" is kept whole after the path.
        int nIndex= sQuery.lastIndexOf('=');
        if(nIndex == -1)
            return Utils.getWellFormedFilePath(sPath + "/" + sQuery);

        // Example: query "id=42" under the folder "/data/img" gives the path "<absolute
        // /data/img>/42".
        sPath= sQuery.substring(nIndex+1);
        return sParent.getAbsolutePath() + "/" + sPath;
    }

    /**
     * Turns the path into a file URL; when the URL's file part equals its path (no query), the
     * input is returned unchanged, and otherwise the query is folded into a file name.
     */
    @NonNull
    public static String getWellFormedImagePath(@NonNull final String sPath) throws MalformedURLException
    {
        URL urlLocal= new File(sPath).toURI().toURL();

        if(TextUtils.equals(urlLocal.getFile(), urlLocal.getPath()))
            return sPath;

        return getImageCleanPath(urlLocal);
    }

    /**
     * Rebuilds the URL through the multi-argument URI constructor, which quotes characters that
     * are illegal in a URI, such as spaces; on any failure the original URL is returned.
     */
    private static URL getWellFormedURL(URL urlOriginal)
    {
        try {
            return new URI(urlOriginal.getProtocol(), urlOriginal.getUserInfo(), urlOriginal.getHost(), urlOriginal.getPort(), urlOriginal.getPath(), urlOriginal.getQuery(), urlOriginal.getRef()).toURL();
        }
        catch(Exception anyException) {
            anyException.printStackTrace();
        }
        return urlOriginal;
    }

    /**
     * Compares canonical, lowercased paths, so ".." segments and symbolic links are resolved
     * before the prefix test.
     */
    private static boolean isInsideFolder(String sFolder, String sPath) throws IOException {
        String sCanonicalFolder = new File(sFolder == null ? "" : sFolder).getCanonicalPath().toLowerCase();
        String sCanonicalPath = new File(sPath).getCanonicalPath().toLowerCase();
        // The trailing separator stops "/x/cache/media" from matching "/x/cache/media2/a.png".
        if (!sCanonicalFolder.endsWith(File.separator)) {
            sCanonicalFolder = sCanonicalFolder + File.separator;
        }
        return sCanonicalPath.startsWith(sCanonicalFolder);
    }

    /**
     * Returns the absolute path of an existing regular file for the item, or null; an I/O error
     * from the download propagates to the caller.
     */
    @Nullable
    private String downloadImage(ImageActionStruct imgData, String dataBrutePath, String appExecutionPath) throws Exception {
        String imgPath = imgData.imgPath;
        long cache_timeout = imgData.cache_timeout;
        URL imgUrl = null;
        // A string that does not parse as a URL leaves imgUrl null and is treated as a local path.
        try {
            imgUrl = new URL(imgPath);
        } catch (Exception e) {
        }

        String sAbsPath = null;
        // Any protocol starting with "http" (http or https) goes through the download cache under
        // "cache/media".
        if (imgUrl != null && imgUrl.getProtocol().startsWith("http")) {


            final StringBuilder iconRelPath = new StringBuilder();
            if (!TextUtils.isEmpty("cache/media")) {
                iconRelPath.append("/");
                iconRelPath.append("cache/media");
            }

            final String sCacheFolder = Utils.getAbsolutePath(dataBrutePath, appExecutionPath, StringUtils.TrimFirstString(iconRelPath.toString(), "/"), false);
            // The URL's file part (path plus query) is appended to the cache folder, so each
            // distinct URL gets its own cache file.
            sAbsPath= getWellFormedImagePath(Utils.getAbsolutePath(dataBrutePath, appExecutionPath, StringUtils.TrimFirstString(iconRelPath.append(imgUrl.getFile()).toString(), "/"), false));
            // Rejects targets that resolve outside the cache folder, for example a URL path
            // containing "..".
            if (TextUtils.isEmpty(sAbsPath) || !isInsideFolder(sCacheFolder, sAbsPath)) {
                Utils.DebugLog("XoneAndroidFramework", "ViewDispatcherTask(): image path outside of cache folder");
                return null;
            }
            final File iconFile = new File(sAbsPath);

            if(isCancelled())
                return null;

            // A negative cache_timeout means a cached file never expires; otherwise it is in
            // minutes, so a value of 10 refetches files older than 600000 ms.
            if (!iconFile.exists() || (cache_timeout >= 0 && iconFile.lastModified() < Calendar.getInstance().getTimeInMillis() - (cache_timeout * 60L * 1000L))) {
                Utils.downloadFileSync(getWellFormedURL(imgUrl), sAbsPath);
            }

            // length() is 0 both for an empty file and for one that does not exist, so a failed or
            // empty download is deleted and fetched once more.
            if (iconFile.length() == 0) {
                if (iconFile.exists() && !iconFile.delete()) {
                    throw new IOException("Cannot delete file " + iconFile.getAbsolutePath());
                }
                Utils.downloadFileSync(getWellFormedURL(imgUrl), sAbsPath);
            }

            if(isCancelled())
                return null;
        } else {
            // Non-HTTP paths are resolved against the app name and execution path, with no
            // download.
            sAbsPath = Utils.getAbsolutePath(app.getAppName(), app.getExecutionPath(), imgPath, false);
        }
        if(TextUtils.isEmpty(sAbsPath)) {
            Utils.DebugLog("XoneAndroidFramework", "ViewDispatcherTask(): imgPath == null");
            return null;
        }

        final File iconFile = new File(sAbsPath);
        if((iconFile.exists()) && (iconFile.isFile()))
            return iconFile.getAbsolutePath();

        return null;
    }

    /**
     * Drains one page's queue the same way as the current page, but it stops as soon as the task
     * is paused, with no current-page override. The method is synchronized and holds the task's
     * lock for the whole page, including downloads and waits, so setCurrentPage, changeCycle and
     * the other synchronized methods block until it returns.
     */
    private synchronized void doPageContent(List<ImageActionStruct> lstToProcess, int nPageIndex) throws Exception {
        if (!mapActions.containsKey(nPageIndex))
            return;

        final CopyOnWriteArrayList<ImageActionStruct> lstPageActionsList= mapActions.get(nPageIndex);
        if ((lstPageActionsList == null) || (lstPageActionsList.size() <= 0))
            return;

        while ((lstPageActionsList.size() > 0) && (!isCancelled()) && (!bPauseCycle)) {
            final ImageActionStruct imgData = lstPageActionsList.get(0);

            final String sPath = downloadImage(imgData, app.getAppName(), app.getExecutionPath());
            if (!TextUtils.isEmpty(sPath)) {
                imgData.bitmap = loadBitmap(sPath, imgData.sWidth, imgData.sHeight, nBaseWidth, nBaseHeight, imgData.parentWidth, imgData.parentHeight,nScreenWidth,nScreenHeight);
                imgData.page = nPageIndex;
                lstToProcess.add(imgData);
            }

            // Publishes a batch once it reaches one row (nColumns items); toArray hands the UI
            // thread a copy, so clearing the list afterwards does not affect the batch.
            if (lstToProcess.size() >= nColumns) {
                publishProgress(lstToProcess.toArray(new ImageActionStruct[0]));
                while (bIsUiRunning)
                    Thread.sleep(50);
                lstToProcess.clear();
            }
            // The item is removed only after it is handled; if downloadImage throws, it stays
            // queued and the exception ends the task.
            lstPageActionsList.remove(0);
        }
    }

    /**
     * Returns the exception that ended the loop so that onPostExecute can print it; an interrupt
     * from cancel(true) also ends up here.
     */
    @Override
    protected Exception doInBackground(Void... params) {
        backgroundAsyncTaskThread = Thread.currentThread();
        backgroundAsyncTaskThread.setName(TAG);
        try {
            {
                final CopyOnWriteArrayList<ImageActionStruct> lstToProcess = new CopyOnWriteArrayList<>();
                int nHardWaitLoop= 0;
                while (!isCancelled()) {
                        // With nothing to do, the worker blocks on its own thread monitor until it
                        // is notified (as LongStopCycle does) or interrupted.
                        if((bPauseCycle)||(mapActions.size() <= 0)||(lstPages.size() <= 0)) {
                            synchronized (Thread.currentThread()) {
                                Thread.currentThread().wait();
                            }
                        } else {
                            // The page is copied so that every item in this pass is tagged with
                            // the same page, even if setCurrentPage runs meanwhile.
                            final int nCurrentPageIndex = nCurrentPage;

                            if (mapActions.containsKey(nCurrentPageIndex)) {
                                final CopyOnWriteArrayList<ImageActionStruct> lstPageActionsList = mapActions.get(nCurrentPageIndex);
                                if ((lstPageActionsList != null) && (lstPageActionsList.size() > 0)) {
                                    // bOnlyCurrentPage lets the current page finish even if a
                                    // pause arrives during this loop.
                                    while ((lstPageActionsList.size() > 0) && (!isCancelled()) && ((!bPauseCycle)||(bOnlyCurrentPage))) {
                                        final ImageActionStruct imgData = lstPageActionsList.get(0);

                                        final String sPath = downloadImage(imgData, app.getAppName(), app.getExecutionPath());
                                        if (!TextUtils.isEmpty(sPath)) {
                                            imgData.bitmap = loadBitmap(sPath, imgData.sWidth, imgData.sHeight, nBaseWidth, nBaseHeight, imgData.parentWidth, imgData.parentHeight,nScreenWidth,nScreenHeight);
                                            imgData.page = nCurrentPageIndex;
                                            lstToProcess.add(imgData);
                                        }

                                        if (lstToProcess.size() >= nColumns) {
                                            publishProgress(lstToProcess.toArray(new ImageActionStruct[0]));
                                            while (bIsUiRunning)
                                                Thread.sleep(50);
                                            lstToProcess.clear();
                                        }
                                        lstPageActionsList.remove(0);
                                    }
                                }
                            }
                            // Flushes a partial last row of the current page before moving on to
                            // preloading.
                            if ((!isCancelled())&&(lstToProcess.size() > 0)) {
                                publishProgress(lstToProcess.toArray(new ImageActionStruct[0]));
                                lstToProcess.clear();
                            }
                            // The current-page override lasts for a single pass only.
                            bOnlyCurrentPage= false;
                            // Preload the neighbouring pages on both sides
                            for (int nIndexAux = 0; nIndexAux < nPageSize; ++nIndexAux) {
                                // Example: with current page 3, nPageSize 2 and 5 pages, the order
                                // is 4, 2, then 1; page 5 is skipped because it is not below
                                // lstPages.size().
                                final int nPageIndexIterator = nCurrentPage + nIndexAux + 1;
                                if (nPageIndexIterator < lstPages.size())
                                    doPageContent(lstToProcess, nPageIndexIterator);

                                int nPageIndexIteratorInv = nCurrentPage - nIndexAux - 1;

                                if (nPageIndexIteratorInv >= 0)
                                    doPageContent(lstToProcess, nPageIndexIteratorInv);

                                if ((isCancelled())||(bPauseCycle))
                                    break;
                            }
                            if ((!isCancelled())&&(lstToProcess.size() > 0)) {
                                publishProgress(lstToProcess.toArray(new ImageActionStruct[0]));
                                lstToProcess.clear();
                            }
                        }
                        // Without a soft cancel the loop simply repeats until the task is
                        // cancelled.
                        if(!bSoftCancel)
                            continue;

                        // Soft cancel: give up after a few short waits
                        nHardWaitLoop++;
                        try {
                            Thread.sleep(100);
                            // The counter rises by one each pass, so the loop breaks on the sixth
                            // pass after bSoftCancel is set, or earlier if the sleep is
                            // interrupted.
                            if (nHardWaitLoop <= 5) {
                                continue;
                            }
                        } catch (final InterruptedException anyException) {
                        }
                        break;
                    }
            }
        } catch (final Exception anyEx) {
            return anyEx;
        }
        return null;
    }

    /**
     * A short pause: the worker stops between items, and a resume is scheduled 300 ms later.
     * Repeated calls keep pushing the resume back, because each call cancels the previous one.
     */
    public synchronized void StopCycle() {
        changeCycle(true);
        StartCycle();
    }

    /**
     * Permanent stop: cancel(true) interrupts the worker, and the notify wakes it if it is blocked
     * in wait() so that it sees the cancellation.
     */
    public synchronized void LongStopCycle() {
        cancel(true);
        if (backgroundAsyncTaskThread != null) {
            synchronized (backgroundAsyncTaskThread) {
                backgroundAsyncTaskThread.notify();
            }
        }
        // Cancelling the timer drops any pending resume and makes later scheduling impossible.
        timer.cancel();
        timer.purge();
        bPauseCycle= true;
        bOnlyCurrentPage= true;
    }

    /**
     * Cancels any scheduled resume before setting the pause flag, so an older resume cannot undo a
     * newer pause.
     */
    public synchronized void changeCycle(boolean isPaused) {
        if (pendingResume != null)
            pendingResume.cancel();
        // purge() removes cancelled tasks from the timer's queue.
        timer.purge();
        this.bPauseCycle = isPaused;
    }

    public synchronized void StartCycle() {
        // LongStopCycle has cancelled the timer for good; a stopped task is not resumed.
        if (isCancelled())
            return;
        if (pendingResume != null)
            pendingResume.cancel();
        timer.purge();
        // The resume runs on the Timer's thread and goes through the synchronized changeCycle.
        timer.schedule(pendingResume = new TimerTask() {

            @Override
            public void run() {
                changeCycle(false);				
            }
        }, 300);
    }

    /**
     * Reached after cancel(); AsyncTask calls this instead of onPostExecute.
     */
    @Override
    protected void onCancelled() {
        dispose();
    }

    /**
     * Called on the UI thread when doInBackground returns; any exception it returned is printed,
     * and then the state is cleared.
     */
    @Override
    protected void onPostExecute(Exception e) {
        if (e != null)
            e.printStackTrace();

        dispose();
    }

    /**
     * Empties the page list, the queues and the shared bitmap map without recycling the bitmaps,
     * and stops the timer; it always returns true.
     */
    @Override
    public boolean dispose() {
        lstPages.clear();
        mapActions.clear();
        mapBitmaps.clear();
        timer.cancel();
        timer.purge();
        return true;
    }
}
