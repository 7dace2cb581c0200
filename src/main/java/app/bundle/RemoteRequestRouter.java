/*
 * Dispatcher for bundle requests, reporting kind 20. Ten request classes are known to it:
 * getConfigKey maps a protocol version to one, classForContext maps a request object to one,
 * findConfig builds the RequestDefinition for each, and findContext joins classForContext with the
 * base class's getService to make a RequestValidator. onMessageCallback takes over three reply
 * versions, passing them to processResult with a RemoteRequestHandler or AbortResponseHandler as
 * mapper, and leaves the rest to the base class. buildResponse turns errors whose original cause
 * has a known code into remote results.
 */
package app.bundle;

import app.payment.ErrorHandler;
import app.payment.Location;
import app.payment.TransactionType;

import app.requests.AdminConfigRequest;
import app.requests.AdminRequest;
import app.requests.AuthRequest;
import app.requests.BundleRequest;
import app.requests.ConfigReadRequest;
import app.requests.ConfigRequest;
import app.requests.ConfigWriteRequest;
import app.requests.LoginConfigRequest;
import app.requests.LoginRequest;
import app.requests.RemoteAdminRequest;
import app.requests.SessionRequest;

import app.dispatch.AbstractDispatcher;
import app.dispatch.BoolPair;
import app.dispatch.DispatchDefaults;
import app.dispatch.ErrorUtils;
import app.dispatch.FilterExpression;
import app.dispatch.JobPredicates;
import app.dispatch.JobRequest;
import app.dispatch.Pattern;
import app.dispatch.PaymentClient;
import app.dispatch.RequestDefinition;
import app.dispatch.RequestKey;
import app.dispatch.ActionResult;
import app.dispatch.LogConfig;
import app.dispatch.RequestValidator;
import app.dispatch.TaskGroup;
import app.dispatch.TextTransformer;

import app.connection.Config;

import app.keys.Limits;
import app.keys.LimitsHolder;
import app.log2.DelegatingLogger;
import app.report.CommonHelper;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;

import app.PersistableState;
import app.ProtocolVersion;
import app.VersionNumber;
import app.ServiceDescriptor;

import billing.Store;

import support.types.ObjectUtils;

import util.pair.Pair;

import messages.Request;

import app.dispatch2.DispatchAction;

import control.AppController;

import defaults.DefaultSettings;

import policies.RetryPolicies;

import java.util.List;

import functions.Mapper;

public final class RemoteRequestRouter extends AbstractDispatcher {
    /**
     * Set to 20 in the constructor; getKind returns it and the ConfigRequest definition takes it
     * as its first argument.
     */
    public final int kind;

