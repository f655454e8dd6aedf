/*
 * Tracks which cells of a 10-by-12 stamp grid are collected, a 12-slot list of recent cells and a
 * list of bookmarked cells, and mirrors all three into AppPreferences. load() must run before any
 * query: it reads the grid flags (columns 0 to 2 default to collected), the history slots and the
 * comma-joined bookmark string. setFilled, setSelected and recordHistory change memory and write
 * back at once. pickNextCell draws a cell with a weighted roll over columns 3 to 11; after a miss
 * it updates a streak counter in preferences, and once the streak is long enough it grants a
 * random empty cell. One shared board is reached through getInstance.
 */
package app.stamp;

import util.RandomUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.garvivo.android.kuronekoksticker.R;

/**
 * Cell coordinates share one convention here: row indexes 0 to 9 and column indexes 0 to 11. They
 * index filled, the outer and inner arrays of stampResourceIds, and the "row_col" bookmark keys
 * alike.
 */
public class StampBoard {

    /**
     * Drawable ids laid out in the same 10 rows by 12 columns as the grid, so
     * stampResourceIds[cell.row][cell.column] gives the image for a cell.
     */
    public static final int[][] stampResourceIds = {
            {
                    R.drawable.img_stamp_01_01,
                    R.drawable.img_stamp_01_02,
                    R.drawable.img_stamp_01_03,
                    R.drawable.img_stamp_01_04,
                    R.drawable.img_stamp_01_05,
                    R.drawable.img_stamp_01_06,
                    R.drawable.img_stamp_01_07,
                    R.drawable.img_stamp_01_08,
                    R.drawable.img_stamp_01_09,
                    R.drawable.img_stamp_01_10,
                    R.drawable.img_stamp_01_11,
                    R.drawable.img_stamp_01_12,
            },
            {
                    R.drawable.img_stamp_02_01,
                    R.drawable.img_stamp_02_02,
                    R.drawable.img_stamp_02_03,
                    R.drawable.img_stamp_02_04,
                    R.drawable.img_stamp_02_05,
                    R.drawable.img_stamp_02_06,
                    R.drawable.img_stamp_02_07,
                    R.drawable.img_stamp_02_08,
                    R.drawable.img_stamp_02_09,
                    R.drawable.img_stamp_02_10,
                    R.drawable.img_stamp_02_11,
                    R.drawable.img_stamp_02_12,
            },
            {
                    R.drawable.img_stamp_03_01,
                    R.drawable.img_stamp_03_02,
                    R.drawable.img_stamp_03_03,
                    R.drawable.img_stamp_03_04,
                    R.drawable.img_stamp_03_05,
                    R.drawable.img_stamp_03_06,
                    R.drawable.img_stamp_03_07,
                    R.drawable.img_stamp_03_08,
                    R.drawable.img_stamp_03_09,
                    R.drawable.img_stamp_03_10,
                    R.drawable.img_stamp_03_11,
                    R.drawable.img_stamp_03_12,
            },
            {
                    R.drawable.img_stamp_04_01,
                    R.drawable.img_stamp_04_02,
                    R.drawable.img_stamp_04_03,
                    R.drawable.img_stamp_04_04,
                    R.drawable.img_stamp_04_05,
                    R.drawable.img_stamp_04_06,
                    R.drawable.img_stamp_04_07,
                    R.drawable.img_stamp_04_08,
                    R.drawable.img_stamp_04_09,
                    R.drawable.img_stamp_04_10,
                    R.drawable.img_stamp_04_11,
                    R.drawable.img_stamp_04_12,
            },
            {
                    R.drawable.img_stamp_05_01,
                    R.drawable.img_stamp_05_02,
                    R.drawable.img_stamp_05_03,
                    R.drawable.img_stamp_05_04,
                    R.drawable.img_stamp_05_05,
                    R.drawable.img_stamp_05_06,
                    R.drawable.img_stamp_05_07,
                    R.drawable.img_stamp_05_08,
                    R.drawable.img_stamp_05_09,
                    R.drawable.img_stamp_05_10,
                    R.drawable.img_stamp_05_11,
                    R.drawable.img_stamp_05_12,
            },
            {
                    R.drawable.img_stamp_06_01,
                    R.drawable.img_stamp_06_02,
                    R.drawable.img_stamp_06_03,
                    R.drawable.img_stamp_06_04,
                    R.drawable.img_stamp_06_05,
                    R.drawable.img_stamp_06_06,
                    R.drawable.img_stamp_06_07,
                    R.drawable.img_stamp_06_08,
                    R.drawable.img_stamp_06_09,
                    R.drawable.img_stamp_06_10,
                    R.drawable.img_stamp_06_11,
                    R.drawable.img_stamp_06_12,
            },
            {
                    R.drawable.img_stamp_07_01,
                    R.drawable.img_stamp_07_02,
                    R.drawable.img_stamp_07_03,
                    R.drawable.img_stamp_07_04,
                    R.drawable.img_stamp_07_05,
                    R.drawable.img_stamp_07_06,
                    R.drawable.img_stamp_07_07,
                    R.drawable.img_stamp_07_08,
                    R.drawable.img_stamp_07_09,
                    R.drawable.img_stamp_07_10,
                    R.drawable.img_stamp_07_11,
                    R.drawable.img_stamp_07_12,
            },
            {
                    R.drawable.img_stamp_08_01,
                    R.drawable.img_stamp_08_02,
                    R.drawable.img_stamp_08_03,
                    R.drawable.img_stamp_08_04,
                    R.drawable.img_stamp_08_05,
                    R.drawable.img_stamp_08_06,
                    R.drawable.img_stamp_08_07,
                    R.drawable.img_stamp_08_08,
                    R.drawable.img_stamp_08_09,
                    R.drawable.img_stamp_08_10,
                    R.drawable.img_stamp_08_11,
                    R.drawable.img_stamp_08_12,
            },
            {
                    R.drawable.img_stamp_09_01,
                    R.drawable.img_stamp_09_02,
                    R.drawable.img_stamp_09_03,
                    R.drawable.img_stamp_09_04,
                    R.drawable.img_stamp_09_05,
                    R.drawable.img_stamp_09_06,
                    R.drawable.img_stamp_09_07,
                    R.drawable.img_stamp_09_08,
                    R.drawable.img_stamp_09_09,
                    R.drawable.img_stamp_09_10,
                    R.drawable.img_stamp_09_11,
                    R.drawable.img_stamp_09_12,
            },
            {
                    R.drawable.img_stamp_10_01,
                    R.drawable.img_stamp_10_02,
                    R.drawable.img_stamp_10_03,
                    R.drawable.img_stamp_10_04,
                    R.drawable.img_stamp_10_05,
                    R.drawable.img_stamp_10_06,
                    R.drawable.img_stamp_10_07,
                    R.drawable.img_stamp_10_08,
                    R.drawable.img_stamp_10_09,
                    R.drawable.img_stamp_10_10,
                    R.drawable.img_stamp_10_11,
                    R.drawable.img_stamp_10_12,
            },
    };

