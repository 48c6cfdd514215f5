package com.evrano.oneapp.backoffice.parceiro;

/**
 * One partner row: the code CadParceiro receives as "Parceiro_ID" and the name shown, both as
 * received.
 */
public class ParceirosListItens {

	private String Codigo;
	private String Name;

	public String getCodigo() {return Codigo;}
	public void setCodigo(String value) {Codigo = value;}

	public String getName() {return Name;}
	public void setName(String value) {Name = value;}
}
