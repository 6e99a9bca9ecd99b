/*
 * Shows a dialog that asks for a new name for a list and checks it before accepting it. The text
 * must not be blank, must differ from the current name ignoring case, and must not already be a
 * sync list name in AppState. Only a name that passes all three checks closes the dialog and posts
 * the completion Runnable to the supplied Handler. Callers set that Runnable with setOnComplete
 * before showing the dialog, and read the accepted text through getName.
 */
package com.talnorio.sigmadataentry.components;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.talnorio.sigmadataentry.R;
import com.talnorio.sigmadataentry.tools.AppState;

public class RenameListDialog extends Dialog {
	private Context context;
	private Handler handler;
	private Runnable onComplete;
	private EditText name;
	private String currentName;

	/**
	 * The view is built here, so the name field exists before any call to getName or show.
	 */
	public RenameListDialog(Context context, Handler handler, String name) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.currentName=name;
		buildGUI();
	}

	/**
	 * Returns the trimmed text, the value the OK checks work on.
	 */
	public String getName() {
		return name.getText().toString().trim();
	}

	public void setOnComplete(Runnable runme) {
		this.onComplete = runme;
	}

	public void buildGUI() {
		setTitle(R.string.rename_list);
		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.rename_list, null);
		name = (EditText) view.findViewById(R.id.name1);
		Button ok = (Button) view.findViewById(R.id.okButton);
		Button cancel = (Button) view.findViewById(R.id.cancelButton);
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in order and the first failure sets an error on the field and
				// keeps the dialog open.
				String listName = name.getText().toString().trim();
				if (listName.length() == 0) {
					name.setError(getContext().getString(
							R.string.list_name_must_not_be_blank_));
					return;
				}else if(listName.equalsIgnoreCase(currentName)){
					name.setError("New list name must be different that current name");
					return;
				}else if (AppState.getInstance(context).getSyncList(listName) != null) {
					name.setError(getContext()
							.getString(
									R.string.this_list_name_already_exists_in_the_database));
					return;
				} else {
					// The dialog is dismissed first and the callback is then queued on the
					// handler's thread, so it runs after this click returns.
					dismiss();
					handler.post(onComplete);
				}
			}

		});
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dismiss();
			}
		});
		this.setCancelable(true);
		this.setContentView(view);
	}

}
