/*
 * One dictionary word: its id, type id, text, transcription, creation date (seconds since the
 * epoch) and its translations. It can be passed between Android components as a Parcelable.
 */
package tk.dalretix.vocabulary;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Word implements Parcelable {

    /**
     * The database id. It stays 0 unless a constructor or setId sets it.
     */
    int mId = 0;
    int mTypeId = 0;
    String mWord = "";
    String mTranscription = "";
    int mDate = 0;                              // секунды с 1970 года
    /**
     * Starts as an empty list so the Parcel constructor can read into it. The constructors that
     * take a list store the caller's list itself.
     */
    List<Translation> mTranslation = new ArrayList<>();

    public Word() {
    }

    public Word(int typeId, List<Translation> translation) {
        mTypeId = typeId;
        mTranslation = translation;
    }

    public Word(int typeId, String word, String transcription, List<Translation> translation, int date) {
        mTypeId = typeId;
        mWord = word;
        mTranscription = transcription;
        mTranslation = translation;
        mDate = date;
    }

    /**
     * Leaves mTranslation as the empty list.
     */
    public Word(int id, int typeId, String word, String transcription, int date) {
        mId = id;
        mTypeId = typeId;
        mWord = word;
        mTranscription = transcription;
        mDate = date;
    }

    public int getId() { return mId; }
    public void setId(int id) { mId = id; }
    public int getTypeId() { return mTypeId; }
    public String getWord() { return mWord; }
    public void setWord(String word) { mWord = word; }
    public String getTranscription() { return mTranscription; }
    public void setTranscription(String transcription) { mTranscription = transcription; }
    public List<Translation> getTranslation() { return mTranslation; }
    public void setTranslation(List<Translation> translation) { mTranslation = translation; }

    /**
     * Builds a new list of the translation texts in their stored order. Editing the result doesn't
     * touch the word.
     */
    public List<String> getTranslationStrings() {
        List<String> strings = new ArrayList<>();
        for (Translation translation : mTranslation) {
            strings.add(translation.getTranslation());
        }
        return strings;
    }

    public String getDateFormat() {
        // mDate is seconds, and multiplying by 1000L in long keeps the product from overflowing
        // int: 1,700,000,000 s becomes 1,700,000,000,000 ms. The default time zone is used, so the
        // day shown depends on the device.
        return new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(mDate * 1000L));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Field order must match the Parcel constructor.
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mId);
        parcel.writeInt(mTypeId);
        parcel.writeString(mWord);
        parcel.writeString(mTranscription);
        parcel.writeInt(mDate);
        // Writes the list size and then each Translation. The Parcel constructor reads them back
        // with Translation.CREATOR.
        parcel.writeTypedList(mTranslation);
    }

    public Word(Parcel parcel) {
        mId = parcel.readInt();
        mTypeId = parcel.readInt();
        mWord = parcel.readString();
        mTranscription = parcel.readString();
        mDate = parcel.readInt();
        // Fills the list the field already holds, which is why mTranslation starts as an empty
        // list.
        parcel.readTypedList(mTranslation, Translation.CREATOR);
    }

    /**
     * Android looks up this field by name to rebuild Word objects and arrays from a Parcel.
     */
    public static final Parcelable.Creator<Word> CREATOR = new Parcelable.Creator<Word>() {
        @Override
        public Word createFromParcel(Parcel in) { return new Word(in); }

        @Override
        public Word[] newArray(int size) { return new Word[size]; }
    };
}