    /**
     * Created eagerly when the class loads, so getInstance never returns null. Its grid is still
     * unset until load() runs.
     */
    private static StampBoard instance = new StampBoard();
    /**
     * Boxed entries start out null, and isFilled unboxes them. Any grid query or pick before
     * load() has filled all 120 entries therefore throws a NullPointerException.
     */
    private Boolean[][] filled = new Boolean[10][12];
    /**
     * Holds exactly 12 slots after load(); a null entry is an empty slot. recordHistory keeps the
     * length fixed by removing one slot for each one it inserts, and it relies on the list not
     * being empty.
     */
    private List<Cell> history = new ArrayList<Cell>();
    /**
     * Bookmark keys in the form "row_col", newest first. They are persisted as one comma-separated
     * string.
     */
    private final List<String> selected = new ArrayList<String>();

    /**
     * Protected rather than public, so code outside the package and its subclasses goes through
     * getInstance.
     */
    protected StampBoard() {
    }

    /**
     * Cell is an inner, non-static class, so it needs an enclosing board. This factory lets
     * outside code build one without that syntax.
     */
    public Cell newCell(int row, int col) {
        return new Cell(row, col);
    }

    /**
     * Turns each "row_col" bookmark key back into a Cell. Keys that do not split into exactly two
     * parts are skipped. Keys whose parts are not integers are logged and skipped, so the result
     * can be shorter than the bookmark list.
     */
    public List<Cell> parseSelectedCells() {
        List<Cell> list = new ArrayList<Cell>();
        for (String elem : selected) {
            String[] tmp = elem.split("_");
            if (tmp.length == 2) {
                try {
                    int row = Integer.parseInt(tmp[0]);
                    int col = Integer.parseInt(tmp[1]);
                    list.add(new Cell(row, col));
                } catch (NumberFormatException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Uses integer division, so the result rounds down. For example, the 30 default-collected
     * cells give 3000/120 = 25, and 7 cells give 700/120 = 5.
     */
    public int getCompletionPercent() {
        int count = countFilled();
        return count * 100 / 120;
    }

    /**
     * Same ratio in floating point: 7 filled cells give 5.833…, not 5.
     */
    public float getCompletionPercentExact() {
        int count = countFilled();
        return count * 100f / 120f;
    }

    /**
     * Returns the raw slot, which can be null for an unused position. An index outside 0 to 11
     * throws.
     */
    public Cell getHistoryAt(int pos) {
        return history.get(pos);
    }

    /**
     * Returns a new list of only the non-null slots, in recency order, so its indexes can differ
     * from getHistoryAt positions.
     */
    public List<Cell> getHistory() {
        List<Cell> list = new ArrayList<Cell>();
        int count = history.size();
        for (int i = 0; i < count; i++) {
            Cell cell = history.get(i);
            if (cell != null) {
                list.add(cell);
            }
        }
        return list;
    }

    /**
     * Collects every empty cell, shuffles them and returns the first four, all distinct. It
     * returns null unless at least five empty cells remain.
     */
    public List<Cell> pickFourEmptyCells() {
        ArrayList<Cell> candidates = new ArrayList<Cell>();
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 12; col++) {
                if (!isFilled(row, col)) {
                    Cell cell = new Cell(row, col);
                    candidates.add(cell);
                }
            }
        }
        if (candidates.size() >= 5) {
            Collections.shuffle(candidates);
            ArrayList<Cell> ret = new ArrayList<Cell>();
            ret.add(candidates.get(0));
            ret.add(candidates.get(1));
            ret.add(candidates.get(2));
            ret.add(candidates.get(3));
            return ret;
        }
        return null;
    }

    /**
     * Returns one empty cell chosen uniformly from the candidates, or null when the board is full.
     */
    public Cell pickRandomEmptyCell() {
        ArrayList<Cell> candidates = new ArrayList<Cell>();
        for (int row = 0; row < 10; row++) {
            for (int col = 0; col < 12; col++) {
                if (!isFilled(row, col)) {
                    Cell cell = new Cell(row, col);
                    candidates.add(cell);
                }
            }
        }
        int size = candidates.size();
        if (size == 0) {
            return null;
        }
        // The candidate count is the bound passed to RandomUtil.randomInt; the -1 argument is
        // forwarded as it stands.
        int index = RandomUtil.randomInt(size, -1);
        return candidates.get(index);
    }

    // After more than ten misses in a row, a random empty cell is granted and the counter resets.
    private Cell pickFallbackCell() {
        // The streak of consecutive misses lives in preferences, so it carries across app
        // restarts.
        int count = AppPreferences.getInstance().getContinuouslyLose();
        // Starting from 0, misses one to ten only raise the counter, and the eleventh sees 10 and
        // takes this branch. The result can still be null if no empty cell is left, yet the
        // counter is reset anyway.
        if (count >= 10) {
            AppPreferences.getInstance().setContinuouslyLose(0);
            return pickRandomEmptyCell();
        }
        // A miss below the threshold only raises and stores the counter, and the caller gets null.
        count++;
        AppPreferences.getInstance().setContinuouslyLose(count);
        return null;
    }

    /**
     * Plain mutable coordinate pair. Code here compares cells field by field, as in recordHistory
     * and indexOfCell, rather than by object identity.
     */
    public class Cell {
        /**
         * Row index, 0 to 9.
         */
        public int row;
        /**
         * Column index, 0 to 11.
         */
        public int column;

        public Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Per-column default for load() when no stored flag exists. Columns 0 to 2 start as collected,
     * which matches pickRandomWeightedCell never producing those columns.
     */
    private static final boolean[] columnDefaults = {
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
            false,
    };

    /**
     * Linear search by row and column. It returns 0 both when the match is at the head and when
     * nothing matches, so callers cannot tell those cases apart from the result.
     */
    public static int indexOfCell(List<Cell> list, int row, int column) {
        int index = 0;
        int size = list.size();
        for (int i = 0; i < size; i++) {
            Cell search = list.get(i);
            if (search.row == row && search.column == column) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Column indexes 0 to 11 of the given row that are not yet collected, in ascending order.
     */
    public List<Integer> getEmptyColumns(int row) {
        List<Integer> ret = new ArrayList<Integer>();
        for (int i = 0; i < 12; i++) {
            if (!isFilled(row, i)) {
                ret.add(i);
            }
        }
        return ret;
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for a row outside 0 to 9 or a column outside 0 to 11.
     */
    public boolean isFilled(int row, int column) {
        return filled[row][column];
    }

    /**
     * Full scan of all 120 cells on every call, and it is shared by both completion percentages
     * and getFilledCount.
     */
    private int countFilled() {
        int ret = 0;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 12; j++) {
                if (isFilled(i, j)) {
                    ret++;
                }
            }
        }
        return ret;
    }

    public int getFilledCount() {
        return countFilled();
    }

    /**
     * Returns new Cell objects in row-major order. Changing them does not touch the grid.
     */
    public List<Cell> getFilledCells() {
        List<Cell> list = new ArrayList<Cell>();
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 12; j++) {
                if (isFilled(i, j)) {
                    Cell cell = new Cell(i, j);
                    list.add(cell);
                }
            }
        }
        return list;
    }

    /**
     * Same as getFilledCells, limited to one row and in ascending column order.
     */
    public List<Cell> getFilledCellsInRow(int row) {
        List<Cell> list = new ArrayList<Cell>();
        for (int j = 0; j < 12; j++) {
            if (isFilled(row, j)) {
                Cell cell = new Cell(row, j);
                list.add(cell);
            }
        }
        return list;
    }

    /**
     * Reads state into memory and is meant to run once. History and bookmarks are appended rather
     * than replaced, so a second call would make history longer than 12 slots and duplicate the
     * bookmarks.
     */
    public void load() {
        AppPreferences preferences = AppPreferences.getInstance();
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 12; column++) {
                // The stored flag wins; the column default applies only when preferences return it
                // as the fallback.
                filled[row][column] = preferences.isStampEnabled(row, column, columnDefaults[column]);
            }
        }
        for (int i = 0; i < 12; i++) {
            // Each slot's row is stored under the "creator" key and its column under the "stamp"
            // key, matching what recordHistory writes.
            int creator = preferences.getInt("pref_history_creator_" + i, -1);
            int stamp = preferences.getInt("pref_history_stamp_" + i, -1);
            // Only the row value decides whether a slot is empty. A slot with a valid row keeps
            // whatever column value was read.
            if (creator == -1) {
                history.add(null);
            } else {
                Cell cell = new Cell(creator, stamp);
                history.add(cell);
            }
        }
        String selectedString = preferences.getBookmarkStamp();
        // Splitting the joined string rebuilds the list in its saved order, which is newest first.
        String[] tmp = selectedString.split(",");
        selected.addAll(Arrays.asList(tmp));
    }

