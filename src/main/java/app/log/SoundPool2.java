package app.log;

// N6B-SKELETON
public class SoundPool2 {
}
