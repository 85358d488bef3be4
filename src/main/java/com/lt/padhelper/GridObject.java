/*
 * Carries a name together with its GridInformations and three optional strings (sequence, label,
 * altSequence) so it can be passed between Android components as a Parcelable. The public
 * constructors accept a sequence or altSequence only when its length equals the name's length, and
 * store an empty string otherwise. writeToParcel and the private Parcel constructor must keep the
 * same field order, because the Parcel holds no field names.
 */
package com.lt.padhelper;

import android.os.Parcel;
import android.os.Parcelable;

public class GridObject implements Parcelable {
    private GridInformations gridInformations;
    private String name, sequence, label, altSequence;
    /**
     * Stays false only for objects built with the name-only constructor; every other public
     * constructor sets it true, and parcelling carries it across.
     */
    private boolean hasInformations = false;

    public static final Creator<GridObject> CREATOR = new Creator<GridObject>() {
        @Override
        public GridObject createFromParcel(Parcel in) {
            return new GridObject(in);
        }

        @Override
        public GridObject[] newArray(int size) {
            return new GridObject[size];
        }
    };

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering either side
     * shifts every later value.
     */
    private GridObject(Parcel in) {
        name = in.readString();
        sequence = in.readString();
        label = in.readString();
        altSequence = in.readString();
        gridInformations = in.readParcelable(GridInformations.class.getClassLoader());
        // Unboxing cast: the value must have been written by writeValue as a Boolean, or this
        // throws.
        hasInformations = (boolean) in.readValue(null);
    }

    public GridObject(String name, GridInformations gridInformations) {
        this.name = name;
        this.gridInformations = gridInformations;
        this.sequence = "";
        this.label = "";
        this.altSequence = "";
        this.hasInformations = true;
    }

    public GridObject(String name, GridInformations gridInformations, String sequence, String label) {
        this.name = name;
        this.gridInformations = gridInformations;
        // A length mismatch drops the sequence instead of rejecting the object, e.g. name "abc"
        // with sequence "ab" stores an empty sequence; a null sequence throws here.
        if (sequence.length() == name.length()) {
            this.sequence = sequence;
        } else {
            this.sequence = "";
        }
        this.label = label;
        this.altSequence = "";
        this.hasInformations = true;
    }

    public GridObject(String name, GridInformations gridInformations, String sequence, String label, String altSequence) {
        this.name = name;
        this.gridInformations = gridInformations;
        if (sequence.length() == name.length()) {
            this.sequence = sequence;
        } else {
            this.sequence = "";
        }
        this.label = label;
        if (altSequence.length() == name.length()) {
            this.altSequence = altSequence;
        } else {
            this.altSequence = "";
        }
        this.hasInformations = true;
    }

    public String getAltSequence() {
        return altSequence;
    }

    public String getName() {
        return name;
    }

    public GridInformations getGridInformations() {
        return gridInformations;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getSequence() {
        return sequence;
    }

    public boolean isHasInformations() {
        return hasInformations;
    }

    /**
     * Builds a placeholder GridInformations from zeros and the name, and leaves hasInformations
     * false.
     */
    public GridObject(String name) {
        this.name = name;
        this.sequence = "";
        this.label = "";
        this.altSequence = "";
        this.gridInformations = new GridInformations(0, 0, name);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(sequence);
        dest.writeString(label);
        dest.writeString(altSequence);
        dest.writeParcelable(gridInformations, flags);
        dest.writeValue(isHasInformations());
    }
}
