package com.mirivex.groupchat.mvp.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/** A model of the server that crosses a Parcel as its own JSON, so every field comes back as it was. */
public abstract class JsonParcelable implements Parcelable {

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // One string holds the whole model, so the Parcel's layout follows the fields with no code
        // to update.
        parcel.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The CREATOR of a model class: reads the model back from its JSON. */
    static <T> Creator<T> creator(Class<T> type) {
        // Each model must still declare this as its public static CREATOR field, as Parcelable
        // needs.
        return new Creator<T>() {
            @Override
            public T createFromParcel(Parcel source) {
                return new Gson().fromJson(source.readString(), type);
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size) {
                // An array of the real model type, so the cast to T[] holds when the caller reads
                // it.
                return (T[]) Array.newInstance(type, size);
            }
        };
    }
}
