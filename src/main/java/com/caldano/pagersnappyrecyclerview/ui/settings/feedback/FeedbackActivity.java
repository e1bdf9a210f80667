/*
 * Collects a problem category, a description and an email, keeps them as a draft in shared
 * preferences, and sends them in the background through PostDataTask, with this activity as the
 * task's listener. Each tap on the send button checks the email, saves the draft, then runs a new
 * task. The task's onPreExecute and onPostExecute callbacks set and clear taskRunning, so taps
 * made while a send runs are ignored. On success the draft is removed and SettingsActivity
 * replaces this screen after a short delay; on failure the draft stays and an error dialog is
 * shown. A saved non-empty draft is put back into the fields on creation.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.ui.settings.SettingsActivity;
import com.caldano.pagersnappyrecyclerview.util.SharedPrefsManager;

public class FeedbackActivity extends AppCompatActivity implements PostDataTask.FeedbackAsyncTaskListener {

    /**
     * Replaced by a new task on every send, because an AsyncTask instance can be executed only
     * once.
     */
    private PostDataTask postDataTask;

    /**
     * All four snackbars are anchored to the toolbar and are rebuilt after every finished send.
     */
    private Snackbar sendingMessage;
    private Snackbar successfullySendMessage;
    private Snackbar wrongEmailMessage;
    private Snackbar errorSendMessage;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        setSupportActionBar(toolbar);
        initSnackbars();
        postDataTask = new PostDataTask(this);
        initFloatingButton();
        initText();
    }

    private void initText() {
        // May return null when no draft is stored, which the check below handles.
        FeedbackHolder feedbackHolder = SharedPrefsManager.getFeedback(getApplicationContext());

        if(feedbackHolder != null && feedbackHolder.isEmpty() == false) {
            ((EditText) findViewById(R.id.email_edittext)).setText(feedbackHolder.getEmail());
            ((EditText) findViewById(R.id.description_edittext)).setText(feedbackHolder.getProblem());

            int problemKey;
            // Keys come from getCheckedRadioButton as "index: N". "index: 0" checks the first
            // radio button, and any other key, such as "index: 1", checks the second child.
            if(feedbackHolder.getProblemKey().equals("index: 0")) {
                problemKey = 0;
            } else {
                problemKey = 1;
            }
            RadioGroup radioGroup = ((RadioGroup) findViewById(R.id.feedback_fragment_radio_group));
            ((RadioButton) radioGroup.getChildAt(problemKey)).setChecked(true);
        }
    }

    private void initSnackbars() {
        successfullySendMessage = Snackbar.make(findViewById(R.id.feedback_toolbar),"Message send", Snackbar.LENGTH_SHORT);
        sendingMessage = Snackbar.make(findViewById(R.id.feedback_toolbar),"Sending...", Snackbar.LENGTH_LONG);
        wrongEmailMessage = Snackbar.make(findViewById(R.id.feedback_toolbar),"Wrong email", Snackbar.LENGTH_SHORT);
        errorSendMessage = Snackbar.make(findViewById(R.id.feedback_toolbar),"Sending error", Snackbar.LENGTH_SHORT);
    }

    /**
     * The content can say the message was saved because the click handler stores the draft before
     * it starts the task.
     */
    private void showErrorDialog() {
        new MaterialDialog.Builder(this)
                .title("Sending error")
                .content("Please try send it again later. Message was Saved")
                .autoDismiss(true)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void initFloatingButton() {
        Button fab = (Button) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A send still running is not started again.
                if (taskRunning) {
                    return;
                }
                // A new task is needed here because the one from onCreate, or the one from the
                // previous tap, can't run a second time.
                postDataTask = new PostDataTask(FeedbackActivity.this);
                String email = ((EditText) findViewById(R.id.email_edittext)).getText().toString();
                String description = ((EditText) findViewById(R.id.description_edittext)).getText().toString();
                if(isEmailValid(email)) {
                    // The draft is stored with empty set to false before sending, so initText
                    // restores it if the send fails.
                    saveFeedbackHolder(getCheckedRadioButton(),description,email);
                    sendingMessage.show();
                    // The argument order (problem key, description, email) is the order that
                    // doInBackground reads from params.
                    postDataTask.execute(getCheckedRadioButton(), description, email);
                } else {
                    wrongEmailMessage.show();
                }
            }
        });
    }

    public void saveFeedbackHolder(String problemKey, String description, String email) {
        FeedbackHolder feedbackHolder = new FeedbackHolder(problemKey,description,email,false);
        SharedPrefsManager.saveFeedback(getApplicationContext(),feedbackHolder);
    }

    /**
     * Turns the checked button's id into its position in the group and encodes it as "index: N",
     * the form that initText parses back.
     */
    public String getCheckedRadioButton() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.feedback_fragment_radio_group);
        int childIndex = radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
        return "index: " + childIndex;
    }

    boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Created when the activity is constructed on the main thread, so the delayed navigation runs
     * on that thread.
     */
    Handler handler = new Handler();
    boolean taskRunning  = false;

    @Override
    public void onPostExecute(boolean status) {
        // Cleared first, so the user can tap send again after a failure.
        taskRunning = false;
        if(sendingMessage.isShown()) {
            sendingMessage.dismiss();
        }
        initSnackbars();
        if(status) {
            successfullySendMessage.show();
            // Removing the draft means the next time this screen opens, it starts with empty
            // fields.
            SharedPrefsManager.removeFeedback(getApplicationContext());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                    // CLEAR_TASK works only together with NEW_TASK. Together they leave
                    // SettingsActivity as the only activity in a new task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    finish();
                }
            }, 800);
        } else {
            showErrorDialog();
        }
    }

    @Override
    public void onPreExecute() {
        // Runs on the main thread before doInBackground starts, so the flag is already set while
        // the request is in flight.
        taskRunning = true;
    }
}
