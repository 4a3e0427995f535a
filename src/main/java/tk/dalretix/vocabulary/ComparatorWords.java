/*
 * Orders words by text, by date or by type id, ascending or descending.
 */
package tk.dalretix.vocabulary;

import java.util.Comparator;

public class ComparatorWords implements Comparator<Word> {

    public static final int ORDER_WORD = 0;
    public static final int ORDER_DATE = 1;
    public static final int ORDER_TYPE = 2;
    public static final int DIR_ASC = 0;
    public static final int DIR_DESC = 1;

    /**
     * Holds one of the ORDER_ constants. Any other value falls to the default case and sorts by
     * word text.
     */
    private final int mOrder;
    private final int mDir;

    public ComparatorWords(int order, int dir) {
        mOrder = order;
        mDir = dir;
    }

    @Override
    public int compare(Word a, Word b) {
        int result;
        switch (mOrder) {
            case ORDER_DATE:
                result = Integer.compare(a.mDate, b.mDate);
                break;
            case ORDER_TYPE:
                result = Integer.compare(a.getTypeId(), b.getTypeId());
                break;
            default:
                // Ignores case, so "apple" comes before "Banana" and "Cat" equals "cat".
                result = a.getWord().compareToIgnoreCase(b.getWord());
                break;
        }
        // DIR_DESC negates the result. Any other direction value keeps the ascending order.
        return mDir == DIR_DESC ? -result : result;
    }
}
