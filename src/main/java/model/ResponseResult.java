package model;

// N6B-SKELETON
public class ResponseResult {
}
