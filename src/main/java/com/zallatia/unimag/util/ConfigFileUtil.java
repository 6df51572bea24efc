/*
 * Persists one phone's audio configuration in two places and reads it back. Saving writes the
 * parameters as XML text to a file at the card root and, separately, as a Java-serialized object
 * in the app's private files directory, both under the same file name. Loading tries the card's
 * XML first. It parses that file with a DOM parser set to refuse DTDs and rejects it when its
 * manufacturer or model attribute names a different phone. Only when that yields null does it fall
 * back to the serialized copy. I/O and parse failures on reading become a null result rather than
 * an exception.
 */
package com.zallatia.unimag.util;

import android.content.Context;

import com.zallatia.unimag.autoconfig.AutoConfig;
import com.zallatia.unimag.autoconfig.ConfigParameter;
import com.zallatia.unimag.autoconfig.InvalidParameterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ConfigFileUtil {
	public static final String LOG_TAG = "AutoConfig";

	/**
	 * The card copy under this name holds XML text while the private copy holds a serialized
	 * object, so the two files are not interchangeable.
	 */
	public static final String CONFIG_FILE_NAME = "AutoConfig.data";

	/**
	 * Card first, then private storage; card failures are handled inside saveConfigToSDCard, so
	 * only an IOException from the private copy reaches the caller.
	 */
	public static void saveConfigToFile(Context context, ConfigParameter cp)
			throws IOException {
		// save to SD card
		saveConfigToSDCard(cp);

		// save to internal memory
		saveConfigToInternalMemory(context, cp);
	}

	/**
	 * Resolves to the fixed card root plus the file name, e.g. /sdcard/AutoConfig.data.
	 */
	public static String getSDCardConfigFilename() {
		return FileUtil.getSDCardRootPath() + "/" + CONFIG_FILE_NAME;
	}

	public static void saveConfigToSDCard(ConfigParameter cp) {
		// Does nothing when no read-write mounted card is reported or cp is null, leaving any
		// older card file in place.
		if (FileUtil.isSDCardPresent() && cp != null) {
			TextFileSaver tfs = null;
			try {
				tfs = new TextFileSaver(getSDCardConfigFilename());
				tfs.write(cp.toXMLString());
				tfs.close();
			} catch (InvalidParameterException e) {
				// Either failure deletes the card file so that a partly written XML document is
				// not later picked up by getConfigFromSDCard, which reads the card before private
				// storage.
				discardSDCardConfig(tfs);
			} catch (IOException e) {
				discardSDCardConfig(tfs);
			}
		}
	}

	/**
	 * tfs is null when the TextFileSaver constructor itself threw; a failure while closing is
	 * ignored so the delete below still runs, and the delete's result is not checked.
	 */
	private static void discardSDCardConfig(TextFileSaver tfs) {
		Log.d(LOG_TAG, "Could not save the config parameters to the SD card");
		if (tfs != null) {
			try {
				tfs.close();
			} catch (Exception ex) {
			}
		}
		new File(getSDCardConfigFilename()).delete();
	}

	public static void saveConfigToInternalMemory(Context context,
			ConfigParameter cp) throws IOException {
		// MODE_PRIVATE replaces any existing file of this name with a fresh one.
		FileOutputStream fout = context.openFileOutput(CONFIG_FILE_NAME,
				Context.MODE_PRIVATE);
		try {
			ObjectOutputStream os = new ObjectOutputStream(fout);
			Log.d(LOG_TAG, "Saving the config parameters to " + CONFIG_FILE_NAME + " in " + context.getFilesDir());
			// cp's class must be serializable, else writeObject throws a NotSerializableException,
			// an IOException that propagates after the finally block closes the file.
			os.writeObject(cp);
			os.close();
		} finally {
			// Closing fout here covers a throw from the ObjectOutputStream constructor or
			// writeObject, where os.close never ran.
			fout.close();
		}
	}

	public static ConfigParameter getConfigFromSavedFile(Context context) {
		ConfigParameter cp = null;

		// The card copy wins; private storage is consulted only when the card yields null, which
		// covers an absent card, a missing or unparseable file, and a manufacturer or model
		// mismatch. Null when both fail.
		cp = getConfigFromSDCard();
		if (cp == null) {
			cp = getConfigFromInternalMemory(context);
		}

		return cp;
	}

	public static ConfigParameter getConfigFromSDCard() {
		ConfigParameter cp = null;

		if (!FileUtil.isSDCardPresent()) {
			return cp;
		}

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			// the file lives on shared storage, so refuse DTDs and entity expansion
			try {
				// Not every parser implementation recognizes this feature; the catch lets parsing
				// go on without it.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
			}
			factory.setExpandEntityReferences(false);
			DocumentBuilder db = factory.newDocumentBuilder();

			FileInputStream fis = new FileInputStream(
					getSDCardConfigFilename());
			try {
				// A read or parse error lands in the catches below and leaves cp null; fis is
				// closed either way.
				Document doc = db.parse(fis);
				cp = parseConfigParameterFromDocument(doc);
			} finally {
				fis.close();
			}
		} catch (IOException e) {
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		}

		return cp;
	}

	public static ConfigParameter parseConfigParameterFromDocument(
			Document doc) {
		// Starts with empty manufacturer and model, which stay empty when the matching attributes
		// are absent, since a missing attribute is accepted rather than rejected.
		ConfigParameter cp = new ConfigParameter("", "");

		NodeList nodeList = doc.getElementsByTagName("autoConfigResult");
		Node resultNode = null;
		// Only the first autoConfigResult element is used and any later ones are ignored; a
		// document without one is rejected with null.
		for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
			Node n = nodeList.item(i);
			if (n.getNodeName().equalsIgnoreCase("autoConfigResult")) {
				resultNode = n;
				break;
			}
		}
		if (resultNode == null) {
			return null;
		}
		NamedNodeMap nnm = resultNode.getAttributes();
		if (nnm != null) {
			Node n = nnm.getNamedItem("manufacturer");
			if (n != null) {
				String manufacturer = n.getNodeValue();
				// A present attribute must equal the running phone's value ignoring case; any
				// difference rejects the whole file, not just this field.
				if (manufacturer == null || !manufacturer.equalsIgnoreCase(AutoConfig.getManufacturer())) {
					Log.i(LOG_TAG, "The manufacturer (" + manufacturer
							+ ") in the saved config file is different from the phone manufacturer ("
							+ AutoConfig.getManufacturer() + ")");
					return null;
				}
				cp.setManufacturer(manufacturer);
			}
			n = nnm.getNamedItem("model");
			if (n != null) {
				String model = n.getNodeValue();
				if (model == null || !model.equalsIgnoreCase(AutoConfig.getModel())) {
					Log.i(LOG_TAG, "The model (" + model
							+ ") in the saved config file is different from the phone model ("
							+ AutoConfig.getModel() + ")");
					return null;
				}
				cp.setModel(model);
			}
		}
		// Each child element is matched by name ignoring case and its value read from its first
		// child node; unknown names are skipped, and when a name repeats, the later element
		// overwrites the earlier value.
		NodeList nodes = resultNode.getChildNodes();
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			Node n = nodes.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				// A value that does not parse throws NumberFormatException, and only that field
				// keeps what the new ConfigParameter held. Examples are surrounding whitespace
				// such as " 9600", or a short-typed field outside -32768..32767 such as 40000.
				try {
					if (n.getNodeName().equalsIgnoreCase(
							"directionOutputWave")) {
						cp.setOutputWaveDirection(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName()
							.equalsIgnoreCase("InputFreq")) {
						cp.setInputFrequency(Integer.parseInt(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"OutputFreq")) {
						cp.setOutputFrequency(Integer.parseInt(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("WaveDirct")) {
						cp.setInputWaveDirection(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"RecBuffSize")) {
						cp.setAudioRecordBufferSize(Integer.parseInt(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"ReadRecBuffSize")) {
						cp.setReadBufferSize(Integer.parseInt(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("_Low")) {
						cp.setStartLowThreshold(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("_High")) {
						cp.setStartHighThreshold(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("__Low")) {
						cp.setEndLowThreshold(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("__High")) {
						cp.setEndHighThreshold(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"lowThreshold")) {
						cp.setDataLowThreshold(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"highThreshold")) {
						cp.setDataHighThreshold(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"device_Apm_Base")) {
						cp.setAmplitudeBase(Integer.parseInt(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("min")) {
						cp.setMinSampleCount(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("max")) {
						cp.setMaxSampleCount(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase("baudRate")) {
						cp.setBaudRate(Integer.parseInt(n.getChildNodes()
								.item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"preAmbleFactor")) {
						cp.setPreambleFactor(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"volumeLevelAdjust")) {
						cp.setVolumeLevelAdjust(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					}
				} catch (NumberFormatException ex) {
				}
			}
			// Second check of the same node with names distinct from the first block, so each
			// element sets at most one field across both blocks.
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				try {
					if (n.getNodeName().equalsIgnoreCase(
							"useVoiceRecognition")) {
						cp.setUseVoiceRecognition(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"force_headset_plug")) {
						cp.setForceHeadsetPlug(Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					} else if (n.getNodeName().equalsIgnoreCase(
							"shuttle_channel")) {
						// Parsed as a short then narrowed to a byte, keeping the low 8 bits: 200
						// becomes -56 and 300 becomes 44.
						cp.setShuttleChannel((byte) Short.parseShort(n
								.getChildNodes().item(0).getNodeValue()));
					}
				} catch (NumberFormatException ex) {
				}
			}
		}

		return cp;
	}

	/**
	 * A missing file, an I/O error or an unresolvable stored class each yields null.
	 */
	public static ConfigParameter getConfigFromInternalMemory(Context context) {
		ConfigParameter cp = null;
		FileInputStream fin = null;
		ObjectInputStream is = null;

		try {
			Log.d(LOG_TAG, "Trying to read the config parameters from " + CONFIG_FILE_NAME + " in " + context.getFilesDir());
			fin = context.openFileInput(CONFIG_FILE_NAME);
			is = new ObjectInputStream(fin);
			cp = (ConfigParameter) is.readObject();
			Log.d(LOG_TAG, "Found the config parameters.\n" + cp);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (ClassNotFoundException e) {
		} finally {
			// is wraps fin, so closing is also closes fin; fin is closed separately for the case
			// where the ObjectInputStream constructor threw and is stayed null.
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {
				}
			}
			if (fin != null) {
				try {
					fin.close();
				} catch (IOException ex) {
				}
			}
		}

		return cp;
	}

	/**
	 * Deletes the private copy each time but the card copy only while a card is mounted, so a card
	 * file survives if the card is absent at this call; neither delete result is checked.
	 */
	public static void removeConfigFile(Context context) {
		context.deleteFile(CONFIG_FILE_NAME);
		if (FileUtil.isSDCardPresent()) {
			new File(getSDCardConfigFilename()).delete();
		}
	}
}
