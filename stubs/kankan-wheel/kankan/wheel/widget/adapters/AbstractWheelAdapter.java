/*
 * Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves.
 */
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Gives the wheel its items, one view each.
 */
public abstract class AbstractWheelAdapter {

	/**
	 * Unlike the library's adapter, this one has no data-change notifications to the wheel.
	 */
	public abstract int getItemsCount();

	public abstract View getItem(int index, View convertView, ViewGroup parent);
}
