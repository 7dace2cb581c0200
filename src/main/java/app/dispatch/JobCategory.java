package app.dispatch;

import functions.Mapper;

/**
 * The kind of a transaction job; LATEST selects the most recent job of any kind. As a request
 * definition's combiner each kind narrows the granted privileges by the request's arguments; as
 * a mapper over the session's jobs (TaskGroup.filterByCategory) it gives the walk's verdicts.
 */
public enum JobCategory implements jb.p_2, Mapper {
    PURCHASE(JobPredicates.FIRST_ARG_CHECK),
    REFUND(JobPredicates.SECOND_ARG_CHECK),
    TRANSACTION_DETAIL(JobPredicates.ROUTE_CHECK),
    LATEST(JobPredicates.STATE_CHECK);

    public final JobPredicates predicate;

    JobCategory(JobPredicates predicate) {
        this.predicate = predicate;
    }

    @Override
    public Object d(Object first, Object second) {
        return this.predicate.d(first, second);
    }

    @Override
    public Object apply(Object first, Object second) {
        return this.predicate.apply(first, second);
    }
}
