/*
 * For each line of the calls file, makes one exec through JsSide and polls until that call is
 * finished, then prints every reply that arrived meanwhile. The install call and the activity
 * setup come before JsSide is built, because its constructor needs the running activity's web
 * view.
 */
package com.evritra.raptorclient.example;

import com.evritra.raptorclient.MainActivity;
import com.evritra.raptorclient.tester.ShadowTesterAdapter;
import com.evritra.raptorclient.tester.ShadowTesterDevice;
import com.evritra.raptorclient.tester.ShadowTesterSocket;
import com.evritra.raptorclient.tester.TesterStandIn;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start: MainActivity under Robolectric with the tester stand-in, driven by a file of
 * calls, "SERVICE ACTION [json args]" one a line (-Dcalls=FILE). Prints each call and every reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowTesterDevice.class, ShadowTesterAdapter.class, ShadowTesterSocket.class})
public class StartWithTester {
    @Test
    public void run() throws Exception {
        TesterStandIn.install();
        JsSide js = new JsSide(Robolectric.buildActivity(MainActivity.class).setup().get());
        // The calls system property must name the file; all lines are read before any call runs.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // Split at most three ways so the JSON args keep their spaces: "Db SET_X [4, "a b"]"
            // gives Db, SET_X and the array. A blank line gives one part and is skipped, like a
            // '#' line.
            String[] call = line.trim().split(" ", 3);
            if (call.length < 2 || call[0].startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            // Index into replies taken before this call, so the printout covers every reply that
            // came during it, including late replies to earlier calls.
            int first = js.replies.size();
            int seen = first;
            String callbackId = js.exec(call[0], call[1], call.length > 2 ? call[2] : "[]");
            // Wait until the call is answered for good, or nothing has come for a second.
            long quietUntil = System.currentTimeMillis() + 1000;
            while (System.currentTimeMillis() < quietUntil) {
                List<JsSide.Reply> to = js.repliesTo(callbackId);
                // Checked before polling, so a final reply already decoded from exec ends the wait
                // at once.
                if (!to.isEmpty() && !to.get(to.size() - 1).keep) {
                    break;
                }
                js.poll();
                // A new reply to any call pushes the quiet deadline another second on.
                if (js.replies.size() > seen) {
                    seen = js.replies.size();
                    quietUntil = System.currentTimeMillis() + 1000;
                }
                Thread.sleep(10);
            }
            for (JsSide.Reply reply : js.replies.subList(first, js.replies.size())) {
                System.out.println("< " + reply);
            }
        }
    }
}
