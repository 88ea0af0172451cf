// Stand-in for the scanner service interface of the XG3 handheld (device.scanner, not available here); only the members the project calls.
package device.scanner;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** The system "ScannerService" binder interface. */
public interface IScannerService extends IInterface {
    String DESCRIPTOR = "device.scanner.IScannerService";

    void aDecodeAPIInit() throws RemoteException;
    void aDecodeAPIDeinit() throws RemoteException;
    void aDecodeGetResult(DecodeResult result) throws RemoteException;
    void aDecodeSetDecodeEnable(int enable) throws RemoteException;
    void aDecodeSetResultType(int type) throws RemoteException;
    void aDecodeSetTriggerMode(int mode) throws RemoteException;
    void aDecodeSetTriggerOn(int on) throws RemoteException;
    void aDecodeSymSetEnable(int symId, int enable) throws RemoteException;

    abstract class Stub extends Binder implements IScannerService {
        public Stub() { attachInterface(this, DESCRIPTOR); }

        public static IScannerService asInterface(IBinder binder) {
            if (binder == null) return null;
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null in this stub, whereas an AIDL-generated
            // Stub wraps it in a proxy that forwards each call.
            return local instanceof IScannerService ? (IScannerService) local : null;
        }

        @Override
        public IBinder asBinder() { return this; }
    }
}
