/*
 * Chat screen for one contact. It reads that contact's TALK rows into talkList on every resume and
 * refresh and shows them through TalkListAdapter. New texts and hold-to-record audios go through
 * App.appKeep instead of being written to the table here. App.talkActive is true only between
 * onResume and onPause, and the recording state lives in the shared App.recordingStatus (2 while
 * recording), so a start and a stop always come as a pair.
 */
package com.evrano.oneapp.message;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evrano.oneapp.R;
import com.evrano.oneapp.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Chat with the contact selected in App (App.User_ID_Selec). Texts and recorded audios are queued
 * in TALK through App.appKeep, which sends them and calls refresh() while this screen is in front.
 */
public class Conversation extends Activity {

	/**
	 * The latest instance, so the static refresh and updateCounter can reach it.
	 */
	static Conversation vConversation;
	static final String TAG = "talk";

	private Utils utils;
	private ListView lvTalk;
	private EditText e_texto;
	private TextView t_tempo;
	private TalkListAdapter talkListAdapter;
	/**
	 * Filled only by showList. The adapter holds this same list, so it is cleared and refilled in
	 * place rather than replaced.
	 */
	ArrayList<TalkListItems> talkList = new ArrayList<TalkListItems>();

	private MediaRecorder recorder;
	/**
	 * One player shared by all audio rows; tocaAudio resets it, so tapping a second audio stops
	 * the first.
	 */
	private MediaPlayer mPlayer = new MediaPlayer();
	/**
	 * File name, without directory, of the current or last recording; terminaGravacao uses it to
	 * queue or to delete the file.
	 */
	private String arquivoAudio = "";
	// Seconds of the recording in progress
	private int segundos = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation);

		// Set before anything else, so refresh and updateCounter can reach this screen as soon as
		// it exists.
		vConversation = this;

		utils = new Utils(this, R.string.chat);
		utils.setTextView(R.id.action_bar_titulo, App.User_Name_select);
		// Tapping the title opens the contact's profile screen.
		findViewById(R.id.action_bar_titulo).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(Conversation.this, PerfilConversation.class);
				startActivity(i);
			}
		});

		e_texto = (EditText) findViewById(R.id.conversation_texto);
		t_tempo = (TextView) findViewById(R.id.conversation_tempo);

		lvTalk = (ListView) findViewById(R.id.conversation_list);
		talkListAdapter = new TalkListAdapter(this, talkList);
		lvTalk.setAdapter(talkListAdapter);
		lvTalk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter shows talkList as it is, so the clicked position is an index into
				// it.
				TalkListItems talkListItems = talkList.get(position);
				// Types are compared ignoring case. "Imagem" rows open the pager on that picture
				// with its server id, "Audio" rows play from App.PathAudio, and any other type
				// does nothing on click.
				if (talkListItems.getType().equalsIgnoreCase("Imagem")) {
					Intent i = new Intent(Conversation.this, ImageViewPager.class);
					i.putExtra("midiaSelecionada", talkListItems.getContent());
					i.putExtra("id_srv", talkListItems.getIdSrv());
					startActivity(i);
				} else if (talkListItems.getType().equalsIgnoreCase("Audio")) {
					tocaAudio(talkListItems.getContent());
				}
			}
		});

		findViewById(R.id.conversation_enviar).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String texto = e_texto.getText().toString();
				// An empty field sends nothing. The field is cleared before queueing, and the call
				// matches the audio one with "Text" and the typed text in place of "Audio" and the
				// file name.
				if (!texto.equals("")) {
					e_texto.setText("");
					App.appKeep.addItem("", App.appKeep.getTimeNow(), App.User_ID_Selec, App.User_Name_select, "Text", "T", "0", texto, false);
				}
			}
		});

		// Records while the button is held down; the audio is queued when it is released.
		findViewById(R.id.conversation_gravar).setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						iniciaGravacao();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						terminaGravacao();
						break;
				}
				// Returning false leaves the event to the view, so the button's own touch handling
				// still runs.
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads so that messages stored while the screen was paused show up at once.
		App.talkActive = true;
		showList();
		if (!App.intervaloAnuncio) {
			App.anuncios.carregaAnuncio(this);
		}
	}

	@Override
	protected void onPause() {
		// Cleared before super, so appKeep stops calling refresh for a screen that is leaving the
		// front.
		App.talkActive = false;
		super.onPause();
	}

	// TALK rows of the selected contact, oldest first (id is the insertion time).
	public void showList() {
		talkList.clear();
		// The contact id is bound as a parameter and is never put into the SQL text.
		String query = "SELECT * FROM TALK WHERE user_id=? ORDER BY id";
		Cursor cursor = App.sqlHandler.selectQuery(query, new String[] { App.User_ID_Selec });
		// With no rows, moveToFirst is false and the list stays empty, but the adapter is still
		// notified below so the old rows disappear.
		if (cursor.moveToFirst()) {
			do {
				TalkListItems talkListItems = new TalkListItems();
				// Columns are looked up by name, so their order in TALK does not matter.
				talkListItems.setIdSrv(cursor.getString(cursor.getColumnIndex("id_srv")));
				talkListItems.setDir(cursor.getString(cursor.getColumnIndex("dir")));
				talkListItems.setStatus(cursor.getString(cursor.getColumnIndex("status")));
				talkListItems.setType(cursor.getString(cursor.getColumnIndex("type")));
				talkListItems.setTime(cursor.getString(cursor.getColumnIndex("time_event")));
				talkListItems.setContent(cursor.getString(cursor.getColumnIndex("content")));
				talkList.add(talkListItems);
			} while (cursor.moveToNext());
		}
		cursor.close();
		talkListAdapter.notifyDataSetChanged();
	}

	public static void refresh() {
		// Null before the first Conversation is created; the call is then a no-op.
		if (vConversation != null) {
			vConversation.showList();
		}
	}

	// Adds seg seconds to the recording time on screen.
	public static void updateCounter(int seg) {
		if (vConversation != null) {
			// Adds rather than sets, so callers pass the seconds since their last call. Example:
			// segundos 59 plus 1 gives 60, shown as "1:00"; 125 shows "2:05".
			vConversation.segundos += seg;
			int s = vConversation.segundos;
			vConversation.t_tempo.setText(String.format("%d:%02d", s / 60, s % 60));
		}
	}

	private void iniciaGravacao() {
		// A second ACTION_DOWN while already recording is ignored, so the recorder in progress is
		// not replaced.
		if (App.recordingStatus == 2) {
			return;
		}
		// Named like received audios ("R_<id>.m4a"), relative to App.PathAudio as keepAlive sends it.
		arquivoAudio = "T_" + System.currentTimeMillis() + ".m4a";
		recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(App.PathAudio + arquivoAudio);
		// prepare can throw IOException and start IllegalStateException. Either one releases the
		// recorder and leaves recordingStatus as it was, so the matching terminaGravacao returns
		// at once.
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			Log.e(TAG, "Falha gravando " + e);
			recorder.release();
			recorder = null;
			return;
		} catch (IllegalStateException e) {
			Log.e(TAG, "Falha gravando " + e);
			recorder.release();
			recorder = null;
			return;
		}
		// Marked as recording only after start succeeded.
		App.recordingStatus = 2;
		segundos = 0;
		// Shows "0:00" right after the reset, before any time has been added.
		updateCounter(0);
		t_tempo.setVisibility(View.VISIBLE);
	}

	private void terminaGravacao() {
		// A release without a started recording, or a second ACTION_UP after CANCEL, returns here.
		if (App.recordingStatus != 2) {
			return;
		}
		// Cleared first, so even when stop fails below the next press can start a new recording.
		App.recordingStatus = 0;
		t_tempo.setVisibility(View.GONE);
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop() throws when nothing was recorded yet; the file is of no use then.
			Log.e(TAG, "Gravacao vazia " + e);
			recorder.release();
			recorder = null;
			new File(App.PathAudio + arquivoAudio).delete();
			return;
		}
		recorder.release();
		recorder = null;
		// Queued only after stop succeeded. The name is relative to App.PathAudio and is the same
		// one that tocaAudio later opens.
		App.appKeep.addItem("", App.appKeep.getTimeNow(), App.User_ID_Selec, App.User_Name_select, "Audio", "T", "0", arquivoAudio, false);
	}

	private void tocaAudio(String arquivo) {
		try {
			// reset puts the player back in its idle state whatever it was doing, which
			// setDataSource requires.
			mPlayer.reset();
			mPlayer.setDataSource(App.PathAudio + arquivo);
			// Synchronous prepare on the main thread. Any failure here is only printed and nothing
			// plays.
			mPlayer.prepare();
			mPlayer.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
