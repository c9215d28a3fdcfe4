/*
 * Holds one collection row, an id and a name. It is read from a cursor or built in memory, and
 * serializeValues writes it back.
 */
package com.draratro.drbd.mobile.reader.librarycode.db;

import android.content.ContentValues;
import android.database.Cursor;

public class Collection
{
	/**
	 * -1 marks a collection that is not yet stored, and serializeValues then leaves _id out.
	 */
	private int primaryKey;
	
	private String name;

	public Collection()
	{
		this.primaryKey = -1;
		this.name = "";
	}

	public Collection(String name)
	{
		this.primaryKey = -1;
		this.name = name;
	}
	
	/**
	 * If reading a column fails, the exception is printed and the fields keep their Java defaults,
	 * so the key may be 0 and the name null.
	 */
	public Collection(final Cursor cursor)
	{
		try
		{
			this.primaryKey = cursor.getInt(cursor.getColumnIndex("_id"));
			this.name = cursor.getString(cursor.getColumnIndex("name"));
		} catch (Exception e)
		{
		    e.printStackTrace();
		}
	}

	/**
	 * Never returns null, so serializeValues and toString always write a name.
	 */
	public String getName()
	{
		return name == null ? "" : name;
	}

	public int getPrimaryKey()
	{
		return primaryKey;
	}

	public void serializeValues(ContentValues values)
	{
		// The primary key is only serialized if set
		if (this.primaryKey >= 0)
		{
			values.put("_id", Integer.valueOf(this.primaryKey));
		}
		values.put("name", this.getName());
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public void setPrimaryKey(int primaryKey)
	{
		this.primaryKey = primaryKey;
	}

	@Override
	public String toString()
	{
		// For example, key 3 and name Fiction give " 3 Fiction", with a leading space.
		return " " + this.getPrimaryKey() + " " + this.getName();
	}
}
