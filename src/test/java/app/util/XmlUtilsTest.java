package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class XmlUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void documentSurvivesWriteAndRead() throws IOException, SAXException {
        Document doc = XmlUtils.createDocument2("ui_state");
        Element table = doc.createElement("table");
        table.setAttribute("name", "samples & <probes>");
        doc.getDocumentElement().appendChild(table);
        File file = tmp.newFile("state.xml");
        XmlUtils.writeXml(doc, file);

        Document read = XmlUtils.readXml(file);
        assertEquals("ui_state", read.getDocumentElement().getNodeName());
        Element back = (Element) read.getElementsByTagName("table").item(0);
        assertEquals("samples & <probes>", back.getAttribute("name"));

        // XmlReader gives the same document; its first child is the root element
        assertEquals("ui_state", new XmlReader().readDocument(file, null).getFirstChild().getNodeName());
    }

    @Test(expected = SAXException.class)
    public void malformedContentIsASaxException() throws IOException, SAXException {
        File file = tmp.newFile("broken.xml");
        TextUtil.writeFile(file, "<ui_state><table></ui_state>");
        XmlUtils.readXml(file);
    }

    @Test
    public void xmlReaderNamesTheFileItCannotRead() {
        File missing = new File(tmp.getRoot(), "missing.xml");
        try {
            new XmlReader().parse(missing.getPath(), null);
            fail();
        } catch (AppException e) {
            assertTrue(e.getDetail(), e.getDetail().contains("missing.xml"));
        }
    }
}
