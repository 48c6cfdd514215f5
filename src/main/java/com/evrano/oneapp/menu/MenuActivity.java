package com.evrano.oneapp.menu;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.backoffice.FragBackLogin;
import com.evrano.oneapp.message.App;
import com.evrano.oneapp.message.FragChat;
import com.evrano.oneapp.message.PerfilActivity;
import com.evrano.oneapp.publicity.search.CategoriaActivity;
import com.evrano.oneapp.publicity.store.StoreEditActivity;
import com.evrano.oneapp.publicity.campaign.CampaignActivity;

public class MenuActivity extends ActionBarActivity implements ListView.OnItemClickListener{

	Fragment frag;
	
	String log = "deb";
	MenuAdapterItemLateral adaptadorLateral;
	
	private ActionBarDrawerToggle drawerListener;
	
	private ListView mDrawerList;
	private DrawerLayout drawerLayout;
	/**
	 * Adapter position of the Chat item; position 0 belongs to the header view.
	 */
	private final int telaMainIndice = 1;
	private boolean telaMain = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_activity_main);
		
		adaptadorLateral = new MenuAdapterItemLateral(this, R.layout.menu_item_nav);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		
		// Set  list view to drawer mDrawerList
		mDrawerList = (ListView)findViewById(R.id.drawerList);
		// Set the drawer shadow
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		
		
		// Only on first creation; after recreation the fragment manager restores the container's
		// fragment, so adding again would stack a second FragChat.
		if (savedInstanceState == null) {
			frag = new FragChat();
			getSupportFragmentManager().beginTransaction().add(R.id.container, frag).addToBackStack(null).commit();
		}
		
		
		// Cria o listView com o menu
			LayoutInflater inflater = getLayoutInflater();
	        ViewGroup header_news = (ViewGroup)inflater.inflate(R.layout.menu_titulo, mDrawerList,
	                false);
	        
	        // Added as a non-selectable header, it takes ListView position 0, so the drawer items
	        // below are positions 1 to 7 in onItemClick and index position-1 in the adapter.
	        mDrawerList.addHeaderView(header_news, null, false);
	    	mDrawerList.setVerticalScrollBarEnabled(false);
	    	//Menu Central
	    	adaptadorLateral.addItem(getResources().getString(R.string.chat), R.drawable.conversas);
	    	
	    	//Menu 
	    	adaptadorLateral.addItem(getResources().getString(R.string.boffice), R.drawable.icone_contatos);
	    	// Item order must match onItemClick: chat 1, back office 2, search 3, store 4, company
	    	// 5, publicity 6, profile 7.
	    	adaptadorLateral.addItem(getResources().getString(R.string.busca), R.drawable.busca);
	    	adaptadorLateral.addItem(getResources().getString(R.string.loja), R.drawable.loja);
	    	adaptadorLateral.addItem(getResources().getString(R.string.empresa), R.drawable.minha_empresa);
	    	adaptadorLateral.addItem(getResources().getString(R.string.publicidade), R.drawable.publicidade);
	    	adaptadorLateral.addItem(getResources().getString(R.string.perfil), R.drawable.ajustes);
	    	
	    	Log.i(log, "adicionado");
	    	// Aplica o adaptador e trata o evento de clique do menu
	    	mDrawerList.setAdapter(adaptadorLateral);
	    	
	    	Log.i(log, "adaptado");
	    
		// Listener que irá observar eventos no Drawer
		// para que a ActionBar possa executar e sincronizar as
		// opcoes do mesmo
		drawerListener = new ActionBarDrawerToggle(this, drawerLayout, 0, 0){
		 
			@Override
			public void onDrawerClosed(View drawerView){
				super.onDrawerClosed(drawerView);
			}
			
			@Override
			public void onDrawerOpened(View drawerView){
				super.onDrawerOpened(drawerView);
			}
		};
		
		drawerLayout.setDrawerListener(drawerListener);
		// configura o listener de click (toque) na lista do Drawer logo do botao inicio/home
		mDrawerList.setOnItemClickListener(this);
	    getSupportActionBar().setHomeButtonEnabled(true);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
	    // Sincroniza o estado da Toggle apos a Activity ser restaurada em tempo de execucao
		drawerListener.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		//Passa para a Toggle as mudancas que ocorreram em tempo de execucao
		drawerListener.onConfigurationChanged(newConfig);
	}
	 
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) { 
		
		// Every click, even one that only starts an activity, ends by committing this transaction
		// to the back stack with the position as its name.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Sets check and title from the clicked item first; cases that call selecionarMain then
		// overwrite them with Chat, so Store and Publicity end up showing the Chat title.
		selecionarItem(position);
		
		switch (position) {
			case 1:
				selecionarMain();
				break;
				
			case 2:
				// Back from the back office returns to the chat screen.
				telaMain = false;
				// Frag_Home's logout row clears this flag, so the next visit shows the login
				// fragment.
				if(App.logBackOffice)
				{
					//Substitui o fragment Login do aplicativo pelo frag_home
					transaction.replace(R.id.container, new Frag_Home());
				}
				else
				{
				//Substitui o fragment Login do aplicativo pelo frag_Back_Login
					transaction.replace(R.id.container, new FragBackLogin());
				}
				break;
				
			case 3:
				//Search
				Intent intent = new Intent();
	    		intent.setClass(MenuActivity.this, CategoriaActivity.class);
	    		startActivity(intent);
				break;
				
			case 4:
				//Loja
				selecionarMain();
				break;
				
			case 5:
				//Empresa
				intent = new Intent();
	    		
	    		// An empty Loja_ID means no store yet, so registration opens instead of the trade
	    		// screen.
	    		if(App.Loja_ID.equalsIgnoreCase(""))            
				{
					//tela de cadastro
					intent.setClass(MenuActivity.this, StoreEditActivity.class);
				}
				else
				{
					//tela que trade
					intent.setClass(MenuActivity.this, CampaignActivity.class);
				}

				startActivity(intent);
	    		
				break;
				
			case 6:
				//Publicidade
				selecionarMain();
				break;
                
            case 7:
                    //Perfil
            	intent = new Intent();
                intent.setClass(MenuActivity.this, PerfilActivity.class);
                startActivity(intent);
                    break;	
			
			default:
				break;
		}
		// Salva a Transaction
	    transaction.addToBackStack(Integer.toString(position)).commit();
	    // fecha barra lateral de navegacao
	    drawerLayout.closeDrawers();
	}
	
	
	@Override
	public void onBackPressed() {
		
		if(drawerLayout.isDrawerOpen(Gravity.START)) //Verifica se a barra lateral esta aberta
			drawerLayout.closeDrawer(Gravity.START); // Fecha a barra lateral de navegacao
		else{
			
			FragmentManager FragManager = getSupportFragmentManager();
			if(telaMain){ // Verifica se existe alguma tela antes
				// A null name with POP_BACK_STACK_INCLUSIVE requests removal of every back-stack
				// entry before the default back handling runs.
				FragManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				super.onBackPressed();
			}
			else
					selecionarMain();
		}
	}
	
	// Limpa a tela atual e selecionar o Fragment's Main
	public void selecionarMain(){
		//limpar tela
		telaMain = true;
		selecionarItem(telaMainIndice);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// Each call pushes another back-stack entry, which the back handler clears all at once.
		transaction.replace(R.id.container, new FragChat()).addToBackStack(null).commit(); 
	}
	
	public void selecionarItem(int position){
		// Atualiza o item selecionado e o titulo (a posicao 0 e o cabecalho)
		mDrawerList.setItemChecked(position, true);
		// position must be at least 1; 0 would ask the adapter for index -1 and throw.
		setarTitulo(adaptadorLateral.getNomeItem(position-1));
	    
	}
	
	public void setarTitulo(String titulo)
	{
		getSupportActionBar().setTitle(titulo);
	    
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_backoffice, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Trata o clique no icone do Drawer
		if(drawerListener.onOptionsItemSelected(item))
			return true;
		
		return super.onOptionsItemSelected(item);
	}  	
}
