package com.pickerscrollview.bean;

/**
 * Stand-in for the picker library's item bean, which no registry serves: the text the picker
 * shows and the id handed back on selection. Written for this project.
 */
public class Pickers {
    private final String showContent;
    private final String showId;

    public Pickers(String showContent, String showId) {
        this.showContent = showContent;
        this.showId = showId;
    }

    public String getShowContent() {
        return showContent;
    }

    public String getShowId() {
        return showId;
    }
}
