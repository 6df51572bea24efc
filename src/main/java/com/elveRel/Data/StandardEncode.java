package com.elveRel.Data;

public class StandardEncode {
    /**
     * ASCII letters and digits pass through. The five markup characters become entities, other
     * printable ASCII is kept, and anything below 0x20 or above 0x7e becomes a decimal reference,
     * so 'é' gives "&#233;". A null value throws NullPointerException.
     */
    public static String xmlEncodedString(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            // The ranges are '0'-'9', 'A'-'Z' and 'a'-'z'.
            if (ch > '/' && ch < ':' ) { sb.append(ch); }
            else if (ch > '@' && ch < '[' ) { sb.append(ch); }
            else if (ch > '`' && ch < '{' ) { sb.append(ch); }
            else 
                switch (ch) {
                    case '"' :sb.append("&quot;");
                        break;
                    case '<' :sb.append("&lt;");
                        break;
                    case '>' :sb.append("&gt;");
                        break;
                    case '&' :sb.append("&amp;");
                        break;
                    case '\'' :sb.append("&#39;");
                        break;
                    default :
                        if (ch > 0x7e || ch < 0x20) {
                            int cp = value.codePointAt(i);
                            i += Character.charCount(cp) - 1;
                            sb.append(String.format("&#%d;", cp));
                        }
                        else sb.append(ch);
                }
        }
        return sb.toString();
    }
}
