package app.annotations;

// N6B-SKELETON
public class RequiresPrivileges {
}
