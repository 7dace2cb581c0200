package service;

// N6B-SKELETON
public class ServiceManager {
}