    /**
     * Rebuilds the same "row_col" key that setSelected stores and looks it up with a linear
     * search.
     */
    public boolean isSelected(int row, int column) {
        String key = row + "_" + column;
        return selected.contains(key);
    }

    /**
     * Returns false at the first empty cell found in row-major order.
     */
    public boolean isFull() {
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 12; column++) {
                if (!isFilled(row, column)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * One draw: a weighted roll, then a fallback on a miss. The result is not marked collected
     * here; callers must call setFilled themselves.
     */
    public Cell pickNextCell() {
        Cell cell = pickRandomWeightedCell();
        // A roll counts as a miss both when it lands in the blank range and when it picks a cell
        // that is already collected.
        if (cell == null || isFilled(cell.row, cell.column)) {
            return pickFallbackCell();
        }
        // A real hit ends the miss streak.
        AppPreferences.getInstance().setContinuouslyLose(0);
        return cell;
    }

    // Rolls 0..1199; rolls above 900 are a miss and yield null.
    private Cell pickRandomWeightedCell() {
        // Math.random() is below 1, so the cast yields 0 to 1199.
        int rand = (int) (Math.random() * 1200);
        Cell ret = null;
        // Each band covers ten values, except this first one, which covers 0 to 10, eleven values.
        // Cells run row by row over columns 3 to 11, which gives 90 cells ending at 900. A roll of
        // 415, for example, falls in 411 to 420 and gives row 4, column 8. The 299 rolls from 901
        // to 1199 leave ret null, so a hit has a chance of 901/1200.
        if (rand <= 10) {
            ret = new Cell(0, 3);
        } else if (rand <= 20) {
            ret = new Cell(0, 4);
        } else if (rand <= 30) {
            ret = new Cell(0, 5);
        } else if (rand <= 40) {
            ret = new Cell(0, 6);
        } else if (rand <= 50) {
            ret = new Cell(0, 7);
        } else if (rand <= 60) {
            ret = new Cell(0, 8);
        } else if (rand <= 70) {
            ret = new Cell(0, 9);
        } else if (rand <= 80) {
            ret = new Cell(0, 10);
        } else if (rand <= 90) {
            ret = new Cell(0, 11);
        } else if (rand <= 100) {
            ret = new Cell(1, 3);
        } else if (rand <= 110) {
            ret = new Cell(1, 4);
        } else if (rand <= 120) {
            ret = new Cell(1, 5);
        } else if (rand <= 130) {
            ret = new Cell(1, 6);
        } else if (rand <= 140) {
            ret = new Cell(1, 7);
        } else if (rand <= 150) {
            ret = new Cell(1, 8);
        } else if (rand <= 160) {
            ret = new Cell(1, 9);
        } else if (rand <= 170) {
            ret = new Cell(1, 10);
        } else if (rand <= 180) {
            ret = new Cell(1, 11);
        } else if (rand <= 190) {
            ret = new Cell(2, 3);
        } else if (rand <= 200) {
            ret = new Cell(2, 4);
        } else if (rand <= 210) {
            ret = new Cell(2, 5);
        } else if (rand <= 220) {
            ret = new Cell(2, 6);
        } else if (rand <= 230) {
            ret = new Cell(2, 7);
        } else if (rand <= 240) {
            ret = new Cell(2, 8);
        } else if (rand <= 250) {
            ret = new Cell(2, 9);
        } else if (rand <= 260) {
            ret = new Cell(2, 10);
        } else if (rand <= 270) {
            ret = new Cell(2, 11);
        } else if (rand <= 280) {
            ret = new Cell(3, 3);
        } else if (rand <= 290) {
            ret = new Cell(3, 4);
        } else if (rand <= 300) {
            ret = new Cell(3, 5);
        } else if (rand <= 310) {
            ret = new Cell(3, 6);
        } else if (rand <= 320) {
            ret = new Cell(3, 7);
        } else if (rand <= 330) {
            ret = new Cell(3, 8);
        } else if (rand <= 340) {
            ret = new Cell(3, 9);
        } else if (rand <= 350) {
            ret = new Cell(3, 10);
        } else if (rand <= 360) {
            ret = new Cell(3, 11);
        } else if (rand <= 370) {
            ret = new Cell(4, 3);
        } else if (rand <= 380) {
            ret = new Cell(4, 4);
        } else if (rand <= 390) {
            ret = new Cell(4, 5);
        } else if (rand <= 400) {
            ret = new Cell(4, 6);
        } else if (rand <= 410) {
            ret = new Cell(4, 7);
        } else if (rand <= 420) {
            ret = new Cell(4, 8);
        } else if (rand <= 430) {
            ret = new Cell(4, 9);
        } else if (rand <= 440) {
            ret = new Cell(4, 10);
        } else if (rand <= 450) {
            ret = new Cell(4, 11);
        } else if (rand <= 460) {
            ret = new Cell(5, 3);
        } else if (rand <= 470) {
            ret = new Cell(5, 4);
        } else if (rand <= 480) {
            ret = new Cell(5, 5);
        } else if (rand <= 490) {
            ret = new Cell(5, 6);
        } else if (rand <= 500) {
            ret = new Cell(5, 7);
        } else if (rand <= 510) {
            ret = new Cell(5, 8);
        } else if (rand <= 520) {
            ret = new Cell(5, 9);
        } else if (rand <= 530) {
            ret = new Cell(5, 10);
        } else if (rand <= 540) {
            ret = new Cell(5, 11);
        } else if (rand <= 550) {
            ret = new Cell(6, 3);
        } else if (rand <= 560) {
            ret = new Cell(6, 4);
        } else if (rand <= 570) {
            ret = new Cell(6, 5);
        } else if (rand <= 580) {
            ret = new Cell(6, 6);
        } else if (rand <= 590) {
            ret = new Cell(6, 7);
        } else if (rand <= 600) {
            ret = new Cell(6, 8);
        } else if (rand <= 610) {
            ret = new Cell(6, 9);
        } else if (rand <= 620) {
            ret = new Cell(6, 10);
        } else if (rand <= 630) {
            ret = new Cell(6, 11);
        } else if (rand <= 640) {
            ret = new Cell(7, 3);
        } else if (rand <= 650) {
            ret = new Cell(7, 4);
        } else if (rand <= 660) {
            ret = new Cell(7, 5);
        } else if (rand <= 670) {
            ret = new Cell(7, 6);
        } else if (rand <= 680) {
            ret = new Cell(7, 7);
        } else if (rand <= 690) {
            ret = new Cell(7, 8);
        } else if (rand <= 700) {
            ret = new Cell(7, 9);
        } else if (rand <= 710) {
            ret = new Cell(7, 10);
        } else if (rand <= 720) {
            ret = new Cell(7, 11);
        } else if (rand <= 730) {
            ret = new Cell(8, 3);
        } else if (rand <= 740) {
            ret = new Cell(8, 4);
        } else if (rand <= 750) {
            ret = new Cell(8, 5);
        } else if (rand <= 760) {
            ret = new Cell(8, 6);
        } else if (rand <= 770) {
            ret = new Cell(8, 7);
        } else if (rand <= 780) {
            ret = new Cell(8, 8);
        } else if (rand <= 790) {
            ret = new Cell(8, 9);
        } else if (rand <= 800) {
            ret = new Cell(8, 10);
        } else if (rand <= 810) {
            ret = new Cell(8, 11);
        } else if (rand <= 820) {
            ret = new Cell(9, 3);
        } else if (rand <= 830) {
            ret = new Cell(9, 4);
        } else if (rand <= 840) {
            ret = new Cell(9, 5);
        } else if (rand <= 850) {
            ret = new Cell(9, 6);
        } else if (rand <= 860) {
            ret = new Cell(9, 7);
        } else if (rand <= 870) {
            ret = new Cell(9, 8);
        } else if (rand <= 880) {
            ret = new Cell(9, 9);
        } else if (rand <= 890) {
            ret = new Cell(9, 10);
        } else if (rand <= 900) {
            ret = new Cell(9, 11);
        }
        return ret;
    }

    /**
     * Updates memory and preferences together, so the two stay in step without a separate save.
     */
    public void setFilled(int row, int column, boolean flag) {
        filled[row][column] = flag;
        AppPreferences.getInstance().setStampEnabled(row, column, flag);
    }

    /**
     * Adds a bookmark at the front, ignoring duplicates, or removes it. Removing a key that is not
     * present changes nothing but still saves.
     */
    public void setSelected(int row, int column, boolean flag) {
        String key = row + "_" + column;
        if (flag) {
            if (!selected.contains(key)) {
                selected.add(0, key);
            }
        } else {
            selected.remove(key);
        }
        // The whole list is written back after every change, including a change that did nothing.
        saveSelection();
    }

    /**
     * Joins the keys with commas and no trailing separator. For example, "2_5" and "0_3" give
     * "2_5,0_3", which load() splits back into the same two keys.
     */
    private void saveSelection() {
        StringBuilder builder = new StringBuilder();
        int size = selected.size();
        for (int i = 0; i < size; i++) {
            builder.append(selected.get(i));
            if (i < size - 1) {
                builder.append(",");
            }
        }
        AppPreferences.getInstance().setBookmarkStamp(builder.toString());
    }

    /**
     * Moves a cell to the front of the recent list. If the cell is already there, its old slot is
     * removed. Otherwise the last slot is dropped. For example, recording B on [A, B, C, null, …]
     * gives [B, A, C, null, …], and recording a new D gives [D, A, B, C, …].
     */
    public void recordHistory(int row, int column) {
        int size = history.size();
        int pos = -1;
        for (int i = 0; i < size; i++) {
            Cell search = history.get(i);
            if (search == null) {
                continue;
            }
            if (search.row == row && search.column == column) {
                pos = i;
                break;
            }
        }
        // A cell not found evicts the oldest slot, index size - 1. This throws if history is
        // empty, which is why load() must run first.
        if (pos == -1) {
            pos = history.size() - 1;
        }
        history.remove(pos);
        Cell cell = new Cell(row, column);
        // Inserting after the removal keeps the list at its original size.
        history.add(0, cell);
        AppPreferences preferences = AppPreferences.getInstance();
        // Rewrites every slot, with -1 for empty ones. A move shifts the indexes of the earlier
        // entries, so all keys must be refreshed, not just the new head.
        for (int i = 0; i < size; i++) {
            cell = history.get(i);
            if (cell != null) {
                preferences.putInt("pref_history_creator_" + i, cell.row);
                preferences.putInt("pref_history_stamp_" + i, cell.column);
            } else {
                preferences.putInt("pref_history_creator_" + i, -1);
                preferences.putInt("pref_history_stamp_" + i, -1);
            }
        }
    }

    /**
     * Always returns the instance created when the class loaded.
     */
    public static synchronized StampBoard getInstance() {
        return instance;
    }
}
