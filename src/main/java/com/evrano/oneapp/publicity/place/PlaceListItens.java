/*
 * Plain holder for one place. All three fields are strings, Item included, so the row number
 * arrives already formatted (for example "1"), and every field is null until it is set.
 */
package com.evrano.oneapp.publicity.place;

/**
 * One place of a campaign. Item is the 1-based row number PlaceActivity gives it; PlaceActivityBack
 * leaves it unset.
 */
public class PlaceListItens {

    private String Item;
    private String Codigo;
    private String Name;

    public String getItem() {
        return this.Item;
    }

    public void setItem(String value) {
        this.Item = value;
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
}
