package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts the three feedback fields as a url-encoded form. The result is true only if encoding
 * succeeded and the server accepted the form.
 */
public class PostDataTask extends AsyncTask<String, Void, Boolean> {
    public  static final String PROBLEM_KEY     = "entry.1032188428";
    public  static final String DESCRIPTION_KEY = "entry.1810005637";
    public  static final String EMAIL_KEY       = "entry.362780299";
    public  static final String URL             = "https://docs.google.com/forms/d/FORM_ID_PLACEHOLDER/formResponse";
    /**
     * System property that points the form at another server, such as the stub server in stubs/.
     */
    public  static final String URL_PROPERTY    = "feedback.form.url";
    public  static final MediaType FORM_DATA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");
    FeedbackAsyncTaskListener listener;
    private WeakReference<Context> weakContext;

    /**
     * The context must implement the listener interface, or the cast throws ClassCastException.
     */
    public PostDataTask(Context context) {
        this.listener = (FeedbackAsyncTaskListener) context;
        weakContext = new WeakReference<Context>(context);
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onPreExecute();
    }


    @Override
    protected Boolean doInBackground(String... params) {
        boolean status = true;
        // Parameters are positional: problem key, description, email. Fewer than three throws
        // ArrayIndexOutOfBoundsException.
        String problem = params[0];
        String description = params[1];
        String email = params[2];

        String postBody = "";
        try {
            postBody = PROBLEM_KEY + "=" + URLEncoder.encode(problem, "UTF-8") +
                    '&' + DESCRIPTION_KEY + "=" + URLEncoder.encode(description, "UTF-8") +
                    '&' + EMAIL_KEY + "=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            // On an encoding failure the body stays empty, but the request is still sent.
            status = false;
        }

        try {
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(FORM_DATA_TYPE, postBody);
            Request request = new Request.Builder()
                    .url(System.getProperty(URL_PROPERTY, URL))
                    .post(body)
                    .build();
            // Only a successful status counts as sent.
            Response response = client.newCall(request).execute();
            if (!response.isSuccessful()) {
                status = false;
            }
            response.close();
        } catch (IOException ex) {
            status = false;
        }

        return status;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        // Runs on the main thread, so the listener can touch views directly. A screen destroyed
        // meanwhile, by a rotation or by leaving it, is not called back.
        Context context = weakContext.get();
        if (context instanceof Activity && ((Activity) context).isDestroyed()) {
            return;
        }
        listener.onPostExecute(aBoolean);
    }

    public interface FeedbackAsyncTaskListener {
        void onPostExecute(boolean status);
        void onPreExecute();
    }
}
