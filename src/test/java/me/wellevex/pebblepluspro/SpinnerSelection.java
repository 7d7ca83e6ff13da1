package me.wellevex.pebblepluspro;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.AbsSpinner;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's AbsSpinner calls the selection listener from setSelection even when the position
 * doesn't change, which Android doesn't; this shadow leaves setSelection as Android has it, so
 * Setting's drop-down, which selects its first item again, doesn't recurse.
 */
@Implements(AbsSpinner.class)
public class SpinnerSelection extends ShadowAbsSpinner {

	@RealObject
	private AbsSpinner spinner;

	@Implementation
	@Override
	protected void setSelection(int position) {
		reflector(Real.class, spinner).setSelection(position);
	}

	@ForType(AbsSpinner.class)
	interface Real {
		@Direct
		void setSelection(int position);
	}
}
