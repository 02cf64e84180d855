/*
 * A category entity with a title, description, sticker id and ARGB display color on top of the id
 * held by SimpleEntity. The constructor and setters turn null text into an empty string, so the
 * text getters return non-null values. Equality, hashing and parceling all cover these four fields
 * plus the id.
 */
package net.daum.android.solcalendar.calendar;

import android.os.Parcel;

public class SimpleCategory extends SimpleEntity implements CalendarCategory {

    private String title;
    private String description;
    private String stickerId;
    private int displayColor;

    public SimpleCategory() {
        this(-1);
    }

    public SimpleCategory(long id) {
        this(id, "");
    }

    /**
     * The defaults are an empty description and sticker id and opaque black 0xFF000000; the
     * shorter constructors add an empty title and id -1.
     */
    public SimpleCategory(long id, String title) {
        super(id);
        setTitle(title);
        description = "";
        stickerId = "";
        displayColor = 0xFF000000;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title != null ? title : "";
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description != null ? description : "";
    }

    @Override
    public String getStickerId() {
        return stickerId;
    }

    public void setStickerId(String stickerId) {
        this.stickerId = stickerId != null ? stickerId : "";
    }

    @Override
    public int getDisplayColor() {
        return displayColor;
    }

    public void setDisplayColor(int displayColor) {
        this.displayColor = displayColor;
    }

    public String toString() {
        return getClass().getSimpleName() + "{id=" + getId() + ",title=" + title + "}";
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The superclass writes the id first, then these fields follow in this order, and whatever
        // reads the parcel must read them back in the same order.
        super.writeToParcel(out, flags);

        out.writeString(getTitle());
        out.writeString(getDescription());
        out.writeString(getStickerId());
        out.writeInt(getDisplayColor());
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the other object is a SimpleCategory with the same id, color,
        // description, sticker id and title; the id is checked both inside super.equals and again
        // below.
        if (this == o) return true;
        if (!(o instanceof SimpleCategory)) return false;
        if (!super.equals(o)) return false;

        SimpleCategory that = (SimpleCategory) o;

        if (displayColor != that.displayColor) return false;
        if (description != null ? !description.equals(that.description) : that.description != null) return false;
        if (stickerId != null ? !stickerId.equals(that.stickerId) : that.stickerId != null) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        if (getId() != that.getId()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the id hash of SimpleEntity and folds in each field with the usual 31
        // multiplier, so categories that are equal under equals get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (stickerId != null ? stickerId.hashCode() : 0);
        result = 31 * result + displayColor;
        result = 31 * result + (int)(getId() ^ (getId() >>> 32));
        return result;
    }

}
