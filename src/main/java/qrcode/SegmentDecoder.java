package qrcode;

// N6B-SKELETON
public class SegmentDecoder {
}
