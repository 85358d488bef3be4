/*
 * Holds the position and cell size of a grid in both bitmap and screen coordinates, and carries it
 * between components as a Parcelable. The full constructor stores every measurement and logs it.
 * The three-argument form keeps only bitmap height and width, zeroes the rest and sets a tag.
 * writeToParcel and the Parcel constructor must handle the seventeen fields in the same order, and
 * the platform rebuilds instances through CREATOR.
 */
package com.lt.padhelper;

import android.os.Parcel;
import android.os.Parcelable;

import app.draw.PadUtils;

public class GridInformations implements Parcelable {

    private int bitmapHeight;
    private int bitmapMaxX;
    private int bitmapMaxY;
    private int bitmapMinX;
    private int bitmapMinY;
    private double bitmapStep;
    private int bitmapWidth;
    private boolean greyed;
    private int orbCount;
    private int screenMaxX;
    private int screenMaxY;
    private int screenMinX;
    private int screenMinY;
    /**
     * Cell size in screen pixels; it is a double, so getScreenCenterX and getScreenCenterY
     * truncate it.
     */
    private double screenStep;
    private double bitmapAltStep;
    private double screenAltStep;
    /**
     * Empty after the full constructor; DrawView draws its grid overlay only for that tag.
     */
    private String tag;

    public GridInformations(int bitmapHeight, int bitmapMaxX, int bitmapMaxY, int bitmapMinX, int bitmapMinY, double bitmapStep, int bitmapWidth, boolean greyed, int orbCount, int screenMaxX, int screenMaxY, int screenMinX, int screenMinY, double screenStep, double bitmapAltStep, double screenAltStep) {
        this.bitmapHeight = bitmapHeight;
        this.bitmapMaxX = bitmapMaxX;
        this.bitmapMaxY = bitmapMaxY;
        this.bitmapMinX = bitmapMinX;
        this.bitmapMinY = bitmapMinY;
        this.bitmapStep = bitmapStep;
        this.bitmapWidth = bitmapWidth;
        this.greyed = greyed;
        this.orbCount = orbCount;
        this.screenMaxX = screenMaxX;
        this.screenMaxY = screenMaxY;
        this.screenMinX = screenMinX;
        this.screenMinY = screenMinY;
        this.screenStep = screenStep;
        this.bitmapAltStep = bitmapAltStep;
        this.screenAltStep = screenAltStep;
        this.tag = "";
        PadUtils.logDebug("Instanciating GridInformations || nborbvertical : " + orbCount + ", greyed ? " + greyed + ", bitmap["+bitmapWidth+"x" + bitmapHeight+ ", X : " + bitmapMinX + " - " + bitmapMaxX + ", Y : " + bitmapMinY + " - " + bitmapMaxY + ", step : " + bitmapStep + ", " + bitmapAltStep + "], screen[X : " + screenMinX + " - " + screenMaxX + ", Y : " + screenMinY + " - " + screenMaxY + ", step : " + screenStep + ", " + screenAltStep + "]");
    }

    /**
     * Passes height into bitmapHeight and width into bitmapWidth; the delegated constructor logs
     * before the tag is replaced.
     */
    public GridInformations(int height, int width, String tag){
        this(height, 0, 0, 0, 0, 0d, width, false, 0, 0, 0, 0, 0, 0d, 0d, 0d);
        this.tag = tag;
    }

    /**
     * Reads in exactly the order writeToParcel writes; swapping two reads of the same type would
     * silently put values in the wrong fields.
     */
    private GridInformations(Parcel in) {
        this.bitmapHeight = in.readInt();
        this.bitmapMaxX = in.readInt();
        this.bitmapMaxY = in.readInt();
        this.bitmapMinX = in.readInt();
        this.bitmapMinY = in.readInt();
        this.bitmapStep = in.readDouble();
        this.bitmapWidth =in.readInt();
        // greyed travels as a boxed Boolean through writeValue, so it is read back with readValue
        // and cast.
        this.greyed = (Boolean) in.readValue(null);
        this.orbCount = in.readInt();
        this.screenMaxX = in.readInt();
        this.screenMaxY = in.readInt();
        this.screenMinX = in.readInt();
        this.screenMinY = in.readInt();
        this.screenStep = in.readDouble();
        this.bitmapAltStep = in.readDouble();
        this.screenAltStep = in.readDouble();
        this.tag = in.readString();
    }

    public int getBitmapMinX(){
        return bitmapMinX;
    }

    public int getBitmapMinY(){
        return bitmapMinY;
    }

    public double getBitmapStep(){
        return bitmapStep;
    }

    public double getBitmapAltStep(){
        return bitmapAltStep;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTag() {
        return tag;
    }

    public int getOrbCount() {
        return orbCount;
    }

    /**
     * Centre of the first cell along x: the cast applies before the division, so a screenStep of
     * 101.7 adds 101/2 = 50.
     */
    public int getScreenCenterX(){
        return screenMinX+(int)screenStep/2;
    }

    public int getScreenCenterY(){
        return screenMinY+(int)screenStep/2;
    }

    public int getScreenMaxX(){
        return screenMaxX;
    }

    public int getScreenMaxY(){
        return screenMaxY;
    }

    public int getScreenMinX(){
        return screenMinX;
    }

    public int getScreenMinY(){
        return screenMinY;
    }

    public double getScreenStep() {
        return screenStep;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeInt(this.bitmapHeight);
        dest.writeInt(this.bitmapMaxX);
        dest.writeInt(this.bitmapMaxY);
        dest.writeInt(this.bitmapMinX);
        dest.writeInt(this.bitmapMinY);
        dest.writeDouble(this.bitmapStep);
        dest.writeInt(this.bitmapWidth);
        dest.writeValue(this.greyed);
        dest.writeInt(this.orbCount);
        dest.writeInt(this.screenMaxX);
        dest.writeInt(this.screenMaxY);
        dest.writeInt(this.screenMinX);
        dest.writeInt(this.screenMinY);
        dest.writeDouble(this.screenStep);
        dest.writeDouble(this.bitmapAltStep);
        dest.writeDouble(this.screenAltStep);
        dest.writeString(this.tag);
    }

    /**
     * The platform looks up this static field by name to recreate instances from a Parcel.
     */
    public static final Parcelable.Creator<GridInformations> CREATOR = new Parcelable.Creator<GridInformations>() {
        @Override
        public GridInformations createFromParcel(Parcel source) {
            return new GridInformations(source);
        }

        @Override
        public GridInformations[] newArray(int size) {
            return new GridInformations[size];
        }
    };
}
