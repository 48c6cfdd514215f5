/*
 * Plain mutable holder with no checks; both fields stay null until their setters run.
 */
package com.evrano.oneapp.backoffice.parceiro;

/**
 * One country row: the code sent to the server and the name shown, both as received.
 */
public class PaisesListItens {

	private String Codigo;
	private String Name;

	public String getCodigo() {return Codigo;}
	public void setCodigo(String value) {Codigo = value;}

	public String getName() {return Name;}
	public void setName(String value) {Name = value;}
}
