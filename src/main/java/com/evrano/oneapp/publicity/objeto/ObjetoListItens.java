/*
 * Plain mutable holder with no checks. A type other than 1 may still carry title and text, and
 * Image is a bare file name, not a full path.
 */
package com.evrano.oneapp.publicity.objeto;

/**
 * One object of a place as the list reads it: type 1 has title and text, status above 0 is
 * active, image is the file name kept in App.PathTrade.
 */
public class ObjetoListItens {

	private String Codigo;
	private int Type;
	private String Image;
	/**
	 * Kept as the string received; nothing here matches it against the device language.
	 */
	private String Lang;
	private String Titulo;
	private String Texto;
	private int Status;

	public String getCodigo() {
		return Codigo;
	}
	public void setCodigo(String value) {
		this.Codigo = value;
	}
	public int getType() {
		return Type;
	}
	public void setType(int value) {
		this.Type = value;
	}
	public String getImage() {
		return Image;
	}
	public void setImage(String value) {
		this.Image = value;
	}
	public String getLang() {
		return Lang;
	}
	public void setLang(String value) {
		this.Lang = value;
	}
	public String getTitulo() {
		return Titulo;
	}
	public void setTitulo(String value) {
		this.Titulo = value;
	}
	public String getTexto() {
		return Texto;
	}
	public void setTexto(String value) {
		this.Texto = value;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int value) {
		this.Status = value;
	}
}
