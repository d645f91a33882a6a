/*
 * Calls the connect, disconnect and setPriority methods of BluetoothA2dp through reflection and
 * reports their boolean results. Each method returns false when the profile proxy is null, or when
 * the lookup or the invoked call throws; in that case it prints the stack trace first. connect
 * raises the device priority to 100 beforehand and disconnect lowers it to 0, and neither checks
 * whether that step succeeded.
 */
package cast.sender.media.capture;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class BluetoothA2dpHelper {
    public static boolean connect(BluetoothA2dp a2dp, BluetoothDevice device) {
        boolean isConnected = false;

        if (a2dp == null) {
            Log.e("BtA2DPHelper", "connect: a2dp is null");
            return false;
        }

        setPriority(a2dp, device, 100);
        try {
            // getMethod finds only public methods; where connect is not public, the lookup throws
            // into the catch and the method returns false.
            Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
            isConnected = (Boolean)connect.invoke(a2dp, device);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return isConnected;
    }

    public static boolean setPriority(BluetoothA2dp a2dp, BluetoothDevice device, int priority) {
        boolean isPrioritySet = false;

        if (a2dp == null) {
            Log.e("BtA2DPHelper", "setPriority: a2dp is null");
            return false;
        }

        try {
            Method setPriority = BluetoothA2dp.class.getMethod("setPriority", BluetoothDevice.class, int.class);
            isPrioritySet = (Boolean)setPriority.invoke(a2dp, device, priority);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return isPrioritySet;
    }

    public static boolean disconnect(BluetoothA2dp a2dp, BluetoothDevice device) {
        boolean isDisconnected = false;

        if (a2dp == null) {
            Log.e("BtA2DPHelper", "disconnect: a2dp is null");
            return false;
        }

        setPriority(a2dp, device, 0);
        try {
            Method disconnect = BluetoothA2dp.class.getMethod("disconnect", BluetoothDevice.class);
            isDisconnected = (Boolean)disconnect.invoke(a2dp, device);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return isDisconnected;
    }
}
