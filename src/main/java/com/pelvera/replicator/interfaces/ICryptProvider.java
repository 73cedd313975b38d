/*
 * Contract for encrypting and decrypting byte arrays with one of four keys picked by the KEY_
 * constants 0 to 3.
 */
package com.pelvera.replicator.interfaces;

public interface ICryptProvider {
	public final static int KEY_LOGON=0;  
	public final static int KEY_CLIENT=1;
	public final static int KEY_SERVER=2;
	public final static int KEY_DBCERT=3;

	public byte[] EncryptData(byte[] data,int nKeyID) throws Exception;
	public byte[] DecryptData(byte[] data,int nKeyID) throws Exception;
}
