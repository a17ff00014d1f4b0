/*
 * A ViewPager whose own touch handling is switched off, so pages change only when code sets the
 * current item. It also offers a lookup, by reflection, of the tab spinner inside the activity's
 * action bar.
 */
package net.ixbedor.android.accessories;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class NonSwipeableViewPager extends ViewPager 
{

	public NonSwipeableViewPager(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	 
	 public NonSwipeableViewPager(Context context)
	 {  
	     super(context);
	 }

    /**
     * Finds the platform action bar view by its android resource id. It then reads that view's
     * private field mTabScrollView and that object's private field mTabSpinner by reflection. Any
     * failure along the way lands in the catch and yields null, such as no action bar in the root
     * view or a field absent on this platform version. A null value in either field also yields
     * null.
     */
    public Spinner getTabSpinner()
    {
        try
        {
            Object target;
            Field tabInterface;
             
            int id = getResources().getIdentifier(
                    "action_bar",
                    "id",
                    "android");
             
            View av = getRootView().findViewById(id);
             
            tabInterface = av.getClass().getDeclaredField("mTabScrollView");
            tabInterface.setAccessible(true);
             
            target = tabInterface.get(av);
             
            if (target == null)
                return null;
             
            tabInterface = target.getClass().getDeclaredField("mTabSpinner");
            tabInterface.setAccessible(true);
             
            target = tabInterface.get(target);
             
            if (target != null)
                return (Spinner) target;
             
            return null;
        }
        catch (Exception E)
            {return null;}
    }

	 /**
	  * Returning false leaves touches to the child views, so widgets on the pages still work while
	  * swipes never reach the pager's paging logic.
	  */
	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent event) 
	 {  
	     // Never allow swiping to switch between pages    
	     return false;
	 }

	 @Override
	 public boolean onTouchEvent(MotionEvent event) 
	 {  
	     // Never allow swiping to switch between pages
	     return false;
	 } 

}
