package common;

// N6B-SKELETON
public class ResponseHandler {
}
