package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.util.Collections;

/**
 * Device stand-in: the phone's Bluetooth, on, with the WeiTeRui printer paired and the Vson
 * printer in reach.
 */
public class Phone {
    public static final String WEITERUI_NAME = "WTR-PRINTER";
    public static final String WEITERUI_ADDRESS = "00:11:22:DD:EE:FF";

    public static VsonPrinterStandIn setUp() throws IOException {
        VsonPrinterStandIn vson = VsonPrinterStandIn.install();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice(WEITERUI_ADDRESS);
        shadowOf(paired).setName(WEITERUI_NAME);
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        return vson;
    }
}
