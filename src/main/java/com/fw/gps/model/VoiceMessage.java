package com.fw.gps.model;

/**
 * One chat item of VoiceComm. type: "1" voice, "2" image, "3" text; self: sent by this app;
 * length: the seconds followed by a '"'.
 */
public class VoiceMessage {
	private String id;
	private String path;
	private String createTime;
	private String length;
	private boolean self;
	private String type;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
