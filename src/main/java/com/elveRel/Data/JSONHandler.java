/*
 * Turns XML read with SAX into a list of JSONObject records, one per element whose local name
 * matches startName case-insensitively. Attributes become string properties. With an xPath list,
 * text of nested elements is stored flat on the record under each matching path's field. Without
 * one, every child element becomes a nested object saved on jStack and folded back into its parent
 * when it closes. Elements named errcode/errorcode and errtext/errordesc fill errCode and errText
 * wherever they appear. pStack and jStack must stay in step with open elements, so every branch of
 * endElement pops what startElement pushed.
 */
package com.elveRel.Data;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class JSONHandler extends DefaultHandler{

    /**
     * Completed records, in document order.
     */
    public ArrayList<JSONObject> JArray =null;

    /**
     * Null selects the nested-object mode.
     */
    private xPath[] paths =null;
    private String startName =null;
    private Boolean currentElement = false;
    /**
     * Text collected since the last start tag. It is reset on each startElement.
     */
    private String currentValue = null;

    /**
     * Parent objects saved when a child opens, each with the child's path. endElement pops the top
     * entry when its path matches the closing path.
     */
    private jsonStack jStack =null;
    private class jsonItem {
        public JSONObject json =null;
        public String Path =null;
        public jsonItem(JSONObject json, String path) {
            this.json =json;
            this.Path =path;
        }
    }
    private class jsonStack extends ArrayList<jsonItem> {
        static final long serialVersionUID = 123412L;
        public void push(jsonItem item) {
            this.add(item);
        }
        public jsonItem pop() {
            jsonItem item =null;
            if (this.size() > 0)  {
                item =get(this.size() -1);
                remove(this.size() -1);
            }
            return item;
        }
        /**
         * Compares case-insensitively with the top entry; false when empty.
         */
        public boolean isEqual(String path) {
            if (this.size() > 0) {
                jsonItem item =get(this.size()-1);
                return item.Path.equalsIgnoreCase(path);
            }
            return false;
        }
    }
    private pathStack pStack =null;

    private class pathStack extends ArrayList<String> {
        static final long serialVersionUID = 123412134L;
        public void push(String path) {
            this.add(path);
        }
        /**
         * Returns "" rather than null when empty.
         */
        public String pop() {
            String path ="";
            if (this.size() > 0)  {
                path =get(this.size() -1);
                remove(this.size() -1);
            }
            return path;
        }

        /**
         * Joins the open element names with "/", e.g. [Line, Qty] gives "Line/Qty"; an empty stack
         * gives "".
         */
        public String getPath() {
            String path ="";
            for (String i: this) {
                if (path.length() > 0)
                    path +="/";
                path +=  i;
            }
            return path;
        }
    }

    /**
     * Object now receiving values; null outside a record, so other elements outside records are
     * ignored.
     */
    private JSONObject jo =null;

    public JSONHandler(String startName, xPath[] paths) {
        currentElement = false;
        currentValue = null;
        jo = null;
        this.startName = startName;
        pStack =new pathStack();
        jStack =new jsonStack();
        this.paths =paths;
        errCode =0;
        errText =null;
        JArray =new ArrayList<JSONObject>();
    }

    // Turns off external entity resolution where the parser supports it
    private static void disableExternalEntities(XMLReader xr) {
        try { xr.setFeature("http://xml.org/sax/features/external-general-entities", false); }
        catch (Exception ex) {}
        try { xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false); }
        catch (Exception ex) {}
    }

    /**
     * Parser errors propagate; the caller reads JArray, errCode and errText from the returned
     * handler.
     */
    public static JSONHandler parseData(String data, String startName, xPath[] paths) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handler matches on local names, which only a namespace-aware parser fills in.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        disableExternalEntities(xr);
        JSONHandler handler = new JSONHandler(startName, paths);
        xr.setContentHandler(handler);
        StringReader reader = new StringReader(data);
        xr.parse(new InputSource(reader));
        return handler;
    }

    public static JSONHandler parseData(InputStream is, String startName, xPath[] paths) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // The handler matches on local names, which only a namespace-aware parser fills in.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = sp.getXMLReader();
        disableExternalEntities(xr);
        JSONHandler handler = new JSONHandler(startName, paths);
        xr.setContentHandler(handler);
        xr.parse(new InputSource(is));
        return handler;
    }

    /**
     * Set to -1 when the error element's text is not an integer, including when it has no text.
     */
    public int errCode =0;
    public String errText =null;

    @Override
    public void startElement(String namespaceURI, String localName,
                             String qName, Attributes attrs) {
        currentValue = null;
        currentElement = true;
        // The record element itself is never pushed on pStack, so paths are relative to it:
        // <Order><Line><Qty> gives "Line/Qty" when startName is Order.
        if (jo == null) {
            if (localName.equalsIgnoreCase(startName)) {
                jo =new JSONObject();
            }
        }
        else {
            pStack.push(localName)   ;
            if (paths == null) {
                // The parent is saved with the path of the child just opened, then a fresh object
                // takes the child's values.
                jsonItem item =new jsonItem(jo, pStack.getPath());
                jStack.push(item);
                jo =new JSONObject();
            }
        }

        if (jo != null) {
            // In flat mode, child attributes land on the record itself. A repeated name overwrites
            // the earlier value, and put failures are ignored.
            if (attrs.getLength() > 0) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    String sArrtName = attrs.getLocalName(i);
                    String sAttrVal = attrs.getValue(i);
                    try { jo.put(sArrtName, sAttrVal); }
                    catch (Exception ex) {}
                }
            }
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) {
        currentElement = false;
        // Checked before jo, so error elements are read even outside a record. closeSkipped keeps
        // the stacks balanced for ones inside a record.
        if (localName.equalsIgnoreCase("errcode") || localName.equalsIgnoreCase("errorcode")) {
            try { errCode =Integer.parseInt(currentValue); }
            catch(Exception exp) { errCode =-1; }
            currentValue =null;
            closeSkipped();
            return;
        }
        else if (localName.equalsIgnoreCase("errtext") || localName.equalsIgnoreCase("errordesc")) {
            errText =currentValue;
            currentValue =null;
            closeSkipped();
            return;
        }

        if (jo == null)
            return;

        String path =pStack.getPath();
        // Closing the record. Text directly inside the record element is stored under startName.
        if (pStack.size() == 0 && localName.equalsIgnoreCase(startName)) {
            if ((currentValue != null) && (currentValue.length() > 0)) {
                try { jo.put(startName, currentValue); currentValue =null; }
                catch(Exception ex) {}
            }
            JArray.add(jo);
            jo = null;
            return;
        }

        if (paths != null) {
            // The first matching path wins. Unmatched paths are only popped, and a repeated path
            // overwrites the earlier value.
            for (xPath x: paths) {
                if (path.equalsIgnoreCase(x.path)) {
                    try { jo.put(x.field, currentValue); }
                    catch(Exception ex) {}
                    currentValue =null;
                    break;
                }
            }
            pStack.pop();
            return;
        }

        if (jStack.isEqual(path)) {
            jsonItem item =jStack.pop();
            try {
                // A child with text and no properties becomes a plain value, <Name>Ann</Name>
                // giving "Name":"Ann". accumulate turns repeated names into a JSON array.
                if ((jo.length() == 0) && ((currentValue != null) && (currentValue.length() > 0))) {
                    item.json.accumulate(localName, currentValue);
                    currentValue =null;
                }
                else {
                    // Otherwise the child stays an object and its own text goes under its name:
                    // <Price cur="x">5</Price> gives {"cur":"x","Price":"5"}.
                    if ((currentValue != null) && (currentValue.length() > 0)) {
                        jo.put(localName, currentValue);
                        currentValue =null;
                    }
                    item.json.accumulate(localName,jo);
                }
            }
            catch(Exception exp) {
            }
            finally {
                // The parent is restored even when storing fails, so later siblings still go to
                // the right object.
                jo =item.json;
            }
        }
        pStack.pop();
    }

    // Closes an element inside a record that is not stored, restoring the parent object.
    private void closeSkipped() {
        // An error element outside a record pushed nothing, so nothing is popped.
        if (pStack.size() == 0)
            return;
        if (paths == null && jStack.isEqual(pStack.getPath()))
            jo =jStack.pop().json;
        pStack.pop();
    }

    @Override
    public void characters(char ch[], int start, int length) {
        // The parser may deliver one text run in several chunks, so they are appended. Text after
        // an end tag is dropped until the next start tag.
        if (currentElement) {
            String temp =new String(ch, start, length);
            if (currentValue == null)
                currentValue = "";
            currentValue = currentValue + temp;
        }
    }
}
