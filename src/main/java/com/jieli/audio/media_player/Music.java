/*
 * Holds one playable item: fixed track details, a mutable position and three flags, plus a JSON
 * form for saving it. Equality and hash go by url alone, so two items with the same url are equal
 * whatever their title or position. toJson writes the fixed fields and the position. fromJson
 * rebuilds them and returns null instead of throwing when the text does not parse or a required
 * key is missing.
 */
package com.jieli.audio.media_player;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One playable item: a MediaStore track (local 0) or a network one (auth is sent as the
 * Authorization header; local 2 does not advance at completion). Items are equal by url.
 */
public class Music {
    public final long id;
    public final String title;
    public final String album;
    public final int duration;
    public final long size;
    public final String artist;
    public final String url;
    public final String auth;
    public final int local;
    public int position;
    /**
     * selected, isM3u8 and isHistory are not written to the JSON, so an item built by fromJson has
     * all three false.
     */
    public boolean selected;
    public boolean isM3u8;
    public boolean isHistory;

    public Music(long id, String title, String album, int duration, long size, String artist, String url, String auth, int local) {
        this.id = id;
        this.title = title;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.artist = artist;
        this.url = url;
        this.auth = auth;
        this.local = local;
    }

    public String getUrl() {
        return url;
    }

    public int getLocal() {
        return local;
    }

    public String getAuth() {
        return auth;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Music && String.valueOf(url).equals(((Music) o).url);
    }

    @Override
    public int hashCode() {
        return String.valueOf(url).hashCode();
    }

    @Override
    public String toString() {
        return title + " (" + url + ")";
    }

    /**
     * The persisted form (last track, history), position included.
     */
    public String toJson() {
        try {
            // org.json leaves out a key put with a null value, so a null title, album, artist,
            // auth or url is simply absent from the text.
            return new JSONObject().put("id", id).put("title", title).put("album", album).put("duration", duration)
                    .put("size", size).put("artist", artist).put("url", url).put("auth", auth).put("local", local)
                    .put("position", position).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Music fromJson(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // Absent text keys come back as null through optString's fallback. id, duration, size,
            // url, local and position are read strictly, so an item saved by toJson with a null
            // url loads as null.
            Music music = new Music(o.getLong("id"), o.optString("title", null), o.optString("album", null), o.getInt("duration"),
                    o.getLong("size"), o.optString("artist", null), o.getString("url"), o.optString("auth", null), o.getInt("local"));
            music.setPosition(o.getInt("position"));
            return music;
        } catch (JSONException e) {
            return null;
        }
    }
}
