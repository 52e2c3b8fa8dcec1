/*
 * Data holder for one startup notification message, whose fields are mapped by Gson annotations to
 * JSON keys of the same names; only the @Expose fields take part. Each getter and setter reads or
 * replaces a single field. toString renders a multi-line summary, and jsonIsValid accepts every
 * instance.
 */
package com.telvator.bfglib;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class bfgStartupNotificationParams implements JsonValidator {

    /**
     * An int field, so it is 0 until a value is assigned.
     */
    @Expose @SerializedName("messageId") private int messageId;
    @Expose @SerializedName("name") private String name;
    @Expose @SerializedName("title") private String title;
    @Expose @SerializedName("message") private String message;
    @Expose @SerializedName("cancelButtonTitle") private String cancelButtonTitle;
    @Expose @SerializedName("otherButtonTitle") private String otherButtonTitle;
    @Expose @SerializedName("otherButtonLink") private String otherButtonLink;
    @Expose @SerializedName("otherButtonLinkType") private String otherButtonLinkType;
    /**
     * The three date fields are kept as raw strings; nothing in this class parses or compares
     * them.
     */
    @Expose @SerializedName("startDateTime") private String startDateTime;
    @Expose @SerializedName("endDateTime") private String endDateTime;
    @Expose @SerializedName("lastModifiedDateTime") private String lastModifiedDateTime;
    @Expose @SerializedName("language") private String language;
    /**
     * Kept as an int rather than a boolean; this class enforces no range on it.
     */
    @Expose @SerializedName("showOnce") private int showOnce;

    public int getMessageId() {
        return messageId;
    }

    public void setMessageId(int value) {
        this.messageId = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String value) {
        this.message = value;
    }

    public String getCancelButtonTitle() {
        return cancelButtonTitle;
    }

    public void setCancelButtonTitle(String value) {
        this.cancelButtonTitle = value;
    }

    public String getOtherButtonTitle() {
        return otherButtonTitle;
    }

    public void setOtherButtonTitle(String value) {
        this.otherButtonTitle = value;
    }

    public String getOtherButtonLink() {
        return otherButtonLink;
    }

    public void setOtherButtonLink(String value) {
        this.otherButtonLink = value;
    }

    public String getOtherButtonLinkType() {
        return otherButtonLinkType;
    }

    public void setOtherButtonLinkType(String value) {
        this.otherButtonLinkType = value;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String value) {
        this.startDateTime = value;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String value) {
        this.endDateTime = value;
    }

    public String getLastModifiedDateTime() {
        return lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String value) {
        this.lastModifiedDateTime = value;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String value) {
        this.language = value;
    }

    public int getShowOnce() {
        return showOnce;
    }

    public void setShowOnce(int value) {
        this.showOnce = value;
    }

    /**
     * Prints id, name, title, message, language, the three dates and showOnce, each in brackets on
     * its own line, so null or empty values show as "[null]" or "[]". Button titles and link
     * fields are left out, and one extra line separator ends the text.
     */
    public String toString() {
        String info = "Notificaton Info" + System.lineSeparator();
        String displayStr = "Id: [" + this.getMessageId() + "]" + System.lineSeparator();
        displayStr += "Name: [" + this.getName() + "]" + System.lineSeparator();
        displayStr += "Title: [" + this.getTitle() + "]" +  System.lineSeparator();
        displayStr += "Message: [" + this.getMessage() + "]" + System.lineSeparator();
        displayStr += "Lang: [" + this.getLanguage() + "]" + System.lineSeparator();
        displayStr += "StartDate: [" + this.getStartDateTime() + "]" + System.lineSeparator();
        displayStr += "EndDate: [" + this.getEndDateTime() + "]" +  System.lineSeparator();
        displayStr += "LastModifiedDate: [" + this.getLastModifiedDateTime() + "]" +  System.lineSeparator();
        displayStr += "ShowOnce: [" + this.getShowOnce() + "]" + System.lineSeparator();

        return info + displayStr + System.lineSeparator();
    }

    /**
     * Always returns true, so no field is required or checked when this object is validated as
     * JSON.
     */
    public boolean jsonIsValid() {
        return true;
    }
}
