/*
 * Binder interface for passing lists of Wi-Fi ScanResult objects. Stub is the receiving end: a
 * subclass implements onScanResults, and onTransact unpacks incoming parcels into calls to it.
 * asInterface returns the local Stub when the binder lives in this process and otherwise wraps the
 * binder in Proxy.
 */
package com.caldavio.shared;

import android.net.wifi.ScanResult;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public interface IScanCallback extends IInterface {
    void onScanResults(List<ScanResult> scanResults) throws RemoteException;

    static abstract class Stub extends Binder implements IScanCallback {
        /**
         * Interface token that is written into replies and checked on incoming calls. Both sides
         * must use the same string.
         */
        private static final String DESCRIPTOR = "com.caldavio.WiFi.IScanCallback";
        /**
         * Transaction code that a sender must use to reach onScanResults.
         */
        static final int TRANSACTION_onScanResults = 2;

        public Stub() {
            // Registers this object so queryLocalInterface finds it, which lets same-process
            // callers skip the proxy.
            attachInterface(this, DESCRIPTOR);
        }

        public static IScanCallback asInterface(IBinder obj) {
            if(obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
                // A null binder gives null; a local match is cast and used directly.
                return iin != null ? (IScanCallback) iin : new IScanCallback.Stub.Proxy(obj);
            }
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch(code) {
                // Returns the descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // The caller must write the interface token first, then the list.
                case TRANSACTION_onScanResults:
                    // Throws SecurityException when the parcel's token does not equal DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    ArrayList<ScanResult> results = new ArrayList<ScanResult>();
                    ClassLoader cl = new ClassLoader() {};
                    // Reads the parcelled list into results using a new empty ClassLoader
                    // subclass, whose parent is the system class loader.
                    data.readList(results, cl);
                    this.onScanResults(results);
                    return true;
                default:
                    // Unknown codes fall through to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        /**
         * Wraps a remote binder for callers in another process.
         */
        private static class Proxy implements IScanCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onScanResults(List<ScanResult> scanResults) throws RemoteException {
            }
        }
    }
}
