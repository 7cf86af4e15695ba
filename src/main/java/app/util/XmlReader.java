/*
 * read does all the work: it builds a fresh DocumentBuilder per call, installs the error handler
 * if one is given, and parses. The parse and readDocument overloads forward to it, turning a
 * String path into a File first.
 */
package app.util;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Reads an XML file into a DOM document. Every failure, whether I/O or malformed content, is
 * rethrown as AppException naming the file. The error handler may be null, which keeps the
 * parser's own handling.
 */
public class XmlReader {

    public Document read(File file, ErrorHandler errorHandler) {
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (errorHandler != null) {
                builder.setErrorHandler(errorHandler);
            }
            return builder.parse(file);
        } catch (ParserConfigurationException e) {
            // A configuration failure has nothing to do with the file, so it is wrapped without
            // the file's path.
            throw new AppException(e);
        } catch (SAXException e) {
            // Malformed content and read errors both get the file path in the message, with the
            // original exception as the cause.
            throw new AppException(e, "Cannot read " + file.getPath());
        } catch (IOException e) {
            throw new AppException(e, "Cannot read " + file.getPath());
        }
    }

    public Document parse(File file, ErrorHandler errorHandler) {
        return read(file, errorHandler);
    }

    public Document parse(String path, ErrorHandler errorHandler) {
        return read(new File(path), errorHandler);
    }

    public Document readDocument(File file, ErrorHandler errorHandler) {
        return read(file, errorHandler);
    }

    public Document readDocument(String path, ErrorHandler errorHandler) {
        return read(new File(path), errorHandler);
    }
}
