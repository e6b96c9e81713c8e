package com.evritra.raptorclient.tester;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Part of the tester stand-in: discovery finds the tester, then finishes. */
@Implements(BluetoothAdapter.class)
public class ShadowTesterAdapter extends ShadowBluetoothAdapter {
    @RealObject private BluetoothAdapter adapter;

    @Implementation
    protected boolean startDiscovery() {
        boolean started = super.startDiscovery();
        // Unlike Android's radio scan, this stub announces only the tester as found, then finishes
        // discovery.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(TesterStandIn.ADDRESS)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        return started;
    }
}
