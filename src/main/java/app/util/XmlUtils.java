/*
 * Static helpers that each take a fresh DocumentBuilder from newBuilder and turn checked
 * exceptions into AppException. Documents read with readXml or made with createDocument can be
 * written back with writeXml, whose file overload opens the stream and delegates to the stream
 * overload.
 */
package app.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Creating, reading and writing DOM documents. Parser and I/O failures other than malformed
 * content are rethrown as AppException.
 */
public class XmlUtils {

    /**
     * Every caller gets its own builder, so no parser state carries over between documents.
     */
    private static DocumentBuilder newBuilder() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException e) {
            throw new AppException(e);
        }
    }

    /**
     * A new document holding only an empty root element with the given name.
     */
    public static Document createDocument(String rootName) {
        Document doc = newBuilder().newDocument();
        // A DOM document has at most one element child, so callers add content under this root,
        // not to the document itself.
        doc.appendChild(doc.createElement(rootName));
        return doc;
    }

    /**
     * Parses the stream and closes it. Malformed XML throws SAXException.
     */
    public static Document readXml(InputStream in) throws SAXException {
        try {
            return newBuilder().parse(in);
        } catch (IOException e) {
            throw new AppException(e);
        } finally {
            try {
                // Runs even when parsing fails, so the stream is closed on every path.
                in.close();
            } catch (IOException ignore) {
                // nothing was written, so a close failure loses nothing
            }
        }
    }

    public static Document readXml(File file) throws SAXException {
        try {
            // Here the builder opens the file itself; an unreadable file surfaces as AppException,
            // malformed content as SAXException.
            return newBuilder().parse(file);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    /**
     * Writes the document as UTF-8 XML, adding no whitespace between elements: the options and
     * settings readers take every child node of an element for an element. The stream is left open.
     */
    public static void writeXml(Document doc, OutputStream out) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            // Sets both the encoding declared in the output and the encoding of the bytes written.
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            // Pushes out any bytes the transformer left buffered, since the stream stays open for
            // the caller.
            out.flush();
        } catch (TransformerException e) {
            throw new AppException(e);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    /**
     * Writes the document to the file, replacing what it held.
     */
    public static void writeXml(Document doc, File file) {
        // FileOutputStream truncates an existing file; try-with-resources closes it even when
        // writeXml throws, and a failure opening or closing it becomes AppException.
        try (OutputStream out = new FileOutputStream(file)) {
            writeXml(doc, out);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }
}
