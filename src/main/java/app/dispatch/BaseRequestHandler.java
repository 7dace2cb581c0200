/*
 * Adds no members, so subclasses gain only the FilterExpression type from it.
 */
package app.dispatch;

public abstract class BaseRequestHandler implements FilterExpression {
}
