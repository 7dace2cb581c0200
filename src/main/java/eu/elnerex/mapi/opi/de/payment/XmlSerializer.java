/*
 * Converts payment objects to and from UTF-8 XML text through one Simple XML Persister, which is
 * built in the constructor. A registry strategy sends two private-data types through custom
 * converters, and a matcher maps five enum types to and from their toString text. Callers usually
 * share the instance from instance() and call serialize or deserialize. Both log any failure and
 * rethrow it unchecked, and serialized output also has empty self-closing elements removed.
 */
package eu.elnerex.mapi.opi.de.payment;

import eu.elnerex.mapi.core.RequestType;
import eu.elnerex.mapi.core.Result;
import eu.elnerex.mapi.core.logging.MPALogging;
import eu.elnerex.mapi.core.payment.CardCircuit;
import eu.elnerex.mapi.core.requests.ResultState;
import eu.elnerex.mapi.opi.core.terminal.DeviceTarget;
import eu.elnerex.mapi.opi.de.payment.convert.DefaultPrivateDataConverter;
import eu.elnerex.mapi.opi.de.payment.convert.PrivateDataResponseConverter;

import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class XmlSerializer {
    /**
     * Shared instance, created on the first instance() call.
     */
    private static XmlSerializer instance;
    private final Persister persister;
    private Matcher matcher;

    public XmlSerializer() {
        Registry registry = new Registry();
        RegistryStrategy strategy = new RegistryStrategy(registry);

        // These are process-wide system properties naming StAX factory classes, so setting them
        // here also affects any other code in the process that reads them.
        System.setProperty("hidden.javax.xml.stream.XMLInputFactory", "hidden.com.ctc.wstx.stax.WstxInputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLOutputFactory", "hidden.com.ctc.wstx.stax.WstxOutputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLEventFactory", "hidden.com.ctc.wstx.evt.WstxEventFactory");

        // The RegistryStrategy hands these two types to their bound converter classes instead of
        // mapping their annotated fields. A binding failure is rethrown unchecked, so construction
        // fails.
        try {
            registry.bind(PrivateDataResponse.class, PrivateDataResponseConverter.class);
            registry.bind(DefaultPrivateData.class, DefaultPrivateDataConverter.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        matcher = new Matcher() {
          @Override
          public Transform match(Class type) {
            // Only enum types get a custom transform, and each one matches text against the
            // constants' toString values.
            if (type.isEnum()) {
              if (type.equals(RequestType.class)) {
                return new RequestTypeTransform(type);
              }
              if (type.equals(ResultState.class)) {
                return new StatusTransform(type);
              }
              if (type.equals(Result.class)) {
                return new StateTransformer(type);
              }
              if (type.equals(CardCircuit.class)) {
                return new CardCircuitTransform(type);
              }
              if(type.equals(DeviceTarget.class)) {
                return new OutDeviceTargetTransform(type);
              }
            }

            // Null tells Simple XML that no custom transform applies, so it falls back to its
            // built-in handling for the type.
            return null;
          }
        };

        // The Format prolog is written at the head of every serialized document.
        persister = new Persister(
            strategy,
            matcher,
            new Format("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>"));
    }

    public static XmlSerializer instance() {

        // Created on the first call; every later call returns the same object.
        if(instance == null) {
            instance = new XmlSerializer();
        }
      return instance;
    }

    public <T> T deserialize(String input, Class<T> type) {
        try {
            // The false flag turns off strict mode. Elements and attributes in the input with no
            // matching field are then ignored instead of failing the read.
            return persister.read(type, input, false);
        } catch (Exception e) {
            MPALogging.log("Unable to deserialize input: " + input + " to type " + type.getSimpleName());
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the same matcher the persister uses, so other code can reuse this enum text mapping.
     */
    public Matcher matcher() {
        return matcher;
    }

    public String serialize(Object input) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            persister.write(input, outputStream);
        } catch (Exception e) {
            MPALogging.log("Unable to serialize input: " + input);
            throw new RuntimeException(e);
        }
        try {
            String result = new String(outputStream.toByteArray(), "UTF-8");

            // Removes empty elements that have no attributes. For example, "<Foo/>" and "<Foo />"
            // are dropped, but "<Foo Bar="1"/>" stays, because only whitespace may come between
            // the name and "/>".
            return result.replaceAll("<[A-Za-z0-9]+?\\s*?\\/>", "");

        } catch (UnsupportedEncodingException e) {
            MPALogging.log("Unable to encode input " + input + " using UTF-8");
            throw new RuntimeException(e);
        }
    }

    /**
     * Reading returns the first constant whose toString equals the text exactly, or null when none
     * does; writing returns the constant's toString. The transforms below follow the same pattern
     * for their own enum.
     */
    public class RequestTypeTransform implements Transform<RequestType> {
      @SuppressWarnings("rawtypes")
      private final Class type;
  
      @SuppressWarnings("rawtypes")
        public RequestTypeTransform(Class type) {
        this.type = type;
      }

      @Override
      public RequestType read(String value) {
        for (Object enumValue : type.getEnumConstants()) {
          if ((enumValue.toString()).equals(value)) {
            return (RequestType) enumValue;
          }
        }
        return null;
      }
  
      @Override
      public String write(RequestType value) {
        return value.toString();
      }
    }
    
    public class StatusTransform implements Transform<ResultState> {
      @SuppressWarnings("rawtypes")
      private final Class type;
  
      @SuppressWarnings("rawtypes")
      public StatusTransform(Class type) {
        this.type = type;
      }
  
      @Override
      public ResultState read(String value) {
        for (Object enumValue : type.getEnumConstants()) {
          if ((enumValue.toString()).equals(value)) {
            return (ResultState) enumValue;
          }
        }
        return null;
      }
  
      @Override
      public String write(ResultState value) {
        return value.toString();
      }
    }

    public class CardCircuitTransform implements Transform<CardCircuit> {
      @SuppressWarnings("rawtypes")
      private final Class type;
  
      @SuppressWarnings("rawtypes")
      public CardCircuitTransform(Class type) {
        this.type = type;
      }
  
      @Override
      public CardCircuit read(String value) {
        for (Object enumValue : type.getEnumConstants()) {
          // Unlike the other transforms, matching here ignores case, so "abc" reads the constant
          // whose toString is "ABC".
          if ((enumValue.toString()).equalsIgnoreCase(value)) {
            return (CardCircuit) enumValue;
          }
        }
        return null;
      }
  
      @Override
      public String write(CardCircuit value) {
        return value.toString();
      }
    }

    public class OutDeviceTargetTransform implements Transform<DeviceTarget> {
      @SuppressWarnings("rawtypes")
      private final Class type;
  
      @SuppressWarnings("rawtypes")
      public OutDeviceTargetTransform(Class type) {
        this.type = type;
      }
  
      @Override
      public DeviceTarget read(String value) {
        for (Object enumValue : type.getEnumConstants()) {
          if ((enumValue.toString()).equals(value)) {
            return (DeviceTarget) enumValue;
          }
        }
        return null;
      }
  
      @Override
      public String write(DeviceTarget value) {
        return value.toString();
      }
    }

    public class StateTransformer implements Transform<Result> {
      @SuppressWarnings("rawtypes")
      private final Class type;
  
      @SuppressWarnings("rawtypes")
      public StateTransformer(Class type) {
        this.type = type;
      }
  
      @Override
      public Result read(String value) {
        for (Object enumValue : type.getEnumConstants()) {
          if ((enumValue.toString()).equals(value)) {
            return (Result) enumValue;
          }
        }
        return null;
      }
  
      @Override
      public String write(Result value) {
        return value.toString();
      }
    }
}
