/*
 * Drives the shop on frame 17 over a career built by MixCareer. shop() sets the money and deck 0,
 * starts the engine and enters frame 17. buy() selects item 1, reads whether the entry is offered,
 * confirms with event 64 and then runs frames until the list has slid on. The tests follow funds,
 * upgrades, owned samples and the set-list length in the career MixData through a chain of
 * purchases.
 */
package com;

import static com.Host.field;
import static com.MixCareer.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 20, the shop (frame 17, MenuPanel): buying upgrades, samples and a longer set list. */
public class ShopTest {
    /**
     * These are negative key codes, passed to MixCareer.key to move between the shop's lists.
     */
    static final int UP = -1, DOWN = -2, RIGHT = -4;

    /** The shop on a career with money; deck 0 owns sample 0 and channels 0 and 1 are open. */
    static GameEngine shop(MixCareer career, int money) {
        career.money = money;
        career.decks[0] = new int[] {0};
        GameEngine e = career.start(Host.app());
        item(e, 1, 1, 0); // buy
        e.handleEvent(17, 0, 4);
        return e;
    }

    static boolean buy(GameEngine e) {
        e.handleEvent(17, 1, 1);
        // A set bit 4 in item 1's flags means the entry cannot be bought. It is read before the
        // confirm, so it describes the entry this call buys.
        boolean offered = (e.state.items[1].flags & 4) == 0;
        e.handleEvent(17, 1, 64);
        for (int i = 0; i < 6; i++) frame(e, 17, 40); // the list slides to the next entry
        return offered;
    }

    @Test
    public void buyingSpendsThePriceAndTheSaveIsWhereTheProtectionStops() {
        // Trace: 3000 - 500 = 2500 and 2500 - 1500 = 1000. The third upgrade costs 4000, which is
        // more than 1000, so funds and rules[2] stay as they were.
        GameEngine e = shop(new MixCareer(), 3000);
        MixData board = (MixData) field(e, "career");
        assertTrue(buy(e));
        assertEquals(2500, board.funds);
        assertEquals("upgrade 0", 5, board.rules[0]);
        assertTrue(buy(e));
        assertEquals(1000, board.funds);
        assertEquals("upgrade 1", -6, board.rules[1]);
        assertFalse("upgrade 2 costs 4000", buy(e));
        assertEquals(1000, board.funds);
        assertEquals(0, board.rules[2]);

        key(e, 17, DOWN); // the samples
        // The 1000 left equals the 2-star price, so the purchase goes through and leaves 0. The
        // sample is added as deck 0's second entry and flagged 1.
        assertTrue("exactly the price", buy(e));
        assertEquals("2 stars cost 1000", 0, board.funds);
        assertEquals(2, board.entryCounts[0]);
        assertEquals(1, board.entries[0][1]);
        assertEquals("new", 1, board.flags[0][1]);
        // Leaving the shop saves the purchases; the test expects that step to end in a
        // NullPointerException raised in checkChecksum0.
        try {
            e.handleEvent(17, 0, 16);
            fail("the purchases were saved");
        } catch (NullPointerException stop) {
            assertEquals("checkChecksum0", LaunchTest.guardIn(stop));
        }
    }

    @Test
    public void onlyUnownedSamplesOfOpenChannelsWithMoreThanOneStarAreForSale() {
        MixCareer career = new MixCareer();
        // One star everywhere means nothing is for sale. Trace: 0/2 with three stars costs 2000
        // (5000 to 3000), 0/11 is skipped, 1/3 with two stars costs 1000 (to 2000), and 3/10 at
        // 3000 is refused.
        for (int d = 0; d < 4; d++)
            for (int s = 0; s < 25; s++)
                career.stars[d][s] = 1;
        career.stars[0][0] = 3; // owned
        career.stars[0][2] = 3;
        career.stars[0][11] = 3; // channel 2 is closed
        career.stars[1][3] = 2;
        career.stars[3][10] = 4;
        GameEngine e = shop(career, 5000);
        MixData board = (MixData) field(e, "career");
        key(e, 17, DOWN);
        assertTrue(buy(e));
        assertEquals(3000, board.funds);
        assertEquals(2, board.entries[0][1]);
        assertTrue(buy(e));
        assertEquals(2000, board.funds);
        assertEquals(3, board.entries[1][0]);
        assertFalse("4 stars cost 3000", buy(e));
        assertEquals(2000, board.funds);
        assertEquals(2, board.entryCounts[0]);
        assertEquals(0, board.entryCounts[3]);
    }

    @Test
    public void theSetListGrowsToTwelveAtRisingPrices() {
        GameEngine e = shop(new MixCareer(), 30000);
        MixData board = (MixData) field(e, "career");
        key(e, 17, UP); // wraps from the upgrades to the set list
        // Each purchase lengthens the set list by one, from 7 to 12. The six prices add up to
        // 15500, so 14500 is left and a seventh buy is refused.
        int[] prices = {500, 1000, 2000, 3000, 4000, 5000};
        int money = 30000;
        for (int i = 0; i < prices.length; i++) {
            assertTrue(buy(e));
            money -= prices[i];
            assertEquals(money, board.funds);
            assertEquals(7 + i, board.startLevel);
        }
        assertFalse(buy(e));
        assertEquals(12, board.startLevel);
        assertEquals(money, board.funds);
    }

    @Test
    public void severalLevelsOfTheSetListAreBoughtAtOnceForTheirSummedPrice() {
        GameEngine e = shop(new MixCareer(), 4000);
        MixData board = (MixData) field(e, "career");
        key(e, 17, UP);
        for (int step = 0; step < 2; step++) {
            // Two RIGHT presses widen the purchase to three levels: 4000 - 3500 leaves 500, and
            // startLevel goes from 6 to 9.
            key(e, 17, RIGHT);
            for (int i = 0; i < 6; i++) frame(e, 17, 40); // the list slides to the next entry
        }
        assertTrue("three levels for 500 + 1000 + 2000", buy(e));
        assertEquals(9, board.startLevel);
        assertEquals(500, board.funds);
    }
}
