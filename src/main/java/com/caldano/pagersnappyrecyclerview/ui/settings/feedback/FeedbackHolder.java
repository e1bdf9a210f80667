/*
 * Holds a feedback draft as a problem key, a description and an email, plus an empty flag.
 * FeedbackActivity checks the flag before restoring the fields.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

public class FeedbackHolder {
    private String problemKey;
    private String problem;
    private String email;
    /**
     * Only this flag and the email can change after construction; the other fields are fixed by
     * the constructor.
     */
    private boolean empty;

    public FeedbackHolder(String problemKey, String problem, String email, boolean empty) {
        this.problemKey = problemKey;
        this.problem = problem;
        this.email = email;
        this.empty = empty;
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }

    public String getProblemKey() {
        return problemKey;
    }

    public String getProblem() {
        return problem;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
