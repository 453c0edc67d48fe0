package com.albedor.sdk.util.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

/**
 * An EditText whose right-hand arrow opens a drop-down of remembered accounts. The arrow appears
 * once an adapter is set; choosing a row closes the list and hands the row's view to the listener.
 */
public class DropEditText extends EditText
{
    public interface OnItemClickListener
    {
        void onItemClick(View view);
    }

    private ListPopupWindow m_popup = null;
    private OnItemClickListener m_itemClickListener = null;

    public DropEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setAdapter(ListAdapter adapter)
    {
        if (m_popup == null)
        {
            m_popup = new ListPopupWindow(getContext());
            m_popup.setAnchorView(this);
            m_popup.setModal(true);
            m_popup.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    m_popup.dismiss();
                    m_itemClickListener.onItemClick(view);
                }
            });
            setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.arrow_down_float, 0);
        }
        m_popup.setAdapter(adapter);
    }

    public void addItemClickListener(OnItemClickListener listener)
    {
        m_itemClickListener = listener;
    }

    /**
     * A touch that ends on the arrow opens the drop-down; any other touch edits the text.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        Drawable arrow = getCompoundDrawables()[2];
        if (m_popup != null && arrow != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - arrow.getBounds().width())
        {
            m_popup.show();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