    public RemoteRequestRouter(TaskGroup taskGroup) {
        super(taskGroup);
        this.kind = 20;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final Class getConfigKey(ProtocolVersion protocolVersion) {
        Limits.INSTANCE.getClass();
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.CONFIG)) {
            return ConfigRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.ADMIN_CONFIG)) {
            return AdminConfigRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.CONFIG_READ)) {
            return ConfigReadRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.CONFIG_WRITE)) {
            return ConfigWriteRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.LOGIN)) {
            return LoginRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.LOGIN_CONFIG)) {
            return LoginConfigRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.AUTH)) {
            return AuthRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.SESSION)) {
            return SessionRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.ADMIN)) {
            return AdminRequest.class;
        }
        if (ObjectUtils.areEqual(protocolVersion, LimitsHolder.REMOTE_ADMIN)) {
            return RemoteAdminRequest.class;
        }
        return null;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final int getKind() {
        return this.kind;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final RequestDefinition findConfig(Class cls, boolean z) {
        VersionNumber adminPolicy = RetryPolicies.ADMIN;
        VersionNumber configPolicy = RetryPolicies.CONFIG;
        // Shared values: l (900000) goes to the AdminRequest and RemoteAdminRequest definitions,
        // l2 (180000) to AuthRequest and SessionRequest, and l3 (35000) to the six config and
        // login definitions, all in the same argument slot.
        Long l = 900000L;
        Long l2 = 180000L;
        Integer num = 50;
        Long l3 = 35000L;
        CommonHelper helper = CommonHelper.getInstance();
        // num2 (1) and num (50) feed CommonHelper.newOptions with configPolicy for ConfigRequest
        // and AdminConfigRequest and with adminPolicy for AdminRequest and RemoteAdminRequest;
        // LoginConfigRequest uses num2 with 128 instead.
        Integer num2 = 1;
        Boolean bool = Boolean.TRUE;
        boolean isConfig = ObjectUtils.areEqual(cls, ConfigRequest.class);
        TransactionType adminRemote = TransactionType.CONFIG_ADMIN_REMOTE;
        TransactionType admin = TransactionType.CONFIG_ADMIN;
        TransactionType config = TransactionType.CONFIG;
        if (isConfig) {
            Limits.INSTANCE.getClass();
            ProtocolVersion configVersion = LimitsHolder.CONFIG;
            ProtocolVersion readVersion = LimitsHolder.CONFIG_READ;
            DefaultSettings defaultSettings = DispatchDefaults.DEFAULT;
            // Only ConfigRequest gets an AppController, built from the CONFIG and CONFIG_READ
            // versions, and it uses the longer constructor that starts with this.kind instead of
            // the one taking a single version.
            AppController appController = new AppController(configVersion, readVersion);
            FilterExpression adminFilter = helper.anyOf(admin, adminRemote);
            // The filter is put together with combine from a pattern on CONFIG and the any-of
            // filter over the two admin types, the only definition drawing on all three
            // transaction types.
            FilterExpression filter = CommonHelper.combine(3, CommonHelper.filterOf(new Pattern(config)), CommonHelper.filterOf(adminFilter));
            BoolPair mode = CommonHelper.newModeOptions(2, true);
            // Both specs match AdminConfigRequest's; the RESULT_CHECK predicate is passed only in
            // this definition.
            LogConfig spec = CommonHelper.newOptions(true, num2, num, configPolicy, 24);
            LogConfig spec2 = CommonHelper.newOptionsWithFlag(30);
            JobPredicates predicate = JobPredicates.RESULT_CHECK;
            DispatchAction.class.isAssignableFrom(cls);
            // half is 35000 / 2 = 17500 and sits where the other definitions pass 0L.
            long half = 35000L / 2;
            // An empty array rather than null fills the reply-pair slot.
            Pair[] pairArr = new Pair[0];
            int kind = this.kind;
            return new RequestDefinition(kind, cls, z, null, appController, true, bool, false, spec, spec2, null, null, null, null, mode, l3, half, pairArr,
                    filter, predicate, null, null);
        }
        if (ObjectUtils.areEqual(cls, AdminConfigRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.ADMIN_CONFIG;
            FilterExpression filter = helper.anyOf(admin, adminRemote);
            // Mode is built directly as BoolPair(true, true), while every other definition gets it
            // from newModeOptions.
            BoolPair mode = new BoolPair(true, true);
            LogConfig spec = CommonHelper.newOptions(true, num2, num, configPolicy, 24);
            LogConfig spec2 = CommonHelper.newOptionsWithFlag(30);
            return new RequestDefinition(cls, z, version, false, bool, spec, spec2, null, null, null, null, mode, l3, 0L, null, filter, null, null,
                    970536);
        }
        if (ObjectUtils.areEqual(cls, ConfigReadRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.CONFIG_READ;
            FilterExpression filter = CommonHelper.filterOf(new Pattern(config));
            // ConfigReadRequest and ConfigWriteRequest share filter, l3 and trailing argument and
            // pass no specs; they differ only in version and in the mode flag, false here and true
            // for writes.
            BoolPair mode = CommonHelper.newModeOptions(2, false);
            return new RequestDefinition(cls, z, version, false, bool, null, null, null, null, null, null, mode, l3, 0L, null, filter, null,
                    null, 970728);
        }
        if (ObjectUtils.areEqual(cls, ConfigWriteRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.CONFIG_WRITE;
            FilterExpression filter = CommonHelper.filterOf(new Pattern(config));
            BoolPair mode = CommonHelper.newModeOptions(2, true);
            return new RequestDefinition(cls, z, version, false, bool, null, null, null, null, null, null, mode, l3, 0L, null, filter, null,
                    null, 970728);
        }
        boolean isLogin = ObjectUtils.areEqual(cls, LoginRequest.class);
        TransactionType login = TransactionType.LOGIN;
        if (isLogin) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.LOGIN;
            FilterExpression filter = helper.anyOf(login, config);
            BoolPair mode = CommonHelper.newModeOptions(2, true);
            LogConfig spec = CommonHelper.newOptions(false, 4, null, null, 60);
            // Both login definitions pass FALSE in the slot where the config and admin definitions
            // pass TRUE and the auth and session ones pass null.
            Boolean bool2 = Boolean.FALSE;
            return new RequestDefinition(cls, z, version, false, bool2, spec, null, null, null, null, null, mode, l3, 0L, null, filter, null, null,
                    970664);
        }
        if (ObjectUtils.areEqual(cls, LoginConfigRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.LOGIN_CONFIG;
            FilterExpression filter = helper.anyOf(login, config);
            BoolPair mode = CommonHelper.newModeOptions(2, true);
            // Differs from LoginRequest only in version and in this spec, newOptions(true, 1, 128,
            // null, 56) against newOptions(false, 4, null, null, 60).
            LogConfig spec = CommonHelper.newOptions(true, num2, 128, null, 56);
            Boolean bool2 = Boolean.FALSE;
            return new RequestDefinition(cls, z, version, false, bool2, spec, null, null, null, null, null, mode, l3, 0L, null, filter, null, null,
                    970664);
        }
        if (ObjectUtils.areEqual(cls, AuthRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.AUTH;
            FilterExpression filter = CommonHelper.filterOf(new Pattern(login));
            BoolPair mode = CommonHelper.newModeOptions(2, false);
            LogConfig spec = CommonHelper.newOptions(false, null, null, null, 62);
            // AuthRequest declares one reply pair, AUTH_REPLY with newFlagsOptions(62), which is
            // the version onMessageCallback intercepts for auth requests.
            Pair[] pairArr = new Pair[1];
            ProtocolVersion replyVersion = LimitsHolder.AUTH_REPLY;
            LogConfig replySpec = CommonHelper.newFlagsOptions(62);
            pairArr[0] = new Pair(replyVersion, replySpec);
            return new RequestDefinition(cls, z, version, false, null, spec, null, null, null, null, null, mode, l2, 0L, pairArr, filter, null,
                    null, 675744);
        }
        if (ObjectUtils.areEqual(cls, SessionRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.SESSION;
            FilterExpression filter = CommonHelper.filterOf(new Pattern(login));
            BoolPair mode = CommonHelper.newModeOptions(2, false);
            LogConfig spec = CommonHelper.newOptions(false, null, null, null, 62);
            return new RequestDefinition(cls, z, version, false, null, spec, null, null, null, null, null, mode, l2, 0L, null, filter, null,
                    null, 970656);
        }
        if (ObjectUtils.areEqual(cls, AdminRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.ADMIN;
            FilterExpression filter = CommonHelper.filterOf(new Pattern(admin));
            BoolPair mode = CommonHelper.newModeOptions(2, false);
            LogConfig spec = CommonHelper.newOptions(true, num2, num, adminPolicy, 24);
            // AdminRequest declares two reply pairs, ADMIN_STORES with a LogConfig carrying
            // REMOTE_CHECK and ADMIN_STORE with newFlagsOptions(62); onMessageCallback intercepts
            // exactly these two for admin requests.
            Pair[] pairArr = new Pair[2];
            ProtocolVersion storesVersion = LimitsHolder.ADMIN_STORES;
            JobPredicates predicate = JobPredicates.REMOTE_CHECK;
            LogConfig storesSpec = new LogConfig(-1, null, false, predicate, null, null, null, null, 64);
            pairArr[0] = new Pair(storesVersion, storesSpec);
            ProtocolVersion storeVersion = LimitsHolder.ADMIN_STORE;
            LogConfig storeSpec = CommonHelper.newFlagsOptions(62);
            pairArr[1] = new Pair(storeVersion, storeSpec);
            return new RequestDefinition(cls, z, version, false, bool, spec, null, null, null, null, null, mode, l, 0L, pairArr, filter, null, null,
                    937888);
        }
        if (ObjectUtils.areEqual(cls, RemoteAdminRequest.class)) {
            Limits.INSTANCE.getClass();
            ProtocolVersion version = LimitsHolder.REMOTE_ADMIN;
            FilterExpression filter = CommonHelper.filterOf(new Pattern(adminRemote));
            BoolPair mode = CommonHelper.newModeOptions(2, false);
            LogConfig spec = CommonHelper.newOptions(true, num2, num, adminPolicy, 24);
            return new RequestDefinition(cls, z, version, false, bool, spec, null, null, null, null, null, mode, l, 0L, null, filter, null, null,
                    970656);
        }
        return null;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final Boolean onMessageCallback(JobRequest jobRequest, PersistableState persistableState, Object obj, TextTransformer textTransformer) {
        ProtocolVersion version = ((Request) persistableState).protocol;
        ErrorHandler handler = jobRequest.validator.handler;
        boolean isAdmin = handler instanceof AdminRequest;
        Object result = null;
        int code;
        Mapper mapper;
        boolean handled;
        if (isAdmin) {
            Limits.INSTANCE.getClass();
            if (ObjectUtils.areEqual(version, LimitsHolder.ADMIN_STORES)) {
                // A payload of the wrong type leaves result null, and processResult is still
                // called with it.
                if (obj instanceof List) {
                    result = (List) obj;
                }
                // Code 220 matches the value the RemoteSyncTask is built with in
                // RemoteRequestHandler kind 0.
                RemoteRequestHandler remoteRequestHandler = new RemoteRequestHandler(this, jobRequest, persistableState, textTransformer, 0);
                code = 220;
                mapper = remoteRequestHandler;
                handled = processResult(jobRequest, version, result, code, mapper);
            } else if (!ObjectUtils.areEqual(version, LimitsHolder.ADMIN_STORE)) {
                handled = false;
            } else {
                if (obj instanceof Store) {
                    result = (Store) obj;
                }
                // ADMIN_STORE replies go to an AbortResponseHandler of kind 0 holding transformer,
                // request and state, with code -221.
                mapper = new AbortResponseHandler(0, textTransformer, jobRequest, persistableState);
                code = -221;
                handled = processResult(jobRequest, version, result, code, mapper);
            }
        } else if (!(handler instanceof AuthRequest)) {
            handled = false;
        } else {
            Limits.INSTANCE.getClass();
            if (!ObjectUtils.areEqual(version, LimitsHolder.AUTH_REPLY)) {
                handled = false;
            } else {
                if (obj instanceof Pair) {
                    result = (Pair) obj;
                }
                // Code 210 matches the value given to the ReauthTask that RemoteRequestHandler
                // kind 1 builds.
                RemoteRequestHandler remoteRequestHandler = new RemoteRequestHandler(this, jobRequest, persistableState, textTransformer, 1);
                code = 210;
                mapper = remoteRequestHandler;
                handled = processResult(jobRequest, version, result, code, mapper);
            }
        }
        // TRUE only when processResult reports the reply handled; other versions on admin and auth
        // requests and all replies on other request types go to the base class.
        if (handled) {
            return Boolean.TRUE;
        }
        return super.onMessageCallback(jobRequest, persistableState, obj, textTransformer);
    }

    @Override // app.dispatch.AbstractDispatcher
    public final RequestValidator findContext(ErrorHandler errorHandler) {
        BundleRequest request = (BundleRequest) errorHandler;
        if (request != null) {
            Class cls = classForContext(request);
            RequestDefinition definition;
            if (cls != null) {
                definition = getService(cls, false);
            } else {
                definition = null;
            }
            if (definition != null) {
                return new RequestValidator(request, definition, null, 252);
            }
        }
        return null;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final Config getFactory() {
        DelegatingLogger logger = this.logger;
        PaymentClient client = this.client;
        BundleMarshaller marshaller = new BundleMarshaller(client, logger, 0);
        return new Config(this, marshaller);
    }

    @Override // app.dispatch.AbstractDispatcher
    public final Class classForContext(ErrorHandler errorHandler) {
        BundleRequest request = (BundleRequest) errorHandler;
        if (request instanceof ConfigRequest) {
            return ConfigRequest.class;
        }
        if (request instanceof AdminConfigRequest) {
            return AdminConfigRequest.class;
        }
        if (request instanceof ConfigReadRequest) {
            return ConfigReadRequest.class;
        }
        if (request instanceof ConfigWriteRequest) {
            return ConfigWriteRequest.class;
        }
        if (request instanceof LoginRequest) {
            return LoginRequest.class;
        }
        if (request instanceof LoginConfigRequest) {
            return LoginConfigRequest.class;
        }
        if (request instanceof AuthRequest) {
            return AuthRequest.class;
        }
        if (request instanceof SessionRequest) {
            return SessionRequest.class;
        }
        if (request instanceof AdminRequest) {
            return AdminRequest.class;
        }
        if (request instanceof RemoteAdminRequest) {
            return RemoteAdminRequest.class;
        }
        return null;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final String describeKey(JobRequest jobRequest) {
        return null;
    }

    @Override // app.dispatch.AbstractDispatcher
    public final ActionResult buildResponse(Object obj, JobRequest jobRequest, Object obj2, Integer num) {
        JobRequest request = jobRequest;
        // jobRequest already has type JobRequest, so this test is false only for null, which skips
        // the cause mapping.
        boolean isJobRequest = jobRequest instanceof JobRequest;
        RequestKey noKey = null;
        if (!isJobRequest) {
            request = null;
        }
        ActionResult result = CommonHelper.toResult(obj, request != null ? request.service : null, null);
        int resultCode = result.getCode();
        // For example a result code of 2400 is returned as is, while 3000 or 10100 goes on to the
        // cause mapping.
        if (2000 <= resultCode && resultCode < 3000) {
            return result;
        }
        if (isJobRequest) {
            ActionResult cause = AppStartup.findOriginalCause(result);
            Integer causeCode;
            if (cause != null) {
                causeCode = cause.getCode();
            } else {
                causeCode = null;
            }
            // Map the original cause's code onto a remote status code
            int mapped;
            Integer mappedCode;
            // Mapping by original cause code: 10110 or 10501 give 2200, 10100 gives 2000, 10200
            // gives 2100, 10300 gives 700, 10000 or 10500 give 2300, and 320 gives 2400 only with
            // sub-code 230; anything else, or no cause, leaves mappedCode null.
            if ((causeCode == null || causeCode.intValue() != 10110) && (causeCode == null || causeCode.intValue() != 10501)) {
                if (causeCode != null && causeCode.intValue() == 10100) {
                    mappedCode = 2000;
                } else if (causeCode == null || causeCode.intValue() != 10200) {
                    if (causeCode == null || causeCode.intValue() != 10300) {
                        if ((causeCode == null || causeCode.intValue() != 10000)
                                && (causeCode == null || causeCode.intValue() != 10500)) {
                            if (causeCode != null && causeCode.intValue() == 320) {
                                Integer subCode = cause.getSubCode();
                                if (subCode != null && subCode.intValue() == 230) {
                                    mapped = 2400;
                                    mappedCode = mapped;
                                } else {
                                    mappedCode = null;
                                }
                            } else {
                                mappedCode = null;
                            }
                        } else {
                            mapped = 2300;
                            mappedCode = mapped;
                        }
                    } else {
                        mapped = 700;
                        mappedCode = mapped;
                    }
                } else {
                    mapped = 2100;
                    mappedCode = mapped;
                }
            } else {
                mapped = 2200;
                mappedCode = mapped;
            }
            // Only a mapped code builds a new remote result; otherwise the base class gets the
            // converted result, not the raw obj.
            if (mappedCode != null) {
                RequestKey key = ErrorUtils.fromCode(mappedCode);
                RequestKey causeKey = cause != null ? AppUtils.getConfigKey(cause, null) : noKey;
                ServiceDescriptor serviceDescriptor = jobRequest.service;
                String message;
                // Message and error come from the cause when it has them and fall back to the
                // converted result.
                if (cause == null || (message = cause.getMessage()) == null) {
                    message = result.message;
                }
                Throwable error;
                if (cause == null || (error = cause.takeError()) == null) {
                    error = result.takeError();
                }
                ActionResult requestRecord = new ActionResult(null, serviceDescriptor, key, causeKey, 0, Location.REMOTE, null, message, error, null, 6477);
                // obj2 becomes the value and a non-null num replaces the code; for example cause
                // code 10200 with num 5 yields a Location.REMOTE result keyed from 2100 whose code
                // field is 5.
                requestRecord.value = obj2;
                if (num != null) {
                    requestRecord.code = num;
                }
                return requestRecord;
            }
        }
        return super.buildResponse(result, jobRequest, obj2, num);
    }
}
