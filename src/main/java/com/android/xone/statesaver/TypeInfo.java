package com.android.xone.statesaver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Class for save info that store type of data.
 */
public class TypeInfo
{
    /**
     * Simple key.
     */
    private String sKey;

	/**
	 * Class used to store the saved value.
	 */
	private String sClassName;
	 
	/**
	 * Used before read, which fills both fields.
	 */
	public TypeInfo()
	{
	}

	/**
	 * Constructor.
	 * @param _key: Key name
	 * @param _classname: Class used to save the value.
	 */
	public TypeInfo(String _key, String _classname)
	{
		sKey = _key;
		sClassName = _classname;
	}

	/**
	 * Read stored information
	 * @throws IOException
	 */
	public void read(DataInputStream file) throws IOException
	{
		// read must take the fields in the same order as write: key first, then class name.
		sKey = file.readUTF();
		sClassName = file.readUTF();
	}

	/**
	 * Write to file.
	 * @throws IOException
	 */
	public void write(DataOutputStream file)
			throws IOException
	{
		// writeUTF throws when a field is null, or when a string encodes to more than 65535 bytes.
		file.writeUTF(sKey);
		file.writeUTF(sClassName);
	}

	public String getKey()
	{
		return sKey;
	}

	/**
	 * Get the associated class name.
	 */
	public String getClassName()
	{
		return sClassName;
	}
}
