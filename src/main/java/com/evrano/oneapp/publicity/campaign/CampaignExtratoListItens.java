/*
 * Holds the five string fields of one statement row, filled through setters and read by
 * CampaignExtratoListAdapter. No field is checked, but the adapter parses getValor and getSaldo as
 * numbers, so those two must hold numeric text.
 */
package com.evrano.oneapp.publicity.campaign;

public class CampaignExtratoListItens {

    private String Codigo;
    private String Descricao;
    private String Valor;
    private String Saldo;
    private String Data;

    public String getCodigo() {
        return this.Codigo;
    }

    public void setCodigo(String value) {
        this.Codigo = value;
    }

    public String getDescricao() {
        return this.Descricao;
    }

    public void setDescricao(String value) {
        this.Descricao = value;
    }

    public String getValor() {
        return this.Valor;
    }

    public void setValor(String value) {
        this.Valor = value;
    }

    public String getSaldo() {
        return this.Saldo;
    }

    public void setSaldo(String value) {
        this.Saldo = value;
    }

    public String getData() {
        return this.Data;
    }

    public void setData(String value) {
        this.Data = value;
    }
}
