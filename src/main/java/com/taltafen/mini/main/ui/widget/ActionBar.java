/*
 * Builds a title bar from the view_action_bar layout: a left image button, a title, an edit field
 * and a container for right-side items, with the title and left icon taken from XML attributes
 * when given. Callers then append right-side image buttons or text items to the container.
 * setEditMode switches between showing the title and showing the edit field, and opens or hides
 * the soft keyboard to match.
 */
package com.taltafen.mini.main.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltafen.mini.R;

public class ActionBar extends LinearLayout {
    /**
     * Kept for building right-side items and for looking up the input method service.
     */
    private Context context;
    public ImageButton leftButton;
    public TextView titleView;
    private EditText editText;
    private LinearLayout actionContainer;

    private int itemCount;

    public ActionBar(Context context) {
        super(context);
        initViews(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context, attrs);
        itemCount = 0;
    }

    private void initViews(Context context, AttributeSet attrs) {
        this.context = context;
        // inflate attaches the layout's views as children of this view, so the findViewById calls
        // below only work after it.
        inflate(context, R.layout.view_action_bar, this);
        this.leftButton = (ImageButton) findViewById(R.id.left);
        this.titleView = (TextView) findViewById(R.id.title);
        this.editText = (EditText) findViewById(R.id.edit_text);
        // The edit field always uses the default bold typeface, whatever the layout sets.
        this.editText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        this.actionContainer = (LinearLayout) findViewById(R.id.action_container);

        // if attribute set exist, read attr to styleable
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(
                    attrs, R.styleable.action_bar);
            // Indexes 0 and 1 are positions in the action_bar styleable array, which follow its
            // declared attribute order, so reordering that array would swap title and icon here.
            String title = ta.getString(0);

            if (title != null) {
                this.titleView.setText(title);
            }

            Drawable leftIcon = ta.getDrawable(1);
            if (leftIcon != null) {
                this.leftButton.setImageDrawable(leftIcon);
            }
            else {
                // INVISIBLE, unlike GONE, keeps the button in the layout, so the width set below
                // still takes up space.
                this.leftButton.setVisibility(View.INVISIBLE);

                // without an icon the left button only keeps the left margin width
                LayoutParams params = (LayoutParams) this.leftButton.getLayoutParams();
                // getDimension returns pixels as a float; the cast drops the fraction.
                int w = (int) getResources().getDimension(R.dimen.activity_left_margin);
                params.width = w;
                this.leftButton.setLayoutParams(params);

                requestLayout();
            }
            // The TypedArray is returned to the system here and must not be read afterwards.
            ta.recycle();
        }
    }

    /**
     * Creates a full-height button of fixed width in the actionbarRightItemStyle style and inserts
     * it into the container at index. For example, index 0 puts it left of any existing items, and
     * -1 appends it. The button is returned so the caller can change it later.
     */
    public ImageButton addRightImageButton(int resId, View.OnClickListener onClick, int index) {
        ImageButton button = new ImageButton(context, null, R.attr.actionbarRightItemStyle);
        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(
                        (int)context.getResources().getDimension(R.dimen.actionbar_right_button_width),
                        ViewGroup.LayoutParams.MATCH_PARENT);
        button.setLayoutParams(layoutParams);
        button.setImageResource(resId);
        button.setScaleType(ImageView.ScaleType.CENTER);
        // Every right button gets the same common_hint content description.
        button.setContentDescription(context.getString(R.string.common_hint));
        button.setOnClickListener(onClick);

        actionContainer.addView(button, index);

        requestLayout();

        itemCount += 1;

        return button;
    }

    public ImageButton addRightImageButton(int resId, View.OnClickListener onClick) {
        // An index of -1 appends the button after any existing items.
        return addRightImageButton(resId, onClick, -1);
    }

    public TextView addRightTextItem(String text, View.OnClickListener onClick) {
        // Text items always go at the end of the container, sized to their text and in the
        // actionbarTextItemStyle style.
        TextView result = new TextView(context, null, R.attr.actionbarTextItemStyle);
        result.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        result.setText(text);
        result.setOnClickListener(onClick);
        actionContainer.addView(result);

        requestLayout();

        itemCount += 1;

        return result;
    }

    public void setEditChangeListener(TextWatcher textListener) {
        // This adds a watcher rather than replacing one, so calling it twice leaves both watchers
        // notified of each edit.
        this.editText.addTextChangedListener(textListener);
    }

    /**
     * With on set to true, the title is swapped out for the focused edit field and the keyboard is
     * opened. With false, the title is shown again and the keyboard is hidden.
     */
    public void setEditMode(boolean on) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (on) {
            editText.setVisibility(VISIBLE);
            titleView.setVisibility(GONE);
            editText.requestFocus();

            // SHOW_FORCED asks the input method to show the keyboard even though the user did not
            // explicitly request it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        else {
            editText.setVisibility(GONE);
            titleView.setVisibility(VISIBLE);
            editText.clearFocus();

            // The edit field's window token tells the input method which window's keyboard to
            // hide.
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }
}
