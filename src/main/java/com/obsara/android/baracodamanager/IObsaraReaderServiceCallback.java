/*
 * Defines a Binder callback interface through which a reader service pushes events to a client:
 * decoded scans with a symbology code, images, raw bytes, connection-state values, and bare change
 * notices for settings. Stub runs on the receiving side; onTransact checks the interface token,
 * unpacks each Parcel and calls the matching abstract method. Proxy runs on the sending side,
 * packs arguments into a Parcel and sends it one-way under the same transaction code. Both sides
 * share DESCRIPTOR and the TRANSACTION_ constants, and each Proxy method must write its fields in
 * the order the matching Stub case reads them.
 */
package com.obsara.android.baracodamanager;

public interface IObsaraReaderServiceCallback extends android.os.IInterface
{
/** Local-side IPC implementation stub class. */
public static abstract class Stub extends android.os.Binder implements com.obsara.android.baracodamanager.IObsaraReaderServiceCallback
{
/**
 * Serves both as the token every Proxy call writes first and as the key for local lookup in
 * asInterface, so both processes must use the identical string.
 */
private static final java.lang.String DESCRIPTOR = "com.obsara.android.baracodamanager.IObsaraReaderServiceCallback";
/** Construct the stub at attach it to the interface. */
public Stub()
{
// Registering this object under DESCRIPTOR lets queryLocalInterface find it in the same process,
// so asInterface hands back the stub itself instead of a Proxy.
this.attachInterface(this, DESCRIPTOR);
}
/**
 * Cast an IBinder object into an com.obsara.android.baracodamanager.IObsaraReaderServiceCallback interface,
 * generating a proxy if needed.
 */
public static com.obsara.android.baracodamanager.IObsaraReaderServiceCallback asInterface(android.os.IBinder obj)
{
// A null binder gives null, so callers must check the result before use.
if ((obj==null)) {
return null;
}
android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
// In the same process the stub is returned directly, and calls become plain synchronous Java calls
// with no parceling and no one-way behavior.
if (((iin!=null)&&(iin instanceof com.obsara.android.baracodamanager.IObsaraReaderServiceCallback))) {
return ((com.obsara.android.baracodamanager.IObsaraReaderServiceCallback)iin);
}
// Any other binder is treated as remote and wrapped, so every call is marshalled and sent through
// transact.
return new com.obsara.android.baracodamanager.IObsaraReaderServiceCallback.Stub.Proxy(obj);
}
@Override public android.os.IBinder asBinder()
{
return this;
}
@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
{
switch (code)
{
case INTERFACE_TRANSACTION:
{
// Answers the standard descriptor query so a caller can check which interface this binder
// implements.
reply.writeString(DESCRIPTOR);
return true;
}
case TRANSACTION_onDataRead:
{
// Throws if the caller's parcel does not start with this interface's token, so a mismatched client
// never reaches onDataRead.
data.enforceInterface(DESCRIPTOR);
int Symbology;
// The int is read before the string because Proxy.onDataRead writes them in that order; swapping
// one side alone would misread the parcel.
Symbology = data.readInt();
java.lang.String Data;
Data = data.readString();
this.onDataRead(Symbology, Data);
return true;
}
case TRANSACTION_onImageRead:
{
data.enforceInterface(DESCRIPTOR);
byte[] Image;
// createByteArray reads the length prefix written by writeByteArray, so a null array sent by the
// Proxy arrives as null here.
Image = data.createByteArray();
this.onImageRead(Image);
return true;
}
case TRANSACTION_onConnectionStateChanged:
{
data.enforceInterface(DESCRIPTOR);
int connectionState;
connectionState = data.readInt();
this.onConnectionStateChanged(connectionState);
return true;
}
case TRANSACTION_onReaderChanged:
{
data.enforceInterface(DESCRIPTOR);
// This case and the other argument-free notices below read nothing after the token, so the
// receiver learns only that something changed and must fetch the new value some other way.
this.onReaderChanged();
return true;
}
case TRANSACTION_onAutoConnectChanged:
{
data.enforceInterface(DESCRIPTOR);
this.onAutoConnectChanged();
return true;
}
case TRANSACTION_onSeparatorChanged:
{
data.enforceInterface(DESCRIPTOR);
this.onSeparatorChanged();
return true;
}
case TRANSACTION_onPrefixChanged:
{
data.enforceInterface(DESCRIPTOR);
this.onPrefixChanged();
return true;
}
case TRANSACTION_onSuffixChanged:
{
data.enforceInterface(DESCRIPTOR);
this.onSuffixChanged();
return true;
}
case TRANSACTION_onApplicationAckChanged:
{
data.enforceInterface(DESCRIPTOR);
this.onApplicationAckChanged();
return true;
}
case TRANSACTION_onDataReadWithApplicationAck:
{
data.enforceInterface(DESCRIPTOR);
int Symbology;
// Reads symbology, then applicationAck, then the text, the exact order
// Proxy.onDataReadWithApplicationAck writes them.
Symbology = data.readInt();
int applicationAck;
applicationAck = data.readInt();
java.lang.String Data;
Data = data.readString();
this.onDataReadWithApplicationAck(Symbology, applicationAck, Data);
return true;
}
case TRANSACTION_onRawModeChanged:
{
data.enforceInterface(DESCRIPTOR);
this.onRawModeChanged();
return true;
}
case TRANSACTION_onRawDataRead:
{
data.enforceInterface(DESCRIPTOR);
byte[] Data;
Data = data.createByteArray();
this.onRawDataRead(Data);
return true;
}
}
// Codes not listed above go to Binder's default handling rather than any method of this interface.
return super.onTransact(code, data, reply, flags);
}
private static class Proxy implements com.obsara.android.baracodamanager.IObsaraReaderServiceCallback
{
/**
 * Binder of the receiving process; asBinder returns it so the Proxy can be passed on or compared.
 */
private android.os.IBinder mRemote;
Proxy(android.os.IBinder remote)
{
mRemote = remote;
}
@Override public android.os.IBinder asBinder()
{
return mRemote;
}
public java.lang.String getInterfaceDescriptor()
{
return DESCRIPTOR;
}
@Override public void onDataRead(int Symbology, java.lang.String Data) throws android.os.RemoteException
{
// Each call takes a pooled Parcel and recycles it in finally, so it returns to the pool even when
// transact throws.
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(Symbology);
_data.writeString(Data);
// FLAG_ONEWAY with a null reply means the sender does not wait for the receiver to run onDataRead,
// and nothing the receiver throws comes back here.
mRemote.transact(Stub.TRANSACTION_onDataRead, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onImageRead(byte[] Image) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
// writeByteArray also accepts null, which the Stub side turns back into null.
_data.writeByteArray(Image);
mRemote.transact(Stub.TRANSACTION_onImageRead, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onConnectionStateChanged(int connectionState) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(connectionState);
mRemote.transact(Stub.TRANSACTION_onConnectionStateChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onReaderChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onReaderChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onAutoConnectChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onAutoConnectChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onSeparatorChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onSeparatorChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onPrefixChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onPrefixChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onSuffixChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onSuffixChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onApplicationAckChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onApplicationAckChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onDataReadWithApplicationAck(int Symbology, int applicationAck, java.lang.String Data) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeInt(Symbology);
// applicationAck sits between symbology and the text, matching the Stub's read order for this
// code.
_data.writeInt(applicationAck);
_data.writeString(Data);
mRemote.transact(Stub.TRANSACTION_onDataReadWithApplicationAck, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onRawModeChanged() throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
mRemote.transact(Stub.TRANSACTION_onRawModeChanged, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
@Override public void onRawDataRead(byte[] Data) throws android.os.RemoteException
{
android.os.Parcel _data = android.os.Parcel.obtain();
try {
_data.writeInterfaceToken(DESCRIPTOR);
_data.writeByteArray(Data);
mRemote.transact(Stub.TRANSACTION_onRawDataRead, _data, null, android.os.IBinder.FLAG_ONEWAY);
}
finally {
_data.recycle();
}
}
}
/**
 * Codes count up from FIRST_CALL_TRANSACTION, e.g. onRawDataRead is FIRST_CALL_TRANSACTION + 11;
 * both ends must agree, so renumbering or inserting a method changes every later code for both
 * sides.
 */
static final int TRANSACTION_onDataRead = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
static final int TRANSACTION_onImageRead = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
static final int TRANSACTION_onConnectionStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
static final int TRANSACTION_onReaderChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
static final int TRANSACTION_onAutoConnectChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
static final int TRANSACTION_onSeparatorChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
static final int TRANSACTION_onPrefixChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
static final int TRANSACTION_onSuffixChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
static final int TRANSACTION_onApplicationAckChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
static final int TRANSACTION_onDataReadWithApplicationAck = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
static final int TRANSACTION_onRawModeChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
static final int TRANSACTION_onRawDataRead = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
}
/**
 * Symbology is passed through as an int with no check here; the receiving implementation decides
 * what each value means.
 */
public void onDataRead(int Symbology, java.lang.String Data) throws android.os.RemoteException;
public void onImageRead(byte[] Image) throws android.os.RemoteException;
/**
 * The connection state is passed as a bare int, with no range check on either side of the
 * transaction.
 */
public void onConnectionStateChanged(int connectionState) throws android.os.RemoteException;
public void onReaderChanged() throws android.os.RemoteException;
public void onAutoConnectChanged() throws android.os.RemoteException;
public void onSeparatorChanged() throws android.os.RemoteException;
public void onPrefixChanged() throws android.os.RemoteException;
public void onSuffixChanged() throws android.os.RemoteException;
public void onApplicationAckChanged() throws android.os.RemoteException;
public void onDataReadWithApplicationAck(int Symbology, int applicationAck, java.lang.String Data) throws android.os.RemoteException;
public void onRawModeChanged() throws android.os.RemoteException;
public void onRawDataRead(byte[] Data) throws android.os.RemoteException;
}
