/*
 * Mutable holder filled field by field with no checks, so each getter returns null until its
 * setter has run.
 */
package com.evrano.oneapp.publicity.search;

/**
 * Holder for one category row: every field is the string as received. icon is the file name under
 * App.PathIcon and link the address it is downloaded from.
 */
public class CategoriaListItens {

    /**
     * Package-private fields, so code in this package can also set them directly, bypassing the
     * setters.
     */
    String codigo;
    String name;
    String icon;
    String link;

    public String getCodigo() {
        return codigo;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLink(String link) {
        this.link = link;
    }

}
