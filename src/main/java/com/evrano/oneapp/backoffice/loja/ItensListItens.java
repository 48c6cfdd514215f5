/*
 * Holds one store item as seven string fields with plain getters and setters, and every field is
 * null until set. Being Serializable, an instance can travel in Intent extras or a Bundle.
 */
package com.evrano.oneapp.backoffice.loja;

import java.io.Serializable;

public class ItensListItens implements Serializable{

    String codigo;
    String name;
    String descricao;
    /**
     * A file name, not a path; ItensListAdapter appends it to App.PathStore to find the icon.
     */
    String icon;
    String link;
    /**
     * ItensListAdapter shows this text as given, so any formatting must already be in the string.
     */
    String valor;
    String status;

    public String getCodigo() {
        return codigo;
    }

    public String getName() {
        return name;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getIcon() {
        return icon;
    }

    public String getLink() {
        return link;
    }

    public String getValor() {
        return valor;
    }

    public String getStatus() {
        return status;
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

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public void setStatus(String status) {
        this.status = status;
    }

}
