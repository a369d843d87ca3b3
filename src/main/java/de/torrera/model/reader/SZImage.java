/*
 * Carries one image with a local path, an external url, a caption and an attribution, and can be
 * passed through an Android Parcel or built from JSON. Equality looks only at the url, getImageUrl
 * exposes the url only for http or https, and getLocalImage loads the local file as a Drawable.
 */
package de.torrera.model.reader;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import java.io.File;

import org.json.JSONObject;

public class SZImage implements Parcelable {

    private String imagePath;   // local file path or uri
    private String imageUrl;    // external url
    private String caption;
    private String attribution;

    public SZImage(String imagePath, String imageUrl, String caption, String attribution) {

        this.imagePath = imagePath;
        this.imageUrl = imageUrl;
        this.caption = caption;
        this.attribution = attribution;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof SZImage) {
            // Only the urls are compared, ignoring case. Path, caption and attribution do not
            // affect equality. An image without a url equals only itself.
            final String otherUrl = ((SZImage) obj).imageUrl;
            return otherUrl == null ? obj == this : otherUrl.equalsIgnoreCase(this.imageUrl);
        }
        return false;
    }

    public String getAttribution() {
        return attribution;
    }

    public String getCaption() {
        return caption;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getImageUrl() {

        if (this.imageUrl != null && (this.imageUrl.startsWith("http://") || this.imageUrl.startsWith("https://"))) {
            return this.imageUrl;
        }

        return null;
    }

    public Drawable getLocalImage() {
        if (imagePath != null) {
            try {
                final File file = new File(Uri.parse(imagePath).getPath());
                if (file.exists()) {
                    return Drawable.createFromPath(file.getAbsolutePath());
                }
            }
            catch (Throwable e) {
                // nothing
            }
        }
        return null;
    }

    // parcelable

    public static final Creator CREATOR = new Creator() {
        public SZImage createFromParcel(Parcel source) {
            return new SZImage(source);
        }

        public SZImage[] newArray(int size) {
            return new SZImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public SZImage(Parcel pcl) {
        // The first int is the format version; the url is only present when it is above 1, so
        // older parcels leave it null.
        final int version = pcl.readInt();
        imagePath = pcl.readString();
        // Empty strings written for null fields are turned back into null here.
        if (imagePath!=null && imagePath.length()==0) {
            imagePath = null;
        }
        if (version>1) {
            imageUrl = pcl.readString();
            if (imageUrl != null && imageUrl.length() == 0) {
                imageUrl = null;
            }
        }
        else {
            imageUrl = null;
        }
        caption = pcl.readString();
        if (caption!=null && caption.length()==0) {
            caption = null;
        }
        attribution = pcl.readString();
        if (attribution!=null && attribution.length()==0) {
            attribution = null;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Each null field is written as "", which the Parcel constructor reads back as null, and
        // the field order must match that constructor.
        final int APP_VERSION = 2;
        parcel.writeInt(APP_VERSION); // version
        parcel.writeString(imagePath==null?"":imagePath);
        parcel.writeString(imageUrl==null?"":imageUrl);
        parcel.writeString(caption==null?"":caption);
        parcel.writeString(attribution==null?"":attribution);
    }

    public SZImage(JSONObject obj) {
        // optString yields "" for a missing key, so unlike the Parcel path these fields are never
        // null; a missing "url" then makes getImageUrl return null.
        imagePath = obj.optString("path");
        imageUrl = obj.optString("url");
        caption = obj.optString("caption");
        attribution = obj.optString("attribution");
    }
}
