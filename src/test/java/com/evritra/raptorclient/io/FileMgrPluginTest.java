/*
 * Tests FileMgrPlugin's actions on Robolectric's external storage: making and listing folders per
 * model, the version name, reset key checks and the adapter's own address and name. folders()
 * pulls the name field out of each entry of GetDBFolderList's JSON array for one model, so tests
 * compare plain name lists.
 */
package com.evritra.raptorclient.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;

import com.evritra.raptorclient.AppTestBase;
import com.evritra.raptorclient.example.JsSide.Reply;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** FileMgrPlugin's actions, from the app's start through Cordova, on Robolectric's external storage. */
public class FileMgrPluginTest extends AppTestBase {
    private static final String FM = "FileMgrPlugin";

    private List<String> folders(int model) throws Exception {
        JSONArray list = new JSONArray(call(FM, "GetDBFolderList", model).payload);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    public void modelAndSerialFoldersAreMadeAndListed() throws Exception {
        // Nothing exists under model 3 before anything is made.
        assertTrue(folders(3).isEmpty());
        assertTrue(call(FM, "MakeModelDirectory").ok);
        // MakeModelDirectory is expected to leave exactly this one folder under model 3.
        assertEquals(List.of("999999-999R"), folders(3));
        assertTrue(call(FM, "MakeSerialNumberDirectory", "444444-444R", 3).ok);
        // A second make of an existing serial still succeeds.
        assertTrue(call(FM, "MakeSerialNumberDirectory", "444444-444R", 3).ok);
        assertTrue(folders(3).contains("444444-444R"));
        // Folders are per model: a serial made under 3 is absent under 4.
        assertFalse(folders(4).contains("444444-444R"));
        Reply unknownModel = call(FM, "MakeSerialNumberDirectory", "444444-444R", 6);
        // Model 6 is expected to fail with the plugin's error text.
        assertFalse(unknownModel.ok);
        assertEquals("Error creating directories", unknownModel.payload);
    }

    @Test
    public void versionNameIsTheManifests() throws Exception {
        // Robolectric reads versionName from the manifest.
        assertEquals("1.0.0", call(FM, "GetVersionName").payload);
    }

    @Test
    public void resetKeysThatDoNotMatchAreRefused() throws Exception {
        // Base32 of "abcdefghij": the right length, but "ghij" is not the address's last four digits.
        Reply mismatch = call(FM, "VALIDATEPASSWORDRESETKEY", "MFRGGZDFMZTWQ2LK", "00:50:C0:30:12:34");
        assertFalse(mismatch.ok);
        assertEquals("Invalid License Reset Key", mismatch.payload);
        // An 8-character key, half the length, is refused too.
        assertFalse(call(FM, "VALIDATEPASSWORDRESETKEY", "MFRGGZDF", "00:50:C0:30:12:34").ok);
    }

    @Test
    public void bluetoothAddressIsTheAdapters() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        JSONObject address = json(call(FM, "GETBLUETOOTHADDRESS"));
        // install() gave the adapter its address and name, so the plugin is expected to report
        // exactly those as btid and btname.
        assertEquals(adapter.getAddress(), address.getString("btid"));
        assertEquals(adapter.getName(), address.getString("btname"));
    }
}
