/*
 * Mutable holder filled field by field with no checks, so each getter returns null until its
 * setter has run.
 */
package com.evrano.oneapp.publicity.search;

/**
 * Holder for one store row: every field is the string as received. latLang is the store's location
 * as "lat,lng".
 */
public class SearchListItens {

    String codigo;
    String name;
    String descricao;
    /**
     * Kept as text, in the same "lat,lng" form that StoreMapa reads from its "destino" extra and
     * turns into a point.
     */
    String latLang;

    public String getCodigo() {
        return codigo;
    }

    public String getName() {
        return name;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getLatLang() {
        return latLang;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setLatLang(String latLang) {
        this.latLang = latLang;
    }

}
