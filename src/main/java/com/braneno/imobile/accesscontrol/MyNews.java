/*
 * Holds one news item read from a JSON object and passes it between Android components as a
 * Parcelable. newFromJSONObject fills the four text fields, turning a missing key into an empty
 * string, and adds a MyButton for each object in the "button" array. The parcel constructor must
 * read the fields in the same order that writeToParcel writes them, so the two methods have to
 * change together.
 */
package com.braneno.imobile.accesscontrol;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One news item of the access-control reply; its keys are those of News: newsID, title,
 * description, newsurl and button[] (btn_type, btn_title).
 */
public class MyNews implements Parcelable {

    private String id = "";
    private String title = "";
    private String description = "";
    private String url = "";
    /**
     * Created by the field initializer so that the parcel constructor has a list to read into and
     * JSON parsing has a list to add to.
     */
    private ArrayList<MyButton> mMyButtonList = new ArrayList<MyButton>();

    public String getID() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getUrl() { return url; }

    public ArrayList<MyButton> getmMyButtonList() {
        // Returns a new list, so callers cannot add or remove buttons on the item; the MyButton
        // objects inside are still shared.
        return new ArrayList<MyButton>(mMyButtonList);
    }

    public static MyNews newFromJSONObject(JSONObject jsonObject) {
        MyNews item = new MyNews();
        item.id = jsonObject.optString("newsID", "");
        item.title = jsonObject.optString("title", "");
        item.description = jsonObject.optString("description", "");
        item.url = jsonObject.optString("newsurl", "");
        // optJSONArray gives null when "button" is absent or is not an array, and optJSONObject
        // skips entries that are not objects. For example, [{"btn_type":"a"}, 5] yields one
        // MyButton with type "a" and title "".
        JSONArray buttons = jsonObject.optJSONArray("button");
        if (buttons != null) {
            for (int i = 0; i < buttons.length(); i++) {
                JSONObject button = buttons.optJSONObject(i);
                if (button != null) {
                    item.mMyButtonList.add(new MyButton(button.optString("btn_type", ""), button.optString("btn_title", "")));
                }
            }
        }
        return item;
    }

    public MyNews() {
    }

    private MyNews(Parcel in) {
        id = in.readString();
        title = in.readString();
        description = in.readString();
        url = in.readString();
        // Reads the buttons last because writeToParcel writes them last.
        in.readTypedList(mMyButtonList, MyButton.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeTypedList(mMyButtonList);
    }

    public static final Parcelable.Creator<MyNews> CREATOR = new Parcelable.Creator<MyNews>() {
        public MyNews createFromParcel(Parcel in) {
            return new MyNews(in);
        }

        public MyNews[] newArray(int size) {
            return new MyNews[size];
        }
    };
}
