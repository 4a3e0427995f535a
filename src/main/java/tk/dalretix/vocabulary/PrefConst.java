/*
 * Shared key names for the word sort type and direction preferences.
 */
package tk.dalretix.vocabulary;

public class PrefConst {

    public static final String SORT_WORD_TYPE = "SORT_WORD_TYPE";
    public static final String SORT_WORD_DIR = "SORT_WORD_DIR";

    public PrefConst() {
    }
}
