/*
 * Immutable value for one playlist track; the constructor works out path once from url and type,
 * so a file track carries its device path ready to use.
 */
package com.ixrotor.AlfarizkiDev;

import android.net.Uri;

/**
 * One track of a playlist: its title and description, where it plays from and how.
 */
public final class AudioItem {
    public final String title;
    public final String description;
    /** Where the track plays from: the entry of the playlist's files array. */
    public final String url;
    /** {@code url} a web file, {@code file} a file on the device, {@code stream} a live stream. */
    public final String type;
    /** The device file of a {@code file} track (a {@code file:} URL gives its path), else "". */
    public final String path;

    public AudioItem(String title, String description, String url, String type) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.type = type;
        // A null url or any type other than file leaves path empty, never null.
        if (!"file".equals(type) || url == null) {
            path = "";
        } else {
            path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        }
    }
}
