package model;

/**
 * A domain object that is written by key (it is also a Keyed).
 */
public interface Entity {
}
