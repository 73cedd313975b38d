/*
 * A plain public-field record of a file's name and hash plus two flags.
 */
package xone.runtime.core;

public class XoneFileInfo
{
	public String FileName;
	public String FileHash;
	public boolean IsValid;
	public boolean IsChecked;
}
