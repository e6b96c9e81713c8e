/*
 * Checks that the started app registers the three plugins from its config under their service
 * names, and that every id in R resolves by name to the same value in the packaged resources.
 */
package com.evritra.raptorclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evritra.raptor.protobuf.RaptorProtobufPlugin;
import com.evritra.raptorclient.bluetooth.BluetoothSerial;
import com.evritra.raptorclient.io.FileMgrPlugin;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.junit.Test;

public class AppStartTest extends AppTestBase {
    @Test
    public void startLoadsThePluginsFromConfigXml() throws Exception {
        // appView is a protected field of CordovaActivity, so reflection is the way to reach the
        // web view and its PluginManager.
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        PluginManager plugins = ((CordovaWebView) appView.get(activity)).getPluginManager();
        assertTrue(plugins.getPlugin("BluetoothSerial") instanceof BluetoothSerial);
        assertTrue(plugins.getPlugin("RaptorProtobufPlugin") instanceof RaptorProtobufPlugin);
        assertTrue(plugins.getPlugin("FileMgrPlugin") instanceof FileMgrPlugin);
    }

    @Test
    public void packagedResourceIdsAreRJavas() throws Exception {
        for (Class<?> type : R.class.getClasses()) {
            for (Field field : type.getFields()) {
                // getInt(null) reads the static id, and getIdentifier looks the same name up under
                // the nested class's simple name as resource type; getIdentifier returns 0 for a
                // name it cannot find, so a missing resource fails too, with the field's name as
                // message.
                assertEquals(field.getName(), field.getInt(null), activity.getResources()
                        .getIdentifier(field.getName(), type.getSimpleName(), activity.getPackageName()));
            }
        }
    }
}
