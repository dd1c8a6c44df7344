/*
 * Carries the tags of one file from the metadata tasks to a listener.
 */
package com.miritix.kennyg;

/**
 * Tags of an audio file; a field is null when the file has no such tag.
 */
public class TrackInfo {

    public String title;
    public String artist;
    public String album;
    public String year;
}
