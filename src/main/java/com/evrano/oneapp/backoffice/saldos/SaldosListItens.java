/*
 * Holds one balance row as three strings filled from a server "dd" entry: the balance, the
 * description and the account code, which is what opens the statement screen.
 */
package com.evrano.oneapp.backoffice.saldos;

import java.io.Serializable;

public class SaldosListItens implements Serializable {
    
	private String Saldo;
    private String Descricao;
    private String Codigo;
    
    public String getCodigo() {return Codigo;}
    public void setCodigo(String value) {Codigo = value;}
    
    public String getDescricao() {return Descricao;}
    public void setDescricao(String value) {Descricao = value;}
    
 	public String getSaldo() {return Saldo;}
	public void setSaldo(String value) {Saldo = value;}
}
