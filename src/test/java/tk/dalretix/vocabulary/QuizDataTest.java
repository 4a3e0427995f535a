/*
 * Tests quiz data on a fresh "Quiz" base of four words: quiz building and answer choices, the
 * parcel round trip of ExamenWord, and answer checking. It also checks how test results are stored
 * in DbResultsOpenHelper. The base holds four translation texts across three words, and "bare" has
 * none, which the counts below rely on.
 */
package tk.dalretix.vocabulary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tk.dalretix.vocabulary.sql_services.DbOpenHelper;
import tk.dalretix.vocabulary.sql_services.DbResultsOpenHelper;

@RunWith(RobolectricTestRunner.class)
public class QuizDataTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private DbOpenHelper db;

    @Before
    public void makeBase() {
        db = TestHelp.newBase("Quiz");
        db.insertNewWord(1, "cat", "kæt", TestHelp.translations("кошка", "кот"));
        db.insertNewWord(1, "dog", "", TestHelp.translations("собака"));
        db.insertNewWord(2, "red", "", TestHelp.translations("красный"));
        // A word with no translations, which must never be asked in a quiz.
        db.insertNewWord(0, "bare", "", TestHelp.translations());
    }

    @Test
    public void quizWordsHaveTheirAnswerAmongAtMostTheAskedChoices() {
        // Ten words are asked for with three choices each, but only three words have translations,
        // so the quiz holds cat, dog and red and leaves out bare.
        List<ExamenWord> quiz = db.getWordsForExam(10, 3);
        List<String> asked = new ArrayList<>();
        for (ExamenWord item : quiz) {
            asked.add(item.getWord().getWord());
            assertTrue(db.getTranslations(item.getWord().getId()).contains(item.getTranslation()));
            assertTrue(texts(item.getTranslationVariants()).contains(item.getTranslation()));
            assertTrue(item.getTranslationVariants().size() <= 3);
        }
        Collections.sort(asked);
        assertEquals(Arrays.asList("cat", "dog", "red"), asked);
        // The word limit is kept when the base has more words than asked.
        assertEquals(2, db.getWordsForExam(2, 1).size());
        // With one choice, the only variant is the correct answer.
        assertEquals(1, db.getWordsForExam(1, 1).get(0).getTranslationVariants().size());

        // Four choices are asked for cat (first in getAllWords). Only three come back because just
        // one of cat's own two texts is offered, plus собака and красный.
        List<String> catChoices = texts(db.getTranslationVariants(db.getAllWords().get(0).getId(), 4));
        assertEquals(3, catChoices.size());
        catChoices.retainAll(Arrays.asList("кошка", "кот"));
        assertEquals(1, catChoices.size());
    }

    @Test
    public void quizWordSurvivesParcel() {
        ExamenWord item = db.getWordsForExam(1, 4).get(0);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the read starts where the write began.
        parcel.setDataPosition(0);
        ExamenWord copy = parcel.readParcelable(ExamenWord.class.getClassLoader());

        assertEquals(item.getTranslation(), copy.getTranslation());
        assertEquals(texts(item.getTranslationVariants()), texts(copy.getTranslationVariants()));
        assertEquals(item.getWord().getId(), copy.getWord().getId());
        assertEquals(item.getWord().getWord(), copy.getWord().getWord());
        assertEquals(item.getWord().getTranscription(), copy.getWord().getTranscription());
        assertEquals(item.getWord().getTranslationStrings(), copy.getWord().getTranslationStrings());
    }

    @Test
    public void answerIsRightForEachOwnTranslationOnly() {
        assertTrue(db.checkAnswer("cat", "кошка"));
        assertTrue(db.checkAnswer("cat", "кот"));
        assertFalse(db.checkAnswer("cat", "собака"));
        // bare has no translations, so no answer is right for it; owl is not in the base at all.
        assertFalse(db.checkAnswer("bare", "собака"));
        assertFalse(db.checkAnswer("owl", "сова"));
    }

    @Test
    public void testResultsComeBackInAnswerOrder() {
        DbResultsOpenHelper results = new DbResultsOpenHelper(app);
        // A fixed timestamp keeps the stored and returned dates comparable.
        long now = 1766000000000L;
        long test = results.newTest(2, now);
        // Word 7 is stored before word 5 and with an earlier date. The test still expects word 5
        // first, matching the fifth argument (1 before 2).
        results.newAnswer(test, 7, 70, true, 2, now + 1);
        results.newAnswer(test, 5, 50, false, 1, now + 2);
        // An answer in a different test must not appear in the first test's results or count.
        results.newAnswer(results.newTest(1, 2000), 9, 90, true, 1, 2001);
        assertEquals(now, results.getTestDate(test));

        List<DbResultsOpenHelper.TestResults> answers = results.getTestResults(test);
        assertEquals(2, answers.size());
        assertEquals(5, answers.get(0).getWordId());
        assertFalse(answers.get(0).getCorrectly());
        assertEquals(now + 2, answers.get(0).getDate());
        assertEquals(7, answers.get(1).getWordId());
        assertTrue(answers.get(1).getCorrectly());
        assertEquals(70, answers.get(1).getTranslationId());
        assertEquals(2, results.resultsCount(test));
        // An unknown test id gives an empty list and a count of 0 rather than failing.
        assertEquals(Collections.emptyList(), results.getTestResults(99));
        assertEquals(0, results.resultsCount(99));
    }

    /**
     * Reduces translations to their texts so lists can be compared by content.
     */
    private static List<String> texts(List<Translation> translations) {
        List<String> texts = new ArrayList<>();
        for (Translation translation : translations) {
            texts.add(translation.getTranslation());
        }
        return texts;
    }
}
