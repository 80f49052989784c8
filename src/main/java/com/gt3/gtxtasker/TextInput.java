package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.IconTextView;

/**
 * Dialog asking for one text with the text_input layout; it is shown as soon as it is constructed.
 * The default text may carry markers instead of a text: "GTT_PASSWORD" asks for a hidden
 * password, "GTT_DONOTDISMISS" keeps the dialog open after OK; several are joined with "|".
 */
public class TextInput {
	public AlertDialog ad = null;

	public TextInput(Context ctx, String text, final Tools.stringCallback okCallback, String okText, String cancelText) {
		this(ctx, text, okCallback, okText, cancelText, "", 1);
	}

	public TextInput(Context ctx, String text, final Tools.stringCallback okCallback, String okText, String cancelText, String defaultText) {
		this(ctx, text, okCallback, okText, cancelText, defaultText, 1);
	}

	/**
	 * OK passes the entered text to okCallback; cancel only dismisses.
	 */
	public TextInput(Context ctx, String text, final Tools.stringCallback okCallback, String okText, String cancelText, String defaultText, int lines) {
		ad = new AlertDialog.Builder(ctx).create();
		View c = ((LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.text_input, null);
		ad.setView(c);
		((IconTextView) c.findViewById(R.id.txtMessage)).setText(text);
		final EditText input = (EditText) c.findViewById(R.id.txtInput);
		String value = defaultText == null ? "" : defaultText;
		final boolean keepOpen = value.contains("GTT_DONOTDISMISS");
		if (value.contains("GTT_PASSWORD")) {
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (lines > 1) {
			input.setLines(lines);
		} else {
			input.setSingleLine(true);
		}
		if (!value.contains("GTT_PASSWORD") && !keepOpen) {
			input.setText(value);
			input.setSelection(value.length());
		}
		IconButton ok = (IconButton) c.findViewById(R.id.ok);
		if (okText != null) {
			ok.setText(okText);
		}
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!keepOpen) {
					ad.dismiss();
				}
				okCallback.onOk(input.getText().toString());
			}
		});
		IconButton cancel = (IconButton) c.findViewById(R.id.cancel);
		if (cancelText != null) {
			cancel.setText(cancelText);
		}
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ad.dismiss();
			}
		});
		ad.show();
	}
}
