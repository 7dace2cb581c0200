package app.dispatch;

public final class ByteList {
}
