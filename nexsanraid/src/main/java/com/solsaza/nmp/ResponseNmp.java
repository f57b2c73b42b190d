/*
 * Holds the outcome of one NMP command: the numeric reply code, the reply text, an optional field
 * name taken from angle brackets in that text, and any body lines. When built from text, success
 * comes from the reply's first digit; otherwise it is set directly.
 */
package com.solsaza.nmp;

import java.util.List;

public class ResponseNmp {
    public int responseCode = 0;
    public String response = "";
    public String responseField = null;
    public boolean success = false;
    public List<String> body = null;
    public ResponseNmp() {}
    public ResponseNmp(boolean isSuccess, int code, String text) {
        success = isSuccess;
        responseCode = code;
        response = text;
        responseField = getResponseField(text);
    }
    /**
     * E.g. "250 OK <name>" gives code 250, success true and field "name"; text with no space or a
     * non-numeric prefix gives code 0, while success still depends only on a leading 2 or 3.
     */
    public ResponseNmp(String text) {
        response = text;
        int code = 0;
        try {
            code = Integer.parseInt(text.substring(0, text.indexOf(" ")));
        } catch (Exception ignore) { }
        responseCode = code;
        body = null;
        success = (text.startsWith("2") || text.startsWith("3"));
        responseField = getResponseField(text);
    }
    public ResponseNmp(String text, List<String> data) {
        response = text;
        int code = 0;
        try {
            code = Integer.parseInt(text.substring(0, text.indexOf(" ")));
        } catch (Exception ignore) { }
        responseCode = code;
        body = data;
        success = (text.startsWith("2") || text.startsWith("3"));
        responseField = getResponseField(text);
    }
    public void setFault() {
        // Marks failure with code 999 and empty text, which also clears responseField.
        setResponse(false, 999, "");
    }
    public void setResponse(boolean isSuccess, int code, String text) {
        success = isSuccess;
        responseCode = code;
        response = text;
        responseField = getResponseField(text);
    }
    private static String getResponseField(String reply) {
        // Takes the text between the first " <" and the next ">"; if the first ">" in the reply
        // comes before " <", it returns null.
        if ( (reply != null) && (reply.indexOf(" <") > -1) && (reply.indexOf(">") > reply.indexOf(" <")) ) {
            String field = reply.substring(reply.indexOf(" <") + 2);
            return field.substring(0, field.indexOf(">"));
        }
        return null;
    }
}
