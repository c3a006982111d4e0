/*
 * A two-page ViewSwitcher for editing an int: page 0 shows the committed value and page 1 shows a
 * SeekBar picker. Tapping the value layout opens the picker. Confirm commits the seek position
 * plus min; cancel restores the last committed value. Both report to OnDoneClickListener and
 * return to page 0. The SeekBar works in offsets from min, so setMin has to run before setMax and
 * setCurrentValue, which both subtract min.
 */
package com.jallevia.app.x.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.jallevia.app.x.R;

public class MyViewSwitcher extends ViewSwitcher {
    private TextView valueText;
    private TextView unitText;
    private SeekBar seekBar;
    private TextView minText;
    private TextView maxText;
    private TextView titleText;
    private TextView descriptionText;
    private MyLinearLayout valueLayout;
    private RelativeLayout pickerLayout;
    private OnDoneClickListener doneClickListener;

    private int min;
    /**
     * Last committed value; cancelEdit restores it.
     */
    private int value;

    public MyViewSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    private void cancelEdit() {
        // Moves the SeekBar back to the committed value and reports that value, not the abandoned
        // position.
        setCurrentValue(value);
        if (doneClickListener != null) {
            doneClickListener.onCancel(value);
        }
        showValueView();
    }

    private void showValueView() {
        setDisplayedChild(0);
    }

    private void confirmEdit() {
        // Converts the seek offset back to a value: with min 10 and progress 15 this commits 25.
        int value = seekBar.getProgress() + min;
        setCurrentValue(value);
        if (doneClickListener != null) {
            doneClickListener.onConfirm(value);
        }
        showValueView();
    }

    private void initViews() {
        // Inflates the two pages into this switcher; index 0 must be the value page and index 1
        // the picker.
        LayoutInflater.from(getContext()).inflate(R.layout.view_my_view_switcher, this);

        setInAnimation(getContext(), R.anim.switcher_in);
        setOutAnimation(getContext(), R.anim.switcher_out);

        valueLayout = findViewById(R.id.value_layout);
        pickerLayout = findViewById(R.id.picker_layout);

        valueLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditView();
            }
        });

        View cancelView = findViewById(R.id.btn_cancel);
        // Click handlers for cancel and confirm are attached only when those views are found.
        if (cancelView != null) {
            cancelView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelEdit();
                }
            });
        }

        View confirmView = findViewById(R.id.btn_confirm);
        if (confirmView != null) {
            confirmView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmEdit();
                }
            });
        }

        minText = findViewById(R.id.tv_min);
        maxText = findViewById(R.id.tv_max);
        valueText = findViewById(R.id.tv_value);
        unitText = findViewById(R.id.tv_unit);
        titleText = findViewById(R.id.tv_title);
        descriptionText = findViewById(R.id.tv_description);
        seekBar = findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags echo into valueText; programmatic moves come from
                // setCurrentValue, which sets the text itself.
                if (fromUser) {
                    valueText.setText(String.valueOf(progress + min));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    private void showEditView() {
        setDisplayedChild(1);
    }

    public OnDoneClickListener getOnDoneClickListener() {
        return doneClickListener;
    }

    public int getValue() {
        // Reads the live seek position, which during an edit may differ from the committed value.
        return seekBar.getProgress() + min;
    }

    public void setCurrentValue(int value) {
        valueText.setText(String.valueOf(value));
        // With min 10 and value 25 the SeekBar sits at 15.
        seekBar.setProgress(value - min);
        // Rebuilds the description from the value and unit texts, for example "25 ms", which
        // replaces any text set through setDescription.
        descriptionText.setText(String.format("%s %s", valueText.getText().toString(),
                unitText.getText().toString()));
        this.value = value;
    }

    public void setDescription(CharSequence charSequence) {
        descriptionText.setText(charSequence);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        valueLayout.setEnabled(enabled);

        // Disabling while the picker is showing cancels the edit and returns to the value page.
        if (getDisplayedChild() != 0 && !enabled) {
            cancelEdit();
        }
    }

    public void setMax(int max) {
        // The SeekBar range is max - min: with min 10 and max 50 it is 0..40, so min must already
        // be set.
        seekBar.setMax(max - min);
        maxText.setText(String.valueOf(max));
    }
    public void setMin(int min) {
        // Changing min afterwards does not move the SeekBar, so set the range and value again
        // after it.
        this.min = min;
        minText.setText(String.valueOf(min));
    }

    public void setOnDoneClickListener(OnDoneClickListener doneClickListener) {
        this.doneClickListener = doneClickListener;
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setUnit(String unit) {
        unitText.setText(unit);
    }

    public interface OnDoneClickListener {
        void onConfirm(int currentValue);
        void onCancel(int originValue);
    }
}
