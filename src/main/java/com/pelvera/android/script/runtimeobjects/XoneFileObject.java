package com.pelvera.android.script.runtimeobjects;

import android.content.Context;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IScriptRuntime;
import com.pelvera.interfaces.IXoneAndroidApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Locale;

import xone.interfaces.IRuntimeObject;
import xone.interfaces.IRuntimeScope;
import xone.interfaces.IRuntimeTypeInfo;
import xone.interfaces.RuntimeTypeInfoType;
import xone.interfaces.XoneScriptException;
import xone.interfaces.RuntimeParameterType;
import xone.runtime.scripting.XoneVBSTypeInfoHolder;
import xone.utils.NumberUtils;
import xone.utils.StringUtils;

/**
 * File access object for scripts.
 */
public class XoneFileObject implements IRuntimeObject {
    /**
     * Keys are lower-cased with Locale.US, so GetTypeInfo must lower-case the same way to find
     * them.
     */
    private static final Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = createTypeInfoData();
    private final Context context;
    private final IScriptRuntime scriptRuntime;
    private boolean bEndOfFile;
    private File file;
    private BufferedReader br;
    private FileInputStream fis;
    private FileOutputStream fos;

    /**
     * Only the members listed here get type info; Put, Input, InputB, WriteFields, InputFields and
     * the date members are served by Invoke but have no entry.
     */
    private static Hashtable<String, IRuntimeTypeInfo> createTypeInfoData() {
        Hashtable<String, IRuntimeTypeInfo> lstTypeInfoList = new Hashtable<>();

        {
            final String functionName = "Open";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);
            xoneObjTypeInfo.AddParam("file", RuntimeParameterType.RTTI_PARAM_STRING, false);
            xoneObjTypeInfo.AddParam("mode", RuntimeParameterType.RTTI_PARAM_INT, false);
            xoneObjTypeInfo.AddParam("access", RuntimeParameterType.RTTI_PARAM_INT, true);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "LinePrint";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);
            xoneObjTypeInfo.AddParam("data", RuntimeParameterType.RTTI_PARAM_STRING, false);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "LineInputString";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "Close";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "Delete";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "EOF";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "LOC";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }

        {
            final String functionName = "LOF";
            XoneVBSTypeInfoHolder xoneObjTypeInfo = new XoneVBSTypeInfoHolder(functionName, RuntimeTypeInfoType.RTTI_FUNCTION);

            lstTypeInfoList.put(functionName.toLowerCase(Locale.US), xoneObjTypeInfo);
        }


        return lstTypeInfoList;
    }

    /* (non-Javadoc)
     * @see xone.interfaces.IRuntimeObject#getName()
     */
    @Override
    public String getName() {
        return "File";
    }

    /* (non-Javadoc)
     * @see xone.interfaces.IRuntimeObject#getDefaultMethod()
     */
    @Override
    public String getDefaultMethod() {
        return null;
    }

    /**
     * Gets execution scope of current runtime object. It if local or global to all scripts.
     *
     * @return current scope
     */
    @Override
    public IRuntimeScope getScope() {
        return null;
    }

    /* (non-Javadoc)
     * @see xone.interfaces.IRuntimeObject#Invoke(java.lang.String, int, java.lang.Object[])
     */
    @Override
    public Object Invoke(String sFunctionName, int iFlag, Object[] oParameters) throws IOException, XoneScriptException {
        // This uses Locale.US, like GetTypeInfo, so names match the lower-case literals below
        // under any default locale.
        String fName = sFunctionName.toLowerCase(Locale.US);

        if (fName.equals("datecreated")) {
            return dateCreated();
        } else if (fName.equals("open")) {
            return openFile(oParameters);
        } else if (fName.equals("lineprint")) {
            return linePrint(oParameters);
        } else if (fName.equals("put")) {
            return put(oParameters);
        } else if (fName.equals("writefields")) {
            return writeFields(oParameters);
        } else if (fName.equals("lineinputstring")) {
            return lineInputString();
        } else if (fName.equals("input")) {
            return input(oParameters);
        } else if (fName.equals("inputb")) {
            return inputB(oParameters);
        } else if (fName.equals("inputfields")) {
            return inputFields(oParameters);
        } else if (fName.equals("close")) {
            return closeFile();
        } else if (fName.equals("delete")) {
            return deleteFile();
        } else if (fName.equals("datelastaccessed")) {
            return dateLastAccessed();
        } else if (fName.equals("eof")) {
            return endOfFile();
        } else if (fName.equals("loc")) {
            return loc();
        } else if (fName.equals("lof")) {
            return lof();
        } else {
            throw new UnsupportedOperationException(sFunctionName + "(): Not implemented");
        }
    }

    /* (non-Javadoc)
     * @see xone.interfaces.IRuntimeObject#GetTypeInfo(java.lang.String)
     */
    @Override
    public IRuntimeTypeInfo GetTypeInfo(String sMemberName) {
        String lName = sMemberName.toLowerCase(Locale.US);
        if (lstTypeInfoList.containsKey(lName)) {
            return lstTypeInfoList.get(lName);
        }

        return null;
    }

    /**
     * Gets property manager of the current object.
     *
     * @param sFunctionName function name (or property) to get property manager.
     * @return IPropertyManager of the object or NULL if not found/implemented
     */
    @Override
    public Object GetPropertyManager(String sFunctionName, Object[] oParameters) throws XoneScriptException {
        return null;
    }

    public XoneFileObject(Context context, IScriptRuntime scriptRuntime) {
        this.context = context;
        this.scriptRuntime = scriptRuntime;
        bEndOfFile = false;
    }

    /*********************************************************************/
    //region Propiedades de File
    /*********************************************************************/
    private Object dateCreated() {
        if (file != null) {
            return file.lastModified();
        } else
            return null;
    }

    //endregion


	/*********************************************************************/
    //region Metodos de File
	/*********************************************************************/

    /**
     * Open method closes any open streams and opens a file.
     * file.Open(string FileName, int Mode)
     * FileName : Identifier of the file to open.
     * Mode : 2 opens the file for writing (its contents are erased),
     * any other value opens it for reading.
     *
     * @param oParameters File name and mode.
     * @return Always true.
     */
    private boolean openFile(Object... oParameters) throws IOException {
        Boolean bRet = true;
        // Any streams from a previous Open are closed first so only one file is ever open per
        // object.
        closeStreams();

        Utils.CheckNullParameters("Open", oParameters);
        Utils.CheckIncorrectParamCount("Open", oParameters, 2);

        final String fName = StringUtils.SafeToString(oParameters[0]);
        final int iMode = NumberUtils.SafeToInt(oParameters[1]);

        IXoneAndroidApp xoneApp = (IXoneAndroidApp) context.getApplicationContext();
        // The file is resolved relative to the application's name and execution path.
        file = Utils.getFile(xoneApp.getAppName(), xoneApp.getExecutionPath(), fName, false, 1);

        // Both branches are identical: mode 2 truncates the file for writing, any other mode reads
        // it.
        if (oParameters.length != 2) {
            if (iMode == 2) {
                fos = new FileOutputStream(file);
            } else {
                fis = new FileInputStream(file);
            }
        } else {
            if (iMode == 2) {
                fos = new FileOutputStream(file);
            } else {
                fis = new FileInputStream(file);
            }
        }

        long size = file.length();
        // End of file starts true only for an empty file; after that it is updated only by the
        // line readers.
        bEndOfFile = (size == 0);

        return bRet;
    }

    /**
     * LinePrint method prints a line in an opened text file
     *
     * @param oParameters Must contain the line to be printed.
     * @return Always true.
     * @throws XoneScriptException
     * @throws IOException
     */
    private boolean linePrint(Object... oParameters) throws XoneScriptException, IOException {
        String data = "";
        Utils.CheckNullParameters("LinePrint", oParameters);
        Utils.CheckIncorrectParamCount("LinePrint", oParameters, 1);

        data = StringUtils.SafeToString(oParameters[0]);

        if (fos == null)
            throwFileNotOpenedException("LinePrint");

        // String.getBytes uses the platform default charset; the line ends with a lone '\n'.
        fos.write(data.getBytes());
        fos.write('\n');

        return true;
    }

    /**
     * Put method writes a line in an opened file known previously
     * through openFile method
     *
     * @param oParameters Must contain the line to be written.
     * @return Always true.
     * @throws IOException         Exception thrown by java io
     * @throws XoneScriptException Exception thrown by Xone
     */
    private boolean put(Object... oParameters) throws IOException, XoneScriptException {
        String data = "";
        Utils.CheckNullParameters("Put", oParameters);
        Utils.CheckIncorrectParamCount("Put", oParameters, 1);

        if (fos == null)
            throwFileNotOpenedException("Put");

        data = StringUtils.SafeToString(oParameters[0]);
        // Put writes no line terminator, so successive Puts run together on one line.
        fos.write(data.getBytes());

        return true;
    }

    /**
     * WriteFields method writes a String, or a String[] joined by commas, as a line
     * to a file opened by openFile method
     *
     * @param oParameters String or String[] depending on the data
     * @return Always true.
     * @throws IOException         Exception thrown by java io
     * @throws XoneScriptException Exception thrown by Xone
     */
    private boolean writeFields(Object... oParameters) throws XoneScriptException, IOException {
        Utils.CheckNullParameters("WriteFields", oParameters);
        Utils.CheckIncorrectParamCount("WriteFields", oParameters, 1);

        if (fos == null)
            throwFileNotOpenedException("WriteFields");

        if (oParameters[0] instanceof String[]) {
            String[] sData = (String[]) oParameters[0];
            // The fields are joined by plain commas, the form InputFields splits back.
            String line = TextUtils.join(",", sData);
            fos.write(line.getBytes());
        } else {
            String line = StringUtils.SafeToString(oParameters[0]);
            fos.write(line.getBytes());
        }
        fos.write('\n');

        return true;
    }

    /**
     * LineInputString method reads the next line in a text file and
     * returns a String with the line
     *
     * @return Next line in the file or an empty string if end of file is reached
     * @throws IOException         Exception thrown by java io
     * @throws XoneScriptException Exception thrown by Xone
     */
    private String lineInputString() throws XoneScriptException, IOException {

        if (fis == null)
            throwFileNotOpenedException("LineInputString");

        // The buffered reader is created lazily on the open input stream and reused until
        // closeStreams, so its read-ahead makes later byte reads or Loc skip buffered data.
        if (br == null) {
            InputStreamReader isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
        }

        String sLine = br.readLine();

        bEndOfFile = (sLine == null);

        // End of file reads back as an empty string, the same as a blank line, so EOF must be
        // checked to tell them apart.
        return sLine == null ? "" : sLine;
    }

    /**
     * Input method reads a string of a given length from a text file.
     *
     * @param oParameters Must contain the length of the string to read.
     * @return Readed string.
     * @throws IOException         Exception thrown by java io
     * @throws XoneScriptException Exception thrown by Xone
     */
    private String input(Object... oParameters) throws XoneScriptException, IOException {
        Utils.CheckNullParameters("Input", oParameters);
        Utils.CheckIncorrectParamCount("Input", oParameters, 1);
        int iMaxDataRead = 0;

        if (fis == null)
            throwFileNotOpenedException("Input");

        iMaxDataRead = NumberUtils.SafeToInt(oParameters[0]);

        // A negative length fails when allocating the buffer; the read may fill fewer bytes than
        // asked, and the result holds only the bytes read.
        final byte[] bufData = new byte[iMaxDataRead];

        int iRead = fis.read(bufData, 0, iMaxDataRead);

        return new String(bufData, 0, Math.max(iRead, 0));
    }

    /**
     * InputB method reads a string of a given length from a text file and
     * return data as bytes.
     *
     * @param oParameters Must contain the length of the string to read.
     * @return Readed string.
     * @throws IOException         Exception thrown by java io
     * @throws XoneScriptException Exception thrown by Xone
     */
    private byte[] inputB(Object... oParameters) throws XoneScriptException, IOException {
        Utils.CheckNullParameters("InputB", oParameters);
        Utils.CheckIncorrectParamCount("InputB", oParameters, 1);
        int iMaxDataRead = 0;

        if (fis == null)
            throwFileNotOpenedException("InputB");

        iMaxDataRead = NumberUtils.SafeToInt(oParameters[0]);

        final byte[] bufData = new byte[iMaxDataRead];
        int iRead = fis.read(bufData, 0, iMaxDataRead);
        if (iRead < iMaxDataRead)
            return Arrays.copyOf(bufData, Math.max(iRead, 0));

        return bufData;
    }

    /**
     * Reads the next line of the file and returns it split by commas.
     *
     * @param oParameters Must contain one parameter.
     * @return String[] with the comma separated fields of the line, or an empty string at end of file.
     * @throws IOException         Exception thrown by java io
     * @throws XoneScriptException Exception thrown by Xone
     */
    private Serializable inputFields(Object... oParameters) throws XoneScriptException, IOException {
        Utils.CheckNullParameters("InputFields", oParameters);
        Utils.CheckIncorrectParamCount("InputFields", oParameters, 1);

        if (fis == null)
            throwFileNotOpenedException("InputFields");

        if (br == null) {
            InputStreamReader isr = new InputStreamReader(fis);
            br = new BufferedReader(isr);
        }

        String sLine = br.readLine();

        bEndOfFile = (sLine == null);

        // A line "a,b," splits to ["a","b"], since split drops trailing empty fields; end of file
        // returns "" instead of an array.
        return sLine == null ? "" : sLine.split(",");
    }

    /**
     * Close method closes the opened file in the current process
     *
     * @throws IOException         Exception thrown by java io
     * @return Always True.
     */
    private boolean closeFile() throws IOException {
        closeStreams();

        return true;
    }

    /**
     * Delete method deletes the opened file in the current process
     *
     * @throws IOException         Exception thrown by java io
     * @return True if there was no file or it was deleted.
     */
    private boolean deleteFile() throws IOException {

        closeStreams();

        // Deleting closes streams first but keeps the file reference, so LOF and a second Delete
        // still refer to it.
        if (file != null)
            return file.delete();
        else
            return true;
    }

    /**
     * EndOfFile method returns a true result when a filepointer is at
     * the end of a file or it returns false. It  is to be used with Open,
     * Line and other file I/O functions
     *
     * @throws XoneScriptException Exception thrown by Xone
     * @return True if the end of the file was reached.
     */
    private boolean endOfFile() throws XoneScriptException {

        // EOF needs a file open for reading; after opening for writing it throws.
        if (fis == null)
            throwFileNotOpenedException("EndOfFile");

        return bEndOfFile;
    }

    //endregion

	/*********************************************************************/
    //region Propiedades de File
	/*********************************************************************/

    /**
     * Loc method gets the current position within an open file
     *
     * @throws XoneScriptException Exception thrown by Xone
     * @throws IOException         Exception thrown by java io
     */
    private long loc() throws XoneScriptException, IOException {

        if (fis == null)
            throwFileNotOpenedException("Loc");

        long iLocationPos = 0;

        // Position is file size minus the bytes still available, e.g. 100 - 40 = 60; once the
        // buffered reader has read ahead, this counts those buffered bytes as consumed.
        iLocationPos = file.length() - fis.available();

        return iLocationPos;
    }

    /**
     * LOF method returns the current size of an open file, returns
     * 0 if there isn't an opened file or if it's empty
     */
    private long lof() {
        long lLength = 0;

        if (file != null)
            lLength = file.length();

        return lLength;
    }

    //endregion

    private void closeStreams() throws IOException {
        // The reader wraps fis, so closing it closes fis too; closing fis again afterwards is
        // harmless for a FileInputStream.
        if (br != null)
            br.close();
        if (fis != null)
            fis.close();
        if (fos != null)
            fos.close();

        // If a close above throws, these resets are skipped and the fields keep the old streams.
        br = null;
        fis = null;
        fos = null;
        bEndOfFile = false;
    }

    private void throwFileNotOpenedException(String method) throws XoneScriptException {
        throw new XoneScriptException(method + "(): No file opened", -2, scriptRuntime.getCurrentCodeLine());
    }

    private Object dateLastAccessed() {
        // TODO Write dateLastAccessed method code

        return null;
    }
}
