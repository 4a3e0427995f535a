/*
 * A translation text with an optional id, word id and cost (points for the translation), passed
 * between components as a Parcelable; each constructor sets only some fields and leaves the rest
 * at 0 or empty.
 */
package tk.dalretix.vocabulary;

import android.os.Parcel;
import android.os.Parcelable;

public class Translation implements Parcelable {

    int mId = 0;
    int mWordId = 0;
    int mCost = 0;                                      // баллы за перевод
    String mTranslate = "";

    /**
     * The only constructor that sets mId; mWordId and mCost stay 0.
     */
    public Translation(String translate, int id) {
        mId = id;
        mTranslate = translate;
    }

    public Translation(int word_id, int cost, String translate) {
        mCost = cost;
        mWordId = word_id;
        mTranslate = translate;
    }

    public Translation(int cost, String translate) {
        mCost = cost;
        mTranslate = translate;
    }

    public Translation(String translate) {
        mTranslate = translate;
    }

    public void setTranslation(String translation) {
        this.mTranslate = translation;
    }

    public int getWordId() {
        return mWordId;
    }

    public int getId() { return mId; }
    public int getCost() { return mCost; }
    public String getTranslation() { return mTranslate; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {

        // Field order must match the Parcel constructor: id, word id, cost, then text.
        parcel.writeInt(mId);
        parcel.writeInt(mWordId);
        parcel.writeInt(mCost);
        parcel.writeString(mTranslate);
    }

    public Translation(Parcel parcel) {
        mId = parcel.readInt();
        mWordId = parcel.readInt();
        mCost = parcel.readInt();
        mTranslate = parcel.readString();
    }

    public static final Parcelable.Creator<Translation> CREATOR = new Parcelable.Creator<Translation>()
    {
        @Override
        public Translation createFromParcel(Parcel in) { return new Translation(in); }

        @Override
        public Translation[] newArray(int size) { return new Translation[size]; }
    };
}
