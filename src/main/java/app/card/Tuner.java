package app.card;

/** The parser setting of a card decoder; the decoder only keeps it. */
public final class Tuner {
}
