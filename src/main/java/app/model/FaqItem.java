/*
 * Holds one FAQ entry. Only the question and answer can be read back; the other fields are set but
 * never returned here.
 */
package app.model;

/**
 * A frequently asked question and its answer.
 */
public class FaqItem {

    /**
     * Int fields default to 0 until a setter runs.
     */
    private int faqId;
    private String question;
    private String answer;
    private int order;
    private int createdBy;
    private String createdDate;

    public void setFaqId(int faqId) {
        this.faqId = faqId;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCreatedBy(int createdBy) {
        this.createdBy = createdBy;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
