/*
 * Robolectric tests drive the feedback screen against the shared stub HTTP server and check three
 * things: what the server recorded, what draft is stored, and which activity was started. A helper
 * fills in the email, the description and a problem choice, then taps the send button. Each test
 * then polls the main looper until the screen finishes or a dialog appears. Tests that stop the
 * server or redirect the form URL put them back in finally blocks, because later tests use the
 * same server and system property.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

import android.content.ComponentName;
import android.content.Intent;
import android.support.design.R;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.TestServer;
import com.caldano.pagersnappyrecyclerview.ui.settings.SettingsActivity;
import com.caldano.pagersnappyrecyclerview.ui.settings.network.interfaces.SendInvitation;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;
import java.util.concurrent.Callable;

import okhttp3.ResponseBody;
import retrofit2.Response;
import retrofit2.Retrofit;
import stubserver.StubServer;

import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.idleFor;
import static com.caldano.pagersnappyrecyclerview.LauncherTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Shared stub server. Its feedbackPosts and invitePosts lists keep what was posted across
     * tests until they are cleared.
     */
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = TestServer.get();
        // Without this clear, get(0) in a later test could read a post left by an earlier one.
        server.feedbackPosts().clear();
    }

    /**
     * Runs a new activity through the full lifecycle before filling it.
     */
    private static FeedbackActivity fill(String email, int problem, String description) {
        return fill(Robolectric.setupActivity(FeedbackActivity.class), email, problem, description);
    }

    /**
     * The problem argument is a child index of the radio group, so 1 checks the second button. An
     * index outside the group gives null and fails on setChecked.
     */
    private static FeedbackActivity fill(FeedbackActivity feedback, String email, int problem, String description) {
        ((EditText) feedback.findViewById(com.caldano.pagersnappyrecyclerview.R.id.email_edittext)).setText(email);
        ((EditText) feedback.findViewById(com.caldano.pagersnappyrecyclerview.R.id.description_edittext)).setText(description);
        RadioGroup problems = feedback.findViewById(com.caldano.pagersnappyrecyclerview.R.id.feedback_fragment_radio_group);
        ((RadioButton) problems.getChildAt(problem)).setChecked(true);
        // Tapping starts the send and this method returns at once, so each caller waits for the
        // outcome itself.
        feedback.findViewById(com.caldano.pagersnappyrecyclerview.R.id.fab).performClick();
        return feedback;
    }

    /**
     * Returns null while no snackbar has been added, so callers can test before one appears.
     */
    private static String snackbarText(FeedbackActivity feedback) {
        TextView text = feedback.findViewById(R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void aValidFormIsPostedAndTheDraftDropped() throws Exception {
        final FeedbackActivity feedback = fill("user@example.com", 1, "Icons overlap");
        // The screen finishing is the sign that the post succeeded.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return feedback.isFinishing();
            }
        });
        Map<String, String> post = server.feedbackPosts().get(0);
        // The problem is sent as "index: " plus the chosen position, so choice 1 arrives as
        // "index: 1".
        assertEquals("index: 1", post.get(PostDataTask.PROBLEM_KEY));
        assertEquals("Icons overlap", post.get(PostDataTask.DESCRIPTION_KEY));
        assertEquals("user@example.com", post.get(PostDataTask.EMAIL_KEY));
        // After a successful send the stored draft is gone and getFeedback returns null.
        assertNull(SharedPrefsManager.getFeedback(feedback));
        Intent settings = shadowOf(feedback).getNextStartedActivity();
        assertEquals(new ComponentName(feedback, SettingsActivity.class), settings.getComponent());
        // Masking with the flag checks that the NEW_TASK bit is set, whatever other flags are
        // present.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void aWrongEmailPostsNothing() throws Exception {
        FeedbackActivity feedback = fill("not an email", 0, "Crash");
        // No post is expected, so there is no condition to poll for; a fixed idle period gives the
        // validation time to run.
        idleFor(1000);
        assertEquals("Wrong email", snackbarText(feedback));
        assertTrue(server.feedbackPosts().isEmpty());
    }

    @Test
    public void aFailedSendKeepsTheDraftForNextTime() throws Exception {
        // With the server down, the send fails and the error dialog path is taken.
        TestServer.stop();
        try {
            fill("user@example.com", 1, "Slow start");
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() instanceof MaterialDialog;
                }
            });
            assertEquals("Sending error", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
        } finally {
            // Called again even if an assertion fails, so later tests get a server.
            TestServer.get();
        }
        // A freshly created screen must repopulate the email, the description and radio choice 1
        // from the draft stored after the failure.
        FeedbackActivity reopened = Robolectric.setupActivity(FeedbackActivity.class);
        assertEquals("user@example.com", ((EditText) reopened.findViewById(com.caldano.pagersnappyrecyclerview.R.id.email_edittext)).getText().toString());
        assertEquals("Slow start", ((EditText) reopened.findViewById(com.caldano.pagersnappyrecyclerview.R.id.description_edittext)).getText().toString());
        RadioGroup problems = reopened.findViewById(com.caldano.pagersnappyrecyclerview.R.id.feedback_fragment_radio_group);
        assertTrue(((RadioButton) problems.getChildAt(1)).isChecked());
    }

    @Test
    public void aFormTheServerRejectsKeepsTheDraft() throws Exception {
        // The original value is kept so it can be put back in finally.
        String form = System.getProperty(PostDataTask.URL_PROPERTY);
        // Points the form at a path on the stub server that the test expects the server to reject.
        System.setProperty(PostDataTask.URL_PROPERTY, server.baseUrl() + "forms/d/none/formResponse");
        try {
            FeedbackActivity feedback = fill("user@example.com", 0, "Rejected");
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return ShadowDialog.getLatestDialog() instanceof MaterialDialog;
                }
            });
            assertEquals("Sending error", ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString());
            // The stored draft's getProblem value equals the description typed, "Rejected".
            assertEquals("Rejected", SharedPrefsManager.getFeedback(feedback).getProblem());
        } finally {
            System.setProperty(PostDataTask.URL_PROPERTY, form);
        }
    }

    @Test
    public void aSendEndingAfterTheScreenClosedIsNotReportedToIt() throws Exception {
        // The controller is kept so the lifecycle can be driven past finishing while the send is
        // still running.
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        fill(controller.get(), "user@example.com", 1, "Closed early");
        controller.pause().stop().destroy();
        // Waiting for the recorded post proves the send still completed after the screen was
        // destroyed.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !server.feedbackPosts().isEmpty();
            }
        });
        // Extra idle time lets any late callback run before checking that no activity was started.
        idleFor(1000);
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void anInvitationPostsItsFourFields() throws Exception {
        server.invitePosts().clear();
        // Only a base URL is configured, so the call yields a raw ResponseBody.
        SendInvitation invitation = new Retrofit.Builder().baseUrl(server.baseUrl()).build().create(SendInvitation.class);
        // execute runs the call synchronously on the test thread, so the post is recorded by the
        // time it returns.
        Response<ResponseBody> response = invitation.postObject(RuntimeEnvironment.getApplication().getPackageName(), "friend", "me", "home").execute();
        assertEquals(200, response.code());
        Map<String, String> post = server.invitePosts().get(0);
        assertEquals("friend", post.get("recipientID"));
        assertEquals("me", post.get("senderID"));
        assertEquals("home", post.get("referral"));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), post.get("packageName"));
    }
}
