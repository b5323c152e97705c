package com.braneno.imobile.htmlhandler;

import java.util.ArrayDeque;

import org.xml.sax.XMLReader;

import android.text.Editable;
import android.text.Html;

/**
 * The list tags Html.fromHtml leaves to the caller: ul and ol items start on their own line,
 * with a bullet or their number.
 */
public class MyTagHandler implements Html.TagHandler {

    /** One entry per open list: 0 for ul, else the number of the next ol item. */
    private final ArrayDeque<Integer> lists = new ArrayDeque<Integer>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            if (opening) {
                lists.push(tag.equalsIgnoreCase("ol") ? 1 : 0);
            } else if (!lists.isEmpty()) {
                lists.pop();
            }
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            newLine(output);
            if (opening) {
                int next = lists.isEmpty() ? 0 : lists.pop();
                if (next == 0) {
                    output.append("\u2022 ");
                    lists.push(next);
                } else {
                    output.append(next + ". ");
                    lists.push(next + 1);
                }
            }
        }
    }

    private static void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
