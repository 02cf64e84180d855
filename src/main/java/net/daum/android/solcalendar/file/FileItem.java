package net.daum.android.solcalendar.file;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import net.daum.android.solcalendar.util.ExternalStorageUtils;

/**
 * One row of the file explorer: a file, a folder or a storage root, with its check state.
 * Parcelable so a picked list can travel back in a result intent.
 */
public class FileItem implements Parcelable {
    private final String name;
    private final String path;
    /**
     * -1 when not given (folders).
     */
    private final long size;
    private boolean checked = false;

    public FileItem(String name, String path) {
        this(name, path, -1);
    }

    public FileItem(String name, String path, long size) {
        this.name = name;
        this.path = path;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    /**
     * Anything that is not a regular file can be entered, including the explorer's virtual root.
     */
    public boolean isDirectory() {
        return !new File(path).isFile();
    }

    public boolean isSdcard() {
        return ExternalStorageUtils.getAllStorageLocations().containsValue(new File(path));
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeLong(size);
        dest.writeInt(checked ? 1 : 0);
    }

    public static final Parcelable.Creator<FileItem> CREATOR = new Parcelable.Creator<FileItem>() {
        @Override
        public FileItem createFromParcel(Parcel in) {
            FileItem item = new FileItem(in.readString(), in.readString(), in.readLong());
            item.checked = in.readInt() == 1;
            return item;
        }

        @Override
        public FileItem[] newArray(int size) {
            return new FileItem[size];
        }
    };
}
