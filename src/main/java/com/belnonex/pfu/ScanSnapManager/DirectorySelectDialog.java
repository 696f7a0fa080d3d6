/*
 * Shows a folder picker dialog for one path and rebuilds it whenever the user moves up or down a
 * level. Each move dismisses the current dialog and calls show again with the new path, so only
 * the newest dialog is live. The field _selectPath carries the choice across these rebuilt dialogs
 * until OK or Cancel reports it to the listener. Row labels and full paths are kept in two
 * parallel lists, so a row index means the same entry in both.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Folder picker for the save folder. Lists the folders of one path, sorted by name, with ".." to go
 * up (never above "/"); a folder that has subfolders opens, any other is chosen. OK hands the chosen
 * folder to the listener, Cancel hands null.
 */
public class DirectorySelectDialog {

	public interface onDirectoryListDialogListener {
		public void onClickFileList(String path);
	}

	private Context _context;
	private onDirectoryListDialogListener _listener = null;
	/** The folder OK hands on: the shown one, or the one picked in its list. */
	private String _selectPath = null;

	public DirectorySelectDialog(Context context) {
		_context = context;
	}

	public void setOnFileListDialogListener(onDirectoryListDialogListener listener) {
		_listener = listener;
	}

	/**
	 * @param path folder whose subfolders are listed
	 * @param selectPath folder chosen until another is picked; it is checked when it is listed
	 */
	public void show(String path, String selectPath) {
		// The choice is reset on every call, so opening a folder makes that folder the choice,
		// because onClick passes it as both arguments.
		_selectPath = selectPath;
		final ArrayList<String> names = new ArrayList<String>();
		final ArrayList<String> paths = new ArrayList<String>();

		File dir = new File(path);
		File parent = dir.getParentFile();
		// The ".." row is left out at TOP_PATH and at a filesystem root that has no parent;
		// otherwise it is row 0 and every folder row shifts down by one.
		if (!ScanSnapSetting.TOP_PATH.equals(path) && parent != null) {
			names.add(ScanSnapSetting.BACK_PREVIOUS_FOLDER);
			paths.add(parent.getPath());
		}
		File[] dirList = dir.listFiles(new ComFnc.FolderFilter());
		// listFiles returns null when path is not a readable folder; the empty array then leaves
		// only ".." in the list, or nothing at the top.
		if (dirList == null) {
			dirList = new File[0];
		}
		Arrays.sort(dirList, new ComFnc.FileComparator());
		int checked = -1;
		for (File f : dirList) {
			if (f.getPath().equals(selectPath)) {
				// This is a row index that counts the ".." row: with ".." present, the first
				// folder that matches is row 1; checked stays -1, so no row is checked, when
				// selectPath is not listed.
				checked = names.size();
			}
			names.add(f.getName());
			paths.add(f.getPath());
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(_context,
				android.R.layout.simple_list_item_single_choice, names) {
			@Override
			public View getView(int position, View convertView, ViewGroup parentView) {
				CheckedTextView row = (CheckedTextView) super.getView(position, convertView, parentView);
				row.setTextSize(ScanSnapSetting.CHECKEDTEXTVIEW_TEXT_SIZE);
				row.setMinHeight(ScanSnapSetting.LIST_VIEW_CHECKEDTEXTVIEW_HEIGHT);
				return row;
			}
		};

		new AlertDialog.Builder(_context)
				.setTitle(path)
				.setSingleChoiceItems(adapter, checked, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String target = paths.get(which);
						// ".." is recognised by its label, not its path. A folder without
						// subfolders only becomes the choice and the dialog stays open, so OK
						// hands on the last such pick.
						if (ScanSnapSetting.BACK_PREVIOUS_FOLDER.equals(names.get(which)) || ComFnc.isHasSubDir(target)) {
							// 上の階層へ、またはサブフォルダを開く
							dialog.dismiss();
							show(target, target);
						} else {
							_selectPath = target;
						}
					}
				})
				.setPositiveButton(R.string.btn_Ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (_listener != null) {
							// If nothing was picked this is still the selectPath given to show,
							// which may be null.
							_listener.onClickFileList(_selectPath);
						}
					}
				})
				.setNegativeButton(R.string.btn_Cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (_listener != null) {
							_listener.onClickFileList(null);
						}
					}
				})
				.show();
	}
}
