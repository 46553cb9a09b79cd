/*
 * Holds the outcome of one turn: whether a follow-up is needed, the follow-up question, and a
 * result string.
 */
package com.drarenor.athenai.graph.rag.entity;

public class MutiTurnResult {
    /**
     * Boxed Boolean, so it may be null as well as true or false; unboxing a null value into a
     * boolean throws NullPointerException.
     */
    Boolean followUp;
    String followUpQuestion;
    String result;

    public Boolean getFollowUp() {
        return followUp;
    }

    public void setFollowUp(Boolean followUp) {
        this.followUp = followUp;
    }

    public String getFollowUpQuestion() {
        return followUpQuestion;
    }

    public void setFollowUpQuestion(String followUpQuestion) {
        this.followUpQuestion = followUpQuestion;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "MutiTurnResult{" +
                "followUp=" + followUp +
                ", followUpQuestion='" + followUpQuestion + '\'' +
                ", result='" + result + '\'' +
                '}';
    }
}
