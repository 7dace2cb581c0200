/*
 * Abstract local binder base for MotionSensor, adding only a zero code constant.
 */
package app.pos.proxy;

import android.os.Binder;

public abstract class ErrorCallbackStub extends Binder implements MotionSensor
{
	public static final int code = 0;
}
