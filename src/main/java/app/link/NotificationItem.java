/*
 * Mutable holder for one notification, filled one field at a time through void setters. Feedback
 * and forAdmin can only be written here, not read.
 */
package app.link;

/**
 * One notification of the list: what the server sent for it and whether it has been read.
 */
public class NotificationItem {
    private int id;
    private String title;
    private String message;
    private String link;
    private String date;
    /**
     * Starts false, so an item counts as unread unless setAlreadyRead(true) is called.
     */
    private boolean alreadyRead;
    private boolean feedback;
    private boolean forAdmin;

    /**
     * Returns 0 until setId is called, since int fields default to zero.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isAlreadyRead() {
        return alreadyRead;
    }

    public void setAlreadyRead(boolean alreadyRead) {
        this.alreadyRead = alreadyRead;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }
}
