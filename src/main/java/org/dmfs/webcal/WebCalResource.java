/*
 * Holds the state of one web calendar subscription: its source URI, the path of a cached data
 * file, etag and timing bookkeeping, and an optional account. fromUri either loads the matching
 * row of the "webcals" table or builds a fresh instance whose cache file name is derived from the
 * URI. Callers update fields through the package setters and persist them with save. needsRefresh
 * and getTag judge freshness from the same fields, checking a custom etag first, then the
 * last-modified time, then the expiry and refresh times. The object also crosses process
 * boundaries as a Parcelable.
 */
package org.dmfs.webcal;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.DateUtils;

import java.io.File;
import java.util.EnumSet;

import org.dmfs.dav.resources.AbstractCalendarResource;

public class WebCalResource extends AbstractCalendarResource
{
    /**
     * Unparceling goes through the private no-argument constructor and readFromParcel, so no
     * Context is needed and the cache directory is not touched.
     */
    public final static Parcelable.Creator<WebCalResource> CREATOR = new Parcelable.Creator<WebCalResource>() {
        @Override
        public WebCalResource createFromParcel(android.os.Parcel source)
        {
            WebCalResource res = new WebCalResource();
            res.readFromParcel(source);
            return res;
        }

        @Override
        public WebCalResource[] newArray(int size)
        {
            return new WebCalResource[size];
        }
    };

    /**
     * readCursor reads these by index, so their order matters: 0 is uri, 8 and 9 are the account
     * name and type, 10 is managed and 11 is isDiff. Reordering this array breaks readCursor.
     */
    private final static String[] columnNames = new String[] { "uri", "data_file", "display_name", "data_file_etag", "last_download", "last_head",
            "expiry_time",
            "refresh_rate", "account_name", "account_type", "managed", "isDiff" };
    private Uri uri;
    private String dataFile;
    private String displayName;
    private String customEtag;
    private String etag;
    private boolean diff;
    /**
     * The value -1 marks an unknown time. computeExpiryTime and needsRefresh treat any value of
     * zero or less as unset.
     */
    private long lastModified = -1;
    private long lastDownload = -1;
    private long lastHead = -1;
    private long expiryTime = -1;
    /**
     * This is used when no explicit expiry is known. A download at time T with this default
     * expires at T + 86,400,000 ms.
     */
    private long refreshRate = DateUtils.DAY_IN_MILLIS;
    private Account account;
    private boolean managed = false;
    /**
     * color and types stay null unless set. A null types set lets isAllowed accept every resource
     * type.
     */
    private Integer color = null;
    private EnumSet<AbstractCalendarResource.ResourceType> types = null;


    private WebCalResource()
    {
    }


    /**
     * The cache subdirectory is created here even though the data file path comes from the cursor.
     * The result of mkdirs is not checked.
     */
    private WebCalResource(Context context, Cursor c)
    {
        File cacheDir = context.getCacheDir();
        File webCalDir = new File(cacheDir, "webcals");
        if (webCalDir.exists() == false)
        {
            webCalDir.mkdirs();
        }
        readCursor(c);
    }


    private WebCalResource(Context context, Uri uri)
    {
        this.uri = uri;

        File cacheDir = context.getCacheDir();
        File webCalDir = new File(cacheDir, "webcals");
        if (webCalDir.exists() == false)
        {
            webCalDir.mkdirs();
        }
        dataFile = new File(webCalDir, this.uri.toString().replaceAll("[:/?]", "_")).getAbsolutePath();
    }


