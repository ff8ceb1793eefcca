package com.welbero.aprs.u2aprs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A RelativeLayout whose RadioButtons act as one group: checking one
 * unchecks the others. The buttons are collected once, when the layout has been inflated.
 */
public class RelativeRadioGroup extends RelativeLayout {

	public interface OnCheckedChangeListener {
		public void onCheckedChanged(RelativeRadioGroup group, int checkedId);
	}

	private List<RadioButton> buttons = new ArrayList<RadioButton>();
	private int checkedId = View.NO_ID;
	private OnCheckedChangeListener onCheckedChangeListener;
	/**
	 * Set while the other buttons are unchecked, so their own callbacks are ignored.
	 */
	private boolean IsUnchecking = false;

	public RelativeRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) instanceof RadioButton) {
				RadioButton rb = (RadioButton) getChildAt(i);
				this.buttons.add(rb);
				rb.setOnCheckedChangeListener(buttonListener);
			}
		}
	}

	private void uncheckOthers(RadioButton checked) {
		this.IsUnchecking = true;
		for (RadioButton rb : this.buttons) {
			if (rb != checked) {
				rb.setChecked(false);
			}
		}
		this.IsUnchecking = false;
	}

	private CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (IsUnchecking || !isChecked) {
				return;
			}
			uncheckOthers((RadioButton) buttonView);
			RelativeRadioGroup.this.checkedId = buttonView.getId();
			if (onCheckedChangeListener != null) {
				onCheckedChangeListener.onCheckedChanged(RelativeRadioGroup.this, RelativeRadioGroup.this.checkedId);
			}
		}
	};

	/**
	 * Id of the checked button, or View.NO_ID (-1) when none is checked.
	 */
	public int getCheckedRadioButtonId() {
		return this.checkedId;
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.onCheckedChangeListener = listener;
	}
}
