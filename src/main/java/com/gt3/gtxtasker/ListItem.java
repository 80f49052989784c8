/*
 * Holds one task list's fields for storage and sync; Gson writes the annotated fields under those
 * names and also writes taskCount, which is not transient.
 */
package com.gt3.gtxtasker;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ListItem {
    @SerializedName("id")
	public String id;
    @SerializedName("name")
	public String name;
    @SerializedName("locked")
	public boolean locked;
    @SerializedName("op")
	public long op;
    @SerializedName("link")
	public String link;
    @SerializedName("deleted")
	public long deleted;
    @SerializedName("pos")
	public int pos;
    @SerializedName("users")
    public String users;
	public int taskCount = 0;
	
	/**
	 * jsonToList builds on this constructor and then overwrites the fields.
	 */
	public ListItem() {
		this("--");
	}
	
	public ListItem(String name) {
        long now = (new Date()).getTime();
		this.id = Tools.generateId();
		this.name = name;
		this.op = now;
		this.link = "list/"+this.id;
		this.deleted = 0;
		this.locked = false;
		this.pos = 0;
		this.users = "[]";
	}

	/**
	 * Subscribed means users holds something other than "", "[]", an empty quoted string or
	 * "__SHARED__"; a new list starts at "[]", so it is neither subscribed nor shared.
	 */
	public boolean isSubscribed() {
		return (this.users != null
				&& this.users instanceof String
				&& !this.users.equals("")
				&& !this.users.equals("[]")
				&& !this.users.equals("\"\"")
				&& !this.users.equals("__SHARED__"));
	}

	public boolean isShared() {
		return (this.users != null
				&& this.users.equals("__SHARED__"));
	}
}
