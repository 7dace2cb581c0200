/*
 * Extends the PDF printer driver so the PDF it produces also carries a machine-readable invoice.
 * addAttachmentToFile generates the invoice XML from the parameter map, writes it to a temporary
 * file and reads it back as an embedded file stream. That stream is wrapped in a file
 * specification, which is then registered in the catalog's AF array and EmbeddedFiles name tree.
 * XMP metadata declaring PDF/A-3 level B and the Factur-X properties, a MarkInfo entry and an sRGB
 * output intent are added next. The name factur-x.xml is written separately into the file
 * specification, the name-tree key and the XMP DocumentFileName, so the three must change
 * together.
 */
package com.brideto.cashbox.model.devices.printer;

import android.os.Environment;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintFormType;
import com.brideto.cashbox.model.printforms.PrintForm_EInvoice;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrinterDriverInfo;
import com.pepperm.cashbox.demo.R;
import com.tom_roush.pdfbox.cos.COSArray;
import com.tom_roush.pdfbox.cos.COSBase;
import com.tom_roush.pdfbox.cos.COSDictionary;
import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.cos.COSStream;
import com.tom_roush.pdfbox.cos.COSString;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDDocumentCatalog;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import com.tom_roush.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import com.tom_roush.pdfbox.pdmodel.documentinterchange.logicalstructure.PDMarkInfo;
import com.tom_roush.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import appcontext.AppContext;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.belnovia.BelnoviaXmlGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 *  This implementation of a virutal printer driver generates a valid BelnoVia invoice in PDF format
 */
public class PrinterDriverBelnoViaFacturX extends PrinterDriverPDF {

    /**
     * Created once per driver instance; getPrintForm hands out this same object on every call.
     */
    private final PrintForm_EInvoice printForm = new PrintForm_EInvoice(PrintFormType.E_INVOICE_DINA4);

    public static final String BELNOVIA_VERSION_INFO_2_3 = "BelnoVia 2.3 Profil EN16931";

    /**
     * The namespace URIs are used twice in generateBelnoViaMetaData: as the namespace of
     * createElementNS and as the value of the matching xmlns attribute, so that the serializer
     * writes each prefix declaration.
     */
    public static final String RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String X = "adobe:ns:meta/";
    public static final String RAM = "urn:un:unece:uncefact:data:standard:ReusableAggregateBusinessInformationEntity:100";
    public static final String FX = "urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#";

    // PDF/A namespaces
    public static final String PDFAID = "http://www.aiim.org/pdfa/ns/id/";
    public static final String PDFA_EXTENSION = "http://www.aiim.org/pdfa/ns/extension/";
    public static final String PDFA_SCHEMA = "http://www.aiim.org/pdfa/ns/schema#";
    public static final String PDFA_PROPERTY = "http://www.aiim.org/pdfa/ns/property#";


    // Additional namespaces declared in the XMP description
    public static final String PDF = "http://ns.adobe.com/pdf/1.3/";
    public static final String DC = "http://purl.org/dc/elements/1.1/";
    public static final String XMP_MM = "http://ns.adobe.com/xap/1.0/mm/";


    /**
     * Embedded fonts are switched on because PDF/A forbids relying on fonts that are not embedded
     * in the file.
     */
    public PrinterDriverBelnoViaFacturX(final String driverId) {
        super(driverId);
        super.setUseEmbeddedFonts(true);
    }

    /**
     * Replaces any existing AF entry of the catalog with a new one-element array, so after this
     * call the invoice file specification is the only associated file.
     */
    private void addAssociatedFilesArrayToDocument(final PDDocument pdfDocument, final PDComplexFileSpecification fileSpecification) {
        final COSArray docElementList = new COSArray();
        docElementList.add(fileSpecification);
        pdfDocument.getDocumentCatalog().getCOSObject().setItem("AF", docElementList);
    }


