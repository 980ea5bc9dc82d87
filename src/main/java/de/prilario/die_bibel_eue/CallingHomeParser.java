/*
 * Fetches an XML feed through the inherited doHttpUrlConnectionAction when the network is reported
 * available, and keeps the text in plainXML. It then turns each A element into a
 * CallingHomeParserObject using android.sax listeners. xmlFeedParser is the entry point, and it
 * fetches only while plainXML is still null. A second call on the same instance therefore parses
 * the cached text again without a new request.
 */
package de.prilario.die_bibel_eue;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class CallingHomeParser extends XMLFeedRequest {

    static final String ROOT = "XML";
    static final String ACTION = "A";
    static final String COMMAND = "DO";
    static final String VALUE = "V";
    String returnString;
    String plainXML = null;

    /**
     * Returns null when the network is unavailable or the request throws, which leaves plainXML
     * null so a later call tries again.
     */
    private String getXML(String feedUrl, GlobalClass globalClass, Context context, ProgressBar progBar) {
        boolean isNetworkAvailable = globalClass.isNetworkAvailable(context);

        if (isNetworkAvailable) {
            try {
                plainXML = doHttpUrlConnectionAction(feedUrl, globalClass, progBar);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return plainXML;
    }

    /**
     * Any exception from fetching or parsing, including the RuntimeException thrown by parse, is
     * caught here, and the method then returns null instead of a list.
     */
    protected List<CallingHomeParserObject> xmlFeedParser(String feedUrl, GlobalClass globalClass, Context context, ProgressBar progBar) {
        List<CallingHomeParserObject> objects = null;
        try {
            if (plainXML == null) {
                plainXML = getXML(feedUrl, globalClass, context, progBar);
            }
            objects = parse(plainXML, globalClass, context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return objects;
    }

    public List<CallingHomeParserObject> parse(String plainXML, GlobalClass globalClass, Context context) {
        // A one-element array lets the anonymous listeners replace the object under construction,
        // which they could not do by reassigning a captured local variable.
        final CallingHomeParserObject[] currentObject = new CallingHomeParserObject[]{new CallingHomeParserObject()};
        RootElement root = new RootElement(ROOT);
        final List<CallingHomeParserObject> objects = new ArrayList<CallingHomeParserObject>();

        Element action = root.getChild(ACTION);

        // When an A element closes, a copy of the object built so far is added and a fresh one is
        // started. For example, <XML><A><DO>x</DO><V>1</V><V>2</V></A></XML> gives one entry with
        // command x and values [1, 2].
        action.setEndElementListener(new EndElementListener() {
            public void end() {
                objects.add(currentObject[0].copy());
                currentObject[0] = new CallingHomeParserObject();
            }
        });

        Element command = action.getChild(COMMAND);
        command.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentObject[0].setCommand(body);
            }
        });

        Element value = action.getChild(VALUE);
        value.setEndTextElementListener(new EndTextElementListener() {
            @Override
            public void end(String body) {
                currentObject[0].setValues(body);
            }
        });

        try {
            Xml.parse(plainXML, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return objects;
    }

}
