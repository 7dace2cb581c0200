/*
 * Converts one value into another according to the integer variant fixed at construction, so a
 * single class can serve many stream and Optional mapping steps. Most variants read a field of a
 * payment or terminal transfer object, or convert between the core and the nl-package versions of
 * TextLine and Button. Variant 0 is the map factory that UserPermission.getForGroup passes to
 * computeIfAbsent. Some variants are meant to be chained: 20 and 21 step from a service response
 * to its window response, and 22 to 26 then read fields of that response.
 */
package app.group;

import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.payment.TextLine;
import eu.elnerex.mapi.core.payment.receipt.AdditionalReceiptTextRequest;
import eu.elnerex.mapi.core.terminal.TerminalDisplayText;
import eu.elnerex.mapi.opi.core.shared_transfer_objects.PrivateData;
import eu.elnerex.mapi.opi.de.payment.CardServiceRequest;
import eu.elnerex.mapi.opi.de.payment.DefaultPrivateData;
import eu.elnerex.mapi.opi.de.payment.PrivateDataResponse;
import eu.elnerex.mapi.opi.de.payment.ProcessingUnit;
import eu.elnerex.mapi.opi.de.payment.ServiceResponse;
import eu.elnerex.mapi.opi.nl.state_machines.CardCircuitStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardDetectionStateMachineOld;
import eu.elnerex.mapi.opi.nl.transfer_objects.Button;
import eu.elnerex.mapi.opi.nl.transfer_objects.ButtonPressed;
import eu.elnerex.mapi.opi.nl.transfer_objects.OriginalHeader;
import eu.elnerex.mapi.opi.nl.transfer_objects.Param;
import eu.elnerex.mapi.opi.nl.transfer_objects.Tender;
import eu.elnerex.mapi.opi.nl.transfer_objects.WindowResponse;

import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Function;

public final class MappingFunction implements Function {
    public final int variant;

    public MappingFunction(int i) {
        this.variant = i;
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        switch (this.variant) {
            case 0:
                Long l = (Long) obj;
                // The Long key is ignored. Each call returns a fresh map, so computeIfAbsent gives
                // every group id its own map instead of a shared one.
                return new HashMap<>();
            case 1:
                // Gives the printable form of one stack frame, such as a class and method name
                // followed by a file and line.
                return ((StackTraceElement) obj).toString();
            case 2:
                return ((CardCircuit) obj).name();
            case 3:
                // Optional.get throws NoSuchElementException on an empty Optional, so callers must
                // pass only present values.
                return (String) ((Optional) obj).get();
            case 4:
                // Wraps a plain string as a core TextLine, the same type that variant 14 produces
                // from the nl-package TextLine.
                return new TextLine((String) obj);
            case 5:
                return CardServiceRequest.a((AdditionalReceiptTextRequest) obj);
            case 6:
                return ((PrivateDataResponse) obj).customerReceipt();
            case 7:
                return ((PrivateDataResponse) obj).ageVerification();
            case 8:
                return ((PrivateDataResponse) obj).merchantReceipt();
            case 9:
                // forLanguageTag parses a BCP 47 tag: "de-DE" gives language de and country DE. An
                // ill-formed subtag and everything after it are dropped rather than rejected, and
                // a null string throws NullPointerException.
                return Locale.forLanguageTag((String) obj);
            case 10:
                return ((ProcessingUnit) obj).processingUnitNumber();
            case 11:
                return ((ProcessingUnit) obj).processingUnitName();
            case 12:
                return ((DefaultPrivateData) obj).regularCustomer();
            case 13:
                return ServiceResponse.a((String) obj);
            case 14:
                return ((eu.elnerex.mapi.opi.nl.transfer_objects.TextLine) obj).toCoreTextLine();
            case 15:
                return ((Param) obj).value();
            case 16:
                // Variants 16 to 19 pass their argument to static helpers of the state-machine
                // classes and return whatever those helpers produce.
                return CardCircuitStateMachine.e((eu.elnerex.mapi.opi.nl.transfer_objects.CardCircuit) obj);
            case 17:
                return CardDetectionStateMachine.e((Param) obj);
            case 18:
                return CardDetectionStateMachine.f((TerminalDisplayText) obj);
            case 19:
                return CardDetectionStateMachineOld.e((TerminalDisplayText) obj);
            case 20:
                // Variants 20 and 21 reach the window response through private data, and either
                // step may yield a value that later steps in the chain need to check.
                return ((eu.elnerex.mapi.opi.nl.transfer_objects.ServiceResponse) obj).privateData();
            case 21:
                return ((PrivateData) obj).windowResponse();
            case 22:
                return ((WindowResponse) obj).result();
            case 23:
                return ((WindowResponse) obj).bottomLineButtonPressed();
            case 24:
                return ((ButtonPressed) obj).name();
            case 25:
                return ((WindowResponse) obj).name();
            case 26:
                return ((WindowResponse) obj).buttonPressed();
            case 27:
                // Converts the core API button into the nl transfer-object Button through that
                // class's constructor.
                return new Button((eu.elnerex.mapi.core.api.request.type.Button) obj);
            case 28:
                return ((OriginalHeader) obj).requestId();
            default:
                // The default branch handles every variant above 28 or below 0, treating the input
                // as a Tender.
                return ((Tender) obj).totalAmount();
        }
    }
}
