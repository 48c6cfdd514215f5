package com.evrano.oneapp.backoffice.loja;

/**
 * Holder for one store row. Code, name, icon and link are the members of ItensListItens, which it
 * uses as they are.
 */
public class StoreListItens extends ItensListItens {

}
