/*
 * Parses the profile file with the platform DOM parser. Every <model> element whose name attribute
 * matches ignoring case contributes its <profile> elements, each turned into a
 * StructConfigParameters by readProfile. Results are appended to the caller's queue, so
 * uniMagReaderHelper can search the phone's model and then "templates" into one queue.
 * setPathFileName must be called first; with a null path, new File throws and the read returns
 * false.
 */
package IDTech.MSR.XMLManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.AbstractQueue;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads the reader's XML profile file: <model name="..."> sections (the phone model in lower
 * case, or "templates" for the profiles that fit most phones), each with <profile> elements whose
 * tags are those of a saved auto-config result (InputFreq, baudRate, min, ...).
 */
public class uniMagConfigXMLManager {
	/**
	 * The file is parsed again on every ReadXMLCfgByModel call; nothing is cached.
	 */
	private String pathFileName;

	public void setPathFileName(String pathFileName) {
		this.pathFileName = pathFileName;
	}

	/**
	 * Adds the profiles of the model's section to profiles, in file order; false when the file
	 * can't be read or has no such section. The manufacturer is not used by this file layout.
	 */
	public boolean ReadXMLCfgByModel(String model, String manufacturer, AbstractQueue<StructConfigParameters> profiles) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setExpandEntityReferences(false);
			Document doc = factory.newDocumentBuilder().parse(new File(pathFileName));
			NodeList models = doc.getElementsByTagName("model");
			// This is set only when a profile is added. A matching section with no <profile> gives
			// false, which makes the helper fall back to "templates".
			boolean found = false;
			// Duplicate matching sections all contribute, in document order.
			for (int i = 0; i < models.getLength(); i++) {
				Element section = (Element) models.item(i);
				if (!section.getAttribute("name").equalsIgnoreCase(model))
					continue;
				// This searches all descendants, not only direct children.
				NodeList list = section.getElementsByTagName("profile");
				for (int j = 0; j < list.getLength(); j++) {
					// A bad number in a later profile throws out to the catch and returns false,
					// but the profiles added before it stay in the queue. The helper then reads
					// "templates" after them, and peek still takes the earlier one.
					profiles.add(readProfile((Element) list.item(j), model));
					found = true;
				}
			}
			return found;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Text nodes and unknown tags are skipped, and a missing tag leaves its field at 0. A repeated
	 * tag keeps the last value.
	 */
	private StructConfigParameters readProfile(Element profile, String model) {
		StructConfigParameters p = new StructConfigParameters();
		p.setModelNumber(model);
		NodeList tags = profile.getChildNodes();
		for (int i = 0; i < tags.getLength(); i++) {
			Node n = tags.item(i);
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			String name = n.getNodeName();
			// Trimmed so surrounding whitespace parses: " 9600 " becomes 9600.
			String v = n.getTextContent().trim();
			// The first matching branch wins, and only one setter runs for each tag.
			if (name.equalsIgnoreCase("directionOutputWave")) p.setDirectionOutputWave(Short.parseShort(v));
			else if (name.equalsIgnoreCase("InputFreq")) p.setFrequenceInput(Integer.parseInt(v));
			else if (name.equalsIgnoreCase("OutputFreq")) p.setFrequenceOutput(Integer.parseInt(v));
			else if (name.equalsIgnoreCase("WaveDirct")) p.setWaveDirection(Integer.parseInt(v));
			else if (name.equalsIgnoreCase("RecBuffSize")) p.setRecordBufferSize(Integer.parseInt(v));
			else if (name.equalsIgnoreCase("ReadRecBuffSize")) p.setRecordReadBufferSize(Integer.parseInt(v));
			else if (name.equals("_Low")) p.set_Low(Short.parseShort(v));
			else if (name.equals("_High")) p.set_High(Short.parseShort(v));
			else if (name.equals("__Low")) p.set__Low(Short.parseShort(v));
			else if (name.equals("__High")) p.set__High(Short.parseShort(v));
			else if (name.equalsIgnoreCase("highThreshold")) p.sethighThreshold(Short.parseShort(v));
			else if (name.equalsIgnoreCase("lowThreshold")) p.setlowThreshold(Short.parseShort(v));
			else if (name.equalsIgnoreCase("device_Apm_Base")) p.setdevice_Apm_Base(Double.parseDouble(v));
			else if (name.equalsIgnoreCase("min")) p.setMin(Short.parseShort(v));
			else if (name.equalsIgnoreCase("max")) p.setMax(Short.parseShort(v));
			else if (name.equalsIgnoreCase("baudRate")) p.setBaudRate(Integer.parseInt(v));
			else if (name.equalsIgnoreCase("preAmbleFactor")) p.setPreAmbleFactor(Short.parseShort(v));
			else if (name.equalsIgnoreCase("shuttle_channel")) p.setShuttleChannel(Byte.parseByte(v));
			else if (name.equalsIgnoreCase("useVoiceRecognition")) p.setUseVoiceRecognition(Short.parseShort(v));
			else if (name.equalsIgnoreCase("force_headset_plug")) p.setForceHeadsetPlug(Short.parseShort(v));
			else if (name.equalsIgnoreCase("volumeLevelAdjust")) p.setVolumeLevelAdjust(Short.parseShort(v));
			else if (name.equalsIgnoreCase("PowerupLastBeforeCMD")) p.setPowerupLastBeforeCMD(Integer.parseInt(v));
		}
		return p;
	}
}
