package app.export.dsfinvk;

// N6B-SKELETON
public class RemoteSupport {
}
