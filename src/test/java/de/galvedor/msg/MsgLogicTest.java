/*
 * Checks the addon's pure helpers: joining arguments into a message, reading and writing
 * comma-separated lists, and adding mail under a cap.
 */
package de.galvedor.msg;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MsgLogicTest {

    @Test
    void joinStartsAtTheIndexAndTrims() {
        assertEquals("hi there", MsgLogic.join(new String[] {"Bob", "hi", "there "}, 1));
        // A start index past the end gives an empty string.
        assertEquals("", MsgLogic.join(new String[] {"Bob"}, 1));
    }

    @Test
    void parseListDropsBlanksAndTrimsAndToCsvGivesItBack() {
        // Empty items and padding vanish; null reads as an empty list.
        assertEquals(List.of("a", "b"), MsgLogic.parseList("a,, b ,"));
        assertEquals(List.of(), MsgLogic.parseList(null));
        assertEquals(List.of("a", "b"), MsgLogic.parseList(MsgLogic.toCsv(List.of("a", "b"))));
    }

    @Test
    void addMailKeepsTheNewestAndZeroMeansNoCap() {
        assertEquals(List.of("b", "c"), MsgLogic.addMail(List.of("a", "b"), "c", 2));
        // A cap of zero keeps every mail.
        assertEquals(List.of("a", "b", "c"), MsgLogic.addMail(List.of("a", "b"), "c", 0));
    }
}
