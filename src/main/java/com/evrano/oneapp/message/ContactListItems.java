/*
 * Plain holder for one contact row, filled through setters and read by ContactListAdapter. Fields
 * not yet set stay null or 0. getImagem must not be null when ContactListAdapter draws the row.
 */
package com.evrano.oneapp.message;

public class ContactListItems {
	String user_id;
	String name;
	String imagem;
	String status;
	/**
	 * Timestamp string in the "year-month-day hour:minute" form that
	 * ContactListAdapter.formataData parses.
	 */
	String lasttalk;
	/**
	 * Unread message count; ContactListAdapter shows a badge only when it is above zero.
	 */
	int notread;


	public String getUserId() {
		return user_id;
	}

	public void setUserId(String user_id) {
		this.user_id = user_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getNotRead() {
		return notread;
	}

	public void setNotRead(int notread) {
		this.notread = notread;
	}

	public String getLastTalk() {
		return lasttalk;
	}

	public void setLastTalk(String lasttalk) {
		this.lasttalk = lasttalk;
	}

	public String getImagem() {
		return imagem;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}
	
	public String getMsgStatus() {
		return status;
	}

	public void setMsgStatus(String status) {
		this.status = status;
	}
	
}
