package com.evrano.oneapp.backoffice.parceiro;

/**
 * One partner row: the code CadParceiro receives as "Parceiro_ID" and the name shown, both as
 * received.
 */
public class ParceirosListItens extends PaisesListItens {
}
