/*
 * Holds one quiz item: a Word, the string counted as its correct answer and the list of
 * translation choices offered for it. It can be passed between Android components as a Parcelable.
 */
package tk.dalretix.vocabulary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class ExamenWord implements Parcelable {

    Word mWord;                             // само слово и все его значения и свойства
    String mTranslation;                    // ответ
    List<Translation> mTranslationVariants; //массив возможных вариантов перевода

    public ExamenWord(Word word, String answer, List<Translation> translationVariants) {
        mTranslation = answer;
        mWord = word;
        mTranslationVariants = translationVariants;
    }


    public void setWord(Word word) {
        mWord = word;
    }

    public void setTranslation(String translation) {
        this.mTranslation = translation;
    }

    public void setTranslationVariants(List<Translation> translationVariants) {
        this.mTranslationVariants = translationVariants;
    }

    public Word getWord() {
        return mWord;
    }

    public String getTranslation() {
        return mTranslation;
    }

    public List<Translation> getTranslationVariants() { return mTranslationVariants; }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in exactly the order writeToParcel writes: answer string, then the Word, then the
     * Translation list, so changing one side without the other corrupts the read. The variants
     * list is always created fresh here before being filled.
     */
    public ExamenWord(Parcel parcel) {
        mTranslation = parcel.readString();
        mWord = parcel.readParcelable(Word.class.getClassLoader());
        if (mTranslationVariants == null) {
            mTranslationVariants = new ArrayList<>();
        }
        parcel.readTypedList(mTranslationVariants, Translation.CREATOR);
    }
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mTranslation);
        parcel.writeParcelable(mWord, i);
        // The list is written with writeTypedList, so the reader must use readTypedList with
        // Translation.CREATOR.
        parcel.writeTypedList(mTranslationVariants);
    }

    /**
     * Used by Parcel and Bundle code to recreate single items and arrays of them.
     */
    public static final Parcelable.Creator<ExamenWord> CREATOR = new Parcelable.Creator<ExamenWord>() {

        @Override
        public ExamenWord createFromParcel(Parcel in) {
            return new ExamenWord(in);
        }

        @Override
        public ExamenWord[] newArray(int size) {
            return new ExamenWord[size];
        }
    };
}
