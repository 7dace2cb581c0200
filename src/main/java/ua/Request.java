package ua;

// N6B-SKELETON
public class Request {
}
