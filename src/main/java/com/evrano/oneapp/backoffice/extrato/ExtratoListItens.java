/*
 * Holds one statement row as five strings, filled by ExtratoActivity from one "dd" row in column
 * order: ID, description, value, balance and date. The values are stored exactly as received.
 * ExtratoListAdapter parses the value and balance only for sign colouring, so those two must be
 * numeric once commas are removed.
 */
package com.evrano.oneapp.backoffice.extrato;

public class ExtratoListItens {
    private String Rede_ContaCorrente_ID;
    private String Rede_ContaCorrente_Descricao;
    /**
     * Must parse as a double after removing commas, or the adapter's getView throws.
     */
    private String Rede_ContaCorrente_Valor;
    /**
     * Same rule as the value: it must be numeric once commas are removed.
     */
    private String Rede_ContaCorrente_Saldo;
    private String Rede_ContaCorrente_Data;

    public String getRede_ContaCorrente_ID() {
        return Rede_ContaCorrente_ID;
    }

    public void setRede_ContaCorrente_ID(String value) {
        this.Rede_ContaCorrente_ID = value;
    }

    public String getRede_ContaCorrente_Descricao() {
        return Rede_ContaCorrente_Descricao;
    }

    public void setRede_ContaCorrente_Descricao(String value) {
        this.Rede_ContaCorrente_Descricao = value;
    }

    public String getRede_ContaCorrente_Valor() {
        return Rede_ContaCorrente_Valor;
    }

    public void setRede_ContaCorrente_Valor(String value) {
        this.Rede_ContaCorrente_Valor = value;
    }

    public String getRede_ContaCorrente_Saldo() {
        return Rede_ContaCorrente_Saldo;
    }

    public void setRede_ContaCorrente_Saldo(String value) {
        this.Rede_ContaCorrente_Saldo = value;
    }

    public String getRede_ContaCorrente_Data() {
        return Rede_ContaCorrente_Data;
    }

    public void setRede_ContaCorrente_Data(String value) {
        this.Rede_ContaCorrente_Data = value;
    }
}