    public static WebCalResource fromUri(Context context, Uri uri)
    {
        SQLiteDatabase db = new WebCalDatabaseHelper(context).getReadableDatabase();
        // The lookup matches the exact string form of the URI.
        Cursor c = db.query("webcals", columnNames, "uri =?", new String[] { uri.toString() }, null, null, null);
        try
        {
            // A match counts only when exactly one row is found. Zero rows or several rows fall
            // through to a fresh instance built from the URI, and the stored values are ignored.
            // The cursor and database are closed in finally before either return.
            if (c != null && c.getCount() == 1)
            {
                if (c.moveToFirst())
                {
                    // found
                    return new WebCalResource(context, c);
                }
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
            db.close();
        }
        return new WebCalResource(context, uri);
    }


    private void readCursor(Cursor c)
    {
        // Indexes follow the order of columnNames.
        uri = Uri.parse(c.getString(0));
        dataFile = c.getString(1);
        displayName = c.getString(2);
        etag = c.getString(3);
        lastDownload = c.getLong(4);
        lastHead = c.getLong(5);
        expiryTime = c.getLong(6);
        refreshRate = c.getLong(7);
        // managed and isDiff are stored as integers, and any non-zero value reads as true. The
        // account is built only when both the name and the type are non-null; otherwise it stays
        // null.
        managed = c.getInt(10) != 0;
        diff = c.getInt(11) != 0;
        String accountName = c.getString(8);
        String accountType = c.getString(9);
        if (accountName != null && accountType != null)
        {
            account = new Account(accountName, accountType);
        }
    }


    /**
     * Returns the explicit expiry time or, if none is set, the time of the last download plus the refresh rate, or -1 if neither is known.
     */
    private long computeExpiryTime()
    {
        long result = expiryTime;
        // Example: with expiryTime -1, lastDownload 1000 and the default refresh rate, the result
        // is 86,401,000. An expiryTime of 0 with no download is normalized to -1.
        if (result <= 0 && lastDownload > 0)
        {
            result = lastDownload + refreshRate;
        }
        else if (result <= 0)
        {
            result = -1;
        }
        return result;
    }


    @Override
    public String getTag()
    {
        // Precedence is customEtag, then lastModified, then lastDownload while the data is still
        // fresh, and otherwise the expiry time, which may be -1.
        long expiryTime = computeExpiryTime();
        // if there is a custom etag it has top priority
        if (customEtag != null)
        {
            return customEtag;
        }
        if (lastModified > 0)
        {
            return Long.toString(lastModified);
        }

        // While the computed expiry is in the future, the tag is the download time. After that, it
        // becomes the expiry time, so the tag changes once the data goes stale.
        if (expiryTime > System.currentTimeMillis())
        {
            return Long.toString(lastDownload);
        }
        return Long.toString(expiryTime);
    }


    public void setColor(int color)
    {
        this.color = color;
    }


    void setLastDownload(long download)
    {
        lastDownload = download;
    }


    public void save(Context context)
    {
        SQLiteDatabase db = new WebCalDatabaseHelper(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("uri", uri.toString());
        if (account != null)
        {
            cv.put("account_name", account.name);
            cv.put("account_type", account.type);
        }
        cv.put("data_file", dataFile);
        cv.put("display_name", displayName);
        cv.put("data_file_etag", etag);
        cv.put("last_download", lastDownload);
        cv.put("last_head", lastHead);
        cv.put("expiry_time", expiryTime);
        cv.put("refresh_rate", refreshRate);
        cv.put("managed", managed ? 1 : 0);
        cv.put("isDiff", diff ? 1 : 0);

        // A row that conflicts on a unique constraint is replaced as a whole. Columns left out,
        // such as the account when it is null, take their defaults. customEtag and lastModified
        // are never stored.
        db.insertWithOnConflict("webcals", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();

    }


    public void readFromParcel(android.os.Parcel in)
    {
        // Values must be read in the same order writeToParcel writes them. The account is rebuilt
        // only if both strings are non-null.
        uri = in.readParcelable(getClass().getClassLoader());
        dataFile = in.readString();
        displayName = in.readString();
        customEtag = in.readString();
        etag = in.readString();
        lastDownload = in.readLong();
        lastHead = in.readLong();
        expiryTime = in.readLong();
        refreshRate = in.readLong();
        managed = in.readInt() != 0;
        diff = in.readInt() != 0;
        String accountName = in.readString();
        String accountType = in.readString();
        if (accountName != null && accountType != null)
        {
            account = new Account(accountName, accountType);
        }
    }


    void setEtag(String etag)
    {
        this.etag = etag;
    }


    void setDiff(boolean diff){
    	this.diff = diff;
    }
    
    @Override
    public boolean isAllowed(AbstractCalendarResource.ResourceType type)
    {
        // A null or empty set allows every type.
        return types == null || types.size() == 0 || types.contains(type);
    }


    @Override
    public String getDisplayName()
    {
        return displayName;
    }


    void setExpiryTime(long time)
    {
        expiryTime = time;
    }


    void setDisplayName(String name)
    {
        displayName = name;
    }


    @Override
    public boolean isExclusive(AbstractCalendarResource.ResourceType type)
    {
        // This is true only when exactly one type is set and it is the given one. A null or empty
        // set is never exclusive.
        return types != null && types.size() == 1 && isAllowed(type);
    }


    @Override
    public Integer getColor()
    {
        return color;
    }


    void setLastHead(long now)
    {
        lastHead = now;
    }


    void setCustomEtag(String customEtag)
    {
        this.customEtag = customEtag;
    }


    void setLastModified(long time)
    {
        this.lastModified = time;
    }


    boolean needsRefresh()
    {
        // A missing data file forces a refresh, whatever the timestamps say.
        if (!new File(dataFile).isFile())
        {
            return true;
        }
        else if (customEtag != null)
        {
            // Any difference between the custom etag and the stored etag triggers a refresh,
            // including a null stored etag.
            return !customEtag.equals(etag);
        }
        else if (lastModified > 0)
        {
            // This branch applies only when the last-modified time was set in this session,
            // because it is never stored or parceled.
            return lastModified > lastDownload;
        }
        else if (expiryTime > 0)
        {
            // Unlike getTag, this uses the raw field rather than computeExpiryTime. Example:
            // expiryTime 5000 means a refresh is needed from time 5001 on.
            return expiryTime < System.currentTimeMillis();
        }
        else
        {
            // Example: lastDownload 1000 with the default one-day rate needs a refresh once the
            // clock passes 86,401,000. With lastDownload still -1, the sum is 86,399,999, which is
            // already in the past.
            return lastDownload + refreshRate < System.currentTimeMillis();
        }
    }


    @Override
    public int describeContents()
    {
        return 0;
    }


    File getFile()
    {
        // A new File is built on each call, and the file may not exist yet.
        return new File(dataFile);
    }


    public String getEtag()
    {
        return etag;
    }


    public long getLastDownload()
    {
        return lastDownload;
    }


    long getLastHead()
    {
        return lastHead;
    }

    public boolean getDiff()
    {
        return diff;
    }
    
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags)
    {
        // readFromParcel reads these values back in exactly this order, so both methods must
        // change together. lastModified, color and types are not written and come back as their
        // defaults.
        dest.writeParcelable(uri, flags);
        dest.writeString(dataFile);
        dest.writeString(displayName);
        dest.writeString(customEtag);
        dest.writeString(etag);
        dest.writeLong(lastDownload);
        dest.writeLong(lastHead);
        dest.writeLong(expiryTime);
        dest.writeLong(refreshRate);
        dest.writeInt(managed ? 1 : 0);
        dest.writeInt(diff ? 1 : 0);
        if (account != null)
        {
            dest.writeString(account.name);
            dest.writeString(account.type);
        }
        else
        {
            dest.writeString(null);
            dest.writeString(null);
        }

    }

}
