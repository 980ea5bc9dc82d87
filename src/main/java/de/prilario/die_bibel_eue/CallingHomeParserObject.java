/*
 * Holds one command string and a growing list of values that CallingHomeParser fills for each A
 * element.
 */
package de.prilario.die_bibel_eue;

import java.util.ArrayList;

public class CallingHomeParserObject {

    private String command;
    private ArrayList<String> values = new ArrayList<String>();

    public CallingHomeParserObject(){
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command.trim();
    }

    public ArrayList<String> getValues() {
        return values;
    }

    /**
     * Appends rather than replaces, adding one trimmed entry per call, and a null argument throws
     * from trim.
     */
    public void setValues(String values) {
        this.values.add(values.trim());
    }

    public CallingHomeParserObject copy() {
        CallingHomeParserObject callingHome = new CallingHomeParserObject();
        callingHome.command = this.command;
        // The copy shares the same values list, which parse tolerates because it discards the
        // original right after copying.
        callingHome.values = this.values;

        return callingHome;
    }
}
