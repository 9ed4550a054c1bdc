/*
 * Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves.
 */
package kankan.wheel.widget;

/**
 * Told each time the wheel's current item changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
