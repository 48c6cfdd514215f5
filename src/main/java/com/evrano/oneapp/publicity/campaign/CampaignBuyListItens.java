/*
 * Plain mutable holder for one row of the buying list. It computes nothing, so whoever fills the
 * list must keep a zone's saldo in step with the selection flags of its language rows.
 */
package com.evrano.oneapp.publicity.campaign;

/**
 * One row of the buying list: a zone (lang false) or one of its languages (lang true). On a zone
 * row valor is the zone's base value and saldo its computed total; on a language row valor is the
 * percentage it adds, saldo the 0/1 selection flag and id the list index of its zone.
 */
public class CampaignBuyListItens {

    String codigo;
    private String name;
    private int valor;
    private int saldo;
    private boolean lang;
    /**
     * Meaningful only on language rows. It is an index into the same list, so it no longer points
     * at the zone if rows are inserted or removed before it.
     */
    private int id;

    public void setCodigo(String value) {
        this.codigo = value;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public int getValor() {
        return this.valor;
    }

    public void setValor(int value) {
        this.valor = value;
    }

    public int getSaldo() {
        return this.saldo;
    }

    public void setSaldo(int value) {
        this.saldo = value;
    }

    public boolean getLang() {
        return this.lang;
    }

    public void setLang(boolean value) {
        this.lang = value;
    }

    public int getId() {
        return this.id;
    }

    public void setId(int value) {
        this.id = value;
    }
}
