package kb;

import support.types.BaseTask;

/**
 * Base of the function objects that the dispatch code passes around (tasks, suppliers, filters).
 * It is a {@link BaseTask}; each subclass implements one of the function interfaces of package jb.
 */
public abstract class d_2 extends BaseTask {
}
