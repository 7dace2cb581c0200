/*
 * Holds a ServiceResponse XML message that Simple XML maps to and from this object. It adds
 * optional overall status, reconciliation, card circuit, pre-authorisation administration and
 * private data children to what AbstractResponse carries. Instances come from one of three routes:
 * the no-arg constructor used when parsing, the all-field constructor, or builder(). The builder
 * route hands the ServiceResponseBuilderImpl to the builder constructor, so inherited values are
 * filled through super(builder). Every child is required=false, so any accessor may return null
 * when the element was absent.
 */
package eu.elnerex.mapi.opi.nl.transfer_objects;

import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "ServiceResponse")
public class ServiceResponse extends AbstractResponse {

    @Element(name = "OverallStatus", required = false)
    private OverallStatus overallStatus;
    @Element(name = "Reconciliation", required = false)
    private Reconciliation reconciliation;
    @Element(name = "CardCircuitCollection", required = false)
    private ResponseCardCircuitCollection cardCircuitCollection;
    @Element(name = "PreAuthorisationAdministration", required = false)
    private PreAuthorisationAdministration preAuthorisationAdministration;
    @Element(name = "PrivateData", required = false)
    private PrivateData privateData;

    /**
     * Lets super(builder) take the inherited values first, then copies the five child values. The
     * builder's private fields can be read here because the builder is nested in this class.
     */
    public ServiceResponse(ServiceResponseBuilder<?, ?> builder) {
        super(builder);
        this.overallStatus = builder.overallStatus;
        this.reconciliation = builder.reconciliation;
        this.cardCircuitCollection = builder.cardCircuitCollection;
        this.preAuthorisationAdministration = builder.preAuthorisationAdministration;
        this.privateData = builder.privateData;
    }

    /**
     * Returns a wildcard-typed builder. Chained setters return the concrete
     * ServiceResponseBuilderImpl through self(), and build() yields a ServiceResponse.
     */
    public static ServiceResponseBuilder<?, ?> builder() {
        return new ServiceResponseBuilderImpl();
    }

    public ResponseCardCircuitCollection cardCircuitCollection() {
        return this.cardCircuitCollection;
    }

    public OverallStatus overallStatus() {
        return this.overallStatus;
    }

    public PreAuthorisationAdministration preAuthorisationAdministration() {
        return this.preAuthorisationAdministration;
    }

    public PrivateData privateData() {
        return this.privateData;
    }

    public Reconciliation reconciliation() {
        return this.reconciliation;
    }

    /**
     * Simple XML needs this empty constructor to create the object before it injects the annotated
     * fields.
     */
    public ServiceResponse() {
    }

    /**
     * Sets only the five own children. The implicit super() call leaves inherited fields as
     * AbstractResponse's no-arg constructor leaves them, so none are taken from here.
     */
    public ServiceResponse(OverallStatus overallStatus, Reconciliation reconciliation,
                           ResponseCardCircuitCollection cardCircuitCollection,
                           PreAuthorisationAdministration preAuthorisationAdministration, PrivateData privateData) {
        this.overallStatus = overallStatus;
        this.reconciliation = reconciliation;
        this.cardCircuitCollection = cardCircuitCollection;
        this.preAuthorisationAdministration = preAuthorisationAdministration;
        this.privateData = privateData;
    }

    /**
     * Self-typed builder: B is the concrete builder type and C is the product that build()
     * returns. Setters declared here and in AbstractResponseBuilder therefore keep returning the
     * subclass type. Subclasses must implement self() and build().
     */
    public abstract static class ServiceResponseBuilder<C extends ServiceResponse, B extends ServiceResponseBuilder<C, B>>
            extends AbstractResponse.AbstractResponseBuilder<C, B> {
        private ResponseCardCircuitCollection cardCircuitCollection;
        private OverallStatus overallStatus;
        private PreAuthorisationAdministration preAuthorisationAdministration;
        private PrivateData privateData;
        private Reconciliation reconciliation;

        public B cardCircuitCollection(ResponseCardCircuitCollection cardCircuitCollection) {
            this.cardCircuitCollection = cardCircuitCollection;
            // Returning self() instead of this keeps the chain typed as B. For example,
            // builder().overallStatus(s).reconciliation(r) still exposes subclass methods after
            // each call.
            return self();
        }

        public B overallStatus(OverallStatus overallStatus) {
            this.overallStatus = overallStatus;
            return self();
        }

        public B preAuthorisationAdministration(PreAuthorisationAdministration preAuthorisationAdministration) {
            this.preAuthorisationAdministration = preAuthorisationAdministration;
            return self();
        }

        public B privateData(PrivateData privateData) {
            this.privateData = privateData;
            return self();
        }

        public B reconciliation(Reconciliation reconciliation) {
            this.reconciliation = reconciliation;
            return self();
        }

        @Override
        public String toString() {
            return "ServiceResponse.ServiceResponseBuilder(super=" + super.toString() + ", overallStatus=" + this.overallStatus
                    + ", reconciliation=" + this.reconciliation + ", cardCircuitCollection=" + this.cardCircuitCollection
                    + ", preAuthorisationAdministration=" + this.preAuthorisationAdministration + ", privateData="
                    + this.privateData + ")";
        }

        @Override
        public abstract C build();

        @Override
        public abstract B self();
    }

    /**
     * The only concrete builder; its private constructor means callers reach it through
     * ServiceResponse.builder().
     */
    public static final class ServiceResponseBuilderImpl
            extends ServiceResponseBuilder<ServiceResponse, ServiceResponseBuilderImpl> {

        private ServiceResponseBuilderImpl() {
        }

        @Override
        public ServiceResponseBuilderImpl self() {
            return this;
        }

        @Override
        public ServiceResponse build() {
            return new ServiceResponse(this);
        }
    }
}
