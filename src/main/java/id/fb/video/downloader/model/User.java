/*
 * Holds a user, group or page of the site and keeps it as one JSON string, both for preferences
 * and for Parcel transfer. The String constructor reads what getStateString writes. writeToParcel
 * sends that same string and CREATOR rebuilds from it, so both routes share one format.
 */
package id.fb.video.downloader.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person, group or page of the site. Two users are the same when their ids are.
 */
public class User implements Parcelable {

    public enum Type {
        FRIEND, GROUP, PAGE
    }

    public String id;
    public String name;
    public String wallUrl;
    public String imageUrl;
    public Type type;

    public User(String name, String id, String wallUrl, String imageUrl, Type type) {
        this.name = name;
        this.id = id;
        this.wallUrl = wallUrl;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    /**
     * Rebuilds a user from the text that getStateString made.
     */
    public User(String state) {
        try {
            JSONObject json = new JSONObject(state);
            name = json.optString("name", null);
            id = json.optString("id", null);
            wallUrl = json.optString("wallUrl", null);
            imageUrl = json.optString("imageUrl", null);
            // A missing type reads as FRIEND. An unknown name makes valueOf throw
            // IllegalArgumentException, which the JSONException catch does not wrap.
            type = Type.valueOf(json.optString("type", Type.FRIEND.name()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getStateString() {
        try {
            // Null fields are left out, since JSONObject.put with null drops the key.
            return new JSONObject()
                    .put("name", name)
                    .put("id", id)
                    .put("wallUrl", wallUrl)
                    .put("imageUrl", imageUrl)
                    .put("type", type != null ? type.name() : null)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // A null id never matches, so such a user is never found in a list by equals.
        return o instanceof User && id != null && id.equals(((User) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole user travels as this one string; no field is written separately.
        dest.writeString(getStateString());
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            // Reads back the single string that writeToParcel wrote.
            return new User(source.readString());
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
