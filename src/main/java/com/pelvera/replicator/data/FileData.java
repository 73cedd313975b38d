/*
 * Holds one immutable record about a replicated file, built from the columns of a database cursor
 * row. It keeps the file name, status, replica type, block size, block count, current block and
 * server id. All fields are final and read only through getters. getFile turns the stored name
 * into a java.io.File.
 */
package com.pelvera.replicator.data;

import android.database.Cursor;

import androidx.annotation.NonNull;

import java.io.File;

import xone.utils.CursorUtils;

public class FileData
{
    @NonNull
    private final String sFileName;
    private final int nStatus;
    private final int nReplicaType;
    private final int nBlockSize;
    private final int nBlocks;
    private final int nBlock;
    private final int nIdServer;

    /**
     * Only the cursor constructor calls this, so every instance comes from a cursor row.
     */
    private FileData(@NonNull String sFileName, int nStatus, int nReplicaType, int nBlockSize, int nBlocks, int nBlock, int nIdServer)
    {
        this.sFileName = sFileName;
        this.nStatus = nStatus;
        this.nReplicaType = nReplicaType;
        this.nBlockSize = nBlockSize;
        this.nBlocks = nBlocks;
        this.nBlock = nBlock;
        this.nIdServer = nIdServer;
    }

    /**
     * Reads each column by name from the cursor as it is passed in, and nothing here moves the
     * cursor, so the caller must first position it on the wanted row.
     */
    public FileData(@NonNull Cursor cursor)
    {
        this(CursorUtils.getString(cursor, "FILENAME"),
                CursorUtils.getInt(cursor, "STATUS"),
                CursorUtils.getInt(cursor, "REPLICATYPE"),
                CursorUtils.getInt(cursor, "BLOCKSIZE"),
                CursorUtils.getInt(cursor, "BLOCKS"),
                CursorUtils.getInt(cursor, "BLOCK"),
                CursorUtils.getInt(cursor, "IDSERVER"));
    }

    @NonNull
    public String getFileName()
    {
        return sFileName;
    }

    public int getStatus()
    {
        return nStatus;
    }

    public int getReplicaType()
    {
        return nReplicaType;
    }

    public int getBlockSize()
    {
        return nBlockSize;
    }

    public int getBlocks()
    {
        return nBlocks;
    }

    public int getBlock()
    {
        return nBlock;
    }

    public int getIdServer()
    {
        return nIdServer;
    }

    @NonNull
    public File getFile()
    {
        // Builds a new File object on each call without touching the disk, so a relative name
        // resolves against the process working directory.
        return new File(sFileName);
    }
}
