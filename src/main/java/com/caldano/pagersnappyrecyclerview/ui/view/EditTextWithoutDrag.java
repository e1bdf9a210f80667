/*
 * An edit text that declines drags whose data IconData.validateDragEvent accepts, while other
 * drags get the normal text handling.
 */
package com.caldano.pagersnappyrecyclerview.ui.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.DragEvent;

import com.caldano.pagersnappyrecyclerview.recycler.adapter.IconData;

public class EditTextWithoutDrag extends AppCompatEditText {

    public EditTextWithoutDrag(Context context) {
        super(context);
    }

    public EditTextWithoutDrag(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onDragEvent(DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DRAG_STARTED) {
            if (IconData.validateDragEvent(event)) {
                // Returning false on ACTION_DRAG_STARTED tells the framework this view takes no
                // further events for that drag, so an icon can't be dropped in as text.
                return false;
            }
        }

        return super.onDragEvent(event);
    }
}
