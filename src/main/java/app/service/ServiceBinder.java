package app.service;

// N6B-SKELETON
public class ServiceBinder {
}
