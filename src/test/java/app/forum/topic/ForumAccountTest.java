/*
 * Exercises the forum screens that need an account: signing in, posting a topic, searching topics
 * and sending a conversation, all against stub data that resetForum restores before every test.
 * Each form screen is built from the intent the main activity tried to start, then filled and sent
 * by send. Its result is handed back to the main activity with receiveResult, which makes the
 * calling list reload. Navigation and row reading reuse the static helpers of ForumTest.
 */
package app.forum.topic;

import static app.forum.topic.ForumTest.openForumTab;
import static app.forum.topic.ForumTest.rows;
import static app.forum.topic.ForumTest.shown;
import static com.appyet.activity.AppTestSupport.launch;
import static com.appyet.activity.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.appyet.activity.MainActivity;
import com.appyet.activity.forum.ForumNewConversationActivity;
import com.appyet.activity.forum.ForumNewTopicActivity;
import com.appyet.activity.forum.ForumSearchActivity;
import com.appyet.activity.forum.ForumSignInActivity;
import com.appyet.context.ApplicationContext;
import com.diamond.platnumz.songs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountTest {

	@Before
	public void resetForum() throws Exception {
		// Restoring the stub's forum data before each test keeps topics and conversations created
		// by one test out of the counts checked by the next.
		stubs.StubServer.start().resetForum();
	}

	/** Fills a form screen started with the intent, sends it and waits for its answer. */
	private static <T extends Activity> T send(Class<T> type, Intent intent, String... fields) throws Exception {
		T form = Robolectric.buildActivity(type, intent).setup().get();
		// Fields are filled in this fixed order and skipped when the form lacks them, so the
		// values must follow the order of the fields present on that form. Giving fewer values
		// than fields throws ArrayIndexOutOfBoundsException.
		int[] ids = {R.id.forum_user_name, R.id.forum_password, R.id.forum_recipient, R.id.forum_subject, R.id.forum_text};
		int next = 0;
		for (int id : ids) {
			TextView field = form.findViewById(id);
			if (field != null) {
				field.setText(fields[next++]);
			}
		}
		form.findViewById(R.id.forum_form_send).performClick();
		// A send ends either by finishing the screen or by writing a message into it. Waiting for
		// either one lets callers check both success and failure.
		waitFor(() -> form.isFinishing() || ((TextView) form.findViewById(R.id.forum_form_message)).length() > 0);
		return form;
	}

	private static String message(Activity form) {
		return ((TextView) form.findViewById(R.id.forum_form_message)).getText().toString();
	}

	@Test
	public void signInThenPostANewTopicThatIsListed() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		openForumTab(activity, 0);
		ForumBrowseFragment root = (ForumBrowseFragment) shown(activity.getSupportFragmentManager()
				.findFragmentById(R.id.main_content_frame).getChildFragmentManager().findFragmentById(R.id.forum_host_frame),
				R.id.forum_browse_root_frame);
		// The topic list is reached by clicking through the tree, Community then Introductions.
		// Each click replaces the fragment in the same browse root frame.
		ForumTest.click(root.listView, "Community");
		ForumBrowseFragment community = (ForumBrowseFragment) shown(root.getParentFragment(), R.id.forum_browse_root_frame);
		ForumTest.click(community.listView, "Introductions");
		ForumTopicFragment topics = (ForumTopicFragment) shown(root.getParentFragment(), R.id.forum_browse_root_frame);
		assertEquals(List.of("Hello from Dar"), rows(topics.listView));

		// As a guest, the action button starts the sign-in screen instead of the new-topic form.
		topics.actionButton.performClick();
		Intent signIn = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(ForumSignInActivity.class.getName(), signIn.getComponent().getClassName());
		// The same sign-in intent is sent twice. The wrong password leaves module 7 signed out
		// with a message, and only the right one finishes the screen.
		Activity wrong = send(ForumSignInActivity.class, signIn, "amina", "wrong");
		assertEquals("Wrong user name or password", message(wrong));
		assertFalse(appContext.forumService.getModuleInfo(7L).isSignedIn());
		assertTrue(send(ForumSignInActivity.class, signIn, "amina", "sauti").isFinishing());
		assertTrue(appContext.forumService.getModuleInfo(7L).isSignedIn());

		// Once signed in, the same button starts the new-topic form for a result, carrying the
		// forum id as a string extra.
		topics.actionButton.performClick();
		ShadowActivity.IntentForResult newTopic = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("5", newTopic.intent.getStringExtra("ARG_FORUM_ID"));
		Activity posted = send(ForumNewTopicActivity.class, newTopic.intent, "My first song", "Here it is.");
		// Result code 1 is what the form sets after a successful post. Passing it back through
		// receiveResult reloads the topic list, which grows from 1 to 2 rows with the new topic
		// first.
		assertEquals(1, shadowOf(posted).getResultCode());
		shadowOf(activity).receiveResult(newTopic.intent, 1, null);
		waitFor(() -> rows(topics.listView).size() == 2);
		assertEquals("My first song", rows(topics.listView).get(0));
	}

	@Test
	public void searchListsMatchingTopicsOrTheEmptyView() throws Exception {
		MainActivity activity = launch();
		ForumTopicFragment unread = (ForumTopicFragment) shown(openForumTab(activity, 2), R.id.forum_topic_root_frame);
		// Submitting a query from the Unread tab starts a separate search activity. The test
		// builds that activity itself from the recorded intent.
		unread.onQueryTextSubmit("qanun");
		Intent search = shadowOf(activity.getApplication()).getNextStartedActivity();
		ForumSearchActivity found = Robolectric.buildActivity(ForumSearchActivity.class, search).setup().get();
		ForumTopicFragment results = (ForumTopicFragment) found.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame);
		// Results are ready only once the fragment's load task has finished. The null check covers
		// the time before the task is created.
		waitFor(() -> results.loadTask != null && results.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(List.of("Learning the qanun"), rows(results.listView));

		unread.onQueryTextSubmit("accordion");
		ForumSearchActivity none = Robolectric.buildActivity(ForumSearchActivity.class,
				shadowOf(activity.getApplication()).getNextStartedActivity()).setup().get();
		ForumTopicFragment empty = (ForumTopicFragment) none.getSupportFragmentManager().findFragmentById(R.id.forum_search_frame);
		waitFor(() -> empty.loadTask != null && empty.loadTask.getStatus() == AsyncTask.Status.FINISHED);
		// A query with no match leaves the results empty and shows the empty view.
		assertEquals(View.VISIBLE, empty.emptyView.getVisibility());
	}

	@Test
	public void conversationsListOpenAndANewOneIsListed() throws Exception {
		MainActivity activity = launch();
		ApplicationContext appContext = (ApplicationContext) activity.getApplicationContext();
		// Signing in through the service skips the form, so the conversation box on tab 7 loads as
		// that user.
		appContext.forumService.signIn(7L, "amina", "sauti");
		ForumConversationBoxFragment box = (ForumConversationBoxFragment) openForumTab(activity, 7);
		waitFor(() -> box.adapter != null);
		assertEquals(2, box.adapter.getCount());
		assertEquals("Concert tickets", box.adapter.getItem(0).title);
		// Clicking a conversation starts another activity with the conversation's web address.
		box.conversationList.performItemClick(null, 1, 0);
		assertEquals("http://localhost:18765/forum/conversation/1",
				shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

		box.onOptionsItemSelected(new RoboMenuItem(R.id.menu_new_conversation));
		ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
		// An unknown recipient keeps the form open with an error message. The second send with the
		// same intent succeeds, and once its result reaches the main activity the box reloads from
		// 2 to 3 conversations.
		assertEquals("No such user", message(send(ForumNewConversationActivity.class, start.intent, "nobody", "Hi", "Hello")));
		Activity sent = send(ForumNewConversationActivity.class, start.intent, "baraka", "New album", "Have you heard it?");
		assertEquals(1, shadowOf(sent).getResultCode());
		shadowOf(activity).receiveResult(start.intent, 1, null);
		waitFor(() -> box.adapter.getCount() == 3);
	}
}
