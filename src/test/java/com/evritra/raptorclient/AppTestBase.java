/*
 * Base for tests that start the real MainActivity under Robolectric with the tester shadows, then
 * drive its Cordova plugins through JsSide. Before each test it clears Raptordatabase's public
 * static fields, binds a new TesterStandIn to the default adapter and builds the activity, in that
 * order. Subclasses then use call() to send an action with its arguments as a JSON array and wait
 * for its callback replies, and json() to parse a reply's payload. loadDefaults() is needed before
 * any action that sends database sections.
 */
package com.evritra.raptorclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evritra.raptorclient.example.JsSide;
import com.evritra.raptorclient.tester.ShadowTesterAdapter;
import com.evritra.raptorclient.tester.ShadowTesterDevice;
import com.evritra.raptorclient.tester.ShadowTesterSocket;
import com.evritra.raptorclient.tester.TesterStandIn;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts MainActivity with the tester stand-in and calls the plugins as the app's JavaScript does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTesterDevice.class, ShadowTesterAdapter.class, ShadowTesterSocket.class})
public abstract class AppTestBase {
    protected MainActivity activity;
    protected JsSide js;

    @Before
    public void startApp() throws Exception {
        // A new app process: Raptordatabase's builders are static, so each test starts them anew.
        for (java.lang.reflect.Field field : com.evritra.raptor.protobuf.Raptordatabase.class.getFields()) {
            field.set(null, null);
        }
        // install() points TesterStandIn.link at a new tester, so no written sections or password
        // carry over from an earlier test.
        TesterStandIn.install();
        // setup() takes the activity through create, start, resume and visible, so its plugins
        // exist before JsSide is built on it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide(activity);
    }

    /** Fills the settings with the app's own defaults, as LOAD_OFFLINE_DB does for a new tester. */
    protected void loadDefaults(int model, String serial) throws Exception {
        // The folder reply is not checked; only LOAD_OFFLINE_DB must succeed, and the numbers
        // after serial are passed as given.
        call("FileMgrPlugin", "MakeSerialNumberDirectory", serial, model);
        assertTrue(call("RaptorProtobufPlugin", "LOAD_OFFLINE_DB", model, serial, 13, 1).ok);
    }

    /** Calls an action and returns its replies once there are count of them. */
    protected List<JsSide.Reply> call(int count, String service, String action, Object... args) throws Exception {
        // The varargs become the JSON argument array, e.g. call(BT, "SAVE_PROGRAM", 2) sends
        // "[2]".
        String callbackId = js.exec(service, action, new org.json.JSONArray(args).toString());
        // Waits up to 5000 ms; with fewer than count replies by then, the assertion below fails
        // with the action's name rather than returning a short list.
        List<JsSide.Reply> replies = js.await(callbackId, count, 5000);
        assertFalse(action + " got no reply", replies.size() < count);
        return replies;
    }

    /** Calls an action and returns its first reply. */
    protected JsSide.Reply call(String service, String action, Object... args) throws Exception {
        return call(1, service, action, args).get(0);
    }

    protected static JSONObject json(JsSide.Reply reply) throws Exception {
        return new JSONObject(reply.payload);
    }
}