    /**
     * Registers the file specification under the name 'factur-x.xml' in the EmbeddedFiles name tree of the
     * document catalog.
     *
     * @param fileSpecification the dictionary fileSpecification
     */
    private void addEmbeddedFilesNodeToDocument(final PDDocument pdfDocument, final PDComplexFileSpecification fileSpecification) {
        // Builds a single name-tree leaf node rather than a tree with Kids, which is enough for
        // the one attachment.
        final COSDictionary embeddedFilesNode = new COSDictionary();

        final Map<String, PDComplexFileSpecification> embeddedFiles = Collections.singletonMap("factur-x.xml", fileSpecification);
        if (embeddedFiles == null) {
            embeddedFilesNode.setItem(COSName.NAMES, (COSBase) null);
            embeddedFilesNode.setItem(COSName.LIMITS, (COSBase) null);
        } else {
            // A name-tree Names array holds alternating key and value entries in ascending key
            // order, hence the sort; with the single key it becomes [(factur-x.xml) filespec].
            final COSArray namesContainer = new COSArray();
            final ArrayList<String> keysSorted = new ArrayList<>(embeddedFiles.keySet());
            Collections.sort(keysSorted);
            for (final String key : keysSorted) {
                namesContainer.add(new COSString(key));
                namesContainer.add(embeddedFiles.get(key));
            }
            embeddedFilesNode.setItem(COSName.NAMES, namesContainer);
            embeddedFilesNode.setItem(COSName.LIMITS, (COSBase) null);
        }

        final PDDocumentCatalog pdfRootWrapper = pdfDocument.getDocumentCatalog();
        // An existing Names dictionary is reused so other name trees already in the catalog
        // survive; a value that is not a dictionary makes the cast throw, and the caller's catch
        // logs it.
        final COSBase existingNames = pdfRootWrapper.getCOSObject().getDictionaryObject(COSName.NAMES);
        final COSDictionary namesDict;
        if (existingNames != null) {
            namesDict = (COSDictionary) existingNames;
        } else {
            namesDict = new COSDictionary();
            pdfRootWrapper.getCOSObject().setItem(COSName.NAMES, namesDict);
        }

        // Any EmbeddedFiles tree already present is replaced, not merged.
        namesDict.setItem(COSName.EMBEDDED_FILES, embeddedFilesNode);
        pdfDocument.getDocumentCatalog().getCOSObject().setItem(COSName.NAMES, namesDict);
    }

    /**
     * Sets Marked true in the catalog's MarkInfo, replacing any MarkInfo already there.
     */
    private void addMarkInfoToDocument(final PDDocument pdfDocument) {
        final PDMarkInfo pdMarkInfo = new PDMarkInfo();
        pdMarkInfo.setMarked(true);
        final PDDocumentCatalog pdfRootWrapper = pdfDocument.getDocumentCatalog();
        pdfRootWrapper.getCOSObject().setItem(COSName.MARK_INFO, pdMarkInfo);
    }

    private void addMetaDataXMPToDocument(
            final PDDocument pdfDocument
    ) throws IOException {
        // The stream is created through the document's COSDocument so it is written out as an
        // indirect object of this PDF.
        final COSStream pdfMetaData = pdfDocument.getDocument().createCOSStream();
        pdfMetaData.setName(COSName.TYPE, "Metadata");
        pdfMetaData.setName(COSName.SUBTYPE, "XML");

        final byte[] metaDataByteArray = generateBelnoViaMetaData();
        // Passing null as the filter writes the XMP bytes raw, without compression, so the
        // metadata remains readable as plain XML.
        final OutputStream metaDataPdfDocOutputStream = pdfMetaData.createOutputStream(null);
        metaDataPdfDocOutputStream.write(metaDataByteArray);

        // Closing the output stream completes the stream data before the catalog points at it; if
        // metadata generation failed, an empty stream is still attached.
        metaDataPdfDocOutputStream.close();

        final PDDocumentCatalog pdfRootWrapper = pdfDocument.getDocumentCatalog();
        pdfRootWrapper.getCOSObject().setItem(COSName.METADATA, pdfMetaData);
    }

