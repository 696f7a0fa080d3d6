/*
 * Dialog preference for the rule that names scanned image files: a single-choice list of rules
 * from a string-array resource plus a text field for a custom name. onBindDialogView reloads
 * presets and restores the saved rule and custom name. onItemClick enables the text field and
 * keyboard only for the custom rule. The positive button validates a custom name, updates the
 * "modeoffilename" summary, and saves the choice to shared preferences and to PresetManagement's
 * static fields.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

public class FileNamePerference extends DialogPreference implements
		AdapterView.OnItemClickListener {

	/*
	 * 定数 文件名生成規則をリストで実現
	 */

	private static String[] mListItems = null;

	private ListView _fileNameRuleListView = null;
	private EditText _customEditText = null;

	/**
	 * Rule index saved when the dialog view was bound; it is the row checked when the dialog
	 * opens.
	 */
	private int _defaultCheckedPosition = 0;

	String strCustomFileName = "";

	public FileNamePerference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.file_name_choose);
	}

	@Override
	protected void onBindDialogView(View view) {
		_fileNameRuleListView = (ListView) view.findViewById(R.id.lvFileNameType);
		_customEditText = (EditText) view.findViewById(R.id.etCustomFileName);

		// ユーザ設定読み込み
		PresetManagement.LoadPreset();
		// LoadPreset is called before NameRuleMode and fileName are read, so the dialog opens on
		// the values it loads.
		_defaultCheckedPosition = PresetManagement.NameRuleMode;

		if (PresetManagement.NameRuleMode != ScanSnapSetting.FILENAME_CUSTOM) {
			_customEditText.setEnabled(false);
		} else {
			_customEditText.setEnabled(true);
		}
		_customEditText.setText(PresetManagement.fileName);

		mListItems = getContext().getResources().getStringArray(R.array.array_namerule);
		ArrayAdapter<String> fileNameTypeAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_single_choice, mListItems);
		_fileNameRuleListView.setAdapter(fileNameTypeAdapter);
		_fileNameRuleListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		_fileNameRuleListView.setItemChecked(_defaultCheckedPosition, true);
		_fileNameRuleListView.setOnItemClickListener(this);

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// The text is read for every button, so strCustomFileName changes even on cancel, though
		// nothing is saved then.
		strCustomFileName = _customEditText.getText().toString();

		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			int checkposition = _fileNameRuleListView.getCheckedItemPosition();
			strCustomFileName  = ComFnc.removeLeftSpace(strCustomFileName);
			// 如果选择的项目是自定义文件命名规则
			if (checkposition == ScanSnapSetting.FILENAME_CUSTOM) {
				int nRet = ComFnc.checkNewFileName(strCustomFileName);
				// Any failed check shows the matching toast and breaks out of the switch, so
				// neither the summary nor the stored rule changes.
				if (nRet != ComFnc.FILE_RENAME_CHECK_OK) {
					// ユーザ指定の文字列が不正な場合、エラーを出します。
					if (nRet == ComFnc.FILE_RENAME_CHECK_ERR_NULL) {
						PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_807),
								5000);
					} else if (nRet == ComFnc.FILE_RENAME_CHECK_ERR_LONG) {
						PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_808),
								5000);
					} else if (nRet == ComFnc.FILE_RENAME_CHECK_ERR_ILLEAGLE) {
						PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_809),
								5000);
					}
					break;
				} else {
					setSummaryByNameRule(checkposition);
				}

			}
			// Reached for every valid choice. For a non-custom rule the custom text is still
			// saved, so it survives a switch to another rule.
			setSummaryByNameRule(checkposition);
			// 保存
			savePreference(checkposition, strCustomFileName);
			break;

		default:

			break;
		}

	}

	/**
	 * Writes the rule under "fileNameRule" and the name under "fileName", then copies both into
	 * PresetManagement so code reading those fields sees the new values without reloading.
	 */
	public void savePreference(int choosedItem, String fileName) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt("fileNameRule", choosedItem);
		editor.putString("fileName", fileName);
		// 保存を完了する
		editor.commit();
		PresetManagement.NameRuleMode = choosedItem;
		PresetManagement.fileName = fileName;
	}

	@Override
	public void onItemClick(AdapterView<?> listView, View checkedTextView, int position, long id) {

		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// 如果选中一个区域
		switch (position) {
		case ScanSnapSetting.FILENAME_CUSTOM:
			// 自定义文件名输入框可用
			_customEditText.setEnabled(true);
			// Turning touch-mode focus back on lets the field take focus again after the default
			// branch made it unfocusable; the keyboard is requested only once the field can take
			// focus.
			_customEditText.setFocusableInTouchMode(true);
			if (_customEditText.isFocusableInTouchMode()) {
				// The keyboard opens for the focused field.
				_customEditText.requestFocus();
				imm.showSoftInput(_customEditText, 0);
			}
			break;

		default:
			// 选中一个区域,用户txt框不起作用
			_customEditText.setEnabled(false);
			_customEditText.setFocusable(false);
			// 隐藏软键盘
			imm.hideSoftInputFromWindow(_customEditText.getWindowToken(), 0);
			break;
		}
	}

	public void setSummaryByNameRule(int nameRule) {
		String prefix = "e.g. ";
		String suffix = ".jpg";
		
		// The host context must be a PreferenceActivity containing "modeoffilename". The summary
		// reads "e.g. " + generated name + ".jpg", and any rule other than the two date rules uses
		// the custom text.
		Preference filename = ((PreferenceActivity) getContext()).findPreference("modeoffilename");
		if (nameRule == ScanSnapSetting.FILENAME_YMD_LONG) {
			filename.setSummary(ComFnc.getFileNameYMDLong(getContext(), prefix, suffix));
		} else if (nameRule == ScanSnapSetting.FILENAME_YMD_SHORT) {
			filename.setSummary(ComFnc.getFileNameYMDShort(prefix, suffix));
		} else {
			filename.setSummary(ComFnc.getFileNameCustom(strCustomFileName, prefix, suffix));
		}
	}
}
