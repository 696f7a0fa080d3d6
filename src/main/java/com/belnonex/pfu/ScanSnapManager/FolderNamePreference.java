/*
 * Dialog preference for the rule that names the folder scanned images go into: a single-choice
 * rule list from a string-array resource plus a custom-name field. On the positive button it
 * validates a custom name and sets PresetManagement.isOrderSettingChanged when the rule or custom
 * name differs from what was loaded. It then refreshes the "modeoffoldername" summary and saves to
 * shared preferences and PresetManagement.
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

public class FolderNamePreference extends DialogPreference implements
		AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
	private static String[] mListItems = null;

	private ListView _folderNameRuleListView = null;
	private EditText _customEditText = null;

	/**
	 * Rule index saved when the dialog was bound; onClick compares the new choice with it to
	 * decide whether the setting changed.
	 */
	private int _defaultCheckedPosition = 0;

	String currentCustomFolderName = "";

	public FolderNamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDialogLayoutResource(R.layout.folder_name_choose);

	}

	@Override
	protected void onBindDialogView(View view) {
		_folderNameRuleListView = (ListView) view.findViewById(R.id.lvFolderNameType);
		_customEditText = (EditText) view.findViewById(R.id.etCustomFolderName);

		// ユーザ設定読み込み
		PresetManagement.LoadPreset();
		// LoadPreset runs first, so both the checked row and the custom text come from the values
		// it loads.
		_defaultCheckedPosition = PresetManagement.folderNameRuleMode;
		if (PresetManagement.folderNameRuleMode != ScanSnapSetting.FOLDERNAME_CUSTOM) {
			_customEditText.setEnabled(false);
		} else {
			_customEditText.setEnabled(true);
		}

		_customEditText.setText(PresetManagement.custom_foldername);

		mListItems = getContext().getResources().getStringArray(R.array.array_foldernamerule);
		ArrayAdapter<String> folderNameTypeAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_single_choice, mListItems);
		_folderNameRuleListView.setAdapter(folderNameTypeAdapter);
		// This only checks the row and does not trigger onItemClick, so the enabled state set
		// above stays until a row is tapped.
		_folderNameRuleListView.setItemChecked(_defaultCheckedPosition, true);

		_folderNameRuleListView.setOnItemClickListener(this);

	}

	@Override
	public void onItemClick(AdapterView<?> listView, View checkedTextView,
			int position, long id) {
		// For show SoftInput
		InputMethodManager imm = (InputMethodManager) getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		switch (position) {
		// The custom row enables the field and shows the keyboard. Any other row disables it and
		// hides the keyboard, so text can be typed only under the custom rule.
		case ScanSnapSetting.FOLDERNAME_CUSTOM:
			_customEditText.setEnabled(true);
			_customEditText.setFocusableInTouchMode(true);
			if (_customEditText.isFocusableInTouchMode()) {
				// The keyboard opens for the focused field.
				_customEditText.requestFocus();
				imm.showSoftInput(_customEditText, 0);
			}
			break;

		default:
			_customEditText.setEnabled(false);
			_customEditText.setFocusable(false);
			imm.hideSoftInputFromWindow(_customEditText.getWindowToken(), 0);
			break;
		}

	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Read for every button, but validated and saved only on the positive button.
		currentCustomFolderName = _customEditText.getText().toString();
		
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			// The text passes through removeLeftSpace before the check, the change test and the
			// save, so all three see the same string.
			currentCustomFolderName  = ComFnc.removeLeftSpace(currentCustomFolderName);
			int checkposition = _folderNameRuleListView
					.getCheckedItemPosition();
			
			// 如果选择的项目是自定义文件夹命名规则
			if (checkposition == ScanSnapSetting.FOLDERNAME_CUSTOM) {
				// Validation uses the same checkNewFileName rules as file names. A failure shows
				// its toast, and the break leaves the switch with nothing saved and the flag
				// unchanged.
				int nRet = ComFnc.checkNewFileName(currentCustomFolderName);
				if (nRet != ComFnc.FILE_RENAME_CHECK_OK) {
					// ユーザ指定の文字列が不正な場合、エラーを出します。
					if (nRet == ComFnc.FILE_RENAME_CHECK_ERR_NULL) {
						PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_817),
								5000);
					} else if (nRet == ComFnc.FILE_RENAME_CHECK_ERR_LONG) {
						PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_818),
								5000);
					} else if (nRet == ComFnc.FILE_RENAME_CHECK_ERR_ILLEAGLE) {
						PresetToast.showMyToast(getContext(), getContext().getResources().getString(R.string.error_rep_819),
								5000);
					}
					// 名前生成ルール設定でエラーが発生する場合。設定を保存しない
					break;
				}else{
					setSummaryByNameRule(checkposition);
				}
			}

			// isOrderSettingChanged is raised when the rule changes, or when rule 3 is kept but
			// the custom name differs from the stored one. It is raised only after validation, so
			// a rejected name leaves it as it was.
			if(checkposition != _defaultCheckedPosition){
				PresetManagement.isOrderSettingChanged = true;
			}else{
				if(checkposition == ScanSnapSetting.FOLDERNAME_CUSTOM){
					// Compared with custom_foldername before savePreference overwrites it. For
					// example, with a saved custom rule named "Scans", the text "Scans2" raises
					// the flag and "Scans" does not.
					if(!currentCustomFolderName.equals(PresetManagement.custom_foldername)){
						PresetManagement.isOrderSettingChanged = true;
					}
				}				
			}
			
			setSummaryByNameRule(checkposition);
			// 保存
			savePreference(checkposition, currentCustomFolderName);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds the summary from the rule. The no-folder rule shows a fixed string; the others put
	 * with_fold_pre_summary before an example such as "e.g. " + name + "/". An unknown rule leaves
	 * the summary as it was, and the host must be a PreferenceActivity with "modeoffoldername".
	 */
	public void setSummaryByNameRule(int nameRule) {
		String prefix = "e.g. ";
		String suffix = "/";
		String preSummary = getContext().getResources().getString(R.string.with_fold_pre_summary);
		Preference foldname = ((PreferenceActivity) getContext()).findPreference("modeoffoldername");
		switch (nameRule) {
		case ScanSnapSetting.FOLDERNAME_NO:
			foldname.setSummary(getContext().getResources().getString(R.string.folder_naming_rule_summary));
			break;
		case ScanSnapSetting.FOLDERNAME_YMD_LONG:
			foldname.setSummary(preSummary + ComFnc.getFileNameYMDLong(getContext(), prefix, suffix));
			break;
		case ScanSnapSetting.FOLDERNAME_YMD_SHORT:
			foldname.setSummary(preSummary + ComFnc.getFileNameYMDShort(prefix, suffix));
			break;
		case ScanSnapSetting.FOLDERNAME_CUSTOM:
			foldname.setSummary(preSummary + ComFnc.getFileNameCustom(currentCustomFolderName, prefix, suffix));
			break;
		default:
			break;
		}
	}

	/**
	 * Stores the rule and name under "folderNameRule" and "folderName" and copies them into
	 * PresetManagement. The custom name is kept even when another rule is chosen.
	 */
	public void savePreference(int choosedItem, String folderName) {
		SharedPreferences.Editor editor = getSharedPreferences().edit();
		editor.putInt("folderNameRule", choosedItem);
		editor.putString("folderName", folderName);
		// 保存を完了する
		editor.commit();
		PresetManagement.folderNameRuleMode = choosedItem;
		PresetManagement.custom_foldername = folderName;
	}
}
