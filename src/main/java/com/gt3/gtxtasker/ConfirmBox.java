/*
 * Builds and immediately shows a two-button dialog from the confirm_box layout. The OK button
 * dismisses the dialog and then calls the supplied callback, while the cancel button only
 * dismisses, so no callback runs on cancel. A null label leaves that button's layout text in
 * place.
 */
package com.gt3.gtxtasker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.IconButton;
import android.widget.IconTextView;

public class ConfirmBox {
	/*
	 * Custom confirm/alert box using our own design.
	 */
	public AlertDialog.Builder builder = null;
	public AlertDialog ad = null;
	
	/**
	 * The given data object is passed back unchanged to okCallback when OK is tapped.
	 */
	public ConfirmBox(Context ctx, String text, final Tools.objectCallback okCallback, String okText, String cancelText, final Object data){
		builder = new AlertDialog.Builder(ctx);
		ad = builder.create();
		// The layout is inflated without a parent and set as the whole dialog view; the builder
		// contributes no title or buttons.
		View c = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.confirm_box, null);
		ad.setView(c);
		IconTextView txtMessage = (IconTextView) c.findViewById(R.id.txtMessage);
		txtMessage.setText(text);
		IconButton ok = (IconButton) c.findViewById(R.id.ok);
		if(okText != null){
			ok.setText(okText);
		}
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Dismissal comes first, so the callback runs with this dialog already closing.
				ad.dismiss();
				okCallback.onOk(data);
			}
		});
		IconButton cancel = ((IconButton)c.findViewById(R.id.cancel));
		if(cancelText != null){
			cancel.setText(cancelText);
		}
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ad.dismiss();
			}
		});
		ad.show();
	}
	
	/**
	 * Builds the same dialog for a string callback, which always receives an empty string on OK.
	 */
	public ConfirmBox(Context ctx, String text, final Tools.stringCallback okCallback, String okText, String cancelText){
		builder = new AlertDialog.Builder(ctx);
		ad = builder.create();
		View c = ((LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.confirm_box, null);
		ad.setView(c);
		IconTextView txtMessage = (IconTextView) c.findViewById(R.id.txtMessage);
		txtMessage.setText(text);
		IconButton ok = (IconButton) c.findViewById(R.id.ok);
		if(okText != null){
			ok.setText(okText);
		}
		ok.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ad.dismiss();
				okCallback.onOk("");
			}
		});
		IconButton cancel = ((IconButton)c.findViewById(R.id.cancel));
		if(cancelText != null){
			cancel.setText(cancelText);
		}
		cancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				ad.dismiss();
			}
		});
		ad.show();
	}
}
