package commands;

import java.util.Random;

/**
 * Demo time records. While running is set, the background task of kind 7 books time records on
 * active tasks picked at random.
 */
public final class DemoDataGenerator {
    public static final Random random = new Random();
    public volatile boolean running;
}
