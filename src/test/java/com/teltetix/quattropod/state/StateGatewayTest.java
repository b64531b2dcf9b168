/*
 * Calls StateGateway's event methods in sequence, without a receiver, and checks the mirror-state
 * transitions and error callbacks that follow. tearDown destroys both the StateGateway and
 * HostControlGateway singletons after each test, so no state carries into the next.
 */
package com.teltetix.quattropod.state;

import static org.junit.Assert.assertEquals;

import com.teltetix.quattropod.hostcontrol.HostControlGateway;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class StateGatewayTest {
    private final StateGateway state = StateGateway.getInstance();

    @After
    public void tearDown() {
        state.destroy();
        HostControlGateway.getInstance().destroy();
    }

    @Test
    public void answersMoveTheMirrorStateByItsRules() {
        // From IDLE, a wait answer moves to WAIT_FOR_REPLY.
        state.onWaitRequestStreamResponse("wait");
        assertEquals(StateGateway.MirrorState.WAIT_FOR_REPLY, state.getMirrorState());
        // Only setMirrorStart enters MIRROR.
        state.onWaitRequestStreamAnswered("allow");
        assertEquals(StateGateway.MirrorState.WAIT_FOR_REPLY, state.getMirrorState());
        // A deny on the full-screen path still clears the wait, back to IDLE.
        state.onRequestStreamFullScreen("deny");
        assertEquals(StateGateway.MirrorState.IDLE, state.getMirrorState());

        state.setMirrorStart(null);
        state.onRequestStreamFullScreenAnswered("wait");
        assertEquals(StateGateway.MirrorState.MIRROR_AND_WAIT_FOR_REPLY, state.getMirrorState());
        // Cancelling the sent request clears only the waiting part: MIRROR_AND_WAIT_FOR_REPLY
        // becomes MIRROR.
        state.onCancelRequestStreamSend();
        assertEquals(StateGateway.MirrorState.MIRROR, state.getMirrorState());
        state.onAssignRole(StateGateway.Role.GUEST);
        assertEquals(StateGateway.MirrorState.MIRROR, state.getMirrorState());
        // A new role drops the pending wait, and the running mirror goes on.
        state.onWaitRequestStreamResponse("wait");
        state.onAssignRole(StateGateway.Role.HOST);
        assertEquals(StateGateway.MirrorState.MIRROR, state.getMirrorState());
        assertEquals(StateGateway.Role.HOST, state.getRole());
    }

    @Test
    public void aDisplayErrorEndsMirroringAndTellsTheErrorCallbacks() {
        AtomicInteger errors = new AtomicInteger();
        state.setErrorCallback(errors::incrementAndGet);
        state.setMirrorStart(null);
        // One display error takes the state from MIRROR to IDLE and runs the callback once.
        state.anounceDisplayError();
        assertEquals(StateGateway.MirrorState.IDLE, state.getMirrorState());
        assertEquals(1, errors.get());
    }
}
