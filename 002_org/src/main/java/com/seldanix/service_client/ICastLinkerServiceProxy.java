package com.seldanix.service_client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the service host, in the shape aidl generates. In one process
 * Stub.asInterface returns the local object and calls are direct. readFileData's buffer is in-out:
 * the caller fills one buffer across several calls at increasing offsets, so the buffer travels
 * both ways and the bytes already read are kept.
 */
public interface ICastLinkerServiceProxy extends IInterface {
    IBinder getICastLinkerService() throws RemoteException;

    void loadLibrary() throws RemoteException;

    String getDynamicLibraryFileInfo() throws RemoteException;

    boolean isDynamicLibraryLoaded() throws RemoteException;

    void killService() throws RemoteException;

    String openRemoteFile(String file_sub_path) throws RemoteException;

    int readFileData(String file_map_token, byte[] data, int byte_offset, int data_max_size)
            throws RemoteException;

    void transFileData(String file_map_token, byte[] data, int byte_offset, int data_size)
            throws RemoteException;

    void closeRemoteFile(String file_map_token) throws RemoteException;

    void swapDexFile(String dex_file_md5) throws RemoteException;

    public static abstract class Stub extends Binder implements ICastLinkerServiceProxy {
        private static final String DESCRIPTOR = "com.seldanix.service_client.ICastLinkerServiceProxy";

        static final int TRANSACTION_getICastLinkerService = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_loadLibrary = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getDynamicLibraryFileInfo = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_isDynamicLibraryLoaded = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_killService = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_openRemoteFile = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_readFileData = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_transFileData = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_closeRemoteFile = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_swapDexFile = IBinder.FIRST_CALL_TRANSACTION + 9;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICastLinkerServiceProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICastLinkerServiceProxy) {
                return (ICastLinkerServiceProxy) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_getICastLinkerService || code > TRANSACTION_swapDexFile) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_getICastLinkerService: {
                    IBinder result = getICastLinkerService();
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_loadLibrary: {
                    loadLibrary();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getDynamicLibraryFileInfo: {
                    String result = getDynamicLibraryFileInfo();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_isDynamicLibraryLoaded: {
                    boolean result = isDynamicLibraryLoaded();
                    reply.writeNoException();
                    reply.writeInt(result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_killService: {
                    killService();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_openRemoteFile: {
                    String result = openRemoteFile(data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_readFileData: {
                    String arg0 = data.readString();
                    byte[] arg1 = data.createByteArray();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    int result = readFileData(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeByteArray(arg1);
                    return true;
                }
                case TRANSACTION_transFileData: {
                    String arg0 = data.readString();
                    byte[] arg1 = data.createByteArray();
                    int arg2 = data.readInt();
                    int arg3 = data.readInt();
                    transFileData(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_closeRemoteFile: {
                    closeRemoteFile(data.readString());
                    reply.writeNoException();
                    return true;
                }
                default: {
                    swapDexFile(data.readString());
                    reply.writeNoException();
                    return true;
                }
            }
        }

        private static class Proxy implements ICastLinkerServiceProxy {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            /** Sends one call; the caller writes the arguments and reads the reply. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            private Parcel request(String arg) {
                Parcel data = request();
                data.writeString(arg);
                return data;
            }

            @Override
            public IBinder getICastLinkerService() throws RemoteException {
                Parcel reply = call(TRANSACTION_getICastLinkerService, request());
                IBinder result = reply.readStrongBinder();
                reply.recycle();
                return result;
            }

            @Override
            public void loadLibrary() throws RemoteException {
                call(TRANSACTION_loadLibrary, request()).recycle();
            }

            @Override
            public String getDynamicLibraryFileInfo() throws RemoteException {
                Parcel reply = call(TRANSACTION_getDynamicLibraryFileInfo, request());
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public boolean isDynamicLibraryLoaded() throws RemoteException {
                Parcel reply = call(TRANSACTION_isDynamicLibraryLoaded, request());
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void killService() throws RemoteException {
                call(TRANSACTION_killService, request()).recycle();
            }

            @Override
            public String openRemoteFile(String file_sub_path) throws RemoteException {
                Parcel reply = call(TRANSACTION_openRemoteFile, request(file_sub_path));
                String result = reply.readString();
                reply.recycle();
                return result;
            }

            @Override
            public int readFileData(String file_map_token, byte[] data, int byte_offset,
                    int data_max_size) throws RemoteException {
                Parcel request = request(file_map_token);
                request.writeByteArray(data);
                request.writeInt(byte_offset);
                request.writeInt(data_max_size);
                Parcel reply = call(TRANSACTION_readFileData, request);
                int result = reply.readInt();
                reply.readByteArray(data);
                reply.recycle();
                return result;
            }

            @Override
            public void transFileData(String file_map_token, byte[] data, int byte_offset,
                    int data_size) throws RemoteException {
                Parcel request = request(file_map_token);
                request.writeByteArray(data);
                request.writeInt(byte_offset);
                request.writeInt(data_size);
                call(TRANSACTION_transFileData, request).recycle();
            }

            @Override
            public void closeRemoteFile(String file_map_token) throws RemoteException {
                call(TRANSACTION_closeRemoteFile, request(file_map_token)).recycle();
            }

            @Override
            public void swapDexFile(String dex_file_md5) throws RemoteException {
                call(TRANSACTION_swapDexFile, request(dex_file_md5)).recycle();
            }
        }
    }
}
