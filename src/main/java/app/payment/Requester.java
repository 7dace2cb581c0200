package app.payment;

// N6B-SKELETON
public class Requester {
}
