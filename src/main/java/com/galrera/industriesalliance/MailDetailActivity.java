/*
 * Shows one mail read from the static Constants.MailInfo, which must be set before this screen
 * starts. The content is rendered as HTML, the receive date goes through
 * Constants.dateFormateYMDay, and the recipient shown is the current user's nick name.
 */
package com.galrera.industriesalliance;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.galrera.industriesalliance.config.Constants;
import com.galrera.industriesalliance.model.Mail;

/**
 * 邮件详情(MyMailListActivity设置Constants.MailInfo)
 */
public class MailDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_detail);
		Mail mail = Constants.MailInfo;
		((TextView) findViewById(R.id.email_title)).setText(mail.getTitle());
		((TextView) findViewById(R.id.mail_addressor)).setText(mail.getSender());
		((TextView) findViewById(R.id.mail_addressee)).setText(Constants.USER_NICK_NAME);
		((TextView) findViewById(R.id.mail_receive_date)).setText(Constants.dateFormateYMDay(mail.getReceiveDate()));
		((TextView) findViewById(R.id.mail_content)).setText(Html.fromHtml(mail.getContent()));
		// The return button only finishes, going back to whichever screen opened this one.
		findViewById(R.id.image_mail_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
