package app.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import app.payment.Privilege;

/**
 * Marks a handler class with the privileges it needs; PrivilegeCheck collects them over the class
 * hierarchy at run time.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RequiresPrivileges {
    Privilege[] privileges();
}
