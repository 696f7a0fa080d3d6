/*
 * Preference that shows and edits the folder where scanned images are saved. When bound, it reads
 * the stored path under its key; if that is empty, it falls back to PresetManagement.ImageSavePath
 * and writes that default back. A click opens a DirectorySelectDialog, and the chosen folder
 * returns through onClickFileList, which checks it, stores it and refreshes
 * PresetManagement.ImageSavePath and the "SavePath" summary.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;

public class DirectorySelectDialogPreference extends DialogPreference implements
		DirectorySelectDialog.onDirectoryListDialogListener {
	/**
	 * Path read in the last onBindView; onClick uses it as the dialog's starting folder.
	 */
	private String _savePath = "";

	public DirectorySelectDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		SharedPreferences pref = getSharedPreferences();
		String summry = "";
		if (pref != null) {
			// 保存先の設定ファイル(_savePath).取得
			summry = pref.getString(getKey(), summry);
			if ("".equals(summry)) {
				summry = PresetManagement.ImageSavePath;
				// 設定ファイル設置データ設定
				SharedPreferences.Editor savePahteditor = pref.edit();
				savePahteditor.putString(getKey(), summry);
				savePahteditor.commit();
			}
		}
		_savePath = summry;

		super.onBindView(view);
	}

	@Override
	protected void onClick() {
		DirectorySelectDialog dlg = new DirectorySelectDialog(getContext());
		dlg.setOnFileListDialogListener(this);
		// A saved path is reused only when it lies under /mnt/sdcard; any other value opens the
		// dialog at /mnt/sdcard/Pictures.
		if (_savePath.startsWith("/mnt/sdcard")) {
			dlg.show(_savePath, _savePath);
		} else {
			dlg.show("/mnt/sdcard/Pictures", "/mnt/sdcard/Pictures");
		}
	}

	@Override
	public void onClickFileList(String path) {
		if (path != null) {
			File savaPathFile = new File(path); // 保存ディレクトリ
			// A missing or unwritable folder only shows a toast for 5000 ms, and nothing is
			// stored.
			if (!savaPathFile.exists()) {
				// 保存先pathが存在しません。
				PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_804),
						5000);
			} else if (!savaPathFile.canWrite()) {
				// 保存先pathの書込み権限がありません。
				PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_803),
						5000);
			} else {
				SharedPreferences.Editor editor = getEditor();
				editor.putString(getKey(), path);
				editor.commit();
				notifyChanged();
				// UI更新
				if (!path.endsWith("/")) {
					path = path + "/";
				}

				PresetManagement.ImageSavePath = path;
				// The host context must be a PreferenceActivity that holds a preference keyed
				// "SavePath".
				Preference directoryPreference = ((PreferenceActivity) getContext())
						.findPreference("SavePath");
				directoryPreference.setSummary(path);
			}
		}

	}

}
