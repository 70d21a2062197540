package com.ixbetec.pd;

/**
 * A track of a playlist: its file's URL, title, description and type, and its local file once
 * downloaded.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;
    public String localPath;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
