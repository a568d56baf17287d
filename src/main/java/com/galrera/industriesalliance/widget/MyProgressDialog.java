/*
 * Wraps a Dialog that shows an animated loading image with a caption. The constructor picks the
 * style; showProgress builds the content, starts the animation and shows the dialog; colseDialog
 * dismisses it.
 */
package com.galrera.industriesalliance.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrera.industriesalliance.R;

public class MyProgressDialog {
	Dialog dialog;
	Context context;
	ImageView imageView;
	TextView textView;
	int i =1;
	public MyProgressDialog(Context context) {
		super();
		this.context = context;
		dialog = new Dialog(context, R.style.myProgressDialog);
	}


	/**
	 * The int argument is never read; this overload only swaps in the myProgressDialog1 style.
	 */
	public MyProgressDialog(Context context, int NOBack) {
		this.context = context;
		dialog = new Dialog(context, R.style.myProgressDialog1);
	}

	/**
	 * Inflates a fresh layout on each call, so calling it again on a shown dialog replaces the
	 * content and restarts the animation with the new title.
	 */
	public void showProgress(String title){
		LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = mInflater.inflate(R.layout.myprogressdialogs, null);
		dialog.setContentView(view);
		imageView = (ImageView) dialog.findViewById(R.id.loadingImageView);
		imageView.setImageResource(R.drawable.progress_c);

		textView =  (TextView)dialog.findViewById(R.id.loadingtext);
		textView.setText(title);
		Animation loadingAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		imageView.startAnimation(loadingAnimation);
		dialog.setCancelable(false); // 设置点返回不能退出

		dialog.setCanceledOnTouchOutside(false); // 设置点外不能退出
		// As neither back nor an outside tap can close it, the dialog stays up until colseDialog
		// is called.
		dialog.show();



	}

	public void colseDialog(){
		dialog.dismiss();
	}
	public boolean isShowing(){
		return dialog.isShowing();
	}
}
