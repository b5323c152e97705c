/*
 * Carries a type and a label across a Parcel: writeToParcel writes the type and then the title,
 * and CREATOR reads them back in that same order into the constructor.
 */
package com.braneno.imobile.accesscontrol;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One button of a news item: its type ("confirm" or "cancel") and its label.
 */
public class MyButton implements Parcelable {

    private String type;
    private String title;

    public MyButton(String type, String title) {
        this.type = type;
        this.title = title;
    }

    public String getType() { return type; }
    public String getTitle() { return title; }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(title);
    }

    public static final Parcelable.Creator<MyButton> CREATOR = new Parcelable.Creator<MyButton>() {
        public MyButton createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first readString is the type; this
            // order has to match writeToParcel.
            return new MyButton(in.readString(), in.readString());
        }

        public MyButton[] newArray(int size) {
            return new MyButton[size];
        }
    };
}