    /**
     * Wraps the already written temporary XML file into an embedded file stream and records its
     * size and timestamps in the stream's Params dictionary.
     */
    private PDEmbeddedFile addZUGFeRDXMLAttachementToDocument(
            final PDDocument pdfDocument,
            final FileInputStream fileInputStream,
            final File file
    ) throws IOException {
        // The constructor reads the input stream, which is why the caller calls this only after
        // the XML has been transformed into the file.
        final PDEmbeddedFile embeddedFileStream = new PDEmbeddedFile(pdfDocument, fileInputStream, null);
        final COSDictionary pdDictionary = (COSStream) embeddedFileStream.getCOSObject();
        pdDictionary.setName(COSName.TYPE, "EmbeddedFile");
        // The MIME type is stored as a PDF name, so the slash is escaped inside the name when the
        // file is written.
        pdDictionary.setName(COSName.SUBTYPE, "text/xml");

        // Size is taken from the file on disk, not from the stream; the int cast keeps the low 32
        // bits, so the value is exact only for files under 2 GiB.
        int size = (int) file.length();
        final COSName keyName = COSName.getPDFName("Size");
        // Each of the three blocks fetches Params again; the first one creates it, so Size,
        // CreationDate and ModDate all end up in the same dictionary.
        COSDictionary param = (COSDictionary) pdDictionary.getDictionaryObject("Params");
        if (param == null) {
            param = new COSDictionary();
            pdDictionary.setItem("Params", param);
        }
        param.setInt(keyName, size);


        // Calendar.getInstance never returns null, so the date is always written; creation and
        // modification times come from two separate calls and can differ by a few milliseconds.
        Calendar creationDate = Calendar.getInstance();
        final COSName keyName77 = COSName.getPDFName("CreationDate");
        COSDictionary param88 = (COSDictionary) pdDictionary.getDictionaryObject("Params");
        if (param88 == null && creationDate != null) {
            param88 = new COSDictionary();
            pdDictionary.setItem("Params", param88);
        }
        if (param88 != null) {
            param88.setDate(keyName77, creationDate);
        }

        Calendar modDate = Calendar.getInstance();
        final COSName keyName99 = COSName.getPDFName("ModDate");
        COSDictionary param99 = (COSDictionary) pdDictionary.getDictionaryObject("Params");
        if (param99 == null && modDate != null) {
            param99 = new COSDictionary();
            pdDictionary.setItem("Params", param99);
        }
        if (param99 != null) {
            param99.setDate(keyName99, modDate);
        }

        return embeddedFileStream;
    }

    /**
     * Loads the ICC profile from the app assets and appends it as an output intent, creating the
     * OutputIntents array when the catalog has none; calling this twice adds two intents.
     */
    private void embeddColorSpaceInDocument(final PDDocument pdfDocument) throws IOException {
        // The asset stream is consumed by the PDOutputIntent constructor in getPdOutputIntent.
        final InputStream colorProfileInputStream = DbUtility.appContext.getAssets().open("color_spaces/sRGB_IEC61966-2-1_no_black_scaling.icc");
        final PDOutputIntent pdOutputIntent = getPdOutputIntent(pdfDocument, colorProfileInputStream);

        final PDDocumentCatalog pdfRootWrapper = pdfDocument.getDocumentCatalog();

        // The cast expects an array; an OutputIntents entry of another type throws, which ends up
        // in the caller's catch.
        COSArray outputIntentsArray = (COSArray) pdfRootWrapper.getCOSObject().getDictionaryObject(COSName.OUTPUT_INTENTS);
        if (outputIntentsArray == null) {
            outputIntentsArray = new COSArray();
            pdfRootWrapper.getCOSObject().setItem(COSName.OUTPUT_INTENTS, outputIntentsArray);
        }
        outputIntentsArray.add(pdOutputIntent.getCOSObject());
    }

