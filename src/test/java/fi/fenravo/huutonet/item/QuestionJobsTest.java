/*
 * Tests asking the seller a question and the seller's answer. Two tests run against the server; a
 * third renders ItemQuestionsTab directly from hand-written JSON. Each test starts logged out
 * through LoginJobsTest.startLoggedOut, because the session lives in singletons shared between
 * tests. openQuestionsTab opens the item from its link, waits for the questions tab label and then
 * selects the tab. Question texts carry a System.nanoTime suffix, so each run finds its own
 * question among those left on the same item by earlier runs. A question's row is reached from its
 * text by going up two parents, which depends on the row layout's nesting.
 */
package fi.fenravo.huutonet.item;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fi.fenravo.huutonet.AppTestBase;
import fi.fenravo.huutonet.HuutoNetProperties;
import fi.fenravo.huutonet.R;
import fi.fenravo.huutonet.UserManager;
import fi.fenravo.huutonet.controller.ItemController;
import fi.fenravo.huutonet.login.LoginDialog;
import fi.fenravo.huutonet.login.LoginJobsTest;
import fi.fenravo.huutonet.model.Item;

/**
 * Asking the seller a question from the item page's questions tab, and the seller's answer.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionJobsTest extends AppTestBase {

    /** An open auction of kauppias. */
    private static final int ITEM = 510010;

    @Before
    public void startLoggedOut() throws Exception {
        // The same logout helper the login tests use, so a user restored from an earlier test
        // cannot carry over.
        LoginJobsTest.startLoggedOut(RuntimeEnvironment.getApplication());
    }

    /** Opens the item by its link and selects the questions tab; answers the tab. */
    private static View openQuestionsTab(int id) throws Exception {
        Activity activity = Robolectric.buildActivity(ItemFragmentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(HuutoNetProperties.WWW_ITEMS_URL + id))).setup().get();
        // The label's presence shows the tabs are on screen before the tab button is clicked.
        waitForText(activity.getWindow().getDecorView(), activity.getString(R.string.tab_item_questions));
        activity.findViewById(R.id.tab_button_questions).performClick();
        return activity.findViewById(R.id.questions_tab);
    }

    @Test
    public void asksAfterLoggingInFromTheAskButton() throws Exception {
        View tab = openQuestionsTab(ITEM);
        tab.findViewById(R.id.button_ask).performClick();
        // Logged out, the ask button shows the login dialog first. After logging in, the ask
        // dialog opens without another click.
        LoginDialog login = (LoginDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.username)).setText("keraaja");
        ((EditText) login.findViewById(R.id.password)).setText("keraaja123");
        login.findViewById(R.id.login_button).performClick();
        waitUntil("ask dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof AskQuestionDialog;
            }
        });

        AskQuestionDialog ask = (AskQuestionDialog) ShadowDialog.getLatestDialog();
        String text = "Onko mukana kotelo? " + System.nanoTime();
        ((EditText) ask.findViewById(R.id.ask_question)).setText(text);
        ask.findViewById(R.id.button_send).performClick();

        waitForText(tab, text);
        // Two parents up from the text view is the whole question row, which holds the author and
        // answer views.
        View question = (View) findText(tab, text).getParent().getParent();
        assertNotNull(findText(question, "keraaja"));
        // A new question shows the asker's name and the not-yet-answered placeholder.
        assertNotNull(findText(question, tab.getContext().getString(R.string.seller_has_not_yet_answered)));
    }

    @Test
    public void sellerAnswersFromTheQuestionsTab() throws Exception {
        logIn("ostaja", "ostaja123");
        String text = "Onko kolikoissa kulumaa? " + System.nanoTime();
        // The question is asked as the buyer through the controller, blocking until its single
        // result. The seller's page therefore loads with the question already there.
        ItemController.getInstance().makeQuestion(RuntimeEnvironment.getApplication(), ITEM, text)
                .toBlockingObservable().single();
        // The buyer is logged out before the seller logs in, so only one session is active.
        UserManager.getInstance().doLogout();
        logIn("kauppias", "kauppias123");

        View tab = openQuestionsTab(ITEM);
        waitForText(tab, text);
        View question = (View) findText(tab, text).getParent().getParent();
        // Reply reveals the answer field and its send button in that row.
        question.findViewById(R.id.button_reply).performClick();
        ((EditText) question.findViewById(R.id.answer_message)).setText("Vähäisesti.");
        question.findViewById(R.id.button_answer).performClick();

        final View questions = tab;
        final String asked = text;
        // The typed answer stays in its field until the tab reloads: wait for the answer's time.
        waitUntil("the answer shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView found = findText(questions, asked);
                return found != null && ((View) found.getParent().getParent()).findViewById(R.id.answer_time).isShown();
            }
        });
        // The row is looked up again after the reload rather than reused from before the answer.
        question = (View) findText(tab, text).getParent().getParent();
        assertNotNull(findText(question, "Vähäisesti."));
        assertEquals("kauppias", ((TextView) question.findViewById(R.id.seller)).getText().toString());
    }

    @Test
    public void sellerMayAnswerOnlyOpenQuestionsAndOfferQuestionsStayWithTheOffer() throws Exception {
        // Three questions: one answered, one open, and one linked to offer 5, which is also in the
        // item's offers.
        Item item = new Gson().fromJson("{\"id\":1,\"sellerId\":1001,\"questions\":{\"questions\":["
                + "{\"links\":{\"self\":\"items/1/questions/2\"},\"author\":\"a\",\"content\":\"Vastattu?\","
                + "\"answer\":{\"content\":\"On.\",\"author\":\"myyja\",\"modified\":\"2024-06-01T10:00:00+03:00\"}},"
                + "{\"links\":{\"self\":\"items/1/questions/3\"},\"author\":\"b\",\"content\":\"Avoin?\"},"
                + "{\"links\":{\"self\":\"items/1/questions/4\",\"offer\":\"items/1/offers/5\"},\"content\":\"Tarjous?\"}]},"
                + "\"offers\":{\"offers\":[{\"links\":{\"self\":\"items/1/offers/5\"}}]}}", Item.class);

        // Setting the current user's id to the sellerId makes the tab render as the seller.
        UserManager.getInstance().getCurrentUser().id = 1001;
        ViewGroup asSeller = questionsOf(item);
        // Only two rows appear, because the offer-linked question is not listed among the
        // questions.
        assertEquals(2, asSeller.getChildCount());
        // Only the open question offers a reply to the seller; the answered one does not.
        assertEquals(View.GONE, asSeller.getChildAt(0).findViewById(R.id.button_reply).getVisibility());
        assertEquals(View.VISIBLE, asSeller.getChildAt(1).findViewById(R.id.button_reply).getVisibility());

        // With id 1002 the user is not the seller. No row has a reply button, and the open
        // question shows the placeholder in its answer time.
        UserManager.getInstance().getCurrentUser().id = 1002;
        ViewGroup asBuyer = questionsOf(item);
        TextView open = (TextView) asBuyer.getChildAt(1).findViewById(R.id.answer_time);
        assertEquals(View.GONE, asBuyer.getChildAt(1).findViewById(R.id.button_reply).getVisibility());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.seller_has_not_yet_answered), open.getText().toString());
    }

    private static ViewGroup questionsOf(Item item) {
        // The tab is built on the application context and given data directly, without any
        // activity or server.
        ItemQuestionsTab tab = new ItemQuestionsTab(RuntimeEnvironment.getApplication());
        tab.setItemData(item);
        return (ViewGroup) tab.findViewById(R.id.questions);
    }
}
