/*
 * The constructor does the bridge handshake once and keeps the secret and the bridge object. exec
 * and poll then both pass the bridge's output through decode, which appends Reply objects to the
 * shared replies list in arrival order. repliesTo filters that list by callback ID, and await
 * repeats poll until enough replies have arrived. The handshake must come first because every
 * later bridge call passes the secret.
 */
package com.evritra.raptorclient.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the part of the app's JavaScript (cordova.js) against the running MainActivity: the
 * bridge handshake through the web view's prompt, cordova.exec through the exposed bridge object,
 * and polling for the replies that plugins send later.
 */
public class JsSide {
    /** One reply to a call, as cordova.js decodes it. */
    public static class Reply {
        public final String callbackId;
        /**
         * True when the message began with 'S'; any other first letter is an error reply.
         */
        public final boolean ok;
        /**
         * True when the message's second character is '1', meaning more replies to this call may
         * follow; StartWithTester treats a reply without it as the last one.
         */
        public final boolean keep;
        public final String payload;

        Reply(String callbackId, boolean ok, boolean keep, String payload) {
            this.callbackId = callbackId;
            this.ok = ok;
            this.keep = keep;
            this.payload = payload;
        }

        @Override
        public String toString() {
            // Reads as "Db1 OK 7" for a final success, or "Db1 ERROR (kept) x" for an error that
            // more replies may follow.
            return callbackId + (ok ? " OK " : " ERROR ") + (keep ? "(kept) " : "") + payload;
        }
    }

    private final ExposedJsApi bridge;
    /**
     * Parsed from the gap_init prompt result and passed to every exec and retrieveJsMessages call.
     */
    private final int secret;
    /**
     * One counter shared by all services, so callback IDs stay unique across the whole run.
     */
    private int calls = 0;
    /**
     * Every decoded reply in arrival order, never cleared; callers remember its size before a call
     * so they can tell which replies came after it.
     */
    public final List<Reply> replies = new ArrayList<>();

    public JsSide(Activity activity) {
        // The web view is expected to be the first child of the activity's content view; any other
        // layout fails this cast.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadow = shadowOf(webView);
        // The prompt result's listener does nothing; only the string result is read after
        // onJsPrompt returns.
        JsPromptResult init = new JsPromptResult(result -> { });
        // Sending the "gap_init:0" prompt to the web chrome client makes the bridge hand back its
        // secret as a decimal string.
        shadow.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        // The bridge object is the one registered with the web view under the name _cordovaNative.
        bridge = (ExposedJsApi) shadow.getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args): returns the call's callback ID. */
    public String exec(String service, String action, String argsJson) throws Exception {
        // For example, the third call overall, made to service Db, gets the ID Db3.
        String callbackId = service + (++calls);
        // Replies a plugin sends while exec is still running come back as exec's return value and
        // are decoded at once.
        decode(bridge.exec(secret, service, action, callbackId, argsJson));
        return callbackId;
    }

    /** Runs the main looper once and takes what the plugins have queued since. */
    public void poll() throws Exception {
        // Idling runs the work that plugins posted to the main thread, so their results are queued
        // before they are retrieved.
        shadowOf(Looper.getMainLooper()).idle();
        decode(bridge.retrieveJsMessages(secret, false));
    }

    /** The replies to one call so far. */
    public List<Reply> repliesTo(String callbackId) {
        List<Reply> to = new ArrayList<>();
        for (Reply reply : replies) {
            if (reply.callbackId.equals(callbackId)) {
                to.add(reply);
            }
        }
        return to;
    }

    /** Polls until the call has at least count replies, or the timeout passes; returns them. */
    public List<Reply> await(String callbackId, int count, long timeoutMs) throws Exception {
        // Wall-clock deadline; if it passes, the replies so far are returned, which may be fewer
        // than count.
        long end = System.currentTimeMillis() + timeoutMs;
        while (repliesTo(callbackId).size() < count && System.currentTimeMillis() < end) {
            poll();
            Thread.sleep(10);
        }
        return repliesTo(callbackId);
    }

    /** Decodes Cordova's native-to-JS message string: "<length> <message>" after each other. */
    private void decode(String messages) {
        int at = 0;
        // A null or empty string, or a '*' where a length would start, ends decoding.
        while (messages != null && at < messages.length() && messages.charAt(at) != '*') {
            int space = messages.indexOf(' ', at);
            // For "10 S01 Db1 s7", the length 10 covers "S01 Db1 s7", and at then moves past it to
            // the next entry.
            int length = Integer.parseInt(messages.substring(at, space));
            String message = messages.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            // Messages starting with 'J' are not replies and are skipped.
            if (message.charAt(0) == 'J') {
                continue;
            }
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            // In "S01 Db1 s7" the ID is "Db1" and the payload is "s7".
            String payload = message.substring(second + 1);
            // 's' is a string, 'n' a number, 'T'/'F' a boolean, 'N' null; '{' and '[' are JSON.
            if (payload.startsWith("s") || payload.startsWith("n")) {
                // The type letter is dropped only from strings and numbers, so "s7" becomes "7";
                // booleans, null and JSON keep their first character.
                payload = payload.substring(1);
            }
            replies.add(new Reply(message.substring(first + 1, second), message.charAt(0) == 'S',
                    message.charAt(1) == '1', payload));
        }
    }
}
