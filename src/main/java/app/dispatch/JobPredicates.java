/*
 * Provides eight shared instances, one for each kind from 0 to 7, and the kind picks one branch of
 * apply; d only forwards to apply. Each branch takes a job or validator plus a second argument.
 * Depending on kind it returns an Integer score, a Boolean, or a FilterExpression simplified by
 * facts read from the validator's args.
 */
package app.dispatch;

import app.Envelope;
import app.ProtocolVersion;
import app.keys.ExtraLimits;
import app.keys.ExtraLimitsHolder;
import app.payment.ChannelType;
import app.payment.Location;
import app.payment.ProcessingStatus;
import app.payment.TransactionType;
import app.report.CommonHelper;
import functions.Mapper;
import support.types.BaseTask;
import support.types.ObjectUtils;

import java.util.concurrent.TimeUnit;

public final class JobPredicates extends BaseTask implements Mapper, jb.p_2 {
    public static final JobPredicates PRIORITY_CHECK = new JobPredicates(0);
    public static final JobPredicates ACTIVE_CHECK = new JobPredicates(1);
    public static final JobPredicates RESULT_CHECK = new JobPredicates(2);
    public static final JobPredicates REMOTE_CHECK = new JobPredicates(3);
    public static final JobPredicates STATE_CHECK = new JobPredicates(4);
    public static final JobPredicates FIRST_ARG_CHECK = new JobPredicates(5);

    public static final JobPredicates SECOND_ARG_CHECK = new JobPredicates(6);

    public static final JobPredicates ROUTE_CHECK = new JobPredicates(7);

    /**
     * Values outside 0 to 7 fall into default and return FALSE.
     */
    public final int kind;

    public JobPredicates(int i) {
        this.kind = i;
    }

    // LogConfig policies call the same check as d
    @Override
    public final Object d(Object obj, Object obj2) {
        return apply(obj, obj2);
    }

    @Override
    public final Object apply(Object obj, Object obj2) {
        switch (this.kind) {
            default:
                return Boolean.FALSE;
            // A job at least 15 minutes old gives 2 and nothing more. Otherwise bit 1 is set when
            // the definition has no error filter and bit 2 when the number is at least 64.
            // Example: a job 10 minutes old with no filter and value 70 gives 1|2 = 3.
            case 0:
                JobRequest2 p0Job = (JobRequest2) obj;
                int intValue = ((Number) obj2).intValue();
                TimeUnit unit = TimeUnit.MINUTES;

                // Converting to minutes truncates, so an age of 14 min 59 s counts as 14 and stays
                // under the cutoff.
                long l = System.currentTimeMillis() - p0Job.createdTime;

                if (unit.convert(l, TimeUnit.MILLISECONDS) >= 15) {
                    return 2;
                }
                // the definition's handler is its error filter
                return ((p0Job.definition.errorFilter == null ? 1 : 0) |
                        (intValue >= 64 ? 2 : 0));
            // Always FALSE, whatever the job.
            case 1:
                JobRequest pJob = (JobRequest) obj;
                return Boolean.FALSE;
            case 2:
                RequestValidator requestValidator = (RequestValidator) obj;
                FilterExpression p1RepositoryAdapter = (FilterExpression) obj2;
                Object[] objArr = requestValidator.args;
                // The expression is simplified with true only when args[0] and args[1] are both
                // null.
                return p1RepositoryAdapter.simplify((objArr[0] == null) && objArr[1] == null, false);
            case 3:
                JobRequest p0JobRequest = (JobRequest) obj;
                // Only an Envelope second argument can give false, through its header's enabled
                // flag; anything else, null included, gives true.
                if ((obj2 instanceof Envelope)) {
                    return ((Envelope) obj2).header.enabled;
                }
                return true;

            case 4:
                JobRequest2 p0Job2 = (JobRequest2) obj;
                int i2 = ((Number) obj2).intValue();
                ProcessingStatus status = p0Job2.status;
                // Jobs not yet processed score 0 before the version is looked at.
                if (status == ProcessingStatus.CREATED || status == ProcessingStatus.NOT_PROCESSED) {
                    return 0;
                }
                ProtocolVersion version = p0Job2.target.version;
                ExtraLimitsHolder extraLimitsHolder = ExtraLimitsHolder.INSTANCE;
                extraLimitsHolder.getClass();
                // For other statuses, CRITICAL or CRITICAL_ALT give 3. ACTIVE or ACTIVE_ALT give 3
                // while PROCESSING and 2 otherwise. COMPLETABLE gives 2 when PROCESSING or
                // SUCCEEDED and 0 otherwise, and any other version gives 0.
                boolean z0 = ObjectUtils.equal(version, ExtraLimits.CRITICAL);

                if (!z0) {
                    if (!ObjectUtils.equal(version, ExtraLimits.CRITICAL_ALT)) {
                        boolean z1 = ObjectUtils.equal(version, ExtraLimits.ACTIVE);
                        if (!z1) {
                            z1 = ObjectUtils.equal(version, ExtraLimits.ACTIVE_ALT);
                        }
                        ProcessingStatus status2 = ProcessingStatus.PROCESSING;
                        if (z1) {
                            return (status == status2) ? 3 : 2;
                        }
                        if (ObjectUtils.equal(version, ExtraLimits.COMPLETABLE)) {
                            return ((status == status2) || (status == ProcessingStatus.SUCCEEDED)) ? 2 : 0;
                        }
                        return 0;
                    }
                }

                return 3;
            case 5:
                RequestValidator requestValidator2 = (RequestValidator) obj;
                FilterExpression p1RepositoryAdapter2 = (FilterExpression) obj2;

                Object payload = requestValidator2.args[0];

                return p1RepositoryAdapter2.simplify((payload != null), false);
            // Same check as kind 5.
            case 6:

                Object obj3 = ((RequestValidator) obj).args[0];

                return ((FilterExpression) obj2).simplify((obj3 != null), false);
            case 7:
                RequestValidator requestValidator3 = (RequestValidator) obj;
                FilterExpression p1RepositoryAdapter3 = (FilterExpression) obj2;
                Object obj5 = requestValidator3.args[2];
                // A ChannelType in args[2] decides: POS and POS_LINK mean local and any other
                // channel remote; without one, a Location in args[0] is used.
                ChannelType type1 = (obj5 instanceof ChannelType) ? ((ChannelType) obj5) : null;
                Location newLocation = null;
                if (type1 != null) {
                    newLocation = ((type1 == ChannelType.POS) || (type1 == ChannelType.POS_LINK)) ? Location.LOCAL : Location.REMOTE;
                } else {
                    Object obj6 = requestValidator3.args[0];
                    if ((obj6 instanceof Location)) {
                        newLocation = ((Location) obj6);
                    }
                }
                FilterExpression newFilterExpression = null;
                if (newLocation != null) {
                    newFilterExpression = p1RepositoryAdapter3.simplify(newLocation.isLocal(), false);
                }
                // When no location is known, or simplify returns null, the result merges privilege
                // checks for GET_TRANSACTIONS and GET_TRANSACTIONS_REMOTE.
                return (newFilterExpression != null) ? newFilterExpression : CommonHelper.mergeResults(1, CommonHelper.withoutEmpty(new PrivilegeCheck2(TransactionType.GET_TRANSACTIONS)), CommonHelper.withoutEmpty(new PrivilegeCheck2(TransactionType.GET_TRANSACTIONS_REMOTE)));
        }
    }


}
