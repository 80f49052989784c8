/*
 * Holds one task as a plain record whose public fields map one-to-one to JSON keys through Gson's
 * SerializedName annotations, including the "_op" key stored in op. The main constructor gives
 * every field a default for a fresh task, and the no-argument one delegates to it. isBy and isById
 * test whether the creator fields hold a real value rather than one of several placeholder
 * strings.
 */
package com.gt3.gtxtasker;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TaskItem {
    @SerializedName("id")
    public String id;

    @SerializedName("name")
    public String name;

    @SerializedName("list")
    public String list;

    @SerializedName("_op")
    public long op;

    @SerializedName("subtasks")
    public String subtasks;

    @SerializedName("dueDate")
    public long dueDate;

    @SerializedName("addDate")
    public long addDate;

    @SerializedName("deleted")
    public boolean deleted;

    @SerializedName("completed")
    public long completed;

    @SerializedName("reminderDate")
    public long reminderDate;

    @SerializedName("remindByEmail")
    public boolean remindByEmail;

    @SerializedName("remindByNotification")
    public boolean remindByNotification;

    @SerializedName("remindRepeat")
    public String remindRepeat;

    @SerializedName("remindSnooze")
    public String remindSnooze;

    @SerializedName("importance")
    public int importance;

    @SerializedName("label")
    public int label;

    @SerializedName("notes")
    public String notes;

    @SerializedName("attachments")
    public String attachments;

    @SerializedName("showSubtasks")
    public boolean showSubtasks;

    @SerializedName("pos")
    public int pos;

    @SerializedName("by")
    public String by;

    @SerializedName("byId")
    public String byId;

    /**
     * Takes one timestamp in milliseconds and uses it for both op and addDate, so a new task's
     * change time equals its creation time. subtasks and attachments start as the JSON text of an
     * empty array. Of the two reminder channels, only notifications are on by default.
     */
    public TaskItem(String itemName){
        long _op = new Date().getTime();

        this.id = Tools.generateId();
        this.name = itemName;
        this.list = "";
        this.op = _op;
        this.subtasks = "[]";
        this.dueDate = 0;
        this.addDate = _op;
        this.deleted = false;
        this.completed = 0;
        this.reminderDate = 0;
        this.remindByEmail = false;
        this.remindByNotification = true;
        this.remindRepeat = "";
        this.remindSnooze = "";
        this.importance = 0;
        this.label = 0;
        this.notes = "";
        this.attachments = "[]";
        this.showSubtasks = true;
        this.pos = 0;
        this.by = "";
        this.byId = "";
    }

    /**
     * Gives a new id and fresh timestamps but an empty name. When Gson builds an instance through
     * this constructor, keys missing from the JSON keep these defaults.
     */
    public TaskItem() {
        this("");
    }

    /**
     * True only when byId is non-null and matches none of the listed placeholder strings; for
     * example "", "null" or "__SHARED__" all give false.
     */
    public boolean isById(){
        return (this.byId != null
                && this.byId instanceof String
                && !this.byId.equals("")
                && !this.byId.equals("\"\"")
                && !this.byId.equals("[]")
                && !this.byId.equals("null")
                && !this.byId.equals("<<null>>")
                && !this.byId.equals("false")
                && !this.byId.equals("__SHARED__"));
    }

    /**
     * Same test as isById, applied to the by field.
     */
    public boolean isBy(){
        return (this.by != null
                && this.by instanceof String
                && !this.by.equals("")
                && !this.by.equals("\"\"")
                && !this.by.equals("[]")
                && !this.by.equals("null")
                && !this.by.equals("<<null>>")
                && !this.by.equals("false")
                && !this.by.equals("__SHARED__"));
    }
}
