/*
 * An immutable record of one lesson, read by LessonAdapter. LessonAdapter shows title and content,
 * keys the opened mark by lessonKey and id, and hands every field to the lesson screen as an
 * extra. The last path segment of audioPath also names the local audio file.
 */
package com.renvenia;

import java.util.ArrayList;

/** One lesson of a pack as the lists show it. */
public class LessonItem {
    private final String id;
    private final String title;
    private final String content;
    private final String contentLong;
    private final String audioPath;
    private final String packName;
    private final String lessonKey;
    /**
     * Stored as given, not copied, so later changes made by the caller show through here.
     */
    private final ArrayList<String> idList;

    /**
     * content is the plain-text summary, contentLong the full HTML; lessonKey is the pack's
     * preference key and idList the ids of all its lessons.
     */
    public LessonItem(String id, String title, String content, String contentLong, String audioPath,
                      String packName, String lessonKey, ArrayList<String> idList) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.contentLong = contentLong;
        this.audioPath = audioPath;
        this.packName = packName;
        this.lessonKey = lessonKey;
        this.idList = idList;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getContentLong() {
        return contentLong;
    }

    public String getAudioPath() {
        return audioPath;
    }

    public String getPackName() {
        return packName;
    }

    public String getLessonKey() {
        return lessonKey;
    }

    public ArrayList<String> getIdList() {
        return idList;
    }
}
