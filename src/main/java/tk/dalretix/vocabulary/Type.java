/*
 * A word type (part of speech) from the types table: its id, display name and the gtype key the
 * translation service uses, with one icon per type id.
 */
package tk.dalretix.vocabulary;

public class Type {

    private static final int[] TYPE_ICONS = {R.drawable.type_0, R.drawable.type_1, R.drawable.type_2,
            R.drawable.type_3, R.drawable.type_4, R.drawable.type_5, R.drawable.type_6,
            R.drawable.type_7, R.drawable.type_8, R.drawable.type_9};

    int mId = 0;
    String mType = "";
    String mGtype = "";

    public Type() {
    }

    public Type(int id) {
        mId = id;
    }

    public Type(int id, String type, String gtype) {
        mId = id;
        mType = type;
        mGtype = gtype;
    }

    public int getTypeIcon() {
        return TYPE_ICONS[mId];
    }
}
