/*
 * Turns a list of TalkListItems into chat-bubble rows inflated from the talk_item layout. getView
 * reuses a recycled row or inflates a new one, then sets every relevant view from the item: the
 * direction picks the bubble side and background, the status picks the status icon, and the type
 * picks which of the text, audio-control or media panel is visible. For image and video items, a
 * preview bitmap is read from a file under App.PathAudio. The adapter keeps the caller's list
 * object itself rather than a copy.
 */
package com.evrano.oneapp.message;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrano.oneapp.R;

import java.io.File;
import java.util.ArrayList;

public class TalkListAdapter extends BaseAdapter implements DialogInterface.OnClickListener {

	Context context;
	ArrayList<TalkListItems> talkList;

	public TalkListAdapter(Context context, ArrayList<TalkListItems> TalkList) {
		this.context = context;
		this.talkList = TalkList;
	}

	@Override
	public int getCount() {
		return talkList.size();
	}

	@Override
	public Object getItem(int position) {
		return talkList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so ids do not follow items if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalkListItems talkListItems = talkList.get(position);
		// A recycled row still carries the previous item's settings, which is why each branch
		// below sets visibility on both the shown and hidden views.
		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.talk_item, null);
		}
		LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.reg);
		LinearLayout l2 = (LinearLayout) convertView.findViewById(R.id.regdet);
		LinearLayout regsup = (LinearLayout) convertView
				.findViewById(R.id.regsup);
		TextView name = (TextView) convertView.findViewById(R.id.name);
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		TextView time = (TextView) convertView.findViewById(R.id.time);
		TextView cont = (TextView) convertView.findViewById(R.id.cont);
		LinearLayout ctrl = (LinearLayout) convertView.findViewById(R.id.ctrl);
		RelativeLayout img = (RelativeLayout) convertView
				.findViewById(R.id.img);
		ImageView imgView = (ImageView) convertView.findViewById(R.id.imgView);
		ImageView iconView = (ImageView) convertView.findViewById(R.id.iconView);
		Bitmap bmp;
		// The comparison ignores case, so "r" also counts; any other value, including empty, gives
		// the right-side bubble.
		if (talkListItems.getDir().equalsIgnoreCase("R")) {
			l2.setBackgroundResource(R.drawable.item_conversation_left);
			ll.setGravity( Gravity.LEFT);
			name.setVisibility(View.GONE);
			image.setVisibility(View.GONE);
			regsup.setVisibility(View.VISIBLE);
		} else {
			l2.setBackgroundResource(R.drawable.item_conversation_right);
			ll.setGravity( Gravity.RIGHT);
			image.setVisibility(View.VISIBLE);
			regsup.setVisibility(View.GONE);
		}
		// "2" and "1" get their own icons; anything else, for example "3" or "0", shows the clock
		// icon.
		if (talkListItems.getStatus().equalsIgnoreCase("2")) {
			image.setBackgroundResource(R.drawable.status_2);
		} else if (talkListItems.getStatus().equalsIgnoreCase("1"))
			image.setBackgroundResource(R.drawable.status_1);
		else
			image.setBackgroundResource(R.drawable.ic_action_time);
		// Both branches write the time text, so a reused row never keeps the previous item's time.
		if (!"".equals(talkListItems.getTime())) {
			time.setText(talkListItems.getTime());
		} else
			time.setText("");
		// A type other than the four handled here leaves the three panels as the reused row had
		// them.
		if (talkListItems.getType().equalsIgnoreCase("Text")) {
			cont.setVisibility(View.VISIBLE);
			ctrl.setVisibility(View.GONE);
			img.setVisibility(View.GONE);
			cont.setText(talkListItems.getContent());
		} else if (talkListItems.getType().equalsIgnoreCase("Audio")) {
			cont.setVisibility(View.GONE);
			ctrl.setVisibility(View.VISIBLE);
			img.setVisibility(View.GONE);
		} else if (talkListItems.getType().equalsIgnoreCase("Imagem")
				|| talkListItems.getType().equalsIgnoreCase("Video")) {
			// Status "3" replaces the direction background chosen above, but only for image and
			// video items.
			if (talkListItems.getStatus().equalsIgnoreCase("3")) {
				l2.setBackgroundResource(R.drawable.item_conversation_error);
			}

			cont.setVisibility(View.GONE);
			ctrl.setVisibility(View.GONE);
			img.setVisibility(View.VISIBLE);
			if (talkListItems.getType().equalsIgnoreCase("Video")) {
				iconView.setVisibility(View.VISIBLE);
			} else
				iconView.setVisibility(View.GONE);

			// Preview image stored next to the media as "p_<content>"
			imgView.setImageDrawable(null);
			// The image was cleared just before this, so an empty content or a missing file leaves
			// no stale picture from a reused row.
			if (!talkListItems.getContent().equals("")) {
				// Content "abc.jpg" reads App.PathAudio + "p_abc.jpg". If the file is absent or
				// cannot be decoded, the image view stays empty.
				File file = new File(App.PathAudio + "p_"
						+ talkListItems.getContent());
				if (file.exists()) {
					bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
					if (bmp != null)
						imgView.setImageBitmap(bmp);
				}

			}
		}
		return convertView;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only logs; the dialog and the button index are ignored.
		Log.i("info", "Clickou");

	}
}
