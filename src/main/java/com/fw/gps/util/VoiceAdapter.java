package com.fw.gps.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.devicesettings.R;
import com.fw.gps.model.VoiceMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The chat rows of VoiceComm: the watch's messages on the left, the app's own on the right.
 * A voice message (type "1") shows its length and plays its file on a tap; a picture ("2")
 * shows the image at its path; a text ("3") shows its path, which holds the text.
 */
public class VoiceAdapter extends BaseAdapter {

	private Context context;
	private List<VoiceMessage> messages;
	private MediaPlayer player;

	public VoiceAdapter(Context context, List<VoiceMessage> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		return messages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.voice_message_row, parent, false);
		}
		final VoiceMessage msg = messages.get(position);
		TextView timeText = (TextView) view.findViewById(R.id.voice_row_time);
		TextView bodyText = (TextView) view.findViewById(R.id.voice_row_text);
		ImageView image = (ImageView) view.findViewById(R.id.voice_row_image);
		timeText.setText(msg.getCreateTime());
		((LinearLayout) view.findViewById(R.id.voice_row_bubble))
				.setGravity(msg.isSelf() ? Gravity.RIGHT : Gravity.LEFT);
		GradientDrawable bubble = new GradientDrawable();
		bubble.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
		bubble.setColor(msg.isSelf() ? Color.rgb(0xA0, 0xE7, 0x5A) : Color.WHITE);
		bubble.setStroke(1, Color.LTGRAY);
		bodyText.setBackground(bubble);
		if ("2".equals(msg.getType())) {
			bodyText.setVisibility(View.GONE);
			image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(msg.getPath(), image);
			return view;
		}
		image.setVisibility(View.GONE);
		bodyText.setVisibility(View.VISIBLE);
		if ("1".equals(msg.getType())) {
			bodyText.setText("\u25B6 " + msg.getLength());
			bodyText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					play(msg.getPath());
				}
			});
		} else {
			bodyText.setText(msg.getPath());
			bodyText.setOnClickListener(null);
			bodyText.setClickable(false);
		}
		return view;
	}

	private void play(String path) {
		stopPlayback();
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				stopPlayback();
			}
		});
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
			stopPlayback();
		}
	}

	/** Stops and frees the voice message playing, if any. */
	public void stopPlayback() {
		if (player != null) {
			player.release();
			player = null;
		}
	}
}
