/*
 * An immutable holder that CommandDAO builds from one table row: three display titles, one per
 * language, plus the action name. It only returns what it was given.
 */
package com.tellavan.wonderros.db;

/**
 * One preset action: its button title in simplified Chinese, traditional Chinese and English, and the action name sent.
 */
public class CommandModel {

    private final String title;
    private final String titleTw;
    private final String titleEn;
    private final String action;

    public CommandModel(String title, String titleTw, String titleEn, String action) {
        this.title = title;
        this.titleTw = titleTw;
        this.titleEn = titleEn;
        this.action = action;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleTw() {
        return titleTw;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getAction() {
        return action;
    }
}
