/*
 * A log record mapped to the SystemLogs table, with each @Column field stored as a column. Every
 * constructor stamps the record with the current time and marks it as not uploaded. The IMEI is
 * left to the caller to set after construction.
 */
package vn.com.welrinix.library.logs;

import vn.com.welrinix.library.data.mapping.Column;
import vn.com.welrinix.library.data.mapping.Table;
import vn.com.welrinix.library.entities.EntityInfo;

@Table(Name = "SystemLogs")
public class LogInfo extends EntityInfo {

	private static final long serialVersionUID = -8607621058460000988L;

	public LogInfo() {
		this(null, null);
	}

	public LogInfo(String tag, String msg) {
		this(tag, msg, null);
	}

	/**
	 * The stack trace text goes in tr; the two shorter constructors pass null for whatever they
	 * lack.
	 */
	public LogInfo(String tag, String msg, String tr) {
		this.tag = tag;
		this.msg = msg;
		this.tr = tr;
		Time = System.currentTimeMillis();
		// Starting false keeps a new record out of LogController.ClearUpdated until
		// setIsUploaded(true) is stored through an update.
		IsUploaded = false;
	}

	@Column
	private String tag;
	@Column
	private String msg;
	@Column
	private String tr;
	@Column
	private long Time;
	@Column
	private boolean IsUploaded;
	/**
	 * Not set by any constructor; Logs fills it in before the record is saved.
	 */
	@Column
	private String IMEI;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getTr() {
		return tr;
	}

	public void setTr(String tr) {
		this.tr = tr;
	}

	public long getTime() {
		return Time;
	}

	public void setTime(long time) {
		Time = time;
	}

	public boolean isIsUploaded() {
		return IsUploaded;
	}

	public void setIsUploaded(boolean isUploaded) {
		IsUploaded = isUploaded;
	}

	public String getIMEI() {
		return IMEI;
	}

	public void setIMEI(String iMEI) {
		IMEI = iMEI;
	}
}
