/*
 * One message row as Conversation.showList reads it from TALK, each field the column's string
 * unchanged (time comes from time_event).
 */
package com.evrano.oneapp.message;

public class TalkListItems {
	String id_srv;
	String dir;
	String status;
	/**
	 * Conversation checks for "Imagem" and "Audio" ignoring case; other types get no click action.
	 */
	String type;
	String time;
	/**
	 * The text of a message, or for an audio its file name under App.PathAudio.
	 */
	String content;


	public String getIdSrv() {
		return id_srv;
	}

	public void setIdSrv(String id_srv) {
		this.id_srv = id_srv;
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
