/*
 * Keeps a list of FileData entries and counts them by replica type as they are added through
 * either add method. Type 0 raises the in count, type 1 raises the out count, and any other type
 * raises neither. clear resets both counters to zero. The counters are atomic, but the list itself
 * is a plain ArrayList.
 */
package com.pelvera.replicator.data;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDataList extends ArrayList<FileData>
{
    private final AtomicInteger nReplicaInCount = new AtomicInteger();
    private final AtomicInteger nReplicaOutCount = new AtomicInteger();

    @Override
    public boolean add(FileData fileData)
    {
        boolean bResult = super.add(fileData);
        int nReplicaType = fileData.getReplicaType();

        // The counters only grow here and drop only in clear, so removing entries through other
        // list methods leaves the counts unchanged.
        if(nReplicaType == 0)
            nReplicaInCount.addAndGet(1);
        else if(nReplicaType == 1)
            nReplicaOutCount.addAndGet(1);

        return bResult;
    }

    @Override
    public void add(int index, FileData fileData)
    {
        super.add(index, fileData);
        int nReplicaType = fileData.getReplicaType();

        if(nReplicaType == 0)
            nReplicaInCount.addAndGet(1);
        else if(nReplicaType == 1)
            nReplicaOutCount.addAndGet(1);
    }

    @Override
    public void clear()
    {
        super.clear();
        nReplicaInCount.set(0);
        nReplicaOutCount.set(0);
    }

    public int getReplicaInCount()
    {
        return nReplicaInCount.get();
    }
    public int getReplicaOutCount()
    {
        return nReplicaOutCount.get();
    }
}
