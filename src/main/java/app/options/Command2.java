/*
 * Concrete request type with no state or behaviour of its own; its constructor passes all six
 * arguments unchanged to AbstractRequest2.
 */
package app.options;

import app.dispatch.AbstractRequest2;
import app.dispatch.JobRequest;
import jb.s_2;

public final class Command2 extends AbstractRequest2 {

	public Command2(Class type, int result, boolean service, long flags2, JobRequest job, s_2 configuration) {
		super(type, result, service, flags2, job, configuration);
	}

}
