/*
 * Stand-in for the android-wheel widget (kankan.wheel.widget), which no registry serves.
 */
package kankan.wheel.widget;

/**
 * Told when the user starts and stops dragging the wheel.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
