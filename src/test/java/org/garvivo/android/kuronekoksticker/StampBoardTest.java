/*
 * Checks StampBoard's draw, history and bookmark rules directly, without any screen. Each test
 * sets cells or preferences, then calls the board. Where saved state matters, it calls
 * resetSingletons to rebuild the board from what was saved, as after a restart.
 */
package org.garvivo.android.kuronekoksticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import app.stamp.StampBoard;

public class StampBoardTest extends TestSupport {
    @Test
    public void weightedPickOffersOnlyColumnsThreeToElevenAndAWinEndsTheLosingStreak() {
        // A streak of four is set so that each win can be seen to clear it.
        prefs.setContinuouslyLose(4);
        int wins = 0;
        for (int i = 0; i < 200; i++) {
            StampBoard.Cell cell = board.pickNextCell();
            if (cell != null) {
                wins++;
                assertTrue(cell.column >= 3 && cell.row < 10);
                assertEquals(0, prefs.getContinuouslyLose());
            }
        }
        // More than half of the 200 draws must win.
        assertTrue(wins > 100);
    }

    @Test
    public void afterTenMissesInARowTheNextDrawGrantsAnEmptyStamp() {
        // Fills all of columns 3 to 11 and empties row 2 column 1, so ordinary draws find nothing
        // and miss.
        fill(3, 11);
        board.setFilled(2, 1, false);
        for (int i = 1; i <= 10; i++) {
            assertNull(board.pickNextCell());
            assertEquals(i, prefs.getContinuouslyLose());
        }
        // The eleventh draw, after ten misses, grants the only empty cell even though it lies
        // outside columns 3 to 11.
        StampBoard.Cell cell = board.pickNextCell();
        assertEquals(2, cell.row);
        assertEquals(1, cell.column);
        assertEquals(0, prefs.getContinuouslyLose());
    }

    @Test
    public void historyMovesAStampToTheFrontKeepsTwelveSlotsAndSurvivesARestart() throws Exception {
        for (int column = 0; column < 12; column++) {
            board.recordHistory(1, column);
        }
        // Column 4 moves from the middle to the front, then row 5 column 5 goes in front of it.
        // With twelve slots, the oldest entry, column 0, drops out, leaving column 1 last.
        board.recordHistory(1, 4);
        board.recordHistory(5, 5);
        resetSingletons();
        List<StampBoard.Cell> history = board.getHistory();
        assertEquals(12, history.size());
        assertEquals(5, history.get(0).row);
        assertEquals(4, history.get(1).column);
        assertEquals(11, history.get(2).column);
        assertEquals(1, history.get(11).column);
    }

    @Test
    public void bookmarksAreSavedNewestFirstWithoutDuplicates() throws Exception {
        board.setSelected(2, 5, true);
        board.setSelected(0, 3, true);
        board.setSelected(2, 5, true);
        board.setSelected(9, 9, true);
        board.setSelected(0, 3, false);
        // The repeated bookmark is stored once, the removed one is gone, and the newest comes
        // first.
        resetSingletons();
        List<StampBoard.Cell> bookmarks = board.parseSelectedCells();
        assertEquals(2, bookmarks.size());
        assertEquals(9, bookmarks.get(0).row);
        assertEquals(5, bookmarks.get(1).column);
        assertTrue(board.isSelected(2, 5));
    }
}