    /**
     * Generates the XMP metadata that declares the embedded BelnoVia/Factur-X invoice (conformance level EN 16931)
     * of a PDF/A-3 document.
     *
     * @return ByteArray of the BelnoVia/Factur-X XMP metadata, empty on error
     */
    private byte[] generateBelnoViaMetaData() {
        // Builds the XMP packet as a DOM tree: x:xmpmeta, then rdf:RDF, then one rdf:Description
        // holding the PDF/A identification, the four fx properties and the extension schema that
        // defines them.
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed so that createElementNS keeps the namespace with each
            // prefixed element.
            factory.setNamespaceAware(true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            final Document document = builder.newDocument();

            final Element xmpRoot = document.createElementNS(X, "x:xmpmeta");
            xmpRoot.setAttribute("xmlns:x", X);
            document.appendChild(xmpRoot);

            final Element rdfRoot = document.createElementNS(RDF, "rdf:RDF");
            rdfRoot.setAttribute("xmlns:rdf", RDF);
            xmpRoot.appendChild(rdfRoot);

            final Element rdfDescription = document.createElementNS(RDF, "rdf:Description");
            // An empty rdf:about makes the description refer to the document that contains the
            // packet.
            rdfDescription.setAttribute("rdf:about", "");
            rdfDescription.setAttribute("xmlns:fx", FX);
            rdfDescription.setAttribute("xmlns:pdfaExtension", PDFA_EXTENSION);
            rdfDescription.setAttribute("xmlns:pdfaSchema", PDFA_SCHEMA);
            rdfDescription.setAttribute("xmlns:pdfaProperty", PDFA_PROPERTY);
            rdfDescription.setAttribute("xmlns:pdfaid", PDFAID);
            rdfDescription.setAttribute("xmlns:pdf", PDF);
            rdfDescription.setAttribute("xmlns:dc", DC);
            rdfDescription.setAttribute("xmlns:xmpMM", XMP_MM);
            rdfRoot.appendChild(rdfDescription);

            // Conformance B together with part 3 below declares the file as PDF/A-3b.
            final Node pdfaidConformance = document.createElementNS(PDFAID, "pdfaid:conformance");
            pdfaidConformance.setTextContent("B");
            rdfDescription.appendChild(pdfaidConformance);

            final Node pdfaidPart = document.createElementNS(PDFAID, "pdfaid:part");
            pdfaidPart.setTextContent("3");
            rdfDescription.appendChild(pdfaidPart);

            // The four fx values written here are the same properties that the extension schema
            // further down declares by name.
            final Node documentType = document.createElementNS(FX, "fx:DocumentType");
            documentType.setTextContent("INVOICE");
            rdfDescription.appendChild(documentType);

            // Must equal the name under which getPdComplexFileSpecification and
            // addEmbeddedFilesNodeToDocument register the attachment.
            final Node documentFileName = document.createElementNS(FX, "fx:DocumentFileName");
            documentFileName.setTextContent("factur-x.xml");
            rdfDescription.appendChild(documentFileName);

            final Node documentVersion = document.createElementNS(FX, "fx:Version");
            documentVersion.setTextContent("1.0");
            rdfDescription.appendChild(documentVersion);

            final Node conformanceLevel = document.createElementNS(FX, "fx:ConformanceLevel");
            conformanceLevel.setTextContent("EN 16931");
            rdfDescription.appendChild(conformanceLevel);

            // === PDFA Schemas ===
            final Node pdfAExtensionSchemas = document.createElementNS(PDFA_EXTENSION, "pdfaExtension:schemas");
            rdfDescription.appendChild(pdfAExtensionSchemas);

            // The extension schemas are an unordered rdf:Bag with one resource-typed entry for the
            // fx schema.
            final Node pdfAExtensionRdfBag = document.createElementNS(RDF, "rdf:Bag");
            pdfAExtensionSchemas.appendChild(pdfAExtensionRdfBag);

            final Element pdfAExtensionRdfBagRdfLi = document.createElementNS(RDF, "rdf:li");
            pdfAExtensionRdfBagRdfLi.setAttribute("rdf:parseType", "Resource");
            pdfAExtensionRdfBag.appendChild(pdfAExtensionRdfBagRdfLi);

            final Node pdfAExtensionSchema = document.createElementNS(PDFA_SCHEMA, "pdfaSchema:schema");
            pdfAExtensionSchema.setTextContent("BelnoVia PDFA Extension Schema");
            pdfAExtensionRdfBagRdfLi.appendChild(pdfAExtensionSchema);

            final Node pdfAExtensionNamespaceUri = document.createElementNS(PDFA_SCHEMA, "pdfaSchema:namespaceURI");
            // Repeats the value of the FX constant; the namespace URI declared in the schema has
            // to match the namespace used by the fx elements above.
            pdfAExtensionNamespaceUri.setTextContent("urn:factur-x:pdfa:CrossIndustryDocument:invoice:1p0#");
            pdfAExtensionRdfBagRdfLi.appendChild(pdfAExtensionNamespaceUri);

            final Node pdfAExtensionSchemaPrefix = document.createElementNS(PDFA_SCHEMA, "pdfaSchema:prefix");
            pdfAExtensionSchemaPrefix.setTextContent("fx");
            pdfAExtensionRdfBagRdfLi.appendChild(pdfAExtensionSchemaPrefix);

            final Node pdfAExtensionProperty = document.createElementNS(PDFA_SCHEMA, "pdfaSchema:property");
            pdfAExtensionRdfBagRdfLi.appendChild(pdfAExtensionProperty);

            // The property definitions sit in an ordered rdf:Seq; each entry carries name,
            // valueType, category and description.
            final Node pdfAExtensionRdfSeq = document.createElementNS(RDF, "rdf:Seq");
            pdfAExtensionProperty.appendChild(pdfAExtensionRdfSeq);

            // Each rdf:li is filled first and appended to the Seq afterwards; the order of the
            // appends sets the property order, DocumentFileName, DocumentType, Version,
            // ConformanceLevel.
            final Element pdfAExtensionRdfSeqRdfLi = document.createElementNS(RDF, "rdf:li");
            pdfAExtensionRdfSeqRdfLi.setAttribute("rdf:parseType", "Resource");
            // Document File Name Property
            final Node pdfAExtensionRdfSeqRdfLiName = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:name");
            pdfAExtensionRdfSeqRdfLiName.setTextContent("DocumentFileName");
            pdfAExtensionRdfSeqRdfLi.appendChild(pdfAExtensionRdfSeqRdfLiName);

            final Node pdfAExtensionRdfSeqRdfLiValueType = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:valueType");
            pdfAExtensionRdfSeqRdfLiValueType.setTextContent("Text");
            pdfAExtensionRdfSeqRdfLi.appendChild(pdfAExtensionRdfSeqRdfLiValueType);

            final Node pdfAExtensionRdfSeqRdfLiCategory = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:category");
            pdfAExtensionRdfSeqRdfLiCategory.setTextContent("external");
            pdfAExtensionRdfSeqRdfLi.appendChild(pdfAExtensionRdfSeqRdfLiCategory);

            final Node pdfAExtensionRdfSeqRdfLiDescription = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:description");
            pdfAExtensionRdfSeqRdfLiDescription.setTextContent("factur-x.xml");
            pdfAExtensionRdfSeqRdfLi.appendChild(pdfAExtensionRdfSeqRdfLiDescription);
            pdfAExtensionRdfSeq.appendChild(pdfAExtensionRdfSeqRdfLi);

            // Document Type Property
            final Element pdfAExtensionRdfSeqRdfLi2 = document.createElementNS(RDF, "rdf:li");
            pdfAExtensionRdfSeqRdfLi2.setAttribute("rdf:parseType", "Resource");

            final Node pdfAExtensionRdfSeqRdfLiName2 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:name");
            pdfAExtensionRdfSeqRdfLiName2.setTextContent("DocumentType");
            pdfAExtensionRdfSeqRdfLi2.appendChild(pdfAExtensionRdfSeqRdfLiName2);

            final Node pdfAExtensionRdfSeqRdfLiValueType2 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:valueType");
            pdfAExtensionRdfSeqRdfLiValueType2.setTextContent("Text");
            pdfAExtensionRdfSeqRdfLi2.appendChild(pdfAExtensionRdfSeqRdfLiValueType2);

            final Node pdfAExtensionRdfSeqRdfLiCategory2 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:category");
            pdfAExtensionRdfSeqRdfLiCategory2.setTextContent("external");
            pdfAExtensionRdfSeqRdfLi2.appendChild(pdfAExtensionRdfSeqRdfLiCategory2);

            final Node pdfAExtensionRdfSeqRdfLiDescription2 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:description");
            pdfAExtensionRdfSeqRdfLiDescription2.setTextContent("INVOICE");
            pdfAExtensionRdfSeqRdfLi2.appendChild(pdfAExtensionRdfSeqRdfLiDescription2);

            pdfAExtensionRdfSeq.appendChild(pdfAExtensionRdfSeqRdfLi2);

            // Version Property
            final Element pdfAExtensionRdfSeqRdfLi3 = document.createElementNS(RDF, "rdf:li");
            pdfAExtensionRdfSeqRdfLi3.setAttribute("rdf:parseType", "Resource");

            final Node pdfAExtensionRdfSeqRdfLiName3 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:name");
            pdfAExtensionRdfSeqRdfLiName3.setTextContent("Version");
            pdfAExtensionRdfSeqRdfLi3.appendChild(pdfAExtensionRdfSeqRdfLiName3);

            final Node pdfAExtensionRdfSeqRdfLiValueType3 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:valueType");
            pdfAExtensionRdfSeqRdfLiValueType3.setTextContent("Text");
            pdfAExtensionRdfSeqRdfLi3.appendChild(pdfAExtensionRdfSeqRdfLiValueType3);

            final Node pdfAExtensionRdfSeqRdfLiCategory3 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:category");
            pdfAExtensionRdfSeqRdfLiCategory3.setTextContent("external");
            pdfAExtensionRdfSeqRdfLi3.appendChild(pdfAExtensionRdfSeqRdfLiCategory3);

            final Node pdfAExtensionRdfSeqRdfLiDescription3 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:description");
            pdfAExtensionRdfSeqRdfLiDescription3.setTextContent("Version of the BelnoVia XML schema");
            pdfAExtensionRdfSeqRdfLi3.appendChild(pdfAExtensionRdfSeqRdfLiDescription3);

            pdfAExtensionRdfSeq.appendChild(pdfAExtensionRdfSeqRdfLi3);

            // Conformance Level Property
            final Element pdfAExtensionRdfSeqRdfLi4 = document.createElementNS(RDF, "rdf:li");
            pdfAExtensionRdfSeqRdfLi4.setAttribute("rdf:parseType", "Resource");

            final Node pdfAExtensionRdfSeqRdfLiName4 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:name");
            pdfAExtensionRdfSeqRdfLiName4.setTextContent("ConformanceLevel");
            pdfAExtensionRdfSeqRdfLi4.appendChild(pdfAExtensionRdfSeqRdfLiName4);

            final Node pdfAExtensionRdfSeqRdfLiValueType4 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:valueType");
            pdfAExtensionRdfSeqRdfLiValueType4.setTextContent("Text");
            pdfAExtensionRdfSeqRdfLi4.appendChild(pdfAExtensionRdfSeqRdfLiValueType4);

            final Node pdfAExtensionRdfSeqRdfLiCategory4 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:category");
            pdfAExtensionRdfSeqRdfLiCategory4.setTextContent("external");
            pdfAExtensionRdfSeqRdfLi4.appendChild(pdfAExtensionRdfSeqRdfLiCategory4);

            final Node pdfAExtensionRdfSeqRdfLiDescription4 = document.createElementNS(PDFA_PROPERTY, "pdfaProperty:description");
            pdfAExtensionRdfSeqRdfLiDescription4.setTextContent("BelnoVia profile completeness");
            pdfAExtensionRdfSeqRdfLi4.appendChild(pdfAExtensionRdfSeqRdfLiDescription4);

            pdfAExtensionRdfSeq.appendChild(pdfAExtensionRdfSeqRdfLi4);

            // An identity transformer serializes the DOM with two-space indentation; without
            // OMIT_XML_DECLARATION set, an XML declaration is written before xmpmeta.
            final Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            final ByteArrayOutputStream targetStream = new ByteArrayOutputStream();

            transformer.transform(new DOMSource(document), new StreamResult(targetStream));

            // The bytes use the transformer's default output encoding, since no encoding property
            // is set.
            return targetStream.toByteArray();
        } catch (final Exception e) {
            // On any failure the method returns an empty array instead of throwing, so
            // addMetaDataXMPToDocument continues and attaches an empty metadata stream.
            AppLogger.warnException("PrinterDriverBelnoViaFacturX.generateMetaDataImputStream caught error: ", e);
            return new byte[0];
        }
    }

