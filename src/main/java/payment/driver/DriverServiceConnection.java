/*
 * Tracks the binding to the payment service for the driver. Once connected, it stores the service
 * interface in the driver, picks the next driver state according to whether the driver is
 * recovering, and runs that state; a disconnect only clears the connected flag.
 */
package payment.driver;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.log.AppLogger;
import cn.nexgo.smartconnect.ISmartconnectService;

// Connection to the SmartConnect service used by PaymentDriverGPTOM.
public final class DriverServiceConnection implements ServiceConnection
{
    /**
     * Null until the first connect or disconnect callback, then TRUE or FALSE.
     */
    public Boolean connected;
    public final GptomPaymentDriver driver;

    public DriverServiceConnection(GptomPaymentDriver driver) {
        this.driver = driver;
    }

    @Override
    public void onBindingDied(ComponentName componentName) {
        AppLogger.warn("PaymentDriverGPTOM.MyConnection: Binding just died!");
    }

    @Override
    public void onNullBinding(ComponentName componentName) {
        AppLogger.warn("PaymentDriverGPTOM.MyConnection: Binding is null");
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        AppLogger.warn("PaymentDriverGPTOM.MyConnection: service CONNECTED");
        GptomPaymentDriver d = driver;
        d.smartConnectService = ISmartconnectService.Stub.asInterface(iBinder);
        this.connected = Boolean.TRUE;
        // A recovering driver continues at state 7 instead of 2, and the service interface is
        // already assigned when executeState runs.
        if (d.recovering) {
            d.state = 7;
        } else {
            d.state = 2;
        }
        d.executeState();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        AppLogger.warn("PaymentDriverGPTOM.MyConnection: service DISCONNECTED");
        // The driver's service reference and state are left unchanged here.
        this.connected = Boolean.FALSE;
    }
}
