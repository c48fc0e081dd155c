package org.chromium.content.browser.service_public;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface of the cast linker service core, in the shape aidl generates. In one process
 * Stub.asInterface returns the local object and calls are direct.
 */
public interface ICastLinkerService extends IInterface {
    void RegisterClient(String ipc_pair_id, IBinder client_messenger_binder) throws RemoteException;

    IBinder GetMessenger() throws RemoteException;

    Bundle SetMessage(String ipc_pair_id, Bundle cargo) throws RemoteException;

    String GetDeviceName() throws RemoteException;

    Bundle GetSocketConnectClientId() throws RemoteException;

    void NotifyClientOnline(String client_pair_id) throws RemoteException;

    int GetIndex(String ipc_pair_id) throws RemoteException;

    String GetSenderRevision() throws RemoteException;

    String getPhoneDevName() throws RemoteException;

    void RestartMultiCast() throws RemoteException;

    void EnableServer(String content_id, String main_content_id, String apk_vername, String ipc_pair_id)
            throws RemoteException;

    public static abstract class Stub extends Binder implements ICastLinkerService {
        private static final String DESCRIPTOR =
                "org.chromium.content.browser.service_public.ICastLinkerService";

        static final int TRANSACTION_RegisterClient = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_GetMessenger = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_SetMessage = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_GetDeviceName = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_GetSocketConnectClientId = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_NotifyClientOnline = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_GetIndex = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_GetSenderRevision = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getPhoneDevName = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_RestartMultiCast = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_EnableServer = IBinder.FIRST_CALL_TRANSACTION + 10;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ICastLinkerService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ICastLinkerService) {
                return (ICastLinkerService) iin;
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
            if (code < TRANSACTION_RegisterClient || code > TRANSACTION_EnableServer) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_RegisterClient: {
                    String arg0 = data.readString();
                    IBinder arg1 = data.readStrongBinder();
                    RegisterClient(arg0, arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GetMessenger: {
                    IBinder result = GetMessenger();
                    reply.writeNoException();
                    reply.writeStrongBinder(result);
                    return true;
                }
                case TRANSACTION_SetMessage: {
                    String arg0 = data.readString();
                    Bundle arg1 = readBundle(data);
                    Bundle result = SetMessage(arg0, arg1);
                    reply.writeNoException();
                    writeBundle(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_GetDeviceName: {
                    String result = GetDeviceName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_GetSocketConnectClientId: {
                    Bundle result = GetSocketConnectClientId();
                    reply.writeNoException();
                    writeBundle(reply, result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_NotifyClientOnline: {
                    NotifyClientOnline(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_GetIndex: {
                    int result = GetIndex(data.readString());
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case TRANSACTION_GetSenderRevision: {
                    String result = GetSenderRevision();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_getPhoneDevName: {
                    String result = getPhoneDevName();
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_RestartMultiCast: {
                    RestartMultiCast();
                    reply.writeNoException();
                    return true;
                }
                default: {
                    String arg0 = data.readString();
                    String arg1 = data.readString();
                    String arg2 = data.readString();
                    String arg3 = data.readString();
                    EnableServer(arg0, arg1, arg2, arg3);
                    reply.writeNoException();
                    return true;
                }
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return (parcel.readInt() != 0) ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        static void writeBundle(Parcel parcel, Bundle bundle, int flags) {
            if (bundle != null) {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

        private static class Proxy implements ICastLinkerService {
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

            @Override
            public void RegisterClient(String ipc_pair_id, IBinder client_messenger_binder)
                    throws RemoteException {
                Parcel data = request();
                data.writeString(ipc_pair_id);
                data.writeStrongBinder(client_messenger_binder);
                call(TRANSACTION_RegisterClient, data).recycle();
            }

            @Override
            public IBinder GetMessenger() throws RemoteException {
                Parcel reply = call(TRANSACTION_GetMessenger, request());
                IBinder result = reply.readStrongBinder();
                reply.recycle();
                return result;
            }

            @Override
            public Bundle SetMessage(String ipc_pair_id, Bundle cargo) throws RemoteException {
                Parcel data = request();
                data.writeString(ipc_pair_id);
                writeBundle(data, cargo, 0);
                Parcel reply = call(TRANSACTION_SetMessage, data);
                Bundle result = readBundle(reply);
                reply.recycle();
                return result;
            }

            @Override
            public String GetDeviceName() throws RemoteException {
                return callForString(TRANSACTION_GetDeviceName);
            }

            @Override
            public Bundle GetSocketConnectClientId() throws RemoteException {
                Parcel reply = call(TRANSACTION_GetSocketConnectClientId, request());
                Bundle result = readBundle(reply);
                reply.recycle();
                return result;
            }

            @Override
            public void NotifyClientOnline(String client_pair_id) throws RemoteException {
                Parcel data = request();
                data.writeString(client_pair_id);
                call(TRANSACTION_NotifyClientOnline, data).recycle();
            }

            @Override
            public int GetIndex(String ipc_pair_id) throws RemoteException {
                Parcel data = request();
                data.writeString(ipc_pair_id);
                Parcel reply = call(TRANSACTION_GetIndex, data);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public String GetSenderRevision() throws RemoteException {
                return callForString(TRANSACTION_GetSenderRevision);
            }

            @Override
            public String getPhoneDevName() throws RemoteException {
                return callForString(TRANSACTION_getPhoneDevName);
            }

            @Override
            public void RestartMultiCast() throws RemoteException {
                call(TRANSACTION_RestartMultiCast, request()).recycle();
            }

            @Override
            public void EnableServer(String content_id, String main_content_id, String apk_vername,
                    String ipc_pair_id) throws RemoteException {
                Parcel data = request();
                data.writeString(content_id);
                data.writeString(main_content_id);
                data.writeString(apk_vername);
                data.writeString(ipc_pair_id);
                call(TRANSACTION_EnableServer, data).recycle();
            }

            private String callForString(int code) throws RemoteException {
                Parcel reply = call(code, request());
                String result = reply.readString();
                reply.recycle();
                return result;
            }
        }
    }
}
