/*
 * Holds one sdk_library row. build copies a cursor's current row into a new instance.
 * getContentValues turns an instance back into values for DatabaseUtil's create and update,
 * leaving out empty fields.
 */
package cn.brivalio.middleware.model;

import android.content.ContentValues;
import android.database.Cursor;

public class Version {
	private Integer id;
	
	private String name;
	
	private String versionnum;
	
	private String filepath;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getVersionnum() {
		return versionnum;
	}

	public void setVersionnum(String versionnum) {
		this.versionnum = versionnum;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Version() {
		super();
	}
	
	/**
	 * The parameter order is id, filepath, versionnum, name, which differs from the field order.
	 * Swapped arguments would land in the wrong columns.
	 */
	public Version(Integer id, String filepath, String versionnum, String name) {
		super();
		this.id = id;
		this.name = name;
		this.filepath = filepath;
		this.versionnum = versionnum;
	}
	
	/**
	 * Null or empty strings are left out, so an update with these values leaves those columns
	 * unchanged. When id is 0 it is left out too, and replace lets SQLite assign the key.
	 */
	public ContentValues getContentValues() {
		ContentValues cvs = new ContentValues();
		if(this.id != 0){
			cvs.put("id", this.id);
		}
		if(this.versionnum != null && !"".equals(this.versionnum)) {
			cvs.put("versionnum", this.versionnum);
		}
		if(this.name != null && !"".equals(this.name)) {
			cvs.put("name", this.name);
		}
		if(this.filepath != null && !"".equals(this.filepath)) {
			cvs.put("filepath", this.filepath);
		}
		return cvs;
	}
	
	/**
	 * Reads the row the cursor is on, so the caller must have moved it onto a row first, as
	 * fetchAll and fetchById do.
	 */
	public static Version build(Cursor cursor) {
		Version to = new Version();
		to.setId(cursor.getInt(cursor.getColumnIndex("id")));
		to.setName(cursor.getString(cursor.getColumnIndex("name")));
		to.setVersionnum(cursor.getString(cursor.getColumnIndex("versionnum")));
		to.setFilepath(cursor.getString(cursor.getColumnIndex("filepath")));
		return to;
	}
}
