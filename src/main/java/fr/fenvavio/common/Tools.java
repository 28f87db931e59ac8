package fr.fenvavio.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tools {
    /** The exception with its stack trace, as text. */
    public static String exceptionToString(Exception e) {
        StringWriter text = new StringWriter();
        e.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
