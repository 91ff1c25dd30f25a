/*
 * An on-screen number pad that edits the EditText given to setInputField, which must be called
 * before any key is pressed. Keys whose tag is "number_button" insert their text at the cursor,
 * but only if the result parses as an int or is a lone minus, and fits within the field's maxEms.
 * Backspace deletes the character before the cursor and clear empties the field.
 */
package com.fenritix.maunzi.maunzilabmob.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenritix.maunzi.maunzilabmob.R;

public class CustomNumKeyboard extends FrameLayout implements View.OnClickListener {

	private EditText inputField;

	public CustomNumKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout();
	}

	private void initLayout() {
		inflate(getContext(), R.layout.custom_num_keyboard, this);
		bindKeys();
	}

	private void bindKeys() {
		this.findViewById(R.id.t9_key_0).setOnClickListener(this);
		this.findViewById(R.id.t9_key_1).setOnClickListener(this);
		this.findViewById(R.id.t9_key_2).setOnClickListener(this);
		this.findViewById(R.id.t9_key_3).setOnClickListener(this);
		this.findViewById(R.id.t9_key_4).setOnClickListener(this);
		this.findViewById(R.id.t9_key_5).setOnClickListener(this);
		this.findViewById(R.id.t9_key_6).setOnClickListener(this);
		this.findViewById(R.id.t9_key_7).setOnClickListener(this);
		this.findViewById(R.id.t9_key_8).setOnClickListener(this);
		this.findViewById(R.id.t9_key_9).setOnClickListener(this);
		this.findViewById(R.id.t9_key_minus).setOnClickListener(this);
		this.findViewById(R.id.t9_key_clear).setOnClickListener(this);
		this.findViewById(R.id.t9_key_backspace).setOnClickListener(this);
	}

	public String getInputText() {
		return inputField.getText().toString();
	}

	@Override
	public void onClick(View v) {

		if("number_button".equals(v.getTag())){
			MaunziLogger.logDebug("숫자 터치");
			// The new text is built by splicing the key text in at the cursor, so "12" with the
			// cursor at 1 and key "5" becomes "152".
			int curPos = inputField.getSelectionStart();
			String inputText = ((TextView) v).getText().toString();
			String tmpText = inputField.getText().toString();
			inputText = tmpText.substring(0, curPos) + inputText + tmpText.substring(curPos, inputField.length());

			// 마이너스 불가(Unsigned 태그)
			if (inputField.getTag() != null && inputField.getTag().toString().equalsIgnoreCase("unsigned")
					&& ((TextView) v).getText().toString().equalsIgnoreCase("-")){
				// A field tagged "unsigned" ignores the minus key.
				return;
			}

			// 숫자입력 & 첫 글자가 마이너스인 경우
			char[] strAry = ((TextView)v).getText().toString().toCharArray();
			// Rejects a key whose last character is not a digit unless it is a minus pressed with
			// the cursor at position 0.
			if(strAry.length > 0 && ((strAry[strAry.length - 1] < '0' || strAry[strAry.length - 1] > '9') &&
					!(curPos == 0 && strAry[strAry.length - 1] == '-'))){
				return;
			}

			try{
				// Values outside the int range fail here and are dropped, as is a minus typed in
				// front of an existing minus.
				Integer.parseInt(inputText);
			}catch (Exception e){
				MaunziLogger.logDebug("inputText parseInt에러 값 초기화");
				// Text that is no number is not applied, so the field keeps its value; a lone minus
				// starts a negative number.
				if (!inputText.equals("-")) return;
			}

			MaunziLogger.logDebug("minputField.getMaxEms():"+inputField.getMaxEms()+", inputText.length():" +inputText.length());
			// maxEms is used as a character limit, so with maxEms 5 the text "123456" is not
			// applied.
			if (inputField.getMaxEms() >= inputText.length()) {
				inputField.setText(inputText);
				// Moves the cursor to just after the inserted character.
				inputField.setSelection(curPos + 1);
			}

		}else {
			MaunziLogger.logDebug("숫자 터치 ㄴㄴㄴ");
			switch (v.getId()) {
				case R.id.t9_key_backspace:
					int curPos = inputField.getSelectionStart();
					// At cursor 0, pos is also 0, so the text is rebuilt whole and nothing is
					// deleted.
					int pos = curPos > 0 ? curPos - 1 : 0;
					String tmpText = inputField.getText().toString();
					String inputText = tmpText.substring(0, pos) + tmpText.substring(curPos, inputField.length());
					inputField.setText(inputText);
					pos = curPos > 0 ? --curPos : curPos;
					// Selection is set only when text remains, e.g. deleting the single character
					// of "7" leaves an empty field with no selection call.
					if (pos >= 0 && inputField.getText().toString().length() > 0)
						inputField.setSelection(pos);
					break;
				case R.id.t9_key_clear:
					inputField.setText(null);
					break;
			}
		}


	}

	public void setInputField(EditText inputField) {
		this.inputField = inputField;
	}


}
