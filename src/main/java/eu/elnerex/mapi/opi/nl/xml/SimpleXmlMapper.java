/*
 * Turns XML strings into annotated objects and objects into UTF-8 XML strings through one Simple
 * XML Persister. Checked failures are rethrown as RuntimeException. instance() hands out one
 * lazily created shared mapper, although the constructor stays public.
 */
package eu.elnerex.mapi.opi.nl.xml;

import org.simpleframework.xml.convert.AnnotationStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.strategy.Strategy;
import org.simpleframework.xml.stream.Format;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

public class SimpleXmlMapper {
    private static SimpleXmlMapper instance = null;
    private final Strategy strategy;
    private final Persister persister;

    public SimpleXmlMapper() {
        // AnnotationStrategy lets annotated classes pick Converter implementations through
        // Simple's @Convert annotation.
        this.strategy = new AnnotationStrategy();
        // The prolog given to Format is written at the start of every serialized document.
        this.persister = new Persister(this.strategy, new Format("<?xml version='1.0' encoding='UTF-8'?>"));
        // Selects the StAX input, output and event factory classes through JVM-wide system
        // properties, which are set again on every construction.
        System.setProperty("hidden.javax.xml.stream.XMLInputFactory", "hidden.com.ctc.wstx.stax.WstxInputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLOutputFactory", "hidden.com.ctc.wstx.stax.WstxOutputFactory");
        System.setProperty("hidden.javax.xml.stream.XMLEventFactory", "hidden.com.ctc.wstx.evt.WstxEventFactory");
    }

    public static SimpleXmlMapper instance() {
        if (instance == null) {
            instance = new SimpleXmlMapper();
        }

        return instance;
    }

    public <T> T convertToInstance(String xml, Class<T> type) {
        try {
            // The false flag reads in non-strict mode, so XML elements and attributes with no
            // matching field are skipped instead of failing.
            return this.persister.read(type, xml, false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public String convertToString(Object object) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            this.persister.write(object, stream);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            return new String(stream.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