    /**
     * Static so the driver's capabilities can be queried without an instance; each call builds a
     * new PrinterDriverInfo.
     */
    public static Object getAvailableFeatureHandler() {
        return new PrinterDriverInfo(
                true, true, true,
                true, true, true,
                true, true, true,
                false, false, false,
                false, false, false,
                true, 1, 1,
                1, 1, 2,
                2, 1, 80);
    }

    /**
     * Builds the file specification dictionary that ties the file name, the relationship type and
     * the embedded stream together.
     */
    private PDComplexFileSpecification getPdComplexFileSpecification(final PDEmbeddedFile file) {
        final PDComplexFileSpecification fileSpecification;
        final COSDictionary fileSpecDict = new COSDictionary();
        // AFRelationship Alternative marks the embedded XML as an alternative representation of
        // the visible invoice.
        fileSpecDict.setName(COSName.getPDFName("AFRelationship"), "Alternative");
        fileSpecDict.setString(COSName.getPDFName("Type"), "/Filespec");
        fileSpecification = new PDComplexFileSpecification(fileSpecDict);
        // Trace for a fresh dictionary: the first lookup finds no EF, so a new EF dictionary is
        // created and the file goes under F; efDict is still null at the second lookup, which now
        // finds that EF dictionary, so UF is put into the same one.
        COSDictionary efDict = null;

        final COSName kF = COSName.F;
        final COSDictionary specDictionary = fileSpecification.getCOSObject();
        specDictionary.setString(kF, "factur-x.xml");

        final COSName kUF = COSName.UF;
        specDictionary.setString(kUF, "factur-x.xml");

        // embedded file stream under the F key of the EF dictionary
        if (efDict == null && specDictionary != null) {
            // Returns null here because the specification was built just above without an EF
            // entry.
            efDict = specDictionary.getCOSDictionary(COSName.EF);
        }
        COSDictionary efDictionary = efDict;
        if (efDictionary == null && file != null) {
            efDictionary = new COSDictionary();
            specDictionary.setItem(COSName.EF, efDictionary);
        }
        if (efDictionary != null) {
            efDictionary.setItem(kF, file);
        }

        // embedded file stream under the UF key of the EF dictionary
        if (efDict == null && specDictionary != null) {
            efDict = specDictionary.getCOSDictionary(COSName.EF);
        }
        COSDictionary efDictionaryUnicode = efDict;
        if (efDictionaryUnicode == null && file != null) {
            efDictionaryUnicode = new COSDictionary();
            specDictionary.setItem(COSName.EF, efDictionaryUnicode);
        }
        if (efDictionaryUnicode != null) {
            efDictionaryUnicode.setItem(kUF, file);
        }

        // A null file leaves the specification without EF, but the name and description are still
        // set.
        specDictionary.setString(COSName.DESC, "Factur-X invoice");
        return fileSpecification;
    }

