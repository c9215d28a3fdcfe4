/*
 * Holds one recommended title and maps it to and from rows of a table whose column names appear
 * below. The cursor constructor reads every column except an entry id,
 * getRecommendationForListGrid reads only the four a list needs, and the entry-id constructor
 * builds an unsaved object with dbKey -1. serializeValues writes the fields back into
 * ContentValues for an insert or update, and getDrawable turns the stored cover bytes into an
 * image.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.draratro.drbd.reader.android.support.LogAdapter;

public class Recommendation {

    private static final String logTag = Recommendation.class.getSimpleName();

	/**
	 * Row key; serializeValues leaves _id out for any negative value, such as the -1 set for
	 * unsaved objects.
	 */
	private int dbKey;
	/**
	 * String fields start as empty strings, but the cursor readers replace them with null wherever
	 * the column holds SQL null.
	 */
	String linkHref = "";
	/**
	 * Set only by the String constructor and setEntry_id; neither cursor path nor serializeValues
	 * reads or writes it.
	 */
	String entryId;
	String entryTitle = "";
	String enhancedContent = "";
	String categoryTerm = "";
	String productId = "";
	String productType = "";
	String creatorName = "";
	String allCreatorsName = "";
	String mediaUrl = "";
	private byte[] frontcover;
	String bookFileSize = "";
	String publisher = "";
	String bookType = "";
	String bookShortDescription = "";

	/**
	 * Used only by getRecommendationForListGrid, which fills in the fields itself.
	 */
	private Recommendation() {
	}
	
	/**
	 * Instantiate the recommendation object from a cursor.
	 * 
	 * @param cursor
	 */
	public Recommendation(Cursor cursor) {
		// Reads the cursor's current row, so the caller must already have moved it onto a valid
		// row.
		dbKey = cursor.getInt(cursor.getColumnIndex("_id"));
		linkHref = cursor.getString(cursor.getColumnIndex("link_href"));
		entryTitle = cursor.getString(cursor.getColumnIndex("entry_title"));
		enhancedContent = cursor.getString(cursor.getColumnIndex("enhanced_content"));
		categoryTerm = cursor.getString(cursor.getColumnIndex("category_term"));
		productId = cursor.getString(cursor.getColumnIndex("productID"));
		productType = cursor.getString(cursor.getColumnIndex("productType"));
		creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
		allCreatorsName = cursor.getString(cursor.getColumnIndex("all_creators_name"));
		mediaUrl = cursor.getString(cursor.getColumnIndex("media_url"));
		frontcover = cursor.getBlob(cursor.getColumnIndex("frontcover"));
		bookFileSize = cursor.getString(cursor.getColumnIndex("book_file_size"));
		publisher = cursor.getString(cursor.getColumnIndex("publisher"));
		bookType = cursor.getString(cursor.getColumnIndex("book_type"));
		bookShortDescription = cursor.getString(cursor.getColumnIndex("book_short_description"));
	}

	/**
	 * Instantiate a recommendation with only an entry_id.
	 * 
	 * @param entry_id
	 */
	public Recommendation(String entry_id) {
		dbKey = -1;
		this.entryId = entry_id;
	}

	/**
	 * Columns for "my books list grid".
	 * 
	 * @param cursor
	 * @return a new recommendation or null.
	 */
	public static Recommendation getRecommendationForListGrid(Cursor cursor) {
            // Reads _id, title, creator and enhanced content. If any read throws, only _id is
            // retried, and null comes back only when that retry also fails. Otherwise the object
            // is returned partly filled, keeping the fields read before the failure and defaults
            // for the rest.
            Recommendation recommendation = new Recommendation();

            try {
                    recommendation.dbKey = cursor.getInt(cursor.getColumnIndex("_id"));

                    recommendation.entryTitle = cursor.getString(cursor.getColumnIndex("entry_title"));
                    recommendation.creatorName = cursor.getString(cursor.getColumnIndex("creator_name"));
                    recommendation.enhancedContent = cursor.getString(cursor.getColumnIndex("enhanced_content"));
            } catch (Exception e) {
                LogAdapter.errorWithException(logTag, "getRecommendationForListGrid", e);
            
                try {
                        recommendation.dbKey = cursor.getInt(cursor.getColumnIndex("_id"));
                } catch (Exception e2) {
                        LogAdapter.errorWithException(logTag, "getRecommendationForListGrid -- recommendation cursor without _ID?!", e);
                        return null;
                }
            }
		
            return recommendation;
	}	

	/**
	 * If there is a non-empty <code>all_creators_name</code> field it is
	 * returned. Otherwise <code>creator_name</code> is returned.
	 * 
	 * @return string or null
	 */
	public String getAllCreators_name() {
		// allCreatorsName 'A\nB' is returned as is; an empty or null value falls back to
		// creatorName, which may itself be null.
		return !TextUtils.isEmpty(allCreatorsName) ? allCreatorsName: creatorName;
	}
	
	
	/**
	 * If there is a non-empty <code>all_creators_name</code> field its
	 * content is split to an array. Otherwise <code>creator_name</code> is
	 * returned in an array with one element, if the creator is null, the array
	 * is also null.
	 * 
	 * @return array or null
	 */
        public String[] getAllCreators_nameAsArray() {
            // 'A\nB' splits into ['A', 'B'], and a single creator 'A' gives ['A'].
            String authors = getAllCreators_name();
            String[] allCreators_nameArray = (authors != null) ? TextUtils.split(authors, "\n") : null;
            return allCreators_nameArray;
        }
        
	public String getBook_file_size() {
		return bookFileSize;
	}

	public String getBook_short_description() {
		return bookShortDescription;
	}

	public String getBook_type() {
		return bookType;
	}

	public String getCategory_term() {
		return categoryTerm;
	}

	public String getCreator_name() {
		return creatorName;
	}

	public int getDbKey() {
		return dbKey;
	}

	@SuppressWarnings("deprecation")
	public Drawable getDrawable(Context context) {
		Drawable drawable = null;
		
		// A null cover gives null, and a decoding exception is logged and also gives null. The
		// bytes are decoded again on every call.
		if (frontcover != null) {
			try {
				drawable = new BitmapDrawable(context.getResources(), BitmapFactory.decodeByteArray(
						frontcover, 0, frontcover.length));
			} catch (Exception e) {
				LogAdapter.errorWithException(logTag, "Error converting byte array to Drawable.", e);
			}
		}
		
		return drawable;
	}

	public String getEnhancedContent() {
		return enhancedContent;
	}

	public String getEntry_id() {
		return entryId;
	}

	public String getEntry_title() {
		return entryTitle;
	}

	public byte[] getFrontcover() {
		return frontcover;
	}

	public String getLink_href() {
		return linkHref;
	}

	public String getLogString() {
		return "(RECO: DbKey = " + getDbKey() + ", Entry Title: " + getEntry_title() + ", Creator = " + getCreator_name() + ")";
	}

	public String getMedia_url() {
		return mediaUrl;
	}

	public String getProductID() {
		return productId;
	}

	public String getProductType() {
		return productType;
	}

	public String getPublisher() {
		return publisher;
	}

	/**
	 * 
	 * @param values
	 *            to write to.
	 */
	public void serializeValues(ContentValues values) {
            // Negative keys leave _id out so an insert gets a new key from the database; zero and
            // above are written as given.
            if (dbKey >= 0) {
                values.put("_id", dbKey);
            }

            values.put("link_href", getLink_href());
            values.put("entry_title", getEntry_title());
            values.put("enhanced_content", getEnhancedContent());
            values.put("category_term", getCategory_term());
            values.put("productID", getProductID());
            values.put("productType", getProductType());
            values.put("creator_name", getCreator_name());
            values.put("media_url", getMedia_url());
            values.put("frontcover", getFrontcover());
            values.put("book_file_size", getBook_file_size());
            values.put("publisher", getPublisher());
            values.put("book_type", getBook_type());
            values.put("book_short_description", getBook_short_description());
            // Writes the fallback value, so with an empty all-creators field and creator 'A',
            // all_creators_name is stored as 'A'.
            values.put("all_creators_name", getAllCreators_name());
	}

	public void setAllCreators_name(String allCreators_name) {
		this.allCreatorsName = allCreators_name;
	}

	public void setBook_file_size(String book_file_size) {
		this.bookFileSize = book_file_size;
	}

	public void setBook_short_description(String book_short_description) {
		this.bookShortDescription = book_short_description;
	}

	public void setBook_type(String book_type) {
		this.bookType = book_type;
	}

	public void setCategory_term(String category_term) {
		this.categoryTerm = category_term;
	}

	public void setCreator_name(String creator_name) {
		this.creatorName = creator_name;
	}

	public void setDbKey(int dbKey) {
		this.dbKey = dbKey;
	}

	public void setEnhancedContent(String enhancedContent) {
		this.enhancedContent = enhancedContent;
	}

	public void setEntry_id(String entry_id) {
		this.entryId = entry_id;
	}

	public void setEntry_title(String entry_title) {
		this.entryTitle = entry_title;
	}

	public void setFrontcover(byte[] frontcover) {
		this.frontcover = frontcover;
	}

	public void setLink_href(String link_href) {
		this.linkHref = link_href;
	}

	public void setMedia_url(String media_url) {
		this.mediaUrl = media_url;
	}

	public void setProductID(String productID) {
		this.productId = productID;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
}
