/*
 * Plain mutable holder for a campaign-list row. Values are stored exactly as given, and nothing
 * checks that Tipo or Status hold the numbers the list expects.
 */
package com.evrano.oneapp.publicity.campaign;

/**
 * One row of the campaign list: a campaign (tipo 1) or a place (any other tipo). Item is the
 * campaign's running number shown in the row, status above 0 means active.
 */
public class CampaignListItens {

    /**
     * A string, so the running number arrives already formatted for display.
     */
    private String Item;
    private int Tipo;
    private String Codigo;
    private String Name;
    /**
     * Datai and Dataf are kept as strings and never parsed here, so their format is whatever the
     * caller stored.
     */
    private String Datai;
    private String Dataf;
    /**
     * An int compared against 0; 0 and negative values both count as inactive.
     */
    private int Status;

    public String getItem() {
        return this.Item;
    }

    public void setItem(String value) {
        this.Item = value;
    }

    public int getTipo() {
        return this.Tipo;
    }

    public void setTipo(int value) {
        this.Tipo = value;
    }

    public String getCodigo() {
        return this.Codigo;
    }

    public void setCodigo(String value) {
        this.Codigo = value;
    }

    public String getName() {
        return this.Name;
    }

    public void setName(String value) {
        this.Name = value;
    }

    public String getDatai() {
        return this.Datai;
    }

    public void setDatai(String value) {
        this.Datai = value;
    }

    public String getDataf() {
        return this.Dataf;
    }

    public void setDataf(String value) {
        this.Dataf = value;
    }

    public int getStatus() {
        return this.Status;
    }

    public void setStatus(int value) {
        this.Status = value;
    }
}
