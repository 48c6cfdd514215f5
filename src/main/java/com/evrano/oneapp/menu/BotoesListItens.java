/*
 * Holds one menu row's title text, secondary text and drawable resource ID, which the home adapter
 * copies into each row's views.
 */
package com.evrano.oneapp.menu;

public class BotoesListItens {

	private String Titulo;
	private String Texto;
	private int ImageID;
	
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
	public int getImageID() {
		return ImageID;
	}
	public void setImageID(int value) {
		this.ImageID = value;
	}
}
