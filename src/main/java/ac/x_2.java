package ac;

/** One of the alternative patterns a parser tries, made from a formatter's parser. */
public final class x_2 {

    public final DateTimeFormatter parser;

    private x_2(DateTimeFormatter parser) {
        this.parser = parser;
    }

    public static x_2 a(DateTimeFormatter parser) {
        return new x_2(parser);
    }
}
