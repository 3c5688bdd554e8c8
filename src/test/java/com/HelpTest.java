/*
 * Checks how the engine lays out and updates help frame 20. Each test stores a hand-built frame
 * record in slot /910 before building the engine, then either runs layoutAll(20) or sends events
 * straight to handleEvent. layoutAll is expected to stop with a NullPointerException inside
 * checkChecksum19, and the assertions then read what it had already written into items[0].
 */
package com;

import static org.junit.Assert.*;

import com.ea.simsdj.main;
import org.junit.Test;

/**
 * Job 6, help pages: frame 20's text list starts at the first text id of the topic in params[14];
 * its arrow item follows the list's scroll state.
 */
public class HelpTest {
    /**
     * Expected first text id for topics 0 to 5, indexed by the value put in params[14].
     */
    static final int[] FIRST = {397, 403, 408, 417, 425, 432};

    @Test
    public void eachTopicOpensTheListAtItsOwnFirstText() {
        // frame 20: one type-10 text list whose data id is a placeholder
        Host.put("/910", IntroTest.layout(IntroTest.bytes(1, 0, 20, 0, 0, 10, 0, 139, 0, 0)));
        GameEngine engine = Host.engine(Host.app());
        for (int topic = 0; topic < 6; topic++) {
            engine.params[14] = topic;
            // Cleared on each pass so the check below proves this layout set it again.
            engine.state.dirty = false;
            try {
                engine.state.layoutAll(20);
                // Reaching here would mean layoutAll returned normally; the test relies on it
                // halting at the guard call after placing the item.
                fail("placing the list crossed no guarded call");
            } catch (NullPointerException stopped) {
                assertEquals("checkChecksum19", LaunchTest.guardIn(stopped));
            }
            assertEquals(20, engine.state.frameIndex);
            assertEquals("topic " + topic, FIRST[topic], engine.state.items[0].resourceId);
            // Both bits 256 and 512 must be set, so the masked value is compared with the whole
            // mask.
            assertEquals("the list scrolls with the data keys", 768, engine.state.items[0].actionFlags & 768);
            assertTrue("click sounds on", engine.state.dirty);
        }
    }

    @Test
    public void theListFillsTheViewLessItsMarginsOnEachSide() {
        main app = Host.app();
        // frame 20: the type-10 list with margins 3 and 4 (flags 16, track 8)
        Host.put("/910", IntroTest.layout(IntroTest.bytes(1, 0, 20, 0, 0, 10, 16, 139, 0, 0, 8, 3, 4)));
        GameEngine engine = Host.engine(app);
        try {
            engine.state.layoutAll(20);
            fail("placing the list crossed no guarded call");
        } catch (NullPointerException stopped) {
            assertEquals("checkChecksum19", LaunchTest.guardIn(stopped));
        }
        Item list = engine.state.items[0];
        // Each margin is taken off both sides: 3 twice from the width, 4 twice from the height.
        assertEquals(engine.state.viewWidth - 2 * 3, list.width);
        assertEquals(engine.state.viewHeight - 2 * 4, list.height);
    }

    @Test
    public void otherTopicsKeepTheDataTextAndTheArrowsFollowTheScrollState() {
        GameEngine engine = Host.engine(Host.app());
        Item list = engine.state.items[0];
        list.kind = 10;
        list.resourceId = 139;
        // Topic 6 lies past the six entries of FIRST, so the list keeps its data id 139.
        engine.params[14] = 6;
        engine.handleEvent(20, 0, 256);
        assertEquals(139, list.resourceId);

        Item arrows = engine.state.items[1];
        arrows.resourceId = 5;
        int[] level = {-1, 2, 1, 0}; // flags 0: hidden; 1 (rows above): 2; 2 (rows below): 1; 3: 0
        for (int frame : new int[] {20, 21}) {
            for (int scroll = 0; scroll < 4; scroll++) {
                engine.state.layoutFlags = scroll;
                arrows.flags = 4;
                // Flags and valueIndex are reset before every event so each check sees only what
                // that call wrote; 9 is not a value the level table expects.
                arrows.valueIndex = 9;
                engine.handleEvent(frame, 1, 1);
                if (scroll == 0) {
                    assertEquals(4, arrows.flags & 4);
                } else {
                    assertEquals(0, arrows.flags & 4);
                    assertEquals("frame " + frame + " scroll " + scroll, level[scroll], arrows.valueIndex);
                }
            }
        }
    }
}
