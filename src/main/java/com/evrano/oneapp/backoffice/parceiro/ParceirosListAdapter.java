/*
 * Gives the partner list its own type; all display and recycling come from PaisesListAdapter
 * unchanged.
 */
package com.evrano.oneapp.backoffice.parceiro;

import android.content.Context;

import java.util.ArrayList;

/**
 * The partner list: one partner name per row, as PaisesListAdapter shows the countries.
 */
public class ParceirosListAdapter extends PaisesListAdapter {

	public ParceirosListAdapter(Context context, ArrayList<ParceirosListItens> list) {
		super(context, list);
	}
}
