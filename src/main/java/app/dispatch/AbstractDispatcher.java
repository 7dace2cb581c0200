package app.dispatch;

public abstract class AbstractDispatcher {
}
