package eu.elnerex.mapi.core.requests;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The terminal's overall result as callers pass it: the wire text, or (StartUpStateMachine:60) the constant's name. */
public class ResultStateTest {

    @Test
    public void overallResultIsFoundByWireTextOrName() {
        assertEquals(ResultState.TIMED_OUT, ResultState.from("TimedOut"));
        assertEquals(ResultState.SUCCESS, ResultState.from(ResultState.SUCCESS.name()));
        assertEquals(ResultState.UNKNOWN, ResultState.from(null));
    }
}