    private PDOutputIntent getPdOutputIntent(final PDDocument pdfDocument, final InputStream inputStream) throws IOException {
        // The constructor reads the ICC profile stream; the four strings then set below describe
        // the output condition of the intent.
        final PDOutputIntent pdOutputIntent = new PDOutputIntent(pdfDocument, inputStream);
        ((COSDictionary) pdOutputIntent.getCOSObject()).setString(COSName.OUTPUT_CONDITION, "sRGB IEC61966-2.1");
        ((COSDictionary) pdOutputIntent.getCOSObject()).setString(COSName.OUTPUT_CONDITION_IDENTIFIER, "sRGB IEC61966-2.1");
        ((COSDictionary) pdOutputIntent.getCOSObject()).setString(COSName.REGISTRY_NAME, "sRGB IEC61966-2.1");
        ((COSDictionary) pdOutputIntent.getCOSObject()).setString(COSName.INFO, "https://www.color.org");
        return pdOutputIntent;
    }

    /**
     * Builds the BelnoVia/Factur-X parts of the PDF: writes the invoice XML to a file, embeds it,
     * then adds the XMP metadata, associated-file and EmbeddedFiles entries, MarkInfo and the sRGB
     * output intent. Any exception is only logged, so whatever steps ran before it stay in the
     * document.
     */
    @Override
    public void addAttachmentToFile(final PDDocument pdfDocument, final ByteArrayMap parameterMap) {
        // create a new temporary XML attachement file...
        try {

            // Without storage permission the document is left untouched and only the device status
            // gets the error and the localised message.
            if (!FilePermissionHelper.hasStoragePermission(AppContext.context.getContext())) {
                AppLogger.warn("PrinterDriverBelnoViaFacturX.addAttachmentToFile: Missing file system perssion!");
                deviceStatus.setError();
                deviceStatus.appendNewline();
                deviceStatus.appendText(AppContext.context.getContext().getString(R.string.txt_permissionAccessStorage));
                return;
            }


            // The XML takes a round trip through a file in the public Downloads folder; a file
            // left from an earlier run is deleted first so createNewFile starts from an empty
            // file.
            final File downloadFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            final File tempXmlFile = new File(downloadFolder, "BelnoVia.pdf");
            if (tempXmlFile.exists()) {
                tempXmlFile.delete();
            }
            tempXmlFile.createNewFile();

            // The output stream writes the XML, and the input stream opened on the same file reads
            // it back when the embedded file is built.
            try (final FileOutputStream tempXmlFileOutputStream = new FileOutputStream(tempXmlFile)) {
                try (final FileInputStream fileInputStream = new FileInputStream(tempXmlFile)) {
                    // write the invoice XML into the temporary file
                    final BelnoviaXmlGenerator belnoviaXmlGenerator = new BelnoviaXmlGenerator(false);
                    final Document belnoviaXmlDocument = belnoviaXmlGenerator.generateDocument(parameterMap);
                    // The device status object is replaced by the generator's warnings, so any
                    // earlier status content is dropped and generation warnings become this
                    // driver's status.
                    deviceStatus = belnoviaXmlGenerator.warnings;

                    final Transformer transformer = TransformerFactory.newInstance().newTransformer();
                    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                    transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                    final StreamResult result = new StreamResult(tempXmlFileOutputStream);

                    transformer.transform(new DOMSource(belnoviaXmlDocument), result);

                    // The embedded stream is built only after transform has written the XML,
                    // because the PDEmbeddedFile constructor reads the input stream at that point.
                    final PDComplexFileSpecification fileSpecOfBelnoViaXml =
                            getPdComplexFileSpecification(addZUGFeRDXMLAttachementToDocument(pdfDocument, fileInputStream, tempXmlFile));

                    // XMP metadata is independent of the attachment but is added in the same
                    // block, so a failure while embedding also skips it.
                    addMetaDataXMPToDocument(pdfDocument);

                    // Associated files and the EmbeddedFiles tree both point to the same file
                    // specification object.
                    addAssociatedFilesArrayToDocument(pdfDocument, fileSpecOfBelnoViaXml);
                    addEmbeddedFilesNodeToDocument(pdfDocument, fileSpecOfBelnoViaXml);

                    // The temporary file is removed once its content has been copied into the PDF
                    // stream.
                    if (tempXmlFile.exists()) {
                        tempXmlFile.delete();
                    }
                }
            }

            // MarkInfo and the output intent run only if everything before them succeeded, because
            // any exception jumps straight to the catch.
            addMarkInfoToDocument(pdfDocument);

            embeddColorSpaceInDocument(pdfDocument);

        } catch (final Exception e) {
            // Exceptions are logged and not rethrown, so the caller cannot tell a partly built
            // document from a complete one.
            AppLogger.wtfException("PrinterDriverBelnoViaFacturX.addAttachmentToFile caught error:", e);
        }
    }

    /**
     * Returns the single form created with the field, shared across all calls.
     */
    public PrintForm getPrintForm() {
        return printForm;
    }
}
