/*
 * Base wrapper that ties a PDStream to its XObject dictionary, plus a factory that picks the
 * wrapper from the stream's Subtype. Both constructors write Type XObject and the given Subtype
 * into the stream dictionary, so wrapping changes the underlying object. create accepts only
 * streams. Image and PS streams become PdfFormXObject with that subtype, and Form streams become
 * ClientWrapper when their group is a transparency group and PdfFormXObject otherwise. Any other
 * subtype raises IOException.
 */
package pdf.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import app.database.DBManager;
import app.net.client.ClientWrapper;

import com.tom_roush.pdfbox.pdmodel.common.COSArrayList;
import com.tom_roush.pdfbox.pdmodel.common.COSObjectable;

import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSInputStream;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;

import eu.elnerex.mapi.opi.ch.OpiChHelpers;

import com.tom_roush.pdfbox.pdmodel.common.PDStream;

import com.tom_roush.pdfbox.filter.DecodeResult;

public abstract class PdfXObject implements COSObjectable {
    public final PDStream streamDict;

    public PdfXObject(COSStream stream, COSName subtype) {
        this.streamDict = new PDStream(stream);
        stream.setName(COSName.TYPE, COSName.XOBJECT.getName());
        stream.setName(COSName.SUBTYPE, subtype.getName());
    }

    public PdfXObject(PDStream pdStream, COSName subtype) {
        this.streamDict = pdStream;
        COSDictionary dictionary = pdStream.getCOSObject();
        dictionary.setName(COSName.TYPE, COSName.XOBJECT.getName());
        dictionary.setName(COSName.SUBTYPE, subtype.getName());
    }

    @Override // common.COSObjectable
    public final COSBase getCOSObject() {
        return this.streamDict.getCOSObject();
    }

    public static PdfXObject create(COSDictionary base) throws IOException {
        // A value that is not a stream, such as a plain dictionary, is rejected with its class
        // name in the message.
        if (!(base instanceof COSStream)) {
            throw new IOException("Unexpected object type: " + base.getClass().getName());
        }
        COSStream dictionary = (COSStream) base;
        String subtype = dictionary.getNameAsString(COSName.SUBTYPE);
        String imageName = COSName.IMAGE.getName();
        if (imageName.equals(subtype)) {
            PDStream pdStream = new PDStream(dictionary);
            COSName image = COSName.IMAGE;
            PdfFormXObject pdFormXObject = new PdfFormXObject(pdStream, image);
            COSBase filter = dictionary.getDictionaryObject(COSName.FILTER);
            List filters = null;
            // Filter may be a single name or an array. A single name becomes a one-element list
            // backed by the dictionary's Filter entry, and any other value leaves filters null, so
            // no JPX handling runs.
            if (filter instanceof COSName) {
                COSName filterName = (COSName) filter;
                filters = new COSArrayList(filterName, filterName, dictionary, COSName.FILTER);
            } else if (filter instanceof COSArray) {
                filters = new ArrayList(((COSArray) filter).toList());
            }
            // for JPX-encoded images, missing entries are filled in from the decode parameters
            if (filters != null && !filters.isEmpty() && COSName.JPX_DECODE.equals(filters.get(filters.size() - 1))) {
                // Only the last filter is checked, so [FlateDecode JPXDecode] qualifies and
                // [JPXDecode FlateDecode] does not. The first missing key triggers one decode
                // whose parameters are merged into the dictionary, and the method returns without
                // checking the other keys.
                Iterator it = Arrays.asList(COSName.WIDTH, COSName.HEIGHT, COSName.BITS_PER_COMPONENT).iterator();
                while (it.hasNext()) {
                    COSName key = (COSName) it.next();
                    if (!dictionary.containsKey(key)) {
                        COSInputStream input = null;
                        try {
                            input = pdStream.createInputStream();
                            // With no decode results, the parameters of DecodeResult.DEFAULT are
                            // merged instead.
                            DecodeResult result = input.getDecodeResult();
                            dictionary.addAll(result.getParameters());
                        } finally {
                            // closeQuietly runs even when decoding throws, and the exception then
                            // leaves create.
                            DBManager.closeQuietly(input);
                        }
                        return pdFormXObject;
                    }
                }
            }
            // Reached when no key was missing or the image is not JPX-encoded; apart from Type and
            // Subtype, the dictionary is left as it was found.
            return pdFormXObject;
        }
        String formName = COSName.FORM.getName();
        if (formName.equals(subtype)) {
            COSDictionary group = dictionary.getCOSDictionary(COSName.GROUP);
            if (group != null && COSName.TRANSPARENCY.equals(group.getCOSName(COSName.S))) {
                return new ClientWrapper(dictionary);
            }
            return new PdfFormXObject(dictionary);
        }
        String psName = COSName.PS.getName();
        if (psName.equals(subtype)) {
            return new PdfFormXObject(dictionary, COSName.PS);
        }
        // A missing Subtype matches none of the three names and ends here.
        throw new IOException(OpiChHelpers.concatStrings("Invalid XObject Subtype: ", subtype));
    }
}
