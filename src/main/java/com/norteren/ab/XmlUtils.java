/*
 * Reads XML into DOM documents, creates empty documents and writes documents out, turning every
 * checked parser, transformer and I/O exception into an Error so callers need no try blocks. Both
 * loaders build a fresh namespace-aware factory per call and switch off external entities and
 * external DTD loading before parsing. Saving to a file creates the parent directories, then uses
 * either the plain transformer output or the pretty variant. The pretty variant serializes through
 * the plain path first and then re-indents the resulting text.
 */
package com.norteren.ab;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtils {
    /**
     * The Error message starts with the file path, so a parse failure names the file that caused
     * it.
     */
    public static Document loadXml(File f) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            disableExternalEntities(dbf);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            return documentBuilder.parse(f);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new Error(f.toString() + ": " + e);
        }
    }

    /**
     * Same steps as the File overload, but the Error wraps the original exception and names no
     * source.
     */
    public static Document loadXml(InputStream is) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            disableExternalEntities(dbf);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            return documentBuilder.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new Error(e);
        }
    }

    /**
     * With external general and parameter entities and external DTD loading turned off, parsing
     * does not fetch outside resources. A parser that rejects one of these features throws at that
     * call, so the features after it keep their defaults; the exception is swallowed and loading
     * goes ahead.
     */
    private static void disableExternalEntities(DocumentBuilderFactory dbf) {
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
    }

    public static void saveXml(Document doc, File file, boolean pretty) {
        try {
            // The absolute form is used so that a bare relative file name still has a parent
            // directory to create.
            file.getAbsoluteFile().getParentFile().mkdirs();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                if(pretty) {
                    saveXmlPretty(doc, fos);
                }
                else {
                    saveXml(doc, fos);
                }
            } finally {
                // Closed in finally so the file handle is released even when serialization throws
                // an Error.
                fos.close();
            }
        }
        catch(IOException e) {
            throw new Error(e);
        }
    }

    /**
     * An identity Transformer with default output properties copies the DOM to the stream without
     * changing its structure.
     */
    public static void saveXml(Document doc, OutputStream os) {
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer;
        try {
            transformer = transformerFactory.newTransformer();
            DOMSource source = new DOMSource(doc);
            StreamResult result = new StreamResult(os);
            transformer.transform(source, result);
        } catch (TransformerConfigurationException e) {
            throw new Error(e);
        } catch (TransformerException e) {
            throw new Error(e);
        }
    }

    /**
     * Nothing is parsed here, so only namespace awareness is set, matching the loaders.
     */
    public static Document newDocument() {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            DocumentBuilder documentBuilder = dbf.newDocumentBuilder();
            return documentBuilder.newDocument();
        } catch (ParserConfigurationException e) {
            throw new Error(e);
        }
    }

    /**
     * Serializes to memory through saveXml, then walks the text once, starting each tag on a new
     * line indented by one tab per open element.
     */
    public static void saveXmlPretty(Document doc, OutputStream os) {
        //A dumb adding tabbing implementation
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            saveXml(doc, baos);
            baos.close();

            // The bytes are decoded here, and re-encoded at the end, with the platform default
            // charset.
            String s = new String(baos.toByteArray());
            StringBuffer sb = new StringBuffer();

            // indent counts open elements; tagJustClosed marks an end tag so its '>' does not
            // raise the indent; dontTab drops the tabs of the tag after a declaration; insideTag
            // is set once text follows a '>' and keeps the next tag on the same line; afterTagEnd
            // records that a '>' was just seen.
            int indent = 0;
            boolean tagJustClosed = false;
            boolean dontTab = false;
            boolean insideTag = false;
            boolean afterTagEnd = false;
            for(int i = 0, m = s.length(); i < m; i++) {
                char c = s.charAt(i);
                char cNext = i + 1 < m ? s.charAt(i+1) : 0;
                char cPrev = i == 0 ? 0 : s.charAt(i-1);

                // A tag starts here, and an end tag lowers the indent before its own tabs are
                // written, so it lines up with its start tag.
                if(c == '<') {
                    if(cNext == '/') {
                        indent--;
                        tagJustClosed = true;
                    }
                    // Only tags not preceded by text start a new line. For example, <a><b/></a>
                    // prints <a>, then a line with one tab and <b/>, then </a> at column 0, while
                    // in <a>text</a> the text sets insideTag and </a> stays on the line of <a>.
                    if(!insideTag) {
                        if (i != 0)
                            sb.append('\n');
                        if (!dontTab) {
                            for (int j = 0; j < indent; j++)
                                sb.append('\t');
                        } else {
                            dontTab = false;
                        }
                    }
                    // After a declaration such as <?xml ...?>, the next tag gets its newline but
                    // no tabs.
                    if(cNext == '?') {
                        dontTab = true;
                    }
                    insideTag = false;
                    afterTagEnd = false;
                }
                sb.append(c);
                // Any character other than '<' after a '>' is text content.
                if(afterTagEnd && c != '<')
                    insideTag = true;
                // Start tags raise the indent, but end tags were already counted, and tags ending
                // in '/>' or '?>' open nothing.
                if(c == '>') {
                    if(tagJustClosed) {
                        tagJustClosed = false;
                    }
                    else {
                        if (cPrev != '/' && cPrev != '?') {
                            indent++;
                        }
                    }
                    afterTagEnd = true;
                }
            }
            os.write(sb.toString().getBytes());
        } catch (IOException e) {
            throw new Error(e);
        }
    }
}
