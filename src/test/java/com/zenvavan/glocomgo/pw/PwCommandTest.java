/*
 * Checks how a PwCommand registered on a PwResponsePipe picks its reply among the JSON objects
 * pushed through the pipe. command builds the body with an action and an optional actionid, sets a
 * callback that stores the delivered response in got[0], and registers the command on the pipe.
 * reply pushes a parsed object and then idles the main looper, because the command delivers
 * through a main-looper Handler; got[0] stays null until a reply matches.
 */
package com.zenvavan.glocomgo.pw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvavan.glocomgo.pw.model.PwResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Request/response matching of PwCommand: action and actionid, as the PBX answers them. */
@RunWith(RobolectricTestRunner.class)
public class PwCommandTest {

    private final PwResponsePipe pipe = new PwResponsePipe();
    /**
     * Holds the response the callback received; null means no reply has been delivered yet.
     */
    private final PwResponse[] got = new PwResponse[1];

    private PwCommand<PwResponse> command(String action, String actionId) {
        PwCommandBody body = new PwCommandBody(action);
        if (actionId != null) {
            body.setActionId(actionId);
        }
        PwCommand<PwResponse> command = new PwCommand<>(null, pipe, body, PwResponse.class,
                new Handler(Looper.getMainLooper()));
        command.callback = new PwCommand.Callback<PwResponse>() {
            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onCompleted(PwResponse response) {
                got[0] = response;
            }
        };
        pipe.registerListener(command);
        return command;
    }

    private void reply(String json) {
        pipe.notifyListeners(JsonParser.parseString(json).getAsJsonObject());
        // Runs the delivery posted to the main looper, so got[0] is set before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void matchesOnActionAndActionIdOnly() {
        command("cmd_dnd", "dnd-1");
        // An event with the same action and id, a response to another action with the same id, and
        // a response with another id are all passed over.
        reply("{\"type\":\"event\",\"action\":\"cmd_dnd\",\"actionid\":\"dnd-1\",\"success\":1}");
        reply("{\"type\":\"response\",\"action\":\"cmd_hints\",\"actionid\":\"dnd-1\",\"success\":1}");
        reply("{\"type\":\"response\",\"action\":\"cmd_dnd\",\"actionid\":\"other\",\"success\":1}");
        assertNull(got[0]);
        // A failed response still completes the command, and its error_code of 110 reaches the
        // response.
        reply("{\"type\":\"response\",\"action\":\"cmd_dnd\",\"actionid\":\"dnd-1\",\"success\":0,\"error_code\":110}");
        assertEquals(110, got[0].getErrorCode());
    }

    @Test
    public void replyWithoutActionIdMatchesByActionName() {
        command("cmd_dnd", "dnd-1");
        // A reply without an actionid matches on the action name alone.
        reply("{\"type\":\"response\",\"action\":\"cmd_dnd\",\"success\":1}");
        assertTrue(got[0].isSuccessful());
    }

    @Test
    public void anotherActionsReplyWithoutActionIdLeavesTheWaitingCommandsId() {
        command("cmd_dnd", "dnd-1");
        // The unrelated auth reply neither completes the command nor changes its actionid, so the
        // later exact reply still matches.
        reply("{\"type\":\"response\",\"action\":\"auth\",\"success\":1}");
        reply("{\"type\":\"response\",\"action\":\"cmd_dnd\",\"actionid\":\"dnd-1\",\"success\":1}");
        assertTrue(got[0].isSuccessful());
    }

    @Test
    public void cancelAfterTheReplyIsPostedDeliversNothing() {
        PwCommand<PwResponse> command = command("cmd_dnd", "dnd-1");
        // The match is posted but not yet run; cancel before idle makes that pending delivery do
        // nothing.
        pipe.notifyListeners(JsonParser.parseString("{\"type\":\"response\",\"action\":\"cmd_dnd\",\"actionid\":\"dnd-1\",\"success\":1}").getAsJsonObject());
        command.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);
    }

    @Test
    public void onlyTheFirstMatchCounts() {
        command("auth", null);
        reply("{\"type\":\"response\",\"action\":\"auth\",\"success\":1}");
        PwResponse first = got[0];
        // A second matching reply is ignored: got[0] still holds the first, successful response.
        reply("{\"type\":\"response\",\"action\":\"auth\",\"success\":0}");
        assertEquals(first, got[0]);
        assertTrue(first.isSuccessful());
    }
}
