/*
 * Opens the app's SQLite database and then loads the message file into it, as a Callable run on a
 * worker thread. call posts a status message, checks that the database file exists, builds a
 * connection string of "sqlite:" plus its absolute path, initializes the app data with it, and
 * then loads the message file. Any failure leaves call as a LoadDatabaseException, with other
 * exceptions wrapped in one.
 */
package com.pelvera.android.framework.asynctasks;

import androidx.annotation.NonNull;

import com.pelvera.android.framework.R;
import com.pelvera.android.framework.activities.LoadAppActivity;
import com.pelvera.android.framework.exceptions.LoadDatabaseException;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.sms.FrameworkSmsManager;
import com.pelvera.interfaces.IXoneAndroidApp;
import com.pelvera.interfaces.IXoneApp;
import com.pelvera.utils.LocalizationUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.Callable;

public class LoadDatabaseCallable implements Callable<Void> {

    private static final String TAG = "LoadDatabaseCallable";

    private final IXoneAndroidApp app;

    private final IXoneApp appData;

    public LoadDatabaseCallable(
            @NonNull IXoneAndroidApp app,
            @NonNull IXoneApp appData){

        this.app = app;
        this.appData = appData;

    }

    @Override
    public Void call() throws LoadDatabaseException{

        Thread.currentThread().setName(TAG);

        try {

            LoadAppActivity.sendLoadAppMessage(R.string.openbd);

            appData.setObjectPrefix("gen");

            final StringBuilder sConnectionString = new StringBuilder("sqlite:");

            File file = new File(
                            app.getFormatPathFile(
                                appData.getDataBasePath()));

            if (!file.exists()) {
                // Thrown inside the try but passed on unchanged by the first catch.
                throw new LoadDatabaseException(xoneApp.get().getString(R.string.database_file_not_found));
            }

            sConnectionString.append(file.getAbsolutePath());

            appData.Initialize(sConnectionString.toString());

            //Cargamos los sms del sec.
            loadSmsFile();

        }catch(LoadDatabaseException e){
            // Rethrown as-is so it is not wrapped a second time by the generic catch below.
            throw e;
        }catch(Exception e){
            throw new LoadDatabaseException(e);
        }
        return null;
    }

    /**
     * Resolves the path through the global app data, not this object's fields, and fails with
     * LoadDatabaseException if it is not loaded yet.
     */
    @NonNull
    private File getDatabaseFile(){
        final xoneApp context = xoneApp.get();
        final IXoneApp appData = xoneApp.getAppData();
        if(appData == null){
            throw new LoadDatabaseException("getDatabaseFile(): AppData is not loaded yet");
        }

        return new File(
                context.getFormatPathFile(
                    appData.getDataBasePath()));
    }

    @NonNull
    private File getSmsFile(){
        final xoneApp context = xoneApp.get();
        final File file = new File(LocalizationUtils.getLocaleFileName(
                                    context,
                                    context.getFormatPathFile("sms.ini.sec"),
                                    context.useTranslation()));

        if(file.exists()){
            return file;
        }

        return new File(LocalizationUtils.getLocaleFileName(
                context,
                context.getFormatPathFile("sms.ini"),
                context.useTranslation()));
    }

    private void loadSmsFile() throws IOException {

        final xoneApp context = xoneApp.get();

        final File smsFile = getSmsFile();

        // With no message file present the step is skipped and loading still succeeds.
        if(smsFile.exists() && smsFile.isFile()){

            final File dbFile = getDatabaseFile();

            FrameworkSmsManager.createSmsData(context,
                    smsFile,
                    context.getAppName(),
                    dbFile);
        }
    }
}
