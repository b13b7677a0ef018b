/*
 * Message dialog whose window spans the full screen width: the constructor keeps a message
 * resource id and the Activity context, and onCreate inflates the layout, sets the text and lets
 * only the close button dismiss it. The public button fields are assigned in onCreate, so callers
 * wire firstButton and secondButton only after that.
 */
package com.fw.gps.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fw.devicesettings.R;

public class ActionDialog extends Dialog implements OnClickListener {

	public Button firstButton;
	public Button secondButton;
	public Button closeButton;

	private TextView messageText;

	private Context context;

	private String message;
	/**
	 * -1 marks that no resource id was given, and onCreate then shows the message string instead.
	 */
	private int messageResId = -1;

	public ActionDialog(Context context, int messageResId) {
		super(context, R.style.appearDialog);

		this.messageResId = messageResId;
		this.context = context;

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.close) {
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getLayoutInflater().inflate(R.layout.action_dialog, null),
				new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

		Window dialogWindow = this.getWindow();
		// getAttributes returns the window's live parameter object, so the edits below change it
		// in place.
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		dialogWindow.setWindowAnimations(R.style.btn_dialog);
		lp.x = 0; // 新位置X坐标
		// The context is cast to Activity here, so building this dialog with any other Context
		// throws ClassCastException when onCreate runs.
		lp.y = ((Activity)context).getWindowManager().getDefaultDisplay().getHeight(); // 新位置Y坐标
		lp.width = LayoutParams.FILL_PARENT; // 宽度
		lp.height = LayoutParams.WRAP_CONTENT; // 高度

		onWindowAttributesChanged(lp);
		setCanceledOnTouchOutside(true);

		messageText = (TextView) findViewById(R.id.message);

		firstButton = (Button) findViewById(R.id.first_btn);
		secondButton = (Button) findViewById(R.id.second_btn);
		closeButton = (Button) findViewById(R.id.close);

		if (messageResId != -1) {
			this.messageText.setText(messageResId);
		} else {
			this.messageText.setText(message);
		}

		closeButton.setOnClickListener(this);
	}

}
