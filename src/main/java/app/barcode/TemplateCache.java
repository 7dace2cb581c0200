/*
 * Caches receipt templates by LocaleKey, starting with a default template under the empty key.
 * getTemplate returns a cached template, or builds one by parsing source bytes, or asks the loader
 * when the source gives no bytes, and it caches any non-null result. If building throws, it
 * returns the default template and logs the failure, with a detailed report for parse errors. If
 * building returns null, it tries the key's fallback keys and then the default template
 * re-localized to the key's locale.
 */
package app.barcode;

import app.AppController;
import app.dispatch.ByteList;
import app.dispatch.SwitchTask;
import app.log2.DelegatingLogger;
import com.brideto.cashbox.model.devices.printer.MultiPurposeCallback;
import rules.Template;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public final class TemplateCache implements Iterable<LocaleKey>, lb.a_2 {

    public final BarcodeEncoder parser;
    public final ByteList loader;
    public final LocaleKey defaultKey;
    /**
     * Keeps insertion order. The default key is put first in the constructor, so it leads
     * iteration.
     */
    public final LinkedHashMap<LocaleKey, Template> cache;

    public TemplateCache(final ByteList loader) {
        this.parser = new BarcodeEncoder(0);
        this.loader = loader;
        LocaleKey emptyKey = LocaleKeys.EMPTY;
        this.defaultKey = emptyKey;
        LinkedHashMap map = new LinkedHashMap();
        // The default template comes from Template.lazyDefault at construction. getTemplate throws
        // IllegalStateException if it is ever missing from the cache.
        Template template = (Template) ((base.LazyValue) Template.lazyDefault).getValue();
        map.put(this.defaultKey, template);
        this.cache = map;
    }

    public final Template getTemplate(final LocaleKey key, final SwitchTask source, MultiPurposeCallback callback) throws IOException {
        Template template = null;
        try {
            final LinkedHashMap<LocaleKey, Template> cache = this.cache;
            // A cache hit skips the source entirely.
            template = cache.get(key);
            if (template == null) {
                String strValue = null;
                // Bytes are decoded with the charset held in rb.a_2.a. Any exception from the
                // source, loader or parser lands in the catch below.
                byte[] realSourceByteArray = (byte[]) source.call();
                if (realSourceByteArray != null) {
                    Charset charset = rb.a_2.a;
                    strValue = new String(
                            realSourceByteArray,
                            charset
                    );
                }
                // without source text the loader provides the template
                if (strValue == null) {
                    final ByteList loader = this.loader;
                    // Null results are not cached, so the next call for this key tries to build
                    // again.
                    if ((template = loader.load(key)) != null) {
                        cache.put(key, template);
                    }
                } else {
                    final BarcodeEncoder parser = this.parser;
                    if ((template = parser.parseTemplate(strValue, key.locale)) != null) {
                        cache.put(key, template);
                    }
                }
            }
        } catch (Exception e) {
            // After a failure the default template is returned unchanged. Because template is now
            // non-null, the fallback-key search and re-localizing below are skipped.
            final LinkedHashMap<LocaleKey, Template> cache = this.cache;
            final LocaleKey defaultKy = this.defaultKey;
            template = cache.get(defaultKy);
            if (template == null) {
                throw new IllegalStateException();
            }
            // The logged key comes from callback.extra, and the callback's instance must be an
            // AppController or the cast throws.
            final AppController controller = (AppController) callback.instance;
            final Object[] args = {(LocaleKey) callback.extra, template};
            ((DelegatingLogger) controller.logger).delegate.logWithThrowable(6, e, "Receipt template cannot be used, using default: %s -> %s", args);
            if (e instanceof ParseError) {
                final DelegatingLogger logger = (DelegatingLogger) controller.logger;
                final ParseError problem = (ParseError) e;
                // Builds a multi-line report, in which the Line entry shows problem.index and the
                // Index entry shows problem.start.
                final StringBuilder result = new StringBuilder();
                result.append("Message: ").append(' ').append(problem.getMessage()).append('\n');
                if (problem.token != null) {
                    result.append("Template:").append(' ').append(problem.token.toString()).append('\n');
                }
                if (problem.detail != null) {
                    result.append("Trait:").append('\u0020').append('\u0020').append('\u0020').append('\u0020').append(problem.detail.toString()).append('\n');
                }
                if (problem.expectedChars.length() > 0) {
                    result.append("Awaits:").append('\u0020').append('\u0020').append('\u0020').append(problem.expectedChars).append('\n');
                }
                result.append("Line:").append('\u0020').append('\u0020').append('\u0020').append('\u0020').append('\u0020').append(String.valueOf(problem.index)).append('\n');
                result.append("Index:").append('\u0020').append('\u0020').append('\u0020').append('\u0020').append(String.valueOf(problem.start)).append('\n');
                result.append("Input:").append('\u0020').append('\u0020').append('\u0020').append('\u0020').append(problem.input).append('\n');
                // Ten spaces match the width of "Input:" plus its four spaces, so the carets below
                // line up under the input text.
                result.append("          ");
                int x = 0;
                // Carets run from start to the end of the input. For input "a{b}c" with start 1,
                // this gives one space and then four carets; a start past the end gives no carets.
                for (; x < problem.start; x++) {
                    result.append(' ');
                }
                final String s = problem.input;
                x = problem.start;
                int endIndex = s.length();
                for (; x < endIndex; x++) {
                    result.append('^');
                }
                result.append('\n');
                if (problem.getCause() != null) {
                    result.append("Cause:").append('\u0020').append('\u0020').append('\u0020').append('\u0020').append(problem.getCause().toString()).append('\n');
                }
                logger.delegate.logMessage(6, result.toString(), new Object[0]);
            }
        }
        if (template == null) {
            // the first cached template among the key's fallback keys wins
            Iterator iterator;
            // Fallback keys are tried in the set's iteration order, and a hit is returned without
            // caching it under the requested key.
            for (iterator = ((Set) ((base.LazyValue) key.lazySet).getValue()).iterator(); iterator.hasNext(); ) {
                final Object elem = iterator.next();
                final Template cacheman = this.cache.get(elem);
                if (cacheman != null) {
                    return cacheman;
                }
            }
            // no cached fallback: use the default template in the key's locale
            final LinkedHashMap<LocaleKey, Template> value = this.cache;
            final LocaleKey defaultKy = this.defaultKey;
            template = value.get(defaultKy);
            if (template == null) {
                throw new IllegalStateException();
            }
            final Locale defaultLocale = template.locale;
            if (defaultLocale != null) {
                final Locale locale = key.locale;
                // The copy keeps every other field of the default template and is not cached, so
                // each such call makes a new one. A default template with a null locale is
                // returned as it is.
                if (!kb.c_2.a(locale, defaultLocale)) {
                    return new Template(
                            template.source,
                            template.revision,
                            template.id,
                            locale,
                            template.parent,
                            template.extra,
                            template.changeCount
                    );
                }
            }
            return template;
        }
        return template;
    }

    @Override
    public final boolean equals(final Object other) {
        // Equality and hash use only the cached map; parser and loader are ignored.
        if (other instanceof TemplateCache) {
            if (other == this) {
                return true;
            } else {
                final LinkedHashMap otherMap = (LinkedHashMap) ((TemplateCache) other).cache;
                return kb.c_2.a(this.cache, otherMap);
            }
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.cache);
    }

    @Override
    public final Iterator iterator() {
        final LinkedHashMap<LocaleKey, Template> cache = this.cache;
        return cache.keySet().iterator();
    }

    @Override
    public final String toString() {
        final LinkedHashMap<LocaleKey, Template> cache = this.cache;
        // Lists only the keys, e.g. [(null,null,null)] for a fresh cache.
        return cache.keySet().toString();
    }
}
