/*
 * Table row whose background color shows two separate flags: checked, set through the Checkable
 * methods, and marked, set by callers. Each setter stores its flag and then recomputes the color
 * in setAppearance, so callers need no separate refresh.
 */
package com.raldedor.athome.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.TableLayout;

import com.raldedor.athome.R;

// layout for the record header row; can be checked and marked
public class RecordHeaderLayout extends TableLayout implements Checkable
{
    private boolean mChecked = false;
    private boolean mMarked = false;
    
    
    public RecordHeaderLayout(Context context)
    {
    	super(context);
    }

    public RecordHeaderLayout(Context context, AttributeSet attrs)
    {
    	super(context, attrs);
    }
	
    
	public void setMarked(boolean marked)
    {
		    mMarked = marked;
		    setAppearance();
    }

    public boolean isMarked()
    {
		    return mMarked;
    }
    
    @Override
    public void setChecked(boolean checked)
    {
            mChecked = checked;
            setAppearance();
    }
    
    @Override
    public boolean isChecked()
    {
            return mChecked;
    }
    
    @Override
    public void toggle()
    {
    	// Goes through setChecked rather than flipping mChecked directly, so the background is
    	// recomputed too.
    	setChecked( !mChecked );
    }
    
    private void setAppearance() // sets the background color from the checked and marked states
    {
        int color;
        // Four cases give three colors: marked shows the marked color whether checked or not;
        // otherwise checked shows the pressed color and unchecked the plain record color.
        if (isChecked())
        {
        	if (isMarked())
        		color = getResources().getColor(R.color.record_list_background_marked);
        	else
        		color = getResources().getColor(R.color.record_list_background_pressed);
        }
        else
        {
        	if (isMarked())
        		color = getResources().getColor(R.color.record_list_background_marked);
        	else
        		color = getResources().getColor(R.color.record_list_background);
        }
        setBackgroundColor(color);
    }
    
    private void setAppearanceMarked()
    {
    }
    
    private void setAppearanceNormal()
    {
    }

}
