/*
 * An ORMLite-mapped row of the stickerpacks table, annotated with a default content URI and MIME
 * type. It implements StickerPack by turning nullable columns into non-null values. Null strings
 * become empty, Integer flags are true only when they equal 1, and image names are joined to
 * urlPrefix. Missing timestamps become Long.MAX_VALUE.
 */
package net.daum.android.solcalendar.sticker;

import android.content.Context;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentMimeTypeVnd;
import com.minerix.ormlite.android.annotation.AdditionalAnnotation.DefaultContentUri;

import net.daum.android.solcalendar.provider.model.BaseModel;

@DatabaseTable(tableName = "stickerpacks")
@DefaultContentMimeTypeVnd(name = "net.daum.android.solcalendar.stickers.provider", type = "stickerpacks")
@DefaultContentUri(authority = "net.daum.android.solcalendar.stickers", path = "stickerpacks")
public class StickerPackModel extends BaseModel implements StickerPack {

    /**
     * Generated by the database on insert; until it is set, getId reports -1.
     */
    @DatabaseField(generatedId = true, columnName = "_id")
    Long id;
    
    /**
     * A unique index, so no two rows can share a pack id.
     */
    @DatabaseField(columnName = "pack_id", uniqueIndex = true)
    String packId;

    @DatabaseField(columnName = "name")
    String name;

    @DatabaseField(columnName = "type")
    Integer type;
    
    @DatabaseField(columnName = "url_prefix")
    String urlPrefix;
    
    @DatabaseField(columnName = "icon")
    String icon;
    
    @DatabaseField(columnName = "promotion_image")
    String promotionImage;

    @DatabaseField(columnName = "preview_image")
    String previewImage;

    @DatabaseField(columnName = "zip")
    String zip;

    @DatabaseField(columnName = "zip_updated")
    Long zipUpdated;

    @DatabaseField(columnName = "updated")
    Long updated;

    @DatabaseField(columnName = "new")
    Integer isNewFlag;

    @DatabaseField(columnName = "promoted")
    Integer promoted;

    @DatabaseField(columnName = "hidden")
    Integer hidden;

    /**
     * Long.MAX_VALUE marks a pack as not downloaded: isDownloaded is false for null or MAX_VALUE,
     * and getDownloaded reports MAX_VALUE for null.
     */
    @DatabaseField(columnName = "zip_downloaded")
    Long zipDownloaded;
    
    @DatabaseField(columnName = "event")
    Integer eventType;
    
    @DatabaseField(columnName = "event_start_date")
    Long eventStartDate;
    
    @DatabaseField(columnName = "event_end_date")
    Long eventEndDate;    
    
    @DatabaseField(columnName = "event_link")
    String eventLink;
    
    @DatabaseField(columnName = "event_text")
    String eventText;
    
    @DatabaseField(columnName = "event_code")
    String eventCode;

    @DatabaseField(columnName = "event_button")
    String eventButton;

    @DatabaseField(columnName = "event_description")
    String eventDescription;

    /**
     * A package-private no-argument constructor, which ORMLite needs to build rows.
     */
    StickerPackModel() {
    }
    
    @Override
    public long getId() {
        return this.id == null ? -1L : this.id;
    }
    
    @Override
    public String getPackId() {
        return this.packId == null ? "" : this.packId;
    }
    
    @Override
    public String getName(Context context) {
        return this.name == null ? "" : this.name;
    }
    
    @Override
    public StickerType getType() {
        // Only a stored 1 maps to DATE_MARK; null, 0 or any other value gives NORMAL.
        return Integer.valueOf(1).equals(this.type) ? StickerType.DATE_MARK : StickerType.NORMAL;
    }

    @Override
    public String getIconUrl() {
        // A null or empty icon gives ""; otherwise the prefix is prepended, so prefix "p/" and
        // icon "a.png" give "p/a.png".
        return TextUtils.isEmpty(icon) ? "" : urlPrefix + icon;
    }

    @Override
    public String getPromotionImageUrl() {
        // Only null gives "" here and in the next two getters, so an empty name returns urlPrefix
        // alone.
        return promotionImage == null ? "" : urlPrefix + promotionImage;
    }

    @Override
    public String getPreviewImageUrl() {
        return previewImage == null ? "" : urlPrefix + previewImage;
    }

    @Override
    public String getZipUrl() {
        return zip == null ? "" : urlPrefix + zip;
    }

    @Override
    public boolean isNew() {
        return Integer.valueOf(1).equals(isNewFlag);
    }

    @Override
    public boolean isPromoted() {
        return Integer.valueOf(1).equals(promoted);
    }

    @Override
    public boolean isDownloaded() {
        return zipDownloaded == null ? false : (zipDownloaded != Long.MAX_VALUE);
    }

    @Override
    public long getDownloaded() {
        return zipDownloaded == null ? Long.MAX_VALUE : zipDownloaded;
    }

    public boolean isHidden() {
        return Integer.valueOf(1).equals(hidden);
    }

    @Override
    public boolean isEvent() {
        // Only a stored 0 means no event, so a null eventType counts as an event, while
        // getEventType reports it as -1.
        return !Integer.valueOf(0).equals(eventType);
    }
    
    @Override
    public int getEventType() {
        return eventType == null ? -1 : eventType;
    }
    
    public long getEventStartDate() {
        // A missing start or end date becomes Long.MAX_VALUE, the same far-off marker used for
        // downloads.
        return eventStartDate == null ? Long.MAX_VALUE : eventStartDate;
    }

    public long getEventEndDate() {
        return eventEndDate == null ? Long.MAX_VALUE : eventEndDate;
    }
    
    @Override
    public String getEventLink() {
        return eventLink == null ? "" : eventLink;
    }

    @Override
    public String getEventText() {
        return eventText == null ? "" : eventText;
    }

    @Override
    public String getEventCode() {
        return eventCode == null ? "" : eventCode;
    }
    
    @Override
    public String getEventButton() {
        return eventButton == null ? "" : eventButton;
    }

    @Override
    public String getEventDescription() {
        return eventDescription == null ? "" : eventDescription;
    }

}
