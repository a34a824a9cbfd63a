/*
 * Maps one row of the error_log table through ORMLite. Each row holds a generated id, a message,
 * and the time it was logged, stored as a fixed-width text stamp rather than a date column.
 */
package com.zalnevia.database.entities;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.text.SimpleDateFormat;
import java.util.Date;

@DatabaseTable(tableName = DErrorLog.TABLE_NAME)
public class DErrorLog {
	
    public static final String TABLE_NAME = "error_log";
	
    public static final String COL_ID = "id";
    public static final String COL_DATETIME = "dt";
    public static final String COL_MESSAGE = "message";

    /**
     * ORMLite fills this in on insert, so a newly built object holds 0 until it is saved.
     */
    @DatabaseField(columnName = DErrorLog.COL_ID, generatedId = true)
    private int mId;
    
    @DatabaseField(columnName = DErrorLog.COL_DATETIME)
    private String mDateTime;
    
    @DatabaseField(columnName = DErrorLog.COL_MESSAGE)
    private String mMessage;
    
    ForeignCollection<DErrorLog> errors;
    
    public DErrorLog() {
        // needed by ORMLite
    }
    
    public DErrorLog( String message) {
    	this( new Date(), message);
	}

	public DErrorLog( Date dateTime, String message) {
		super();
		
		// The pattern gives 14 digits in the JVM's default time zone: year first, then a 24-hour
		// clock, so stamps sort as text in time order.
		this.mDateTime = new SimpleDateFormat("yyyyMMddHHmmss").format(dateTime);
		this.mMessage = message;
	}

	public int getId() {
		return mId;
	}

	public String getDateTime() {
		return mDateTime;
	}

	public String getMessage() {
		return mMessage;
	}
    
    
}
