/*
 * Loads a mutation processing setting from an XML file: the document root's name attribute picks a
 * setting already held by the store, and that setting then reads its stored values from the root
 * element. The store reports "Mutation" as its registry name.
 */
package nexus.settings.mutation;

import bratetix.settings.SettingsStore;
import app.util.AppException;
import app.util.XmlUtils;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public abstract class MutationSettingsBase extends SettingsStore<MutationProcessing> implements MutationSettings
{
	@Override
	public String getRegistryName()
	{
		return "Mutation";
	}

	public MutationProcessing loadSettings(File container)
	{
		try
		{
			// Only SAXException is turned into AppException here; any other exception passes to
			// the caller unchanged.
			Document doc = XmlUtils.readXml(container);
			Element root = doc.getDocumentElement();
			// The root's name attribute selects a registered setting; an unknown name returns null
			// instead of failing.
			MutationProcessing result = getOrNull(root.getAttribute("name"));

			if (result == null)
				return null;

			// The stored values are read into that registered setting before it is returned.
			result.readValue(root);
			return result;
		}
		catch (SAXException ex)
		{
			// Parse errors surface as AppException carrying the file path.
			throw new AppException(ex,"Corrupted settings file\n" + container.getPath());
		}
	}

}
