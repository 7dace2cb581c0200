/*
 * Holds a response status line and renders it as text, e.g. HTTP_1_1 with code 200 and message OK
 * gives "HTTP/1.1 200 OK".
 */
package d8;

import d9.u_2;

/**
 * An HTTP response status line: protocol, code and message.
 */
public final class a_2 {
    public final u_2 a;
    public final int b;
    public final String c;

    public a_2(u_2 protocol, int code, String message) {
        this.a = protocol;
        this.b = code;
        this.c = message;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Any protocol other than HTTP_1_0 prints as HTTP/1.1; the enum's lower-case protocol text
        // is not used here.
        builder.append(a == u_2.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1");
        builder.append(' ').append(b);
        builder.append(' ').append(c);
        return builder.toString();
    }
}
